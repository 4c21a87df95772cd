/*
 * Hosts one exam page at a time in a WebView and picks the exam class from the URL prefix: admin,
 * lrw or speaking. main starts the JavaFX toolkit, and start builds the stage, installs a key
 * filter and a close-request filter, then opens the first page. Each later page change goes
 * through execRedirect, which reads the static redirect fields on cbtExamBase, then destroys the
 * current exam on the FX thread before openExam builds the next one. The exam id, info string, API
 * response map and password are handed from each exam object to the next.
 */
package pellavik;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * 試験端末の起動クラス。ウィンドウを作り、開始URLの試験画面を開く
 *
 * 引数1: 開始URL(省略時は/spkExam/index)
 */
public class cbtWindow {
	public static String system_type = cbtExamBase.getConfig("system_type");

	/**
	 * Stays null until start runs, and windowOnTop and removeWindowsListernerForFrame dereference
	 * it, so they only work after start.
	 */
	private Stage stage = null;
	private final StackPane root = new StackPane();
	/**
	 * Null only before the first openExam, and replaced on every page change; onKey and
	 * execRedirect dispatch on its runtime class.
	 */
	private cbtExamBase currExam = null;
	// 受験者がウィンドウを閉じられないようにする
	private final EventHandler<WindowEvent> closeFilter = WindowEvent::consume;

	public static void main(String[] args) {
		// With no argument the speaking index opens, because "/spkExam/index" matches neither the
		// admexam nor the lrwexam prefix in openExam.
		String strUrl = args.length > 0 ? args[0] : "/spkExam/index";
		// Platform.startup throws IllegalStateException if the toolkit is already running, so main
		// can only be used once per JVM.
		Platform.startup(() -> new cbtWindow().start(strUrl));
	}

	private void start(String strUrl) {
		// Publishes this window through the static cbtExamBase.jvApp before any exam object is
		// built.
		cbtExamBase.jvApp = this;
		stage = new Stage();
		Scene scene = new Scene(root, 1024, 768);
		// A filter, not a handler, so shortcuts reach onKey in the capturing phase before the
		// WebView can consume them.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
		stage.setScene(scene);
		stage.setTitle("CBT");
		// Every close request is consumed until removeWindowsListernerForFrame removes this same
		// handler instance.
		stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeFilter);
		stage.show();
		openExam(strUrl);
	}

	/**
	 * URLに応じた試験クラスを新しいWebViewで開き、前の試験の受験者情報を引き継ぐ
	 */
	private void openExam(String strUrl) {
		cbtExamBase prev = currExam;
		// On the first page there is no previous exam, so a throwaway cbtRLWExam is used only to
		// read the locked current-exam data.
		if (prev == null) {
			// 最初の画面にはロック中の受験番号(cbt/testResults/currentExam)を渡す
			prev = new cbtRLWExam();
			prev.readCurrentExamData();
		}
		String examId = prev.currExamId;
		String strInfo = prev.strInfo;
		HashMap<String, Object> apiResponseMap = prev.apiResponseMap;
		String spkPass = prev.spkPass;
		WebView view = new WebView();
		// setAll drops the previous WebView, so only the new page is in the scene.
		root.getChildren().setAll(view);
		// Prefixes are matched case-insensitively, but the URL is passed on with its case kept;
		// "/AdmExam/index" opens cbtAdmExam, and anything unmatched opens cbtSPKExam.
		String lowUrl = strUrl.toLowerCase();
		if (lowUrl.startsWith("/admexam/")) {
			currExam = new cbtAdmExam(strUrl, view, examId, strInfo, apiResponseMap, spkPass);
		} else if (lowUrl.startsWith("/lrwexam/")) {
			currExam = new cbtRLWExam(strUrl, view, examId, strInfo, apiResponseMap, spkPass);
		} else {
			currExam = new cbtSPKExam(strUrl, view, examId, strInfo, apiResponseMap, spkPass);
		}
	}

	/**
	 * setRedirectInfoで設定された画面に移る
	 */
	public void execRedirect(boolean bRet) {
		if (cbtExamBase.strRedirectUrl.equals("")) {
			return;
		}
		String strUrl = cbtExamBase.strRedirectUrl;
		if (!cbtExamBase.strRedirectParam.equals("")) {
			// "/admexam/sendAnswer" with "sysCode=02" gives "/admexam/sendAnswer?sysCode=02"; a
			// URL already holding "?" gets "&" instead.
			strUrl += (strUrl.contains("?") ? "&" : "?") + cbtExamBase.strRedirectParam;
		}
		currExam.setRedirectInfo("", "", "");
		final String nextUrl = strUrl;
		// The old exam's destructor and the new page run later on the FX thread; currExam is read
		// when the task runs, not when it is queued.
		Platform.runLater(() -> {
			currExam.destructor();
			openExam(nextUrl);
		});
	}

	public void windowOnTop(boolean onTop) {
		Platform.runLater(() -> stage.setAlwaysOnTop(onTop));
	}

	public void removeWindowsListernerForFrame() {
		Platform.runLater(() -> stage.removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeFilter));
	}

	public void exit() {
		// Platform.exit stops JavaFX, and System.exit(0) then ends the JVM even if other threads
		// are still running.
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Ctrl+Alt+I:送信結果画面 Ctrl+Alt+A:情報レベルエラーの解除 Ctrl+Alt+C:スピーキング試験のaltCtrlCFlag
	 */
	private void onKey(KeyEvent ke) {
		// Only Ctrl+Alt combinations count, and an admin page ignores all of them while its
		// shortcutFlg is false.
		if (!ke.isControlDown() || !ke.isAltDown()
				|| (currExam instanceof cbtAdmExam && !((cbtAdmExam) currExam).shortcutFlg)) {
			return;
		}
		if (ke.getCode() == KeyCode.I) {
			currExam.setRedirectInfo("/admexam/IfResults", "", "GET");
			execRedirect(true);
		} else if (ke.getCode() == KeyCode.A && currExam instanceof cbtAdmExam) {
			((cbtAdmExam) currExam).clearInfoLevelCheckParameter();
		} else if (ke.getCode() == KeyCode.C && currExam instanceof cbtSPKExam) {
			((cbtSPKExam) currExam).eManage.altCtrlCFlag = true;
		}
	}
}
