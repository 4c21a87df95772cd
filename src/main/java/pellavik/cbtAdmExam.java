/*
 * Drives the admin screen of the exam terminal inside a JavaFX WebView. It loads the
 * local_app.html shell, then for each page request reads an HTML template, fills its {{key}}
 * placeholders and injects the result into the shell's body. Control runs from the constructor
 * through loadended to JHttpRequest, which routes by template name through makeHtmlBody to the
 * resume-settings, exam-end and send-results builders; those call the resume, resend, renotify and
 * log-upload methods further down. The instance keeps shared state across requests: the current
 * exam id and test sets from the base class, setStatus (filled by makeResumeList before
 * updeteResumePos reads it), the Success/Failure id lists, appLogZipFile (set by zipping before
 * the upload reads it) and the static alt+ctrl+i flag that one sendAnsIf call consumes. Send
 * history is written through writeIfResults, and exam state is read from serialized files under
 * the working directory.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class cbtAdmExam extends cbtExamBase {
	/**
	 * Used as the path segment of the sendAnswer request that the polling script built in
	 * makeExamEndBody sends back through JHttpRequest, giving "/admexam/sendAnswer".
	 */
	public final String mySysName = "admexam";
	public boolean renewFlg = false;

	/**
	 * Set only in loadended. Until then JHttpRequest returns false without touching the page,
	 * because the injected body relies on the local_app.html shell having finished loading.
	 */
	private boolean baseLoadFlg = false;

	/**
	 * Set per screen by makeHtmlBody: index and ifresults leave admscFlg false, while examend sets
	 * both flags true. Both are cleared when makeExamEndBody starts the answer-send thread.
	 */
	public boolean shortcutFlg = false;
	public boolean admscFlg = false;

	/**
	 * Template directories derived from baseHtmlDir in the constructor. JHttpRequest loads
	 * "<examDir><name>.html", except that sendanswer is served from rlwDir as examend.html.
	 */
	public String examDir = "";
	public String rlwDir = "";

	/**
	 * Holds the last generated body HTML; JHttpRequest stores it here so the page can pull it with
	 * window.app.getJVar('strMBody') before calling localBodyLoad.
	 */
	public String strMBody = "";
	/**
	 * The start request that loadended replays through JHttpRequest. strMUrl comes from the
	 * constructor, strMParam stays empty and strMMethod is GET, so any query string in strMUrl
	 * becomes the parameter string.
	 */
	public String strMUrl = "";
	public String strMParam = "";
	public String strMMethod = "GET";

	/**
	 * Read by the page through getJVar and by makeExamEndBody. The polling script keeps waiting
	 * while it is empty, and the value "ok" selects the success indicator.
	 */
	public String strMVal = "";

	/**
	 * Script that JHttpRequest runs after injecting a new body. It is cleared at the start of
	 * every JHttpRequest and filled only by makeExamEndBody for its polling loop.
	 */
	public String strJSExecute = "";

	/**
	 * Created by the constructor only when it has a non-empty exam id. Code that dereferences
	 * spkExam directly, such as isTestStateFilePresent or the resume actions, needs that case,
	 * while sendAnsIf and the renotify methods build new instances for other ids.
	 */
	public cbtRLWExam rlwExam = null;
	public cbtSPKExam spkExam = null;

	// 管理画面の再開設定用
	public HashMap<String, Boolean> setStatus = null;

	// 管理画面の成績送信用
	public String sendResponseReceived = "NO";

	// テーブル出力用
	private String resumHeadRow = "<tr><th rowspan='{{rowVal}}'>{{secName}}</th><td>{{viewName}}</td><td>{{ansVal}}</td><td>{{chkVal}}</td></tr>";
	/**
	 * Row templates for the resume table. The first row of a section uses resumHeadRow, whose
	 * rowspan covers all rows of the section, and later rows use this one; {{key}} placeholders
	 * are filled by setReplaceKeyWithParam.
	 */
	private String resumRegRow = "<tr><td>{{viewName}}</td><td>{{ansVal}}</td><td>{{chkVal}}</td></tr>";
	/**
	 * Checkbox whose value is "<testSetId>-<dispId>". updateResumeView later picks it from the
	 * posted parameters by a key containing "resume" and splits it on "-".
	 */
	private String resumChkVla = "<input type='checkbox' name='resume[]' id='resume[]' value='{{dispId}}' onchange='changeCheck(this);'/>";
	/**
	 * One row of the send-result table on the ifresults screen; every placeholder is filled from
	 * the per-exam map built in makeIfResultBody.
	 */
	private String sendResRow = "<tr><td>{{examId}}</td><td>{{sendResult}}</td><td>{{button}}</td><td>{{login_authentication}}</td><td>{{exam_completion_api_notification}}</td><td>{{data_trans_api_notification}}</td><td>{{renotify_button}}</td><td>{{exam_status}}</td>";

	/**
	 * Buttons that call the page's sendRetry or retryNotify with the row's exam id. The resulting
	 * requests come back into makeIfResultBody as the retry or retryNotify parameter.
	 */
	private String retryBtn = "<div class='termBtnDiv'><input type='button' class='termBtn' value='再送' onclick='sendRetry(\"{{examId}}\");'/></div>";
	private String reNotifyBtn = "<div class='retryNotifyBtnDiv'><input type='button' class='retryNotifyBtn' value='再通知' onclick='retryNotify(\"{{examId}}\");'/></div>";
	/**
	 * Status dots that makeExamEndBody inserts right after the mainContent marker: yellow while
	 * sending, green when strMVal is "ok", red otherwise.
	 */
	private String sendingText = "<div style=\"text-align:right;color:yellow;\">●</div>";
	private String sendNormalText = "<div style=\"text-align:right;color:green;\">●</div>";
	private String sendErrText = "<div style=\"text-align:right;color:red;\">●</div>";
	/**
	 * Marker string located with indexOf in makeExamEndBody. The indicator is spliced in
	 * immediately after it, so the examend template must contain it exactly.
	 */
	private String mainContent = "<main class=\"content\">";

	/**
	 * Working directory, read again in the constructor. State files, the log directory and the zip
	 * path are all built by prefixing it.
	 */
	private String appDir;
	private final String ansDir = "/cbt/testResults/";
	private final String logDir = "/cbt/applog/";
	/**
	 * Path of the log zip shared by the upload steps. createLogFileZipForUpload sets it,
	 * getUploadUrl and the upload methods replace it with an existing zip path when one is given,
	 * and sendAnsIf deletes it after a successful upload.
	 */
	private String appLogZipFile = "";

	public final String slash = "/";
	public final String hypen = "-";

	/**
	 * Paths under appDir whose contents examContentDelete and startRLWExamThread remove once logs
	 * were sent. The base* fields hold the full paths and are filled only by those two methods.
	 */
	private final String dataDir = "/cbt/data";
	private String baseDataDir = "";
	private final String loginInfoDir = "/cbt/public/users";
	private final String chkFileListforbookletDir = "/cbt/public/chkFileListforbooklet";
	private final String examIFDir = "/cbt/public/spkexam/if";
	private String baseloginInfoDir = "";
	private String baseChkFileListforbookletDir = "";
	private String baseExamIFDir = "";
	/**
	 * Mirrors the result of the last sendAppLog. It gates content deletion and is reset to false
	 * when the deletion loop reaches its last folder.
	 */
	public boolean dataSendSuccess = false;
	/**
	 * Exam ids grouped under "Success" and "Failure", kept for the life of this instance across
	 * requests. The retry-all action resends only ids in the Failure list, and a non-empty Failure
	 * list enables the retry-all button.
	 */
	private Map<String, List<String>> statusWiseExamIdMap = new LinkedHashMap<>();
	
	/**
	 * Static copy of the constructor's exam id, so examContentDelete and startRLWExamThread find
	 * the exam even on an instance whose currExamId differs. startRLWExamThread clears it.
	 */
	private static String currExamIdValue;
	/**
	 * Turned on when the ifresults screen is built and reset at the end of every sendAnsIf. While
	 * it is on, sendAnsIf reports the S104 to S107 codes under the requested exam id instead of
	 * the current one.
	 */
	static boolean isAltCtrlIEventOn = false;

	/**
	 * コンストラクタ
	 */
	cbtAdmExam() {
		// Only appDir is set here. JHttpRequest registers such a bare instance with the page as
		// SPKManageAdminExam.
		appDir = System.getProperty("user.dir");
	}

	/**
	 * 
	 * @param strUrl
	 */
	cbtAdmExam(String strUrl, WebView view, String currExamId, String strInfo,
			HashMap<String, Object> apiResponseMap, String spkPass) {
		// The base class receives the WebView; engine, baseHtmlDir and the log methods used below
		// come from there.
		super(view);
		this.strInfo = strInfo;
		this.apiResponseMap = apiResponseMap;
		this.spkPass = spkPass;

		currSysName = "admexam";
		currSysCode = "00";
		this.currExamId = currExamId;
		currExamIdValue = currExamId;

		// The admin screen starts from the shared local_app.html shell. Later screens are injected
		// into its body rather than loaded as separate pages.
		String loadFile = "file:///" + this.baseHtmlDir + "local_app.html?java=1";
		
		writeLog("Inside cbtAdmExam Constructor. this.strInfo: " + this.strInfo
				+ " this.apiResponseMap: " + this.apiResponseMap
				+ " this.spkPass: " + (this.spkPass != null ? "***" : null));
		
		writeLog("cbtAdmExam start.loadFile["+loadFile+"]url["+maskPassword(strUrl)+"]");
		// loadended, which runs once this load finishes, replays strMUrl through JHttpRequest.
		engine.load(loadFile);
		strMUrl = strUrl;
		examDir = this.baseHtmlDir + "admexam/html/";
		rlwDir = this.baseHtmlDir + "lrwexam/html/";

		appDir = System.getProperty("user.dir");

		readCurrentExamData();
		writeLog("cbtAdmExam start.currExamId["+this.currExamId+"]");

		// The exam helpers and the user's test sets are loaded only when an exam id is present.
		// With no id, makeResumePosBody disables the controls instead of listing sections.
		if (this.currExamId != null && !this.currExamId.equals("")) {
			readAllTestSet(this.currExamId);
			rlwExam = new cbtRLWExam(this.currExamId, this.strInfo, this.apiResponseMap, this.spkPass);
			spkExam = new cbtSPKExam(this.currExamId);
			// 新しいプロセスでは試験状態に保存したアクセストークンと免除フラグを使う
			if (accessToken == null) {
				accessToken = spkExam.getAccessToken(this.currExamId);
				SPKExamTestState ts = spkExam.loadTestState(this.currExamId);
				exemption_flag = ts != null && ts.exemption_flag;
			}
		}

		writeLog("cbtAdmExam end.");
	}

	/**
	 * Marks the base page as loaded before calling JHttpRequest, which would otherwise refuse.
	 * Temporary files are cleared, the start URL is rendered, and its result (true when a body was
	 * injected) is passed to execRedirect.
	 */
	@Override
	public void loadended() {
		baseLoadFlg = true;
		delTempFile();

		final boolean bRet = JHttpRequest(strMUrl, strMParam, strMMethod);

		jvApp.execRedirect(bRet);
	}

	/**
	 * Lets the page read strMBody, strMUrl or strMVal by name; any other name gives an empty
	 * string.
	 */
	@Override
	public String getJVar(String val) {
		String strRet = "";

		switch (val) {
		case "strMBody":
			strRet = strMBody;
			break;
		case "strMUrl":
			strRet = strMUrl;
			break;
		case "strMVal":
			strRet = strMVal;
			break;
		}

		return strRet;
	}

	/**
	 * Stops the log threads of both exam helpers before dropping them, then clears temporary
	 * files. Later calls that use spkExam directly will find null.
	 */
	@Override
	public void destructor() {
		if (Objects.nonNull(rlwExam)) {
			rlwExam.logThStop();
			rlwExam = null;
		}
		if (Objects.nonNull(spkExam)) {
			spkExam.logThStop();
			spkExam = null;
		}
		delTempFile();
	}

	/**
	 * Values set from the page are ignored.
	 */
	@Override
	public void setJVar(String key, String val) {
	}

	/**
	 * 再開位置を表してるの配列を返す
	 * 
	 * @param String
	 * @param String
	 * @return
	 */
	@Override
	public ArrayList<HashMap<String, String>> getResumePosList(
			String examId, String testSetId, String apply_id, String year, String kaiji) {
		// Resume positions on this screen are read through spkExam, so this override always
		// returns null.
		return null;
	}

	/**
	 * 再開位置の更新をする
	 * 
	 * @param String
	 * @return
	 */
	@Override
	public boolean setResumePos(String examId, String resumePos) {
		// Always returns true and stores nothing; resume updates go through spkExam in
		// updeteResumePos.
		return true;
	}

	/**
	 * 試験解答を送る
	 * 
	 * @return
	 */
	@Override
	public boolean sendExamAns(String examId, String password, String sendUrl) {
		// Always returns true; answers are actually sent by sendAnsIf.
		return true;
	}

	/**
	 * JavaScriptからの呼び出しで、HTTPでのテキストを設定する
	 * 
	 * @param strUrl
	 * @param arrData
	 * @param strType
	 * @return 画面を読み込んだ場合はtrue
	 */
	@Override
	public boolean JHttpRequest(String strUrl, String arrData, String strType) {

		// Entry point for page navigation. It maps the URL's last path segment to a template,
		// builds the body with makeHtmlBody and injects it into the shell, or handles the srstab
		// login without rendering. Requests that arrive before the shell has loaded are dropped.
		if (baseLoadFlg == false) {
			// ロードが終わっていないのでJavaScript実行もしない
			writeLog("■■■■■■JS HttpRequest cancel.base page isn't loaded.");
			return false;
		}
		boolean bRet = false;
		String loadFile = "";
		String fileName = "";
		strJSExecute = "";

		try {

			final JSObject window = (JSObject) engine.executeScript("window");
			String start_page_name = "Login";
			// Every request re-registers two bridge objects on window: SPKManageAdmin wraps
			// spkExam when it exists, and SPKManageAdminExam is a new bare instance that
			// makeResumePosBody later replaces with this one.
			cbtAdmExam cae = new cbtAdmExam();
			SPKExamManage eManage = null;
			if (spkExam != null) {
				eManage = new SPKExamManage(spkExam, start_page_name);
				window.setMember("SPKManageAdmin", eManage);
			}
			window.setMember("SPKManageAdminExam", cae);

			writeLog("JHttpRequest:strUrl["+maskPassword(strUrl)+"]arrData["+maskPassword(arrData)+"]strType["+strType+"]");
			// The template name is the text after the last "/" up to the last "?", lower-cased.
			// For "/admexam/IfResults?retry=1" it is "ifresults", and the file is examDir +
			// "ifresults.html".
			fileName = strUrl.substring(strUrl.lastIndexOf("/") + 1,
					((-1 == strUrl.lastIndexOf("?")) ? strUrl.length()
							: strUrl.lastIndexOf("?"))).toLowerCase();
			loadFile = this.examDir + fileName + ".html";
			// For GET requests the URL's query string replaces arrData, so separately passed
			// parameters are ignored when the URL already has a query.
			if (strType.equals("GET")
					&& -1 != strUrl.lastIndexOf("?")) {
				arrData = strUrl.substring(strUrl.lastIndexOf("?") + 1);
			}
			writeLog("JHttpRequest fileName.["+fileName+"]arrData["+maskPassword(arrData)+"]");

			HashMap<String, String> mParam = getTextParamArray(arrData);


			// sendanswer is rendered as the examend template from rlwDir. fileName becomes
			// "examend", so the render branch below runs and makeHtmlBody picks makeExamEndBody.
			if (fileName.equals("sendanswer")) {
				writeLog("JHttpRequest sendanswer start."
								+ "currExamId["+this.currExamId+"]");
				fileName = "examend";
				loadFile = this.rlwDir + fileName + ".html";
			}

			// srstab performs a login check instead of rendering. currSysCode becomes "02", and a
			// result of "1" advances the test set and sets the redirect to the completion URL; any
			// other result is only logged.
			if (fileName.equals("srstab")) {
				String pExamId = "";
				String pPassword = "";
				String pSysCode = "";
				currSysCode = "02";

				pExamId = mParam.get("examId");
				pPassword = mParam.get("password");
				pSysCode = mParam.get("sysCode");

				writeLog("srstab start.examId[" + pExamId + "]password["	+ (pPassword != null ? "***" : null) + "]sysCode[" + pSysCode + "]");
				HashMap<String, Object> examInfo = getSpkExamUserInfo(pExamId, pPassword);
				String loginCode = examInfo.get("loginCode").toString();
				String result = null;
				if(examInfo.get("result") != null) {
					result = examInfo.get("result").toString();
				}
				writeLog("LoginAPI result: " + result);
				if (result != null && result.equals("1")) {
					writeLog("login OK.curr:examId["+this.currExamId
							+ "]tSetId["+this.currTestSetId+"]");
					incTestsetId();
					setRedirectInfo(getCompTransUrl(),"","GET");
				} else {
					writeLog("login Error.loginCode["+loginCode+"]");
				}

				writeLog("srstab end.");
			} else if (!fileName.equals("sendanswer")) {
				// Because sendanswer was renamed above, this branch covers every request except
				// srstab. An empty template read leaves the page unchanged and the result false.
				writeLog(loadFile);

				if ("" != (this.strMBody = readFile(loadFile))) {
					this.strMBody = makeHtmlBody(fileName, this.strMBody, mParam);

					// The view is hidden while the body is swapped. The script copies strMBody
					// into tmpBody via getJVar, empties the body, exposes this object as
					// RLWExamManage and then calls localBodyLoad, so strMBody must be set before
					// these calls.
					view.setVisible(false);
					engine.executeScript("var tmpBody = window.app.getJVar('strMBody');");
					engine.executeScript("$('body').html('');");
					window.setMember("RLWExamManage", this);
					engine.executeScript("localBodyLoad(tmpBody);");
					view.setVisible(true);

					bRet = true;
					writeLog("this.strJSExecute.=> " + this.strJSExecute);
					// Runs the follow-up script that makeExamEndBody may have set. It runs only
					// after the new body exists, so the script can reach window.app.
					if (!this.strJSExecute.equals("")) {
						engine.executeScript(this.strJSExecute);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is recorded through setExeptionData and logged. bRet stays false unless
			// the body had already been injected.
			setExeptionData("JHttpRequest", e.getMessage());
			writeLog("JHttpRequest:" + e.getMessage());
			writeLog("===> JHttpRequest exception : " + e);
			e.printStackTrace();
		}
		writeLog("■■■■■■JS HttpRequest end.");
		unsetExeptionData();
		return bRet;
	}
	
	/**
	 * Requires spkExam, so it only works on an instance created with an exam id. The result is
	 * false only when loadTestState returns null for currExamId.
	 */
	public boolean isTestStateFilePresent() {
		boolean filePresent = true;
		SPKExamTestState ts = spkExam.loadTestState(currExamId);
		if(ts == null) {
			filePresent = false;
		}
		writeLog("Failed to load SPKExamTestState file on index page. isTestStateFilePresent()"+filePresent);
		return filePresent;
	}


	/**
	 * Looks in <APPLICATION_DIRECTORY>/cbt/testResults/spkexam for any regular file whose name
	 * contains "_<examId>_"; for id ABC, a file named x_ABC_1.mp3 matches. A missing folder makes
	 * listFiles return null, the loop throws, and the catch yields false.
	 */
	public boolean isRecordingFilesArePresent() {
		boolean filePresent = false;
		try {
			
			writeLog("Started Method isRecordingFilesArePresent. CurrentExamId :"+currExamId);
			final String appDir = CommonConstant.APPLICATION_DIRECTORY;
			final String ansDir = "/cbt/testResults/";
			final String spkDir = "spkexam";
			String parentDirPath = appDir + ansDir + spkDir;
			File parentFolder = new File(parentDirPath);
			File[] files = parentFolder.listFiles();
			String tempFileName = null;
			for (File file : files) {
				if (file.isFile()) {
					tempFileName = file.getName();
					if (tempFileName.contains("_" + currExamId + "_")) {
						filePresent = true;
					}	
				}
			}
			
			writeLog("Ended Method isRecordingFilesArePresent");
			return filePresent;
        }catch (Exception e) {
        	writeLog("Exception in Method isRecordingFilesArePresent :"+e);
        }
		return filePresent;
	}

	/**
	 * HTML bodyタグ内を作成する
	 * 
	 * @param fileName
	 * @param strBody
	 * @param mParam
	 * @return
	 */
	public String makeHtmlBody(String fileName, String strBody,
			HashMap<String, String> mParam) {
		// Picks the screen builder by template name, and each builder sets the shortcut flags.
		// Common keys are then added and every {{key}} in the template is filled. The builders
		// mostly return the template unchanged and pass their output through mParam.
		writeLog("makeHtmlBody start.");
		switch (fileName) {
		case "index":
			this.shortcutFlg = true;
			this.admscFlg = false;
			strBody = makeResumePosBody(strBody, mParam);
			break;
		case "examend":
			this.shortcutFlg = true;
			this.admscFlg = true;
			strBody = makeExamEndBody(strBody, mParam);
			break;
		case "ifresults":
			this.shortcutFlg = true;
			this.admscFlg = false;
			isAltCtrlIEventOn = true;
			strBody = makeIfResultBody(strBody, mParam);
			break;
		default:
			break;
		}

		// 共通パラメータの設定をする
		mParam.put("examId", this.currExamId);
		// Common keys are put after the builder runs. The builder therefore sees the request's
		// examId, but the template always shows currExamId; topUrl and logoutPass come from the
		// base class and config.
		mParam.put("topUrl", this.strSUrl);
		mParam.put("logoutPass", this.getConfig("loPass"));

		// html文字列のキーを置き換える
		strBody = this.setReplaceKeyWithParam(strBody, mParam);

		writeLog("makeHtmlBody end.");
		return strBody;
	}

	/**
	 * 再開設定画面のbody部分を返す
	 * 
	 * @param strBody
	 * @param mParam
	 * @return
	 */
	public String makeResumePosBody(String strBody,
			HashMap<String, String> mParam) {
		// The template is returned unchanged. The section select, the resume table and the button
		// values reach the template through mParam.
		String strRet = strBody;
		String secList = "";
		String strPossList = "";
		String tmpSetId = "";
		String secName = "";
		ArrayList<HashMap<String, String>> tmpList = null;

		writeLog("makeResumePosBody start.["+this.currExamId+"]");

		// 再開の設定をする
		mParam.put("result", this.updateResumeView(mParam));

		// updateResumeView has already applied any posted action and stored its message under
		// result, so the table built below reflects the new state. With no exam id the controls
		// are disabled; with no test sets nothing is listed.
		if (this.currExamId == null || this.currExamId.equals("")) {
			writeLog("makeResumePosBody currExamId empty.");
			mParam.put("disable", "disabled");
		} else if (this.currUserTSet.size() == 0) {
			writeLog("makeResumePosBody currUserTSet empty.");
		}else {

			// Rebuilt on every render; makeResumeList fills it per test set and updeteResumePos
			// reads it.
			this.setStatus = new HashMap<String, Boolean>();

			// セレクトボックスを設定する
			secList += "<select id=\"sectionSelect\" name=\"sectionSelect\"><option value=\"\">選択してください</option>";

			// ユーザグループに登録されてる科目の一覧を返す
			for (int i = 0; i < this.currUserTSet.size(); i++) {
				tmpSetId = this.currUserTSet.get(i);
				secName = this.getSectionInfoByTSetId(tmpSetId, "sectionName");
				// Sections named Questionnaire are offered only once: a later Questionnaire set is
				// skipped when that text is already in the select.
				if (!secName.equals("Questionnaire")) {
					secList += "<option value=\"" + tmpSetId + "\">" + secName
							+ "</option>";
				} else {
					if (-1 == secList.indexOf("Questionnaire")) {
						secList += "<option value=\"" + tmpSetId + "\">"
								+ secName + "</option>";
					}
				}
				tmpList = null;
				// The rows for every set come from spkExam. Each set with a returned list adds one
				// group of rows to possList.
				tmpList = this.spkExam.getResumePosList(this.currExamId,
						tmpSetId,apply_id,year,kaiji);
				if (Objects.nonNull(tmpList)) {
					strPossList += this.makeResumeList(secName, tmpSetId,
							tmpList);
				}
			}
			secList += "</select>";

			mParam.put("sectionList", secList);
			mParam.put("possList", strPossList);

			// These values are exactly the bType cases handled by the switch in updateResumeView.
			mParam.put("btnLock", "lock");
			mParam.put("btnQuestionStateToBeginning", "QuestionStateToBeginning");
			mParam.put("btnSection", "section");
			mParam.put("btnResume", "resume");

			// Replaces the bare SPKManageAdminExam registered in JHttpRequest with this instance,
			// which holds the exam state.
			final JSObject window = (JSObject) engine.executeScript("window");
			window.setMember("SPKManageAdminExam", this);
		}
		writeLog("makeResumePosBody end.");
		return strRet;
	}

	/**
	 * 再開設定処理
	 * @param mParam
	 * @return
	 */
	private String updateResumeView(HashMap<String, String> mParam) {
		// Applies the admin action named by bType and returns the message stored under result.
		// alertFlg stays "on" only when no action was posted; any action clears it.
		String strRet = "";
		String strType = "";
		String strResSection = "";
		String strResId = "";

		writeLog("updateResumeView start."
				+ "bType nonNull.["+Objects.nonNull(mParam.get("bType"))+"]");
		mParam.put("alertFlg", "on");

		if (Objects.nonNull(mParam.get("bType"))) {
			strType = mParam.get("bType");

			// lock releases the exam-number lock through delCurrentExamData.
			// QuestionStateToBeginning moves old recordings aside, clears both resume records with
			// AllDelete, calls setInfoStudentGrade and reports S016, which getStatusMessage labels
			// "Start from beginning clicked".
			switch (mParam.get("bType")) {
			case "lock":
				// 受験番号のロック解除
				this.delCurrentExamData();
				strRet = "受験番号のロックを解除しました";
				break;
				
			case "QuestionStateToBeginning":
				// 開始からやり直し
				moveFilesToRemodelrecorings(this.currExamId);
				
				this.spkExam.setResumePos(this.currExamId, "AllDelete");
				this.spkExam.setResumePosToRemolding(this.currExamId, "AllDelete");
				this.setInfoStudentGrade();
				strRet = "Question State Set To Beginning";
				spkExam.saveExamStatus(currExamId, "S016");
				break;

			case "section":
				// 再開セクション
				strResSection = mParam.get("sectionSelect");
				// An empty section choice stops with an error message. Otherwise the whole chosen
				// set is reset through updeteResumePos.
				if (strResSection.equals("")) {
					strRet = "[エラー]再開セクションを指定してください";
					break;
				}
				strRet = this.updeteResumePos(strResSection, "");
				break;

			case "resume":
				// 再開位置
				for (Map.Entry<String, String> entry : mParam.entrySet()) {
					// Takes the first parameter, in HashMap iteration order, whose key contains
					// "resume", such as the checkbox key resume[]. Its value has the form
					// "<testSetId>-<dispId>".
					if (-1 != entry.getKey().indexOf("resume")) {
						strResId = entry.getValue();
						break;
					}
				}
				if (strResId.equals("")) {
					strRet = "[エラー]再開位置を指定してください";
					break;
				}
				strRet = this.updeteResumePos("", strResId);
				writeLog("strRet>>>>>>>>>>>>>>>>>>>"+strRet+"strResId : "+strResId);
				// Success is detected by comparing with the exact message updeteResumePos returns,
				// so changing that text changes this check.
				if (strRet.equals("再開位置を更新しました")) {
					SPKExamTestState ts = this.spkExam.loadTestState(this.currExamId);
					writeLog("updateResumeView SPKExamTestState ts:"+ts);
					writeLog("updateResumeView currExamId :"+currExamId);
					if (ts != null) {
						String interviewId = null;
						// save status to remote
						String [] bookletNameAndInterviewId = strResId.split("-");
						// The part after the first "-" is used as the interview id; for "SET1-Q3"
						// it is "Q3". Without a "-", the status is sent with no interview id.
						if(bookletNameAndInterviewId.length > 1) {
							interviewId = bookletNameAndInterviewId[1];
						}
						writeLog("updateResumeView interviewId : "+interviewId);

						if(interviewId != null && interviewId != "") {
							ts.answered(interviewId, spkExam, false);
							spkExam.saveTestState(ts);
							writeLog("updateResumeView called answered() for interviewId: "+interviewId);
							// When a part number is known, the status carries
							// "<interviewId>-NA-<part>", for example "Q3-NA-2". S018 is the code
							// getStatusMessage labels "Admin resume".
							String part_num = spkExam.getElementPartNum(interviewId, currExamId);
							if(part_num != null) {
								String interviewElementPart = interviewId+"-NA"+"-"+part_num;
								spkExam.saveExamStatus(currExamId, ts.booklet_name, ts.year, ts.kaiji,
										interviewElementPart, "S018", "false");
							}
						}else {
							spkExam.saveExamStatus(currExamId, ts.booklet_name, ts.year, ts.kaiji,
									"", "S018", "false");
						}

					}
				}
				break;
			}
			mParam.put("alertFlg", "");
		}
		writeLog("updateResumeView end.type[" + strType + "]");
		writeLog("strRet>>>>>>>>>>>>>>>>>>>"+strRet);
		return strRet;

	}
	
	private void moveFilesToRemodelrecorings(String user) {
		
		// Moves every file in testResults/spkexam whose name contains "_<user>_" into
		// applog/remodelrecorings, inserting a yyyyMMddHHmmss timestamp before .mp3 so files moved
		// at different times get distinct names. It then resets replay_click_count to "0" in every
		// detail entry of the user's state.
		try {
			writeLog("PreviousRecordingFile of User:" + user + " ,"
					+ "Moving To:" + this.logDir+"remodelrecorings/");
			final String appDir = CommonConstant.APPLICATION_DIRECTORY;
			final String ansDir = "/cbt/testResults/";
			final String spkDir = "spkexam";
			final String remodelrecorings = "remodelrecorings";
			final String fSlash = "/";
			String parentDirPath = appDir + ansDir + spkDir;
			String appLogRemodelrecoringsDirPath = appDir + logDir+remodelrecorings+fSlash;
			File appLogRemodelrecoringsDir = new File(appLogRemodelrecoringsDirPath);

			// Creates the target folder, including its parents, on first use.
			if (!appLogRemodelrecoringsDir.exists()) {
				appLogRemodelrecoringsDir.mkdirs();
			}
			File parentFolder = new File(parentDirPath);

			File[] files = parentFolder.listFiles();
			TreeSet<String[]> tempFileSet = new TreeSet<String[]>();
			String tempFileName = null;
			
			SimpleDateFormat localSdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String sysDate = localSdf.format(new Date());
			
			writeLog("files in the moveFilesToRemodelrecorings() >>>>> " + files);
			// listFiles returns null when the source folder is missing. Nothing is moved then, but
			// the replay counters below are still reset.
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						tempFileName = file.getName();

						if (tempFileName.contains("_" + user + "_")) {
							
							writeLog("PreviousRecordingFile :" + tempFileName + " Moving To " + appLogRemodelrecoringsDirPath + tempFileName.replaceAll(".mp3", "_"+sysDate+".mp3"));  						
							 
							file.renameTo(new File(appLogRemodelrecoringsDirPath+tempFileName.replaceAll(".mp3", "_"+sysDate+".mp3")));
							writeLog("PreviousRecordingFile :" + tempFileName + " Moved To " + appLogRemodelrecoringsDirPath + tempFileName.replaceAll(".mp3", "_"+sysDate+".mp3"));
						}
					}
				
				}
				writeLog("Done -- PreviousRecordingFile of User:" + user + " ,"
						+ "Moving To:" + this.logDir+"remodelrecorings/");
			}
			
			SPKExamTestState ts = spkExam.loadTestState(user);
			if(ts!=null){
				for ( HashMap<String, String> interview : ts.detail) {
					interview.put("replay_click_count", "0");
				}
				spkExam.saveTestState(ts);
				writeLog("Reset all replay_click_count to 0 for user: "+user);
			}
		}catch (Exception e) {
			writeLog("Exception in Moving PreviousRecordingFile of User:" + user
					+ "  To:" + this.logDir+"remodelrecorings/");
			writeLog("Exception is :"+e);
			// Rethrown after logging. In updateResumeView the remaining QuestionStateToBeginning
			// steps then do not run, and JHttpRequest's catch handles the exception.
			throw e;
		}
		
	}

	/**
	 * 再開セクションリストの取得
	 * 
	 * @param pSecName
	 * @param pSetId
	 * @param resList
	 * @return
	 */
	private String makeResumeList(String pSecName, String pSetId,
			ArrayList<HashMap<String, String>> resList) {
		// Builds the table rows for one section. The first row uses resumHeadRow with rowspan
		// equal to the row count and later rows use resumRegRow, so for three rows the header cell
		// spans 3. It also records in setStatus whether every row is answered.
		String strRet = "";
		String tmpRow = "";
		String strAnsVal = "";
		String strChkVal = "";
		HashMap<String, String> tmpHRow = null;
		HashMap<String, String> tmpHMap = null;

		tmpRow = resumHeadRow;

		writeLog("makeResumeList start.sectionName["+pSecName+"]line count["
						+ resList.size() + "]");

		// 科目の状態をtrueに設定する
		this.setStatus.put(pSetId, true);
		
		for (int i = 0; i < resList.size(); i++) {
			tmpHRow = resList.get(i);

			tmpHMap = new HashMap<String, String>();
			strAnsVal = "";
			strChkVal = "";

			// A checkbox is offered only for rows with checkFlg "on" and a dispId. Its value is
			// "<setId>-<dispId>", for example "SET1-Q3".
			if (tmpHRow.get("checkFlg").equals("on")
					&& tmpHRow.get("dispId") != "") {
				strChkVal = resumChkVla;

				// チェックポックス値の生成
				tmpHMap.put("dispId", pSetId + "-" + tmpHRow.get("dispId"));
				strChkVal = this.setReplaceKeyWithParam(strChkVal, tmpHMap);

				// A fresh map keeps the dispId key out of the row map filled next.
				tmpHMap = new HashMap<String, String>();
			}

			// An ansFlg of "1" puts a mark in the answered column.
			if (tmpHRow.get("ansFlg").equals("1")) {
				strAnsVal = "〇";
			} else {
				this.setStatus.put(pSetId, false);
			}

			tmpHMap.put("rowVal", "" + resList.size());
			tmpHMap.put("secName", pSecName);
			tmpHMap.put("viewName", tmpHRow.get("dispName"));
			tmpHMap.put("ansVal", strAnsVal);
			tmpHMap.put("chkVal", strChkVal);

			strRet += this.setReplaceKeyWithParam(tmpRow, tmpHMap);

			// ２回目以降は設問項目の行になる
			tmpRow = resumRegRow;
		}

		writeLog("makeResumeList end.");
		return strRet;
	}


	/**
	 * 画面より受け取る再開設定をキャッシュに書き込む
	 * @param resSection
	 * @param resId
	 * @return
	 */
	private String updeteResumePos(String resSection, String resId) {
		// Turns the chosen section or position into one update type per test set, in currUserTSet
		// order. Sets before the match get AllCreation. The matched set gets AllDelete for a whole
		// section, or the text after "<setId>-" for a position. Later sets get AllDelete. For sets
		// [A,B,C] and resId "B-5", A gets AllCreation, B gets "5" and C gets AllDelete.
		String strRet = "";
		String tmpKey = "";
		String tmpId = "";
		String updType = "";
		String secName = "";
		boolean setFlg = false;
		boolean resFlg = true;

		// A section choice takes precedence over a position. With neither, an error message is
		// returned without any update.
		if (!resSection.equals("")) {
			strRet = "再開セクション位置を更新しました";
			tmpKey = resSection;
		} else if (!resId.equals("")) {
			strRet = "再開位置を更新しました";
			tmpKey = resId;
		} else {
			strRet = "[エラー]再開指定をしてください";
			return strRet;
		}

		for (int i = 0; i < this.currUserTSet.size(); i++) {
			tmpId = this.currUserTSet.get(i);
			updType = "";
			writeLog("tmpKey>>>>>>>>>: "+tmpKey+">>>>>>>>>>>>>>>>> tmpId: " +tmpId);
			// Matching is by substring, so the key matches any set whose id occurs anywhere in it.
			if (-1 != tmpKey.indexOf(tmpId)) {
				if (tmpKey.equals(tmpId)) {
					updType = "AllDelete";
				} else {
					updType = tmpKey.substring(tmpId.length() + 1,
							tmpKey.length());
					writeLog("updType in the else tmpKey.substring(tmpId.length()+1,tmpKey.length())"+updType+" tmpKey :"+tmpKey);
				}
				setFlg = true;
			} else {
				if (setFlg) {
					updType = "AllDelete";
				} else {
					if (this.setStatus.containsKey(tmpId)
							&& !this.setStatus.get(tmpId)) {
						writeLog("Admin resumme tmpId : "+tmpId+" this.setStatus.get(tmpId) "+this.setStatus.get(tmpId));
					}
					updType = "AllCreation";
				}
			}
			writeLog("Admin resumme resId : "+resId+" updType :"+updType);

			writeLog("["+tmpKey+"/"+tmpId
					+"]["+updType+"]["+setFlg+"]["+resSection+"]["+resId+"]");
			// Each update goes to spkExam for the current exam id. A false result marks the whole
			// operation as failed and makes later sets count as coming after the match.
			if (!updType.equals("")) {
				secName = this.getSectionInfoByTSetId(tmpId, "sectionName");

				if (!this.spkExam.setResumePos(this.currExamId, updType)) {
					setFlg = true;
					resFlg = false;
				}
			}
			if(updType.equals("")) {
				updType = "AllCreation";
			}

			if (!this.spkExam.setResumePos(this.currExamId, updType)) {
				setFlg = true;
				resFlg = false;
			}

		}

		// One failed update switches the return value to the error message, which updateResumeView
		// then does not treat as success.
		if (!resFlg) {
			strRet = "[エラー]再開位置の更新に失敗しました";
		}
		
		writeLog("Admin resumme pos String : "+strRet);
		return strRet;
	}

	public String makeIfResultBody(String strBody,
			HashMap<String, String> mParam) {
		// Handles the three actions on the send-result screen (single resend, renotify, resend
		// all), then rebuilds the table of every exam that has a state file. The template is
		// returned unchanged; the table and messages reach it through mParam.
		String strRet = strBody;
		String tmpSRes = "";
		String tmpBtn = "";
		String tmpLine = "";
		String tmpResList = "";
		String tmpReNotifyBtn="";

		ArrayList<String> arrSendHis = null;
		HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> ifResInfo = null;
		HashMap<String, String> tmpRes = null;
		HashMap<String, String> tmpClass = null;
		HashMap<String, String> tmpHMap = null;

		writeLog("makeIfResultBody start.");
		mParam.put("alertFlg", "on");
		boolean[] notifyResult = null;
		boolean[] dataTransferNotification = null;
		String renotifyExamEndMsg = "";
		String renotifyDataTransMsg = ""; 
		// Exam ids for which the server has set a resend flag. The value is null when the server
		// answers with a code other than 200, and every use below checks for that.
		Set<String> answerDataResendFlagOnExamIdSet = getAnswerDataResendFlagOnExamIdList();
		writeLog("answerDataResendFlagOnExamIdSet   : " + answerDataResendFlagOnExamIdSet);
		// Both lists are created once and kept in the field, so ids classified on earlier requests
		// stay listed.
		if(!statusWiseExamIdMap.containsKey("Success")) {
			statusWiseExamIdMap.put("Success", new ArrayList<String>());
		}
		if(!statusWiseExamIdMap.containsKey("Failure")) {
			statusWiseExamIdMap.put("Failure", new ArrayList<String>());
		}
		// Single resend. The window leaves the top while sending, and the state's resend_flag is
		// set to 1 when the server listed this id and 0 otherwise. sendAnsIf runs with
		// isAltCtrlIDataSend true; on success the id moves from Failure to Success.
		if (Objects.nonNull(mParam.get("retry"))) {
			jvApp.windowOnTop(false);
			SPKExamTestState tState = loadTestStateAdm(mParam.get("examId"));
			if (tState == null) {
				writeLog("Failed to load SPKExamTestState file in makeIfResultBody() for user : "+mParam.get("examId"));
			}
			cbtSPKExam tmpSpkExam = new cbtSPKExam(mParam.get("examId"));
			if (answerDataResendFlagOnExamIdSet != null
					&& answerDataResendFlagOnExamIdSet.contains(mParam.get("examId"))) {
				if (tState != null) {
					tState.resend_flag = 1;
					tmpSpkExam.saveTestState(tState);
				}
			} else {
				if (tState != null) {
					tState.resend_flag = 0;
					tmpSpkExam.saveTestState(tState);
				}
			}
			if(sendAnsIf(mParam.get("examId"), true)) {
				tmpSRes = "再送に成功しました";
				List<String> successExamIdList = statusWiseExamIdMap.get("Success");
				List<String> failureExamIdList = statusWiseExamIdMap.get("Failure");
				if(successExamIdList!=null && !successExamIdList.contains(mParam.get("examId"))) {
					successExamIdList.add(mParam.get("examId"));
					failureExamIdList.remove(mParam.get("examId"));
				}
			} else {
				// A failed resend is reported as a send error when an mp3 answer file for the id
				// exists, and as a missing answer file otherwise.
				boolean isFilePresent = isAnswerDataFilePresent(mParam.get("examId"));
				if(isFilePresent) {
					tmpSRes = "再送エラーが発生しました";
				}else {
					tmpSRes = "回答ファイルが存在しません。";
				}
			}
			jvApp.windowOnTop(true);
			mParam.put("result", tmpSRes + "[" + mParam.get("examId") + "]");
			mParam.put("alertFlg", "");
		} else if (Objects.nonNull(mParam.get("retryNotify"))) {
			jvApp.windowOnTop(false);
			notifyResult = reNotifyExamEndNotification(mParam.get("examId"));
			if (notifyResult != null) {
				if (notifyResult[0]) {
					renotifyExamEndMsg = "試験終了通知を正常に送信しました。";
				} else {
					renotifyExamEndMsg = "試験終了通知の送信中にエラーが発生しました。";
				}
				if (!notifyResult[1]) {
					renotifyExamEndMsg += ("<br>" + "試験API通知を管理APIに送信するエラー。");
				}
				mParam.put("result", renotifyExamEndMsg + "[" + mParam.get("examId")+ "]");
			}
			jvApp.windowOnTop(true);
			mParam.put("alertFlg", "");
		} else if(Objects.nonNull(mParam.get("retryAll"))) {
			writeLog("inside retry all.");
			writeLog(">>>>>>>>>>>>>>>> retry all start. statusWiseExamIdMap: "+statusWiseExamIdMap);
			boolean isFailMessage = false;
			jvApp.windowOnTop(false);
			ifResInfo = createIfResult(getAllExamIds());
			writeLog(">>>>>>>>>>>>>>>> ifResInfo: "+ifResInfo);
			if (Objects.nonNull(ifResInfo) && !ifResInfo.equals("")) {
				StringBuilder successMessage = new StringBuilder("すべてのユーザーのデータが正常に送信されました。");
				StringBuilder failMessageFew = new StringBuilder("以下のユーザーを除くすべてのユーザーのデータが正常に送信されました。 <br> ");
				StringBuilder failMessageAll = new StringBuilder("再送エラーが発生しました。 <br> ");
				StringBuilder failMessage = new StringBuilder("");
				StringBuilder answerFileNotExistMessage = new StringBuilder("");
				ArrayList<String> arrExamId = sortIfRes(ifResInfo);
				writeLog(">>>>>>>>>>>>>>>> arrExamId: "+arrExamId);
				int successCount = 0;
				// sendAnsIf ends the alt+ctrl+i mode after each call; it holds for every exam here.
				boolean altCtrlIEvent = isAltCtrlIEventOn;
				for (int i = 0; i < arrExamId.size(); i++) {
					String examId = arrExamId.get(i);
					isAltCtrlIEventOn = altCtrlIEvent;
					List<String> failureExamIdList = statusWiseExamIdMap.get("Failure");
					if(failureExamIdList!=null && failureExamIdList.contains(examId)) {
						SPKExamTestState testState = loadTestStateAdm(examId);
						if (testState == null) {
							writeLog("Failed to load SPKExamTestState file in makeIfResultBody() for user : "+examId);
						}
						cbtSPKExam tmpSpkExam = new cbtSPKExam(examId);
						if (answerDataResendFlagOnExamIdSet != null
								&& answerDataResendFlagOnExamIdSet.contains(examId)) {
							if (testState != null) {
								testState.resend_flag = 1;
								tmpSpkExam.saveTestState(testState);
							}
						} else {
							if (testState != null) {
								testState.resend_flag = 0;
								tmpSpkExam.saveTestState(testState);
							}
						}
						if(sendAnsIf(examId, true)) {
							successCount++;
							writeLog(">>>>>>>>>>>>>>>> answer sent successfully for exam id: "+examId);
							List<String> successExamIdList = statusWiseExamIdMap.get("Success");
							if(successExamIdList!=null && !successExamIdList.contains(examId)) {
								successExamIdList.add(examId);
								failureExamIdList.remove(examId);
							}
						}else {
							isFailMessage = true;
							boolean isFilePresent = isAnswerDataFilePresent(examId);
							if(isFilePresent) {
								failMessage.append(examId + ",");
								writeLog(">>>>>>>>>>>>>>>> answer not sent for exam id: "+examId);
							}else {
								answerFileNotExistMessage.append(examId +" : 回答ファイルが存在しません。,");
								writeLog(">>>>>>>>>>>>>>>> Answer file doesn't exist: "+examId);
							}
						}
					}
				}
				// With failures, the message depends on whether anything succeeded. failMessage
				// "A,B," is wrapped to "[A,B,]" and the comma before "]" is deleted, giving
				// "[A,B]"; the trailing comma of the missing-file list is removed as well.
				if (isFailMessage) {
					writeLog("answerFileNotExistMessage: "+ answerFileNotExistMessage +" length: "+answerFileNotExistMessage.length());
					if(successCount>0) {
						if (failMessage.length() > 0) {
							failMessageFew.append("[");
							failMessageFew.append(failMessage.toString());
							failMessageFew.append("]");
							failMessageFew.deleteCharAt(failMessageFew.lastIndexOf(",]"));
						}
						if (answerFileNotExistMessage.length() > 0) {
							failMessageFew.append("<br> " + answerFileNotExistMessage.toString());
							failMessageFew.deleteCharAt(failMessageFew.length()-1);
						}
						mParam.put("resultFail", failMessageFew.toString());
					}else {
						if (failMessage.length() > 0) {
							failMessageAll.append("[");
							failMessageAll.append(failMessage.toString());
							failMessageAll.append("]");
							failMessageAll.deleteCharAt(failMessageAll.lastIndexOf(",]"));
						}
						if (answerFileNotExistMessage.length() > 0) {
							failMessageAll.append("<br> " + answerFileNotExistMessage.toString());
							failMessageAll.deleteCharAt(failMessageAll.length()-1);
						}
						mParam.put("resultFail", failMessageAll.toString());
					}
				} else {
					// The success message goes to resultSuccess only when no id failed.
					mParam.put("resultSuccess", successMessage.toString());
				}
				writeLog(">>>>>>>>>>>>>>>> retry all end. statusWiseExamIdMap: "+statusWiseExamIdMap);
				
			}
			jvApp.windowOnTop(true);
			mParam.put("alertFlg", "");
		}
		
		// The table is rebuilt from the state files after any action, so it shows the states the
		// actions just saved.
		ifResInfo = createIfResult(getAllExamIds());
		SPKExamTestState ts;
		Set<String> answerDataResendFlagOnExamIds = getAnswerDataResendFlagOnExamIdList();
		writeLog("answerDataResendFlagOnExamIds   : " + answerDataResendFlagOnExamIds);
		tmpReNotifyBtn = "";
		if (Objects.nonNull(ifResInfo) && !ifResInfo.equals("")) {

			ArrayList<String> arrExamId = sortIfRes(ifResInfo);

			// 解答送信結果リスト作成
			for (int i = 0; i < arrExamId.size(); i++) {

				tmpHMap = new HashMap<String, String>();
				tmpClass = new HashMap<String, String>();
				tmpHMap.put("examId", arrExamId.get(i));

				// 送信結果を作成する
				arrSendHis = sortIfResHis(ifResInfo.get(arrExamId.get(i)).get(
						"result"));
				// History keys are read in ascending numeric order and stored by className, so the
				// latest result of each class wins.
				for (int j = 0; j < arrSendHis.size(); j++) {
					tmpRes = ifResInfo.get(arrExamId.get(i)).get("result")
							.get(arrSendHis.get(j));
					tmpClass.put(tmpRes.get("className"), tmpRes.get("result"));
				}

				boolean chkRes = true;
				// A row counts as a success only if no class has "false".
				for (Map.Entry<String, String> classKey : tmpClass.entrySet()) {
					if (classKey.getValue().equals("false")) {
						chkRes = false;
					}
				}
				if (chkRes) {
					writeLog("inside if chkRes : "+chkRes);
					List<String> successExamIdList = statusWiseExamIdMap.get("Success");
					if(!successExamIdList.contains(arrExamId.get(i))) {
						successExamIdList.add(arrExamId.get(i));
					}
					statusWiseExamIdMap.get("Failure").remove(arrExamId.get(i));
					tmpSRes = "正常";
					// Even successful rows get a resend button when the server has set the resend
					// flag for that id.
					if (answerDataResendFlagOnExamIds != null
							&& answerDataResendFlagOnExamIds.contains(arrExamId.get(i))) {
						tmpBtn = retryBtn;
						tmpBtn = this.setReplaceKeyWithParam(tmpBtn, tmpHMap);
					} else {
						tmpBtn = "";
					}
					// When the renotify targeted this row, the data-transfer notification is
					// retried too, and its message is combined with the exam-end message from
					// above.
					if (Objects.nonNull(mParam.get("retryNotify")) && mParam.get("examId").equals(arrExamId.get(i))) {
						dataTransferNotification = reNotifyDataTransferNotification(arrExamId.get(i));
						if (dataTransferNotification != null) {
							if (dataTransferNotification[0]) {
								renotifyDataTransMsg = "データ転送通知を正常に送信する。";
							} else {
								renotifyDataTransMsg = "結果データ送信通知の送信中にエラーが発生しました。";
							}
							if (!dataTransferNotification[1]) {
								renotifyDataTransMsg += ("<br>" + "Admin APIへのデータ転送API応答の同期エラー。");
							}
							String notifyMsg = "";
							if (!renotifyExamEndMsg.equals("")) {
								notifyMsg = renotifyExamEndMsg + "[" + mParam.get("examId") + "]<br>"
										+ renotifyDataTransMsg + "[" + mParam.get("examId") + "]";
							} else {
								notifyMsg = renotifyDataTransMsg + "[" + mParam.get("examId") + "]";
							}
							mParam.put("result", notifyMsg);
						}
						mParam.put("alertFlg", "");
					}
				} else {
					writeLog("inside else chkRes : "+chkRes);
					List<String> failureExamIdList = statusWiseExamIdMap.get("Failure");
					if(!failureExamIdList.contains(arrExamId.get(i))) {
						failureExamIdList.add(arrExamId.get(i));
					}
					tmpSRes = "送信エラー";
					tmpBtn = retryBtn;
					tmpBtn = this.setReplaceKeyWithParam(tmpBtn, tmpHMap);
					// For a failed row the data-transfer notification is not retried. If its flag
					// is still false, the message says it cannot be sent before the data.
					if (Objects.nonNull(mParam.get("retryNotify")) && mParam.get("examId").equals(arrExamId.get(i))) {
						SPKExamTestState tsTemp = loadTestStateAdm(arrExamId.get(i));
						if (!tsTemp.data_trans_api_notification) {
							renotifyDataTransMsg = "データ転送通知API応答はデータ送信の前に送信できません。";
						}
						String notifyMsg = "";
						if (!renotifyExamEndMsg.equals("")) {
							notifyMsg = renotifyExamEndMsg + "[" + mParam.get("examId") + "]<br>"
									+ renotifyDataTransMsg + "[" + mParam.get("examId") + "]";
						} else {
							notifyMsg = renotifyDataTransMsg + "[" + mParam.get("examId") + "]";
						}
						mParam.put("result", notifyMsg);
					}
				}
				
				// The notification columns come from the state file, and login_authentication
				// shows OK whenever the file exists.
				ts = loadTestStateAdm(arrExamId.get(i));
				if(ts!=null) {
					tmpHMap.put("login_authentication", "OK");
					tmpHMap.put("exam_completion_api_notification", (ts.exam_completion_api_notification) ? "OK": "NG");
					tmpHMap.put("data_trans_api_notification", (ts.data_trans_api_notification) ? "OK": "NG");
				}
				// An exam is shown as complete unless some detail entry has answered "0" or its
				// state file is missing.
				String examStatus="Exam Completed.";
				if(ts!=null) {
					for (HashMap<String, String> interview : ts.detail) {
						if(interview!=null && interview.get("answered")!=null && interview.get("answered").equals("0")) {
							examStatus="Incomplete Exam.";
							break;
						}
					}
				}else {
					examStatus= "Incomplete Exam";
				}
				// The renotify button appears when either notification flag is still false.
				if (ts!=null && ((!ts.exam_completion_api_notification) || (!ts.data_trans_api_notification))) {
					tmpReNotifyBtn = reNotifyBtn;
					tmpReNotifyBtn = this.setReplaceKeyWithParam(tmpReNotifyBtn, tmpHMap);
				}else {
					tmpReNotifyBtn = "";
				}
				
				
				tmpHMap.put("sendResult", tmpSRes);
				tmpHMap.put("button", tmpBtn);
				tmpHMap.put("renotify_button", tmpReNotifyBtn);
				tmpHMap.put("exam_status", examStatus);
				
				tmpLine = sendResRow;
				tmpResList += this.setReplaceKeyWithParam(tmpLine, tmpHMap);
			}

			mParam.put("ResList", tmpResList);
			writeLog("ResList**************** "+tmpResList);
			writeLog("makeIfResultBody end. statusWiseExamIdMap: "+statusWiseExamIdMap);
			// The resend-all button is enabled while the Failure list is non-empty.
			if(statusWiseExamIdMap.get("Failure").size() > 0) {
				mParam.put("sendRetryAllButtonEnable", "true");
			}else {
				mParam.put("sendRetryAllButtonEnable", "false");
			}
		}
		writeLog("makeIfResultBody end.");
		return strRet;
	}
	
	private boolean isAnswerDataFilePresent(String examId) {
		boolean isFilePresent = false;
		// True when testResults/spkexam holds an .mp3 whose name contains "_<examId>_". Any
		// exception, including one caused by a missing folder, gives false.
		try {
			
			
			writeLog("Started to check ans Recording File List For Exam ID "+examId);
			String appDir = CommonConstant.APPLICATION_DIRECTORY;
			String ansDir = "/cbt/testResults/";
			String spkDir = "spkexam";
			String folderPathAnsDir = appDir + ansDir+spkDir;

			writeLog("$$folderPathAnsDir:"+folderPathAnsDir);
			File[] files = (new File(folderPathAnsDir)).listFiles();
			String tempFileName = null;
			for (File file : files) {
				if (file.isFile()) {
					tempFileName = file.getName();
					writeLog("tempFileName:"+tempFileName);
					if (tempFileName.contains("_" + examId + "_") && tempFileName.endsWith(".mp3")) {
						isFilePresent = true;
					}
				}
			}
			writeLog("Completed to check ans Recording File List For Exam ID "+examId+"isFilePresent : "+isFilePresent);
		}catch (Exception e) {
			writeLog("Exception getting TempFile List After Login : "+e);
		}
		return isFilePresent;
	}
	
	
	public void saveExamStatus(String loginId, String bookletName, String year, String kaiji,
			String interviewElementPart, String statusCode, String infoLevelErrorFlag) {
		// Reports a status code to the status API as multipart form fields. sendAnsIf uses it when
		// no spkExam exists. The exam center, time, host and MAC details are gathered first.
		TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
		String examCenterId = terminalAppConfig.getExamCenterId();
		String dateTime = getCurrentDateTime();
		String hostName = getPcHostName();
		String macId = getMacId();
		writeLog("interviewElementPart"+interviewElementPart);
		writeLog("statusCode"+statusCode);
		writeLog("dateTime :"+dateTime);
		writeLog("infoLevelErrorFlag :"+infoLevelErrorFlag);
		writeLog("examCenterId :"+examCenterId);
		writeLog("accessToken :"+cbtExamBase.accessToken);


		long startTime = System.currentTimeMillis();
		writeLog("\n======= saveExamStatus() start Time " + startTime);
		HttpURLConnection conn = null;
		String boundary = "----------" + UUID.randomUUID().toString();
		try {
			String saveExamStatusApiUrl = getConfig("saveExamStatusApiUrl");
			writeLog("saveExamStatusApiUrl: " + saveExamStatusApiUrl);
			URL url = new URL(saveExamStatusApiUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The second Content-Type setting replaces the first, so the request goes out as
			// multipart with this boundary.
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("accessToken", cbtExamBase.accessToken);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());

			// Each field is preceded by a boundary line; writeFormParam then writes the field's
			// headers, value and CRLF.
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "examCenterId", examCenterId);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "loginId", loginId);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "bookletName", bookletName);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "year", year);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "kaiji", kaiji);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "interviewId", interviewElementPart);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "statusCode", statusCode);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "dateTime", dateTime);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "infoLevelErrorFlag", infoLevelErrorFlag);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "hostName", hostName);
			out.writeBytes("--" + boundary + "\r\n");
			// A null macId (no hardware address found) is sent as an empty field.
			writeFormParam(out, "macId", macId == null ? "" : macId);
			out.writeBytes("--" + boundary + "--\r\n");
			writeLog("conn.HTTP_OK : " + (HttpURLConnection.HTTP_OK));
			// getResponseCode sends the request and waits for the reply before the body is read.
			writeLog("conn.getResponseCode() : "  + (conn.getResponseCode()));
			InputStream respIn = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(respIn));

			String rd;
			StringBuilder response = new StringBuilder();
			while ((rd = reader.readLine()) != null) {
				response.append(rd);
			}
			writeLog("save exam status response: %s" + response.toString());
			
			Map<String, Object> jsonMap = jsonToMap(response.toString());
			String resultCode = autoCastGet(jsonMap,"resultCode");		
			writeLog("successCode"+"   ............>" +resultCode);
			String statusMsg = getStatusMessage(statusCode);

			// Success requires both HTTP 200 and a resultCode of "0000". Either way the outcome is
			// only logged; nothing is returned.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && resultCode.equals("0000")) {
				writeLog("\n Answer status saved successfully to main server for : " + interviewElementPart
						+ " - " + statusCode + " : " + statusMsg);
			} else {
				writeLog("\n Answer status save failed for :" + interviewElementPart + " - " + statusCode
						+ " : " + statusMsg);
			}

		} catch (Exception e) {
			
			// In the failure path the response code is read again only to log which error the
			// server gave. Reading it can itself throw, and the inner catch logs that.
			try {
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_BAD_REQUEST));
					writeLog(e);
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_UNAUTHORIZED));
					writeLog(e);
				}  else if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
					writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_NOT_ACCEPTABLE));
					writeLog(e);
					writeLog("Access token is invalid or expired, giving call to generation of accessToken api");
					AccessToken accessTokenObj = generateAccessToken();
					if(accessTokenObj.getAccessToken() != null) {
						cbtExamBase.accessToken = accessTokenObj.getAccessToken();
						saveExamStatus(loginId, bookletName, year, kaiji, interviewElementPart, statusCode, infoLevelErrorFlag);
					}
				} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_INTERNAL_ERROR));
					writeLog(e);
				} 
			} catch (IOException ioEx) {
				writeLog(ioEx);
			}
			writeLog(e);
		}finally {
			if(conn != null) {
				conn.disconnect();
			}
			long endTime = System.currentTimeMillis();
			writeLog("\n saveExamStatus End Time: " + endTime);
		}

	}

	/**
	 * Maps a status code to the label used in the save logs; an unknown code gives null.
	 */
	private String getStatusMessage(String code) {
		String msg = null;
		switch (code) {
		case "S001":
			msg = "Logged In";
			break;
		case "S002":
			msg = "Description1";
			break;
		case "S003":
			msg = "TestBeforeCheck";
			break;
		case "S004":
			msg = "SoundCheck";
			break;
		case "S005":
			msg = "RecordCheck";
			break;
		case "S006":
			msg = "Description2";
			break;
		case "S007":
			msg = "EndExam";
			break;
		case "S008":
			msg = "TermState";
			break;
		case "S009":
			msg = "Question start";
			break;
		case "S010":
			msg = "Question End";
			break;
		case "S011":
			msg = "Answer merge completed";
			break;
		case "S012":
			msg = "Yes selected";
			break;
		case "S013":
			msg = "No selected";
			break;
		case "S014":
			msg = "Yes/No question start";
			break;
		case "S015":
			msg = "Replay clicked";
			break;
		case "S016":
			msg = "Start from beginning clicked";
			break;
		case "S017":
			msg = "Info level error occured";
			break;
		case "S018":
			msg = "Admin resume"; 
			break;
		case "S019":
			msg = "Data sent";
			break;
		case "S020":
			msg = "Data not sent";
			break;
		case "S021":
			msg = "Content delete done";
			break;
		case "S022":
			msg = "Log sent";
			break;
		case "S023":
			msg = "Log not sent";
			break;
		case "S101":
			msg = "Continue but merge not completed"; 
			break;
		case "S102":
			msg = "Continue but merge completed"; 
			break;
		case "S103":
			msg = "Not Continue but merge completed"; 
			break;
		case "S104":
			msg = "On alt+ctrl+i data sent"; 
			break;
		case "S105":
			msg = "On alt+ctrl+i data not sent"; 
			break;
		case "S106":
			msg = "On alt+ctrl+i log sent";
			break;
		case "S107":
			msg = "On alt+ctrl+i log not sent";
			break;
		
		}
		return msg;
	}
	
	public String getMacId() {
		// Formats the hardware address of the interface bound to the local host address as
		// upper-case hex pairs joined by "-"; bytes 0x0A,0x1B give "0A-1B". Any failure, including
		// an interface with no hardware address, returns null.
		writeLog("Start getMacId()");
		InetAddress ip;
		try {
	
			ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	 
			byte[] mac = network.getHardwareAddress();
	 
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
			}
			writeLog("Current MAC address : " + sb.toString());
			writeLog("End getMacId()" + sb.toString());
			return sb.toString();
	 
		} catch (Exception e) {	
			writeLog(e);
		}
		return null;
	
	}
	
	/**
	 * Returns the host name of the local address, or null when it cannot be resolved.
	 */
	public String getPcHostName() {
		InetAddress ip;
		String hostname = null;
		try {
			ip = InetAddress.getLocalHost();
			hostname = ip.getHostName();
			writeLog("Current IP address : " + ip);
			writeLog("Current Hostname : " + hostname);
		} catch (UnknownHostException e) {
			writeLog(e);
		}
		return hostname;	
	}
	
	private String getCurrentDateTime() {
		// Produces a "yyyy-MM-dd HH:mm:ss" timestamp in the JST time zone, sent as dateTime.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("JST"));
		return sdf.format(new Date());
	}
	
	public Set<String> getAnswerDataResendFlagOnExamIdList() {
		// Asks the server for the exam ids whose resend flag is on at this exam center. A missing
		// access token is generated first.
		writeLog("get examIdList of Resend Flag On start");
		Set<String> answerDataResendFlagOnExamIdSet = new HashSet<String>();
		HttpURLConnection con = null;
		Map<String, Object> jsonMap = null;
		int responseCode = 0;
		
		String boundary = "----------" + UUID.randomUUID().toString();
		try {
			TerminalAppConfig terminalApp = getTerminalAppConfig();
			String resendFlagOnExamIdListApiUrl = getConfig("getResendFlagOnExamIdListApiUrl");
			if(accessToken == null) {
				AccessToken accessTokenObj = generateAccessToken();
				accessToken= accessTokenObj.getAccessToken();
			}
			writeLog("Get Key For getKeyForGetExamIdListResendFlagOnURL: "+resendFlagOnExamIdListApiUrl);
			writeLog("accessToken : "+accessToken);
			writeLog("examCenterId : "+terminalApp.getExamCenterId());
			URL url = new URL(resendFlagOnExamIdListApiUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("accessToken", accessToken);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "examCenterId", terminalApp.getExamCenterId());
			out.writeBytes("--" + boundary + "--\r\n");
			
			responseCode =  con.getResponseCode();
			InputStream in = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String str;
			StringBuilder response = new StringBuilder();
			while ((str = reader.readLine()) != null) {
				response.append(str);
			}
			writeLog("get examIdList of Resend Flag On response: " + response.toString());
			writeLog("get examIdList of Resend Flag On getResponseCode() : "  + con.getResponseCode());
			// On HTTP 200 the comma-separated ExamIdData becomes the set, so "A,B" gives {A,B}.
			// Any other code gives null. An error status makes getInputStream throw; the catch
			// below renews a refused token and asks again, else the empty set is returned.
			if(responseCode == HttpURLConnection.HTTP_OK) {
				jsonMap = jsonToMap(response.toString());
				String examIdResponse = (String)jsonMap.get("ExamIdData");
				writeLog("examIdResponse :"+examIdResponse);
				writeLog("jsonMap :"+jsonMap);
				String[] examIdResponseArray = examIdResponse.split(",");
				
				for(int i =0 ;i <examIdResponseArray.length;i++) {
					answerDataResendFlagOnExamIdSet.add(examIdResponseArray[i]);
				}
				writeLog("get examIdList of Resend Flag On Response answerDataResendFlagOnExamIdSet : "+answerDataResendFlagOnExamIdSet);
			} else {
				writeLog("get examIdList of Resend Flag On. getResponseCode() : " + con.getResponseCode());
				answerDataResendFlagOnExamIdSet = null;
			}
		} catch (Exception e) {
			if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
				writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_BAD_REQUEST));
				writeLog(e);
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_UNAUTHORIZED));
				writeLog(e);
			}  else if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
				writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_NOT_ACCEPTABLE));
				writeLog(e);
				writeLog("Access token is invalid or expired, giving call to generation of accessToken api");
				AccessToken accessTokenObj = generateAccessToken();
				if(accessTokenObj.getAccessToken() != null) {
					accessToken = accessTokenObj.getAccessToken();
					return getAnswerDataResendFlagOnExamIdList();
				}
			} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_INTERNAL_ERROR));
				writeLog(e);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				writeLog("Response code from main server is: " + (HttpURLConnection.HTTP_NOT_FOUND));
				writeLog(e);
			}
			
			writeLog("Exception occured in get examIdList of resend Flag On : "+e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		writeLog("examIdListOfResendFlagOn : "+answerDataResendFlagOnExamIdSet);
		writeLog("get examIdList of Resend Flag On end");
		return answerDataResendFlagOnExamIdSet;
	}
	
	public SPKExamTestState loadTestStateAdm(String _login_id) {
		writeLog("loadTestState in Adm:"+_login_id);
		// Reads the serialized state from <appDir>/cbt/testResults/spkexam/state_<id> without
		// needing an spkExam. Returns null when the file is missing or cannot be read or cast.
		String path = this.appDir + this.ansDir + "spkexam" + "/"
				+ "state_" + _login_id;
		try (FileInputStream fin = new FileInputStream(path)) {
			ObjectInputStream ois = new ObjectInputStream(fin);
			SPKExamTestState ts = (SPKExamTestState)ois.readObject();
			ois.close();
			writeLog("loadTestState in Adm SPKExamTestState:"+ts);
			return ts;
		}
		catch(FileNotFoundException e) {
			writeLog("loadTestState in Adm: TestState file not found: "+path);
			return null;
		}
		catch(Throwable e) {
			logException(e);
			return null;
		}
	}
	

	public boolean[] reNotifyExamEndNotification(String examId) {
		// Retries the exam-end notification. Returns {false,false} when no state file exists and
		// null when the notification was already sent. Otherwise element 0 is the login API
		// result, and element 1 is true only when the admin API sync returned "0000".
		boolean[] renotifySuccess = new boolean[2];
		boolean examCompletionApiNotification = false;
		try {
			writeLog("Starting to  reNotifyExamEndNotification To Login API");
			SPKExamTestState ts = loadTestStateAdm(examId);
			if (ts == null) {
				return renotifySuccess;
			}
			if (!ts.exam_completion_api_notification) {
				// Uses the existing helper when examId is the current exam, and a new cbtSPKExam
				// for any other id.
				cbtSPKExam tmpSpkExam = this.spkExam;
				if (!this.currExamId.equals(examId)) {
					tmpSpkExam = new cbtSPKExam(examId);
				} 
				examCompletionApiNotification = tmpSpkExam.validateLogin(ts);
				writeLog("Completed to  reNotifyExamEndNotification To Login API. Result "+examCompletionApiNotification);
				writeLog("Saving Status To File");
				// The new flag is saved before the admin API call, so it persists even when the
				// sync fails.
				ts.exam_completion_api_notification = examCompletionApiNotification;
				renotifySuccess[0] = examCompletionApiNotification;
				tmpSpkExam.saveTestState(ts);
				writeLog("Completed to Save Status");
				writeLog("Starting to Send Exam End Notification API Response to Admin API");
				String rc = sendExamEndAndDataTrandNofification(examId, ts.booklet_name,
						Boolean.toString(examCompletionApiNotification),
						Boolean.toString(ts.data_trans_api_notification), ts.booklet_id);

				if (rc != null && rc.equals("0000")) {
					renotifySuccess[1] = true;
				}
				writeLog("Completed to Send Exam End Notification API Response to Admin API. Admin API Response is :"
						+ rc + " [i.e." + renotifySuccess[1] + "]");
			} else {
				writeLog("No need to Send ExamEndNotification to Login API. Because it is already send");
				return null;
			}
		} catch (Exception e) {
			writeLog("Exception in renotify method. Exception is :" + e);
		}
		return renotifySuccess;
	}

	public boolean[] reNotifyDataTransferNotification(String examId) {
		// Follows the same structure as the exam-end renotify, for the data-transfer notification
		// flag.
		boolean[] renotifySuccess = new boolean[2];
		boolean dataTransferApiNotification = false;
		try {
			writeLog("Starting to  reNotifyDataTransferNotification To Login API");
			SPKExamTestState ts = loadTestStateAdm(examId);
			if (ts == null) {
				return renotifySuccess;
			}
			if (!ts.data_trans_api_notification) {
				cbtSPKExam tmpSpkExam = this.spkExam;
				if (!this.currExamId.equals(examId)) {
					tmpSpkExam = new cbtSPKExam(examId);
				}
				dataTransferApiNotification = tmpSpkExam.sendResultSendNotificationToLoginAPI(ts);
				ts.data_trans_api_notification = dataTransferApiNotification;
				writeLog("Completed to  reNotifyDataTransferNotification To Login API. Result "+dataTransferApiNotification);
				writeLog("Saving Status To File");
				renotifySuccess[0] = dataTransferApiNotification;
				tmpSpkExam.saveTestState(ts);
				writeLog("Completed to Save Status");
				writeLog("Starting to Send Data Transmission Notification API Response to Admin API");
				String rc = sendExamEndAndDataTrandNofification(examId, ts.booklet_name,
						Boolean.toString(ts.exam_completion_api_notification),
						Boolean.toString(dataTransferApiNotification), ts.booklet_id);
				if (rc != null && rc.equals("0000")) {
					renotifySuccess[1] = true;
				}
				writeLog("Completed  to Send Data Transmission Notification API Response to Admin API. Responce From Admin API is "
						+ rc + " [i.e." + renotifySuccess[1] + "]");
			} else {
				writeLog("No need to Send DataTransferNotification to Login API. Because it is already send");
				return null;
			}
		} catch (Exception e) {
			writeLog("Exception in renotify method. Exception is :" + e);
		}
		return renotifySuccess;
	}
	

	/**
	 * 各科目を再送する
	 * 
	 * @param pExamId
	 * @return
	 */
	public boolean sendAnsIf(String pExamId, boolean isAltCtrlIDataSend) {
		// Resends the answers of one exam and then its logs, recording each attempt in the results
		// history. Returns true when a send succeeded or nothing needed sending, and false when
		// the send failed or no answer URL is configured.
		writeLog("sendAnsIf start.pExamId[" + pExamId + "]");
		HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> ifResInfo = readIfResults();
		HashMap<String, HashMap<String, HashMap<String, String>>> ifResLine = null;
		HashMap<String, HashMap<String, String>> tmpIfRes = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> tmpIFLine = null;
		HashMap<String, String> tmpClass = new HashMap<String, String>();
		ArrayList<String> arrSendHis = null;

		String tmpExamId = "";
		String rlwUrl = "";
		String spkUrl = "";
		String secName = "";
		String tmpId = "";

		String maxHis = "0";

		String appLogURL = "";

		// The history entries written here use the class name cbtSPKExam, which defaults to false
		// until a send result is recorded.
		tmpClass.put("cbtSPKExam", "false");

		cbtRLWExam tmpRlwExam = this.rlwExam;
		cbtSPKExam tmpSpkExam = this.spkExam;

		boolean sendFlg = false;

		boolean spkFlg = true;
		boolean rwlFlg = true;
		boolean sendLogFlg = false;

		String examStartDate = "";
		String examEndDate = "";

		// 最新の結果を取得する
		if (Objects.nonNull(ifResInfo) && Objects.nonNull(ifResInfo.get(pExamId))) {
			// With history, the endTime of the lowest-keyed entry gives the log end date:
			// "yyyy-MM-dd HH:mm:ss" is cut to its date and the dashes removed, giving yyyyMMdd.
			tmpIfRes = ifResInfo.get(pExamId).get("result");
			arrSendHis = this.sortIfResHis(tmpIfRes);
			if (arrSendHis.size() > 0) {
				tmpIFLine = tmpIfRes.get(arrSendHis.get(0));
				examEndDate = tmpIFLine.get("endTime");
				String[] tmpArray = examEndDate.split(" ");	
				if (Objects.nonNull(tmpArray)) {
					examEndDate = tmpArray[0];
					examEndDate = examEndDate.replace("-", "");
				} else {
					examEndDate = "";
				}
			}

			// maxHis ends as the highest history key, so the new attempt gets the next number.
			for (int j = 0; j < arrSendHis.size(); j++) {
				tmpIFLine = tmpIfRes.get(arrSendHis.get(j));
				tmpClass.put(tmpIFLine.get("className"),
						tmpIFLine.get("result"));
				maxHis = arrSendHis.get(j);
			}
			// With existing history, sendFlg is set only when isAltCtrlIDataSend is true (the
			// screen's retries pass true, sendExamAnswer passes false). A new id always gets an
			// empty history entry and is sent.
			if (isAltCtrlIDataSend) {
				sendFlg = true;
			}
		} else {
			sendFlg = true;
			if (Objects.isNull(ifResInfo)) {
				ifResInfo = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>>();
			}
			ifResLine = new HashMap<String, HashMap<String, HashMap<String, String>>>();
			ifResLine.put("result", tmpIfRes);
			ifResInfo.put(pExamId, ifResLine);
		}
		writeLog("sendAnsIf chk.sendFlg[" + sendFlg + "]");
		String statusCode = cbtExamBase.statusCode;
		writeLog("get statusCode in sendAnsIf"+statusCode);
		// Besides sendFlg, a shared statusCode of S007 (EndExam) or S020 (Data not sent) also
		// triggers a send.
		if (sendFlg || "S007".equals(statusCode) ||  "S020".equals(statusCode) ) { 
			rlwUrl = this.getConfig("rlwAnsURL");
			spkUrl = this.getConfig("spkAnsURL");

			appLogURL = this.getConfig("appLogURL");
			SPKExamTestState ts = loadTestStateAdm(pExamId);
			
			// The state's test_date with "/" removed becomes the log start date.
			if (ts != null) {
				examStartDate = ts.test_date;
				examStartDate = examStartDate.replace("/", "");
			}
			// For an exam other than the current one, temporary helpers are built and its test
			// sets loaded. The current exam's sets are restored after the loop when a current id
			// existed.
			if (this.currExamId == null || !this.currExamId.equals(pExamId)) {
				writeLog(pExamId+"inside if  this.currExamId==null || !this.currExamId.equals(pExamId) "+this.currExamId);
				tmpRlwExam = new cbtRLWExam(pExamId, this.strInfo,
						this.apiResponseMap, this.spkPass);
				tmpSpkExam = new cbtSPKExam(pExamId);
				tmpExamId = this.currExamId;
				// 対象のテストセットIDを取得しておく
				this.readAllTestSet(pExamId);
			}

			writeLog("currUserTSet before "+this.currUserTSet);
			// With no test sets, the booklet name from the state stands in, so the loop below runs
			// at least once whenever a state exists.
			if(this.currUserTSet.size()==0) {
				if (ts != null) {
					this.currUserTSet.add(ts.booklet_name);
				}
			}
			writeLog("currUserTSet : " + this.currUserTSet);
			for (int i = 0; i < this.currUserTSet.size(); i++) {
				tmpId = this.currUserTSet.get(i);


				secName = this.getSectionInfoByTSetId(tmpId, "sectionName");

				// SPKExamの内容を送信する
				if (spkFlg) {
					writeLog("sendAnsIf sendSR.secName["+secName
							+ "]password["
							+ (this.spkPass != null ? "***" : null) + "]Url["+spkUrl+"]");
					// spkFlg lets only the first test set trigger a send, however many sets there
					// are.
					spkFlg = false;
					// 送信結果の設定
					maxHis = "" + (Integer.parseInt(maxHis) + 1);
					// The attempt is recorded under maxHis + 1, so after history keys 0 to 2 it
					// becomes "3".
					tmpIFLine = new HashMap<String, String>();

					tmpIFLine.put("startTime",
							this.getDateStr("yyyy-MM-dd HH:mm:ss"));
					tmpIFLine.put("className", "cbtSPKExam");
					// An empty spkAnsURL records a failed attempt without sending.
					if (spkUrl.equals("")) {
						tmpIFLine.put("result", "false");
						sendFlg = false;
					} else {
						if (this.currExamId == "" || this.currExamId == null) {
							this.currExamId = ts.login_id;
						}
						if (tmpSpkExam.sendExamAns(pExamId, this.spkPass, spkUrl)) {
							tmpIFLine.put("result", "true");
							sendFlg = true;
							// A pending info-level audio error marks the entry false even though
							// the send succeeded and sendFlg stays true.
							// clearInfoLevelCheckParameter removes that condition.
							if (ts!=null && ts.is_audio_error_occure && ts.question_on_error_occure!=null && !ts.question_on_error_occure.equals("")) {
								writeLog("Ifresult set to false if info level issue occured.");
								tmpIFLine.put("result", "false");
							}
							sendLogFlg = true;
							writeLog("IS alt+ctrl+i event occured isAltCtrlIEventOn : "+isAltCtrlIEventOn);
							// In alt+ctrl+i mode the status is S104 under the requested id;
							// otherwise it is S019 under currExamId. spkExam reports it when
							// present, else this class's saveExamStatus does.
							if(isAltCtrlIEventOn) {
								writeLog("isAltCtrlIEventOn ts: "+ts);
								if (ts != null) {
									writeLog("this.currExamId >>>>: "+this.currExamId);
									writeLog("ts.booklet_name >>>>: "+ts.booklet_name);
									writeLog("ts.year >>>>: "+ts.year);
									writeLog("ts.kaiji >>>>: "+ts.kaiji);
									writeLog("this.spkExam >>>>: "+this.spkExam);
									if(Objects.nonNull(this.spkExam)) {
										this.spkExam.saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,
												"", "S104", "false");
									}else {
										saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,
												"", "S104", "false");
									}
								}
							}else if (ts != null) {
								if(Objects.nonNull(this.spkExam)) {
									this.spkExam.saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
											"", "S019", "false");
								}else {
									saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
											"", "S019", "false");
								}
								
							}
						} else {
							tmpIFLine.put("result", "false");
							sendFlg = false;
							// Failures report S105 in alt+ctrl+i mode and S020 otherwise, with the
							// same routing.
							if(isAltCtrlIEventOn) {
								if (ts != null) {
									if(Objects.nonNull(this.spkExam)) {
										this.spkExam.saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,
												"", "S105", "false");
									}else {
										saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,
												"", "S105", "false");
									}
								}
							}else if (ts != null) {
								if(Objects.nonNull(this.spkExam)) {
									this.spkExam.saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
											"", "S020", "false");
								}else {
									saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
											"", "S020", "false");
								}
							}
						}
					}
					tmpIFLine.put("endTime",
							this.getDateStr("yyyy-MM-dd HH:mm:ss"));
					// The entry exists because the history for pExamId was either read or created
					// above.
					ifResInfo.get(pExamId).get("result")
							.put(maxHis, tmpIFLine);
				}
			}

			// 元のExamIDのテストセットに戻す
			if (tmpExamId != null && !tmpExamId.equals("")) {
				this.readAllTestSet(tmpExamId);
			}

		} else {
			// Having nothing to resend counts as success.
			sendFlg = true;
		}
		// The history is written back after every call, even when nothing was sent.
		makeIfResFile(ifResInfo);
		// sendAppLog
		File[] files = getFilesContainsName(pExamId);
		String existlogZipFilePath = null;
		// An existing zip in applog whose name contains the exam id is reused instead of building
		// a new one; if several match, the last one listed wins.
		for (File f : files) {
			if(f.getName().length()>0 && f.exists()  && f.getName().endsWith(".zip")) {
				existlogZipFilePath = f.getAbsolutePath();
				writeLog(" Log zip file already exist : "+pExamId+" file name: "+existlogZipFilePath);
			}
		}
		// Logs are sent after a successful answer send, when a zip is waiting, or when statusCode
		// is S007, S019, S020 or S023.
		if (sendLogFlg || existlogZipFilePath != null || "S007".equals(statusCode) || "S019".equals(statusCode) ||  "S020".equals(statusCode) || "S023".equals(statusCode)) { 
			writeLog("examStartDate "+examStartDate +"examEndDate "+examEndDate);
			// Without an end date from the history, today's date is used.
			if (examEndDate.equals("")) {
				examEndDate = getDateStr("yyyyMMdd");
			}

			boolean logSendRes = sendAppLog(pExamId, examStartDate, examEndDate, appLogURL, existlogZipFilePath);
			SPKExamTestState ts = loadTestStateAdm(pExamId);
			if (this.currExamId == "" || this.currExamId == null) {
				this.currExamId = ts.login_id;
			}
			if (logSendRes) {
				// The uploaded zip is deleted. Log results report S106/S107 in alt+ctrl+i mode and
				// S022/S023 otherwise.
				deleteLogZipFile(appLogZipFile);
				if (ts != null) {
					if(Objects.nonNull(this.spkExam)) {
						if(isAltCtrlIEventOn) {
							this.spkExam.saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,"", 
									"S106", "false");
						}else {
							this.spkExam.saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
									"", "S022", "false");
						}
					}else {
						if(isAltCtrlIEventOn) {
							saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji,"", 
									"S106", "false");
						}else {
							saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
									"", "S022", "false");
						}
					}
					
				}
			} else {
				if (ts != null) {
					if(Objects.nonNull(this.spkExam)) {
						if(isAltCtrlIEventOn) {
							this.spkExam.saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji, "", 
									"S107", "false");
						}else {
							this.spkExam.saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
									"", "S023", "false");
						}
					}else {
						if(isAltCtrlIEventOn) {
							saveExamStatus(pExamId, ts.booklet_name, ts.year, ts.kaiji, "", 
									"S107", "false");
						}else {
							saveExamStatus(this.currExamId, ts.booklet_name, ts.year, ts.kaiji,
									"", "S023", "false");
						}
					}
				}
			}
		}
		// The alt+ctrl+i mode lasts for a single call.
		isAltCtrlIEventOn = false;
		return sendFlg;
	}
	/**
	 * Zips the logs unless an existing zip is given, asks for an upload target and uploads. Each
	 * phase tries up to three times: connection and timeout errors retry, while any other
	 * IOException or error stops. Only api_type "lambda" uploads; any other type, including the
	 * default "legacy", sends nothing and gives false. The result is also stored in
	 * dataSendSuccess.
	 */
	public boolean sendAppLog(String pExamId, String examStartDate, String examEndDate, String sendUrl, String existlogZipFilePath) {
		writeLog("start sendAppLog "+sendUrl);
		boolean res = true;
		int retry;
		int timeout = 30000;// msec
		String rc;
		
		if (existlogZipFilePath == null && !createLogFileZipForUpload(pExamId, examStartDate, examEndDate)) {
			writeLog("sendAppLog: Faild to create zip file of app log for upload ");
			res = false;
		}

		if (res) {
			res = false;
			String api_type = "legacy";
			Map<String, Object> jsonMap = null;
			// API識別
			for (retry = 0; retry < 3; retry++) {
				try {
					jsonMap = getUploadUrl(pExamId, existlogZipFilePath, timeout);
					if (jsonMap != null) {
						api_type = autoCastGet(jsonMap,"api_type");		
						break;
					}
				} catch (ConnectException e) {
					writeLog(e.toString());
				} catch (SocketTimeoutException e) {
					writeLog(e.toString());
				} catch (IOException e) {
					writeLog(e.toString());
					break;
				} catch (Throwable e) {
					logException(e);
					break;
				}
			}
			// API処理
			for (retry = 0; retry < 3; retry++) {
				try {
					rc = null;
					if ("lambda".equals(api_type)) {
						writeLog(api_type + " : sendAppLog_s3_upload_zip");
						rc = sendAppLog_s3_upload_zip(pExamId, existlogZipFilePath, jsonMap, timeout);
					} else {
						writeLog("sendAppLog : No transmission processing to EC2 is performed.");
						break;
					}

					// L0000, passed through from save_usblog, marks success.
					if (rc != null && rc.equals("L0000")) {
						res = true;
						break;
					}
				} catch (ConnectException e) {
					writeLog(e.toString());
				} catch (SocketTimeoutException e) {
					writeLog(e.toString());
				} catch (IOException e) {
					writeLog(e.toString());
					res = false;
					break;
				} catch (Throwable e) {
					logException(e);
					res = false;
					break;
				}
			}
		}
		
		writeLog("sendAppLog: result="+res);
		dataSendSuccess = res;
		return res;
	}

	/**
	 * Builds the zip at zipFilePath. It holds the log files whose names contain the start or end
	 * date, the rec_test mp3, this exam's spkexam log, and the tmprecording and remodelrecorings
	 * files for the exam. Any error records the exception and returns false.
	 */
	public boolean createLogFileZipForUpload(String pExamId, String examStartDate, String examEndDate) {
		writeLog("create zip file of log for upload");

		ZipOutputStream zos = null;
		FileInputStream fis = null;
		try {
			int readBytes;
			byte[] buf = new byte[2048];

			appLogZipFile = zipFilePath(pExamId, this);
			zos = new ZipOutputStream(new FileOutputStream(new File(appLogZipFile)));
			writeLog("zip file: " + appLogZipFile);
		
			File[] files = null;
			File[] filesExamSartDay = null;
			File[] filesExamEndDay = null;
			// When the exam started and ended on the same day one scan is enough; otherwise the
			// two date scans are concatenated.
			if (examStartDate.equals(examEndDate)) {
				files = getFilesContainsName(examStartDate);
			} else {
				filesExamSartDay =getFilesContainsName(examStartDate);
				filesExamEndDay =getFilesContainsName(examEndDate);
				files = new File[filesExamSartDay.length + filesExamEndDay.length];
				System.arraycopy(filesExamSartDay, 0, files, 0, filesExamSartDay.length);
				System.arraycopy(filesExamEndDay, 0, files, filesExamSartDay.length, filesExamEndDay.length);
			}
			boolean spkExamLogFileAdded = false;
			for (File f : files) {
				buf = new byte[2048];
				// Logs ending in "<examId>.log" are added, noting whether an spkexam_ log was
				// among them. Other .log files that do not start with spkexam_ are added whichever
				// exam they belong to.
				if(f.getName().length()>0 && f.exists() && f.getName().endsWith(pExamId+".log")) {
					if (f.getName().endsWith(pExamId+".log") && f.getName().startsWith("spkexam_")) {
						spkExamLogFileAdded = true;
					}
					writeLog("add " + f.getName());
					zos.putNextEntry(new ZipEntry(f.getName()));
					fis = new FileInputStream(f);
					while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, readBytes);
					}
					fis.close();
				} else if(f.getName().length()>0 && f.exists() && f.getName().endsWith(".log") && !f.getName().startsWith("spkexam_")){
					writeLog("add " + f.getName());
					zos.putNextEntry(new ZipEntry(f.getName()));
					fis = new FileInputStream(f);
					while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, readBytes);
					}
					fis.close();
				}
			}
			// The recording-test file is added when present; a failure here is logged without
			// aborting the zip.
			File recTestFile = new File(appDir + logDir + "rec_test_" +  pExamId +".mp3");
			if(recTestFile.getName().length()>0 && recTestFile.exists()) {
				fis = null;
				try {				
					writeLog("starting to add rec_test mp3 " + recTestFile.getName() + " to applog zip");
					zos.putNextEntry(new ZipEntry(recTestFile.getName()));
					fis = new FileInputStream(recTestFile);
					buf = new byte[2048];
					while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, readBytes);
					}
					writeLog("Completed to add rec_test mp3 " + recTestFile.getName() + " to applog zip");
				} catch (Exception e) {
					
					writeLog("Exception while adding rec_test mp3 : " + recTestFile.getName()+" Exception :" + e);
				} finally {
					if (fis != null) {
						fis.close();
					} 
				}
			}
			writeLog("spkExamLogFileAdded"+spkExamLogFileAdded);
			// If the date scans missed the spkexam log, it is searched for by "<examId>.log"
			// alone.
			if (!spkExamLogFileAdded) {
				writeLog("SPK Log File Not Fount Of Start And End Date. For ExamId" + pExamId
						+ ". So We adding it by examid not comapre date");
				File[] filesSPKExam =getFilesContainsName(pExamId+".log");
				buf = new byte[2048];
				for (File f : filesSPKExam) {
					if (f.getName().endsWith(pExamId+".log") && f.getName().startsWith("spkexam_")) {
						writeLog("SPK Exam Log File Adding to AppLog ZIP" + f.getName());
						zos.putNextEntry(new ZipEntry(f.getName()));
						fis = new FileInputStream(f);
						while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
							zos.write(buf, 0, readBytes);
						}
						fis.close();
					}
				}
				writeLog("SPK Exam Log File Added to applog ZIP");
			}
			File folder = new File(appDir + logDir + "tmprecording");
			FilenameFilter containsStr = (File dir, String fname) -> fname.contains("_"+pExamId+"_");
			files = folder.listFiles(containsStr);
			// An empty folder entry is written when no recordings match, so the zip always holds
			// tmprecording/ and remodelrecorings/.
			if (files == null || files.length == 0) {
				zos.putNextEntry(new ZipEntry(folder.getName() + "/"));
			} else {
				for (File f : files) {
					buf = new byte[2048];
					writeLog("add " + f.getName());
					zos.putNextEntry(new ZipEntry(folder.getName() + "/" + f.getName()));
					fis = new FileInputStream(f);
					while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, readBytes);
					}
					fis.close();
				}
			}
			
			File folderREMODELRECORDING = new File(appDir + logDir + "remodelrecorings");
			FilenameFilter containsStrREMODELRECORDING = (File dir, String fname) -> fname.contains("_"+pExamId+"_");
			files = folderREMODELRECORDING.listFiles(containsStrREMODELRECORDING);
			if (files == null || files.length == 0) {
				zos.putNextEntry(new ZipEntry(folderREMODELRECORDING.getName() + "/"));
			} else {
				for (File f : files) {
					buf = new byte[2048];
					writeLog("add " + f.getName());
					zos.putNextEntry(new ZipEntry(folderREMODELRECORDING.getName() + "/" + f.getName()));
					fis = new FileInputStream(f);
					while ((readBytes = fis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, readBytes);
					}
					fis.close();
				}
			}
			zos.flush();
			zos.close();
		} catch (Throwable e) {
			super.setExeptionData("Exception", e.getMessage());
			try {
				if (fis != null) {
					fis.close();
				}
				if (zos != null) {
					zos.close();
				}
			} catch (IOException ioEx) {
				writeLog(ioEx);
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Returns the files in <appDir>/cbt/applog/ whose names contain nameKey, or null when the
	 * folder cannot be listed.
	 */
	public File[] getFilesContainsName(String nameKey) {
		File root = new File(appDir + logDir);
		FilenameFilter containsStr = (File dir, String fname) -> fname.contains(nameKey);
		return root.listFiles(containsStr);
	}
	
	/**
	 * Builds the path "<appDir>/cbt/applog/log_<yyyyMMddHHmmss>_<examId>_<host>.zip". Returns an
	 * empty string when the host name lookup fails.
	 */
	public String zipFilePath(String pExamId, cbtAdmExam cAdmExam) {
		String filePath = "";
		try {
			writeLog("filePath " + appDir + logDir + "log" + "_" + cAdmExam.getDateStr("yyyyMMddHHmmss") + "_" + pExamId
					+ "_" + InetAddress.getLocalHost().getHostName() + ".zip");
			filePath = appDir + logDir + "log" + "_" + cAdmExam.getDateStr("yyyyMMddHHmmss") + "_" + pExamId + "_"
					+ InetAddress.getLocalHost().getHostName() + ".zip";
		} catch (Exception e) {
			writeLog(e.getMessage());
		}
		return filePath;
	}

	/**
	 * 試験終了通知とデータ転送通知の結果を管理APIに送信する
	 * 
	 * @param examId
	 * @param bookletName
	 * @param examCompletionApiNotification
	 * @param dataTransApiNotification
	 * @param bookletId
	 * @return 成功時は"0000"、失敗時は"ERROR"
	 */
	protected String sendExamEndAndDataTrandNofification(String examId, String bookletName,
			String examCompletionApiNotification, String dataTransApiNotification, String bookletId) {
		// Posts both notification flags to loginApiNotificationResponseURL with 30-second
		// timeouts. A reply whose apiNotificationResult entry "0" equals "R0000" gives "0000",
		// other replies give "ERROR", and an exception gives an empty string.
		writeLog("Start SendExamEnd And DataTransferNotification API Response To Admin");
		String apiResponseResult="";
		try {
			String sendUrl = getConfig("loginApiNotificationResponseURL");
			int timeout = 30000;// msec
			String boundary = "----------" + UUID.randomUUID().toString();
			URL url = new URL(sendUrl);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
			
			dataOut.writeBytes("--" + boundary + "\r\n");
			this.writeFormParam(dataOut, "user_id", examId);

			dataOut.writeBytes("--" + boundary + "\r\n");
			this.writeFormParam(dataOut, "booklet_name", bookletName);

			dataOut.writeBytes("--" + boundary + "\r\n");
			this.writeFormParam(dataOut, "exam_completion_api_notification", examCompletionApiNotification);

			dataOut.writeBytes("--" + boundary + "\r\n");
			this.writeFormParam(dataOut, "data_trans_api_notification", dataTransApiNotification);
			
			dataOut.writeBytes("--" + boundary + "\r\n");
			this.writeFormParam(dataOut, "booklet_id", bookletId);
			dataOut.writeBytes("--" + boundary + "--\r\n");
			dataOut.flush();
			dataOut.close();

			InputStream respIn = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(respIn));

			String rd;
			StringBuilder response = new StringBuilder();
			while ((rd = reader.readLine()) != null) {
				response.append(rd);
			}
			writeLog("Response :" + response.toString());
			writeLog("Response :" + response.toString());
			Map<String, Object> jsonMap = jsonToMap(response.toString());
			writeLog("jsonMap :" + jsonMap);
			writeLog("Response Map :" + jsonMap.get("apiNotificationResult"));
			String responseValue = "";
			// apiNotificationResult is read as a map whose "0" entry holds the result code.
			if (jsonMap != null && jsonMap.get("apiNotificationResult") != null) {
				responseValue = (String) ((Map<String, Object>) jsonMap.get("apiNotificationResult")).get("0");
			}
			if (responseValue != null && !responseValue.equals("") && responseValue.equals("R0000")) {
				writeLog("Sucessfuly Synced LoginAPI Notification with Admin API.");
				apiResponseResult = "0000";
			} else {
				writeLog("ERROR in sync LoginApi notification with Admin API. Response from Admin Api is : " + responseValue);
				apiResponseResult = "ERROR";
			}
			writeLog("Completed SendExamEnd And DataTransferNotification API Response To Admin. Response Result : "+apiResponseResult);
			return apiResponseResult;
		} catch (Exception e) {
			writeLog("Exception in SendExamEnd And DataTransferNotification API Response To Admin API. Exception Is: "+e);
		}
		return apiResponseResult;
	}

	/**
	 * Builds the results map from state files alone. Each exam with a state file gets one
	 * cbtAdmExam entry: key "0" with result true when isExamDataSend is set, or key "1" with false
	 * otherwise. Exams without a state file are left out, so makeIfResultBody lists only exams
	 * that have state.
	 */
	public HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> createIfResult(List<String> examIdsList) {
		HashMap<String, HashMap<String, String>> tmpIfRes;
		HashMap<String, HashMap<String, HashMap<String, String>>> ifResLine;
		HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> retMap = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>>();

		for (String examId : examIdsList) {
			tmpIfRes = new HashMap<String, HashMap<String, String>>();
			ifResLine = new HashMap<String, HashMap<String, HashMap<String, String>>>();
			SPKExamTestState ts = loadTestStateAdm(examId);
			HashMap<String, String> tmpHStr = new HashMap<String, String>();
			if (ts != null) {
				if (ts.isExamDataSend == false) {
					tmpHStr.put("result", "false");
					tmpHStr.put("startTime", "");
					tmpHStr.put("className", "cbtAdmExam");
					tmpHStr.put("endTime", "");
					tmpIfRes.put("1", tmpHStr);
				} else {
					tmpHStr.put("result", "true");
					tmpHStr.put("startTime", "");
					tmpHStr.put("className", "cbtAdmExam");
					tmpHStr.put("endTime", "");
					tmpIfRes.put("0", tmpHStr);
				}
				ifResLine.put("result", tmpIfRes);
				retMap.put(examId, ifResLine);
			}
		}
		return retMap;
	}

	/**
	 * Requests an upload target for the zip. The booklet and exam center come from the state file,
	 * with the terminal's exam center as fallback. Exceptions propagate to sendAppLog's retry
	 * loop.
	 */
	protected Map<String, Object> getUploadUrl(String pExamId, String existlogZipFilePath, int timeout)
	throws Exception {
		String apiUrl = getConfig("apiGetUploadUrlApiURL");
		String call_name = "usblog";
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(apiUrl);
		URLConnection conn = url.openConnection();
		String booklet_name = "";
		String booklet_id = "";
		String exam_center_id = "";
		
		SPKExamTestState ts = loadTestStateAdm(pExamId);
        if (ts != null) {
        	booklet_name = ts.booklet_name;
        	booklet_id = ts.booklet_id;
        	exam_center_id = ts.exam_center_id;
		}
        if (exam_center_id == null || exam_center_id.isEmpty()) {
    		TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
    		exam_center_id = terminalAppConfig.getExamCenterId();
        }
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("accessToken", cbtExamBase.accessToken);
		DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
		String file_name;
		// An existing zip replaces appLogZipFile here, so the later upload and the deletion use
		// that file.
		if (existlogZipFilePath != null) {
			appLogZipFile = existlogZipFilePath;
		}
		File file = new File(appLogZipFile);
		file_name = file.getName();
		writeLog("getUploadUrl API : " + apiUrl +  " [" + appLogZipFile + "]");
		// 1. user_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "user_id", pExamId);
		// 2. booklet_name
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_name", booklet_name);
		// 3. booklet_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_id", booklet_id);
		// 4. exam_center_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "exam_center_id", exam_center_id);
		// 5. file_name
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "file_name", file_name);
		// 6. call_name
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "call_name", call_name);
		dataOut.writeBytes("--" + boundary + "--");
		dataOut.flush();
		dataOut.close();
		InputStream respIn = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(respIn));
		String rd;
		StringBuilder response = new StringBuilder();
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("getUploadUrl response : " + response.toString());
		return jsonToMap(response.toString());
	}

	/**
	 * PUTs the zip bytes to upload_url. On HTTP 200 it registers s3_path through save_usblog and
	 * returns that result; any other code gives "L0011". A missing file throws
	 * FileNotFoundException, which sendAppLog handles as an IOException and stops retrying.
	 */
	protected String sendAppLog_s3_upload_zip(String pExamId, String existlogZipFilePath, Map<String, Object> jsonMap, int timeout) throws Exception {
		writeLog("start sendAppLog_s3_upload_zip: "+existlogZipFilePath);
        String upload_url = autoCastGet(jsonMap,"upload_url");
        String s3_path = autoCastGet(jsonMap,"s3_path");
        HttpURLConnection conn = null;
        if (existlogZipFilePath != null) {
			appLogZipFile = existlogZipFilePath;
		}
		File file = new File(appLogZipFile);
        if (!file.exists()) {
        	writeLog("File does not exist: " + existlogZipFilePath);
            throw new FileNotFoundException("File not found: " + existlogZipFilePath);
        }
        URL url = new URL(upload_url);
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/zip");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        try (OutputStream out = conn.getOutputStream();
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        // レスポンス
        int responseCode = conn.getResponseCode();
        String rc = "L0011";
        if (responseCode == HttpURLConnection.HTTP_OK) {
        	writeLog("File uploaded successfully: " + upload_url);
        	rc = save_usblog(pExamId, s3_path, timeout);
        } else {
        	writeLog("File upload failed with HTTP code: " + responseCode);
            rc = "L0011";
        }
        conn.disconnect();
		return rc;
	}

	/**
	 * Registers the uploaded path with apiUsbLogApiURL along with state details. system_type is
	 * "scbt" when cbtWindow.system_type says so and "ecbt" otherwise. Returns the logResult value
	 * from the reply.
	 */
	protected String save_usblog(String pExamId, String upload_s3_path, int timeout) throws Exception {
		String apiUrl = getConfig("apiUsbLogApiURL");
		writeLog("start save_usblog: "+apiUrl);
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(apiUrl);
		URLConnection conn = url.openConnection();
		String bookletName = "";
		String bookletId = "";
		String test_date = "";
		String year = "";
		String kaiji = "";
		String examCenterId = "";
		String systemType = "";
		SPKExamTestState ts = loadTestStateAdm(pExamId);

        if (ts != null) {
			bookletName = ts.booklet_name;
			bookletId = ts.booklet_id;
			test_date = ts.test_date;
			year = ts.year;
			kaiji = ts.kaiji;
			examCenterId = ts.exam_center_id;
        }
		if (examCenterId == null || examCenterId.isEmpty()) {
    		TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
    		examCenterId = terminalAppConfig.getExamCenterId();
        }
		if (cbtWindow.system_type != null &&  cbtWindow.system_type.equals("scbt")) {
			systemType = "scbt";
        } else {
        	systemType = "ecbt";
        }
		writeLog("start log zip examCenterId: "+examCenterId);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("accessToken", cbtExamBase.accessToken);
		DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
		// 1. user_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "user_id", pExamId);
		// 2. booklet_name
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_name", bookletName);
		// 3. booklet_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_id", bookletId);
		// 4. year
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "year", year);
		// 5. kaiji
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "kaiji", kaiji);
		// 6. exam_center_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "exam_center_id", examCenterId);
		// 7. system_type
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "system_type", systemType);
		// 8. test_date
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "test_date", test_date);
		// 9. upload_s3_path
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "upload_s3_path", upload_s3_path);
		dataOut.writeBytes("--" + boundary + "--\r\n");
		dataOut.flush();
		dataOut.close();
		InputStream respIn = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(respIn));
		String rd;
		StringBuilder response = new StringBuilder();
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("upload log zip response: " + response.toString());
		Map<String, Object> jsonMap = jsonToMap(response.toString());
		String result = autoCastGet(jsonMap,"logResult");
		writeLog("save_usblog result: " + result);
		return result;
	}

	/**
	 * Posts the zip itself as the user_log part to sendUrl + "filereceive", with the same metadata
	 * fields as save_usblog, and returns logResult.
	 */
	protected String sendAppLog_upload_zip(String pExamId, String sendUrl, int timeout, String existlogZipFilePath) throws Exception {
		writeLog("start log zip filereceive: " + sendUrl);
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(sendUrl + "filereceive");
		URLConnection conn = url.openConnection();

		String bookletName = "";
		String bookletId = "";
		String test_date = "";
		String year = "";
		String kaiji = "";
		String examCenterId = "";
		String systemType = "";
		SPKExamTestState ts = loadTestStateAdm(pExamId);
        if (ts != null) {
			bookletName = ts.booklet_name;
			bookletId = ts.booklet_id;
			test_date = ts.test_date;
			year = ts.year;
			kaiji = ts.kaiji;
			examCenterId = ts.exam_center_id;
        }
        if (cbtWindow.system_type != null &&  cbtWindow.system_type.equals("scbt")) {
			systemType = "scbt";
        } else {
        	systemType = "ecbt";
        }
		writeLog("start log zip examCenterId: " + examCenterId);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
		if (existlogZipFilePath != null) {
			appLogZipFile = existlogZipFilePath;
		}
		File file = new File(appLogZipFile);
		writeLog("upload log zip file: " + appLogZipFile + " file.getName()" + file.getName());
		
		// 1. user_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "user_id", pExamId);
		// 2. booklet_name
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_name", bookletName);
		// 3. booklet_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "booklet_id", bookletId);
		// 4. year
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "year", year);
		// 5. kaiji
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "kaiji", kaiji);
		// 6. exam_center_id
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "exam_center_id", examCenterId);
		// 7. system_type
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "system_type", systemType);		
		// 8. test_date
		dataOut.writeBytes("--" + boundary + "\r\n");
		writeFormParam(dataOut, "test_date", test_date);
		// 9. user_log
		dataOut.writeBytes("--" + boundary + "\r\n");
		// The file part carries its own Content-Disposition with the file name, and the file is
		// copied byte by byte.
		dataOut.writeBytes("Content-Disposition: form-data; name=\"user_log\"; " + "filename=\"" + file.getName() + "\"\r\n");
		dataOut.writeBytes("Content-Type: application/zip" + "\r\n\r\n");
		BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));
		int data = 0;
		while ((data = fileIn.read()) != -1) {
			dataOut.write(data);
		}
		dataOut.writeBytes("\r\n");
		fileIn.close();
		dataOut.writeBytes("--" + boundary + "--");
		dataOut.flush();
		dataOut.close();

		InputStream respIn = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(respIn));
		String rd;
		StringBuilder response = new StringBuilder();
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("upload log zip response: " + response.toString());
		Map<String, Object> jsonMap = jsonToMap(response.toString());
		String upload_result = autoCastGet(jsonMap,"logResult");
		writeLog("upload log zip result: " + upload_result);
		return upload_result;
	}

	/**
	 * Logs the exception and each stack frame on its own line, then prints the trace.
	 */
	public void logException(Throwable e) {
		writeLog(e.toString());
		for (StackTraceElement elem : e.getStackTrace()) {
			writeLog("    " + elem.toString());
		}
		e.printStackTrace();
	}

	/**
	 * フォームパラメータを出力する。
	 * 
	 * @param name パラメータ名
	 * @param val パラメータ値
	 * @throws IOException
	 */
	@Override
	protected void writeFormParam(DataOutputStream dataOut, String name, String val) throws IOException {
		// Writes one part's headers, a blank line, the value and CRLF. The caller writes the
		// boundary line before each call.
		dataOut.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		dataOut.writeBytes("Content-Type: text/plain" + "\r\n\r\n");
		dataOut.writeBytes(val);
		dataOut.writeBytes("\r\n");
	}
	/**
	 * File ZIP ファイル削除
	 *
	 * @param tmpFName 削除ファイル
	 * @return 削除結果
	 */
	public boolean deleteLogZipFile(String tmpFName) {
		// Deletes the file unless it is a directory; returns false when nothing was deleted.
		writeLog("delFile log zip start.["+tmpFName+"]");
		File dFile = null;
		boolean delFlg = false;

		dFile = new File(tmpFName);
		if (!dFile.isDirectory()) {
			delFlg = dFile.delete();
		}

		writeLog("delFile log zip end.["+tmpFName+"]["+delFlg+"]");
		return delFlg;
	}

	/**
	 * ディレクトリ文字に変換する
	 *
	 * @param dirStr
	 * @return
	 */
	private String getDirStr(String dirStr) {
		// Returns the path before the last separator of either kind; for "a/b\c" the backslash
		// comes later, giving "a/b".
		String retStr = "";

		if (dirStr.lastIndexOf(slash) < dirStr.lastIndexOf("\\")) {
			retStr = dirStr.substring(0, dirStr.lastIndexOf("\\"));
		} else {
			retStr = dirStr.substring(0, dirStr.lastIndexOf(slash));
		}

		return retStr;
	}

	/**
	 * ディレクトリ作成
	 *
	 * @param dirName
	 * @return
	 */
	private void makeFileDir(String dirName) {
		// Creates missing parent directories first, by recursing on getDirStr, and then this
		// directory.
		String tmpDir = "";

		File newDir = new File(dirName);
		if (!newDir.isDirectory()) {
			tmpDir = this.getDirStr(dirName);
			this.makeFileDir(tmpDir);

			newDir.mkdir();
		}
	}

	/**
	 * 送信結果をソートする（ROWKEYのDESC）
	 *
	 * @param ifResInfo
	 * @return 送信結果をソートした配列
	 */
	public ArrayList<String> sortIfRes(HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> ifResInfo) {
		// Returns the exam ids in descending string order. Because the comparison is by string,
		// ids B, A10 and A2 come out as B, A2, A10.
		HashMap<String, String> tmpHStr = new HashMap<String, String>();
		ArrayList<String> resAList = new ArrayList<String>();

		for (Map.Entry<String, HashMap<String, HashMap<String, HashMap<String, String>>>> idKey : ifResInfo.entrySet()) {
			tmpHStr.put(idKey.getKey(), "");
		}

		List<Map.Entry<String, String>> tmpStrEntry = new ArrayList<Map.Entry<String, String>>(tmpHStr.entrySet());
		Collections.sort(tmpStrEntry, new Comparator<Map.Entry<String, String>>() {
			// compareメソッドをオーバーライド
			@Override
			public int compare(Map.Entry<String, String> o1,
					Map.Entry<String, String> o2) {
				return o2.getKey().compareTo(o1.getKey());
			}
		});

		for (Map.Entry<String, String> e : tmpStrEntry) {
			resAList.add(e.getKey());
		}
		return resAList;
	}

	/**
	 * 送信履歴をソートする（ROWKEYのASC）
	 *
	 * @param ifResHis
	 * @return 送信履歴ソートした配列
	 */
	public ArrayList<String> sortIfResHis(HashMap<String, HashMap<String, String>> ifResHis) {
		// Returns history keys in ascending numeric order, so "10" follows "2". Every key must
		// parse as an int.
		HashMap<String, String> tmpHStr = new HashMap<String, String>();
		ArrayList<String> resAList = new ArrayList<String>();

		for (Map.Entry<String, HashMap<String, String>> hisEntry : ifResHis.entrySet()) {
			tmpHStr.put(hisEntry.getKey(), "");
		}

		List<Map.Entry<String, String>> tmpStrEntry = new ArrayList<Map.Entry<String, String>>(tmpHStr.entrySet());
		Collections.sort(tmpStrEntry, new Comparator<Map.Entry<String, String>>() {
			// compareメソッドをオーバーライド
			@Override
			public int compare(Map.Entry<String, String> o1,Map.Entry<String, String> o2) {
				return Integer.parseInt(o1.getKey()) - Integer.parseInt(o2.getKey());
			}
		});

		for (Map.Entry<String, String> e : tmpStrEntry) {
			resAList.add(e.getKey());
		}
		return resAList;
	}

	/**
	 * Serialises the history map into a JSON-like string for writeIfResults, with exams in
	 * sortIfRes order and entries in numeric order. Every member is followed by a comma, so one
	 * exam U1 with one entry gives {"U1":{"result":{"1":{"result":"false",},}},}. Values are
	 * written as they are.
	 */
	public void makeIfResFile(HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> ifResInfo) {
		writeLog("makeIfResFile start.");

		HashMap<String, String> tmpRes = null;
		String fileStr = "{";
		String tmpStr = "";

		HashMap<String, HashMap<String, String>> tmpIfRes = new HashMap<String, HashMap<String, String>>();
		ArrayList<String> arrExamId = sortIfRes(ifResInfo);
		ArrayList<String> arrSendHis = null;

		for (int i = 0; i < arrExamId.size(); i++) {
			tmpStr = "\"" + arrExamId.get(i) + "\":{\"result\":{";

			arrSendHis = sortIfResHis(ifResInfo.get(arrExamId.get(i)).get("result"));

			for (int j = 0; j < arrSendHis.size(); j++) {
				tmpStr += "\"" + arrSendHis.get(j) + "\":{";

				for (Map.Entry<String, String> resKey : ifResInfo
						.get(arrExamId.get(i)).get("result")
						.get(arrSendHis.get(j)).entrySet()) {
					tmpStr += ("\"" + resKey.getKey() + "\":\""
							+ resKey.getValue() + "\",");
				}
				tmpStr += "},";
			}
			tmpStr += "}},";

			fileStr += tmpStr;
		}
		fileStr += "}";
		this.writeIfResults(fileStr);

		writeLog("makeIfResFile end.");
	}

	/**
	 * SPKエラー画面のbody部分を返す
	 *
	 * @param strBody
	 * @param mParam
	 * @return
	 */
	public String makeExamEndBody(String strBody,
			HashMap<String, String> mParam) {
		// Handles two passes over the examend template. The first request, whose sysCode differs
		// from currSysCode, shows the yellow indicator, starts AdmThread "sendAnswer" and sets a
		// script that polls strMVal every second. Once strMVal is set, the script posts
		// /admexam/sendAnswer with sysCode=currSysCode, which JHttpRequest renders as examend
		// again. That second pass matches currSysCode and shows the green or red result.
		String strRet = strBody;

		writeLog("makeExamEndBody start.["+mParam.get("sysCode")+"]");
		writeLog("makeExamEndBody this.strMVal : "+this.strMVal);
		writeLog("makeExamEndBody this.currSysCode : "+this.currSysCode);
		if (this.currSysCode.equals(mParam.get("sysCode"))) {
			jvApp.windowOnTop(true);
			writeLog("makeExamEndBody view SendResult");
			String strRes = sendErrText;
			if (this.strMVal.equals("ok")) {
				strRes = sendNormalText;
				writeLog("this.spkExam >>>>>>>makeExamEndBody: "+this.spkExam);
				if(cbtExamBase.statusCode != "S021" && cbtExamBase.statusCode != "S019" && cbtExamBase.statusCode != "S022") {
					SPKExamTestState ts = spkExam.loadTestState(this.currExamId);
					writeLog("SPKExamTestState ts : "+ts);
					// A dataSendInCall of false sends only the data-sent notification; a value of
					// true is reset to false and saved.
					if(ts !=null && ts.dataSendInCall  == false) {
						writeLog("START-> Data Is Already Send.So Just Sending Data send Notification Login Api.");
						spkExam.sendAlreadyDataSendNotification(this.currExamId);
						writeLog("END -> Data Is Already Send.So Just Sending Data send Notification Login Api.");
					}else if (ts != null) {
						ts.dataSendInCall = false;
						spkExam.saveTestState(ts);
					}
				}else {
					spkExam.sendAlreadyDataSendNotification(this.currExamId);
				}
			}
			// The indicator is spliced in right after the mainContent marker; a body of the marker
			// followed by X becomes the marker, the dot, then X.
			strRet = strRet.substring(0, strRet.indexOf(this.mainContent)
					+ this.mainContent.length())
					+ strRes
					+ strRet.substring(strRet.indexOf(this.mainContent)
							+ this.mainContent.length(), strRet.length());
			
			// Once the result is shown, the exam's current data is released with
			// delCurrentExamData.
			this.sendResponseReceived = "YES";
			this.delCurrentExamData();
		} else if (Objects.nonNull(mParam.get("sysCode")) && !this.currSysCode.equals(mParam.get("sysCode")) && -1 != strRet.indexOf(mainContent)) {
			writeLog("makeExamEndBody start SendAnsThread.");
			// 解答送信スレッドを起動する
			this.shortcutFlg = false;
			this.admscFlg = false;
			strRet = strRet.substring(0, strRet.indexOf(this.mainContent)
					+ this.mainContent.length())
					+ this.sendingText
					+ strRet.substring(strRet.indexOf(this.mainContent)
							+ this.mainContent.length(), strRet.length());
			strJSExecute = "function chkVal()"
					+ "{" + "if('' === window.app.getJVar('strMVal'))"
					+ "{" + "setTimeout(function(){chkVal();}, 1000);" + "}else"
					+ "{"
					+ "window.app.JHttpRequest('"
					+ "/" + this.mySysName
					+ "/sendAnswer', 'sysCode=" + this.currSysCode
					+ "', 'POST');" + "}" + "}" + "chkVal();";
			jvApp.windowOnTop(true);
			AdmThread sendTh = new AdmThread("sendAnswer", this);
			sendTh.start();
		}

		writeLog("makeExamEndBody end.");
		return strRet;
	}

	/**
	 * 成績を送信する
	 *
	 * @return
	 */
	public boolean sendExamAnswer() {
		// Sends the current exam's answers in normal mode, after resetting resend_flag to 0 in its
		// state.
		SPKExamTestState tState = loadTestStateAdm(currExamId);

		if (tState == null) {
			writeLog("Failed to load SPKExamTestState file in sendExamAnswer() for user : "+currExamId);
		}
		cbtSPKExam tmpSpkExam = new cbtSPKExam(this.currExamId);

		if (tState != null) {
			tState.resend_flag = 0;
			tmpSpkExam.saveTestState(tState);
		}

		return sendAnsIf(this.currExamId, false);
	}

	public boolean isMeargingCompleted() {
		// Returns true when no live thread's name starts with MeargeFileThread. Returns false
		// while any such thread exists or when the check fails.
		try {
			writeLog("Started Merge Thread Check Function"+SPKExamManage.previousMergeError);

			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			int threadCnt=0;
			for (Thread t : threads) {
				String name = t.getName();
				if(name.startsWith("MeargeFileThread")) {
					threadCnt++;
				}
			}
			writeLog("Completed Merge Thread Check Function.Total Active Threads :"+threadCnt);
			if(threadCnt>0) {
				return false;
			}
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			writeLog("Exception in cheking merge thread completion before end exam:"+e);
			return false;
		}
	}
	
	public void examContentDelete(){
		// Runs only after a successful log send. It deletes the data, users, booklet check-list
		// and interface folders under the working directory, clears dataSendSuccess, then reports
		// S021 for the static exam id. Exceptions are logged and swallowed.
		writeLog("Exam contents data send parameter value : "+dataSendSuccess);
		try {
			if(dataSendSuccess) {
				appDir = System.getProperty("user.dir");
				writeLog("User Directory : "+appDir);
				baseDataDir = appDir + dataDir;
				baseloginInfoDir = appDir + loginInfoDir;
				baseChkFileListforbookletDir = appDir + chkFileListforbookletDir;
				baseExamIFDir = appDir + examIFDir;
				//List to delete from current directory
				ArrayList<String> filePathToDeleteList = new ArrayList<String>();  
				filePathToDeleteList.add(baseDataDir);
				filePathToDeleteList.add(baseloginInfoDir);
				filePathToDeleteList.add(baseChkFileListforbookletDir);
				filePathToDeleteList.add(baseExamIFDir);
				
				writeLog("Exam contents delete list fo files and folders : "+filePathToDeleteList);
				// The loop ends at index 3, after the fourth folder, which is where
				// dataSendSuccess is cleared.
				for (int i = 0; i <= filePathToDeleteList.size(); i++) {
					File directory = new File(filePathToDeleteList.get(i));
					deleteExamContents(directory); 
					if(i==3) {
						dataSendSuccess = false;
						break;
				    }	
		        }
				writeLog("Exam app contents deleted successully");
				SPKExamTestState ts = loadTestStateAdm(currExamIdValue);
				writeLog("examContentDelete ts Object : "+ts);
				spkExam.saveExamStatus(currExamIdValue, ts.booklet_name, ts.year, ts.kaiji, "", "S021", "false");
				writeLog("Exam contents deleted status send successully");
			}else {
				writeLog("Exam data not send successfully, hence unable to delete Exam contents");
			}
		}catch (Exception e) {
			writeLog("Exception in examContentDelete"+e );
		}
	}
	
	public void startRLWExamThread() {
		// Performs the same content deletion as examContentDelete when logs were sent, then hands
		// over to the other exam. It loads the state for the static exam id, clears that id,
		// decodes the stored password and starts RLWExamThread with the login id.
		writeLog("Exam contents data send parameter value : "+dataSendSuccess);
		if(dataSendSuccess) {
			appDir = System.getProperty("user.dir");
			writeLog("User Directory : "+appDir);
			baseDataDir = appDir + dataDir;
			baseloginInfoDir = appDir + loginInfoDir;
			baseChkFileListforbookletDir = appDir + chkFileListforbookletDir;
			baseExamIFDir = appDir + examIFDir;
			//List to delete from current directory
			ArrayList<String> filePathToDeleteList = new ArrayList<String>();
			filePathToDeleteList.add(baseDataDir);
			filePathToDeleteList.add(baseloginInfoDir);
			filePathToDeleteList.add(baseChkFileListforbookletDir);
			filePathToDeleteList.add(baseExamIFDir);

			writeLog("Exam contents delete list fo files and folders : "+filePathToDeleteList);
			for (int i = 0; i <= filePathToDeleteList.size(); i++) {
				File directory = new File(filePathToDeleteList.get(i));
				deleteExamContents(directory); 
				if(i==3) {
					dataSendSuccess = false; 
					break;
				}
			}
			writeLog("Exam app contents deleted successully");
			SPKExamTestState ts = loadTestStateAdm(currExamIdValue);
			writeLog("startRLWExamThread ts Object : "+ts);
			spkExam.saveExamStatus(currExamIdValue, ts.booklet_name, ts.year, ts.kaiji, "", "S021", "false");
			writeLog("Exam contents deleted status send successully");
		}else {
			writeLog("Exam data not send successfully, hence unable to delete Exam contents");
		}
		
		writeLog("Starting  RLWExamThread");
		jvApp.removeWindowsListernerForFrame();
		writeLog("currExamIdValue: "+currExamIdValue);
		// The state is read before currExamIdValue is cleared, because the thread needs its login
		// id and password.
		SPKExamTestState tState = loadTestStateAdm(currExamIdValue);
		
        RLWExamThread rlwExamThread;
		
		currExamIdValue = "";
		String decoded_password = ZipUtil.decodeBase64Str(tState.password);
        writeLog("Decode Password RLWExamThread : "+(decoded_password != null ? "***" : null));
		rlwExamThread = new RLWExamThread("RLWExamStart",this,tState.login_id,decoded_password);
		rlwExamThread.start();
		// The window leaves the top, the method spins until the thread reports rlwStarted, and
		// only then exits the application.
		jvApp.windowOnTop(false);
		writeLog("Started  RLWExamThread");
		writeLog("Waiting For RLWExam Start");
		//wait until the RLWExam starts
		while(!rlwExamThread.rlwStarted) {}
		writeLog("Closing SPK Exam");
		jvApp.exit();
	}

	/**
	 * OnkeyPress of Ctrl+Alt+A, ResetInfoLevelCheckParameter
	 */
	public void clearInfoLevelCheckParameter()
	{			
		// Clears question_on_error_occure in the current exam's state, so sendAnsIf no longer
		// marks a successful send false because of an info-level audio error. Nothing happens when
		// there is no state file.
		try {
			writeLog("Start ResetInfoLevelCheckParameter on key press of alt+ctrl+A :"+ currExamId);
			SPKExamTestState ts = loadTestStateAdm(currExamId);
			if (ts == null) {
				writeLog("Failed to set resume interview id:  %s"+ currExamId);
				return;
			}
			
			if (ts.question_on_error_occure  != null && !ts.question_on_error_occure.isEmpty()) {
				writeLog("Reset ts.question_on_error_occure");
				ts.question_on_error_occure = null;
				spkExam.saveTestState(ts);
			}
		} catch (Throwable e) {
			logException(e);
		}
		writeLog("Completed ResetInfoLevelCheckParameter on key press of alt+ctrl+A :"+ currExamId);
	}
	
	public boolean getExemptionFlag() {
		// Returns the shared exemption flag held by cbtExamBase.
		writeLog("In getExemptionFlag:"+cbtExamBase.exemption_flag);
		return cbtExamBase.exemption_flag;
	}
	
}
