/*
 * Java side of the speaking-exam page: the page calls the public methods, and Java reaches the
 * page only through callPage, which queues script on the JavaFX thread. The recLine group of
 * fields holds one take at a time, opened by startRecordSound and released by endTake; each kept
 * take becomes a WAV in tmprecording and a _TEMP mp3 in the answer folder. Merging is handed to
 * MergeFileThread, which reads and resets infoLevelErrorFlag and altCtrlCFlag here and writes the
 * static previousMergeError and errorThreadInfo. Test state is loaded from cExam anew in each
 * method and saved back, never cached here.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;

/**
 * スピーキング試験ページ(window.SPKManage)とJavaの橋渡し
 *
 * ログイン、問題データ、ネイティブ動画、マイクチェック、録音とマージスレッド、回答と試験終了をページから呼ぶ。
 * 録音: startRecordSoundでテイクを始め(録音中なら今のテイクを残して次のテイクへ)、stopRecordSound(1)で
 * テイクを終えてインタビューの全テイクをマージスレッドで1つの解答mp3にする。stopRecordSound(0)はテイクを捨てる。
 */
public class SPKExamManage {
	/**
	 * Set by MergeFileThread after a stage fails three times; nothing here resets it.
	 */
	public static boolean previousMergeError = false;
	/**
	 * Keyed by "MeargeFileThread" plus the answer file name without ".mp3"; written by merge
	 * threads, and only absent keys are added.
	 */
	public static HashMap<String, ThreadInfo> errorThreadInfo = new HashMap<String, ThreadInfo>();

	// 録音形式(44.1kHz 16bit モノラル)
	private static final AudioFormat recFormat = new AudioFormat(44100f, 16, 1, true, false);
	/**
	 * Shared Jackson mapper used by toJson.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public cbtSPKExam cExam;
	/**
	 * Set by audioError, sent as the flag by saveStatus, and read and cleared by MergeFileThread
	 * after it sends a status.
	 */
	public boolean infoLevelErrorFlag = false;
	/**
	 * Read and cleared by MergeFileThread; together with infoLevelErrorFlag it selects S102
	 * instead of S103.
	 */
	public boolean altCtrlCFlag = false;

	private final String startPageName;
	private final SpkNativeVideoPlayer videoPlayer;
	/**
	 * Takes (…_TEMP<millis>.mp3) and the merged answer files are written here.
	 */
	private final String ansDir = CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/spkexam/";
	/**
	 * Take WAVs are written here, and after a merge the takes are moved here too.
	 */
	private final String tmpRecDir = CommonConstant.APPLICATION_DIRECTORY + "/cbt/applog/tmprecording/";

	// マイクチェックの入力ライン
	private TargetDataLine micLine = null;
	// 録音中のテイク
	private volatile TargetDataLine recLine = null;
	/**
	 * recTh, recData, recInterviewId and recWav describe the current take; startRecordSound
	 * replaces them and endTake reads them after clearing recLine.
	 */
	private Thread recTh = null;
	private ByteArrayOutputStream recData = null;
	private String recInterviewId = "";
	private File recWav = null;

	public SPKExamManage(cbtSPKExam cExam, String startPageName) {
		this.cExam = cExam;
		this.startPageName = startPageName;
		// Player log lines go to the exam log, and events are forwarded to spk_video_event with
		// the event name quoted and the JSON inserted as is.
		this.videoPlayer = new SpkNativeVideoPlayer(cExam.view, str -> cExam.writeLog(str),
				(event, json) -> callPage("spk_video_event('" + event + "'," + json + ")"));
	}

	public String getStartPageName() {
		return startPageName;
	}

	// ------------------------------------------
	// ログイン
	// ------------------------------------------
	/**
	 * ログインAPIで受験者を確認し、試験状態を読み込む(無ければ作る)
	 *
	 * @return ""(ログインOK)またはエラーメッセージ
	 */
	public String login(String examId, String password) {
		cExam.writeLog("login: " + examId);
		HashMap<String, Object> examInfo = cExam.getSpkExamUserInfo(examId, password);
		// Only result "1" counts as success; otherwise the server message is returned, or "Login
		// failed (<loginCode>)" when that message is empty, e.g. "Login failed (E01)".
		if (!"1".equals(str(examInfo, "result"))) {
			String strRet = str(examInfo, "result_message");
			return strRet.equals("") ? "Login failed (" + str(examInfo, "loginCode") + ")" : strRet;
		}
		cExam.apiResponseMap = examInfo;
		// Session values go into the static cbtExamBase fields; the access token is fetched only
		// after loginDoneSuccessfully is set.
		cbtExamBase.exemption_flag = "1".equals(str(examInfo, "exemption_flag"));
		cbtExamBase.loginDoneSuccessfully = true;
		cbtExamBase.accessToken = cExam.generateAccessToken().getAccessToken();
		String booklet = str(examInfo, "exam_set_id");
		cExam.writeCurrentExamData(examId, booklet, str(examInfo, "apply_id"), str(examInfo, "exam_year"),
				str(examInfo, "exam_kaiji"));
		cExam.spkPass = password;

		SPKExamTestState ts = cExam.loadTestState(examId);
		// A new state stores the password Base64-encoded from UTF-8; the second null check catches
		// a state that could not be created from the booklet.
		if (ts == null) {
			ts = cExam.createSPKExamTestState(examId, booklet, cExam.apply_id, cExam.year, cExam.kaiji,
					Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
		}
		if (ts == null) {
			return "The test booklet " + booklet + " cannot be read";
		}
		// 管理画面の「開始からやり直し」の後は最初のインタビューから
		if (ts.questionStateToBeginningClicked) {
			// Every interview goes back to answered "0" so the page starts again from the first
			// one, and the reset flag is cleared so this happens once.
			for (HashMap<String, String> interview : ts.detail) {
				interview.put("answered", "0");
			}
			ts.questionStateToBeginningClicked = false;
		}
		// Session values are copied into the state before saving, and S001 is sent only after the
		// save.
		ts.accessToken = cbtExamBase.accessToken;
		ts.exemption_flag = cbtExamBase.exemption_flag;
		ts.exam_center_id = cExam.getTerminalAppConfig().getExamCenterId();
		cExam.saveTestState(ts);
		cExam.saveExamStatus(examId, "S001");
		return "";
	}

	// ------------------------------------------
	// ページ用のデータ(JSON)
	// ------------------------------------------
	public String getBookletInfo() {
		return toJson(cExam.getBookletInfo(cExam.currTestSetId));
	}

	/**
	 * 試験状態のインタビュー一覧(interview_id, part_name, is_recording, answered, ...)
	 */
	public String getInterviews() {
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		// An empty JSON array when the current examinee has no saved state.
		return ts == null ? "[]" : toJson(ts.detail);
	}

	public String readTutorialsJson() {
		return cExam.readTutorialsJson();
	}

	public String readTestSetBreadcrumbsJson() {
		return cExam.readTestSetBreadcrumbsJson(cExam.currTestSetId);
	}

	/**
	 * TermState画面: 現在の受験者の試験状態を返し、S008を送る(受験者が無ければ"")
	 */
	public String getTermState() {
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		if (ts == null) {
			return "";
		}
		// S008 is sent with an empty element part and flag "false" before the state is returned.
		cExam.saveExamStatus(ts.login_id, ts.booklet_name, ts.year, ts.kaiji, "", "S008", "false");
		LinkedHashMap<String, Object> term = new LinkedHashMap<String, Object>();
		term.put("login_id", ts.login_id);
		term.put("booklet_name", ts.booklet_name);
		term.put("detail", ts.detail);
		return toJson(term);
	}

	// ------------------------------------------
	// ネイティブ動画(cbt/dataの暗号化メディアをcbt/tempに復号して再生)
	// ------------------------------------------
	public void prepareNativeVideo(String fname) {
		// The encrypted file under cbt/data is decrypted into the same relative name under
		// cbt/temp; on failure the error is logged and the player is still pointed at the cbt/temp
		// path.
		File dst = new File(CommonConstant.APPLICATION_DIRECTORY + "/cbt/temp/" + fname);
		try {
			byte[] data = Files.readAllBytes(new File(CommonConstant.APPLICATION_DIRECTORY + "/cbt/data/" + fname).toPath());
			dst.getParentFile().mkdirs();
			Files.write(dst.toPath(), cbtExamCrypt.decbycbc(data));
		} catch (Exception e) {
			cExam.logException(e);
		}
		videoPlayer.prepare(dst.getPath(), fname);
	}

	public void playNativeVideo() {
		videoPlayer.play();
	}

	public void pauseNativeVideo() {
		videoPlayer.pause();
	}

	public void stopNativeVideo() {
		videoPlayer.stop();
	}

	public void setNativeVideoVolume(double volume) {
		videoPlayer.setVolume(volume);
	}

	public void setNativeVideoBounds(double x, double y, double width, double height) {
		videoPlayer.setBounds(x, y, width, height);
	}

	public void setNativeVideoOverlayVisible(boolean visible) {
		videoPlayer.setOverlayVisible(visible);
	}

	public void reinitNativeVideo() {
		videoPlayer.forceFullReinit();
	}

	public void releaseNativeVideo() {
		videoPlayer.release();
	}

	// ------------------------------------------
	// マイクチェック
	// ------------------------------------------
	/**
	 * マイク入力を始め、音量(0-100)をspk_mic_levelでページに表示する
	 */
	public boolean startMicCheck() {
		// A previous check is closed first so only one capture line is open.
		stopMicCheck();
		try {
			micLine = openCaptureLine();
		} catch (Exception e) {
			cExam.logException(e);
			return false;
		}
		// The thread keeps its own reference, since micLine is cleared by stopMicCheck; read
		// returns 0 or less once the line is stopped and closed, which ends the loop.
		final TargetDataLine line = micLine;
		Thread micTh = new Thread(() -> {
			// 4410 bytes are 2205 16-bit samples, about 50 ms at 44.1 kHz mono.
			byte[] buf = new byte[4410];
			int n;
			while ((n = line.read(buf, 0, buf.length)) > 0) {
				int peak = 0;
				for (int i = 0; i + 1 < n; i += 2) {
					// Little-endian signed samples: the low byte is masked, the high byte keeps
					// its sign; a peak of 16384 is reported as 50, and -32768 as 100.
					peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xFF) | (buf[i + 1] << 8))));
				}
				callPage("spk_mic_level(" + (peak * 100 / 32768) + ")");
			}
		}, "MicCheckThread");
		// Daemon so a still-running check does not keep the JVM alive.
		micTh.setDaemon(true);
		micTh.start();
		return true;
	}

	public void stopMicCheck() {
		if (micLine != null) {
			micLine.stop();
			micLine.close();
			micLine = null;
		}
	}

	// ------------------------------------------
	// 録音
	// ------------------------------------------
	/**
	 * インタビューのテイクの録音を始める。録音中なら今のテイクを残して次のテイクにする
	 */
	public boolean startRecordSound(String interviewId) {
		// The mic check is closed first since both use a capture line; a running take is kept
		// without merging before the next one starts.
		stopMicCheck();
		if (recLine != null) {
			endTake(true);
		}
		recInterviewId = interviewId;
		// WAV name is <interview>_<examinee>_<millis>.wav, so each take gets its own file.
		recWav = new File(tmpRecDir + interviewId + "_" + cExam.currExamId + "_" + System.currentTimeMillis() + ".wav");
		try {
			recLine = openCaptureLine();
		} catch (Exception e) {
			// recLine stays null so stopRecordSound ignores the failed take.
			recLine = null;
			audioError(interviewId, e.toString());
			return false;
		}
		final TargetDataLine line = recLine;
		// Each take gets its own buffer; the thread writes only to the local reference, even after
		// recData is replaced.
		final ByteArrayOutputStream data = recData = new ByteArrayOutputStream();
		recTh = new Thread(() -> {
			byte[] buf = new byte[4410];
			int n;
			while ((n = line.read(buf, 0, buf.length)) > 0) {
				data.write(buf, 0, n);
			}
			// 止めていないのに入力が終わった
			if (recLine == line) {
				audioError(interviewId, "capture line ended");
			}
		}, "RecordSoundThread");
		recTh.start();
		cExam.writeLog("startRecordSound: " + interviewId + " " + recWav.getName());
		return true;
	}

	/**
	 * 録音を止める。1: テイクを残してインタビューの解答をマージする 0: テイクを捨てる
	 */
	public void stopRecordSound(int keep) {
		if (recLine == null) {
			return;
		}
		cExam.writeLog("stopRecordSound: " + keep);
		// Merge starts only for keep 1 and only when endTake produced the take mp3 with ffmpeg
		// exit code 0.
		if (endTake(keep == 1) && keep == 1) {
			startMerge(recInterviewId);
		}
	}

	/**
	 * テイクを終える。残す場合はtmprecordingにWAV、解答フォルダにテイクのmp3(名前にTEMP)を作る
	 */
	private boolean endTake(boolean keep) {
		// recLine is cleared before stop so the recording thread sees a deliberate stop; join
		// waits until all read bytes are in recData.
		TargetDataLine line = recLine;
		recLine = null;
		line.stop();
		line.close();
		try {
			recTh.join();
			if (!keep) {
				return false;
			}
			byte[] data = recData.toByteArray();
			recWav.getParentFile().mkdirs();
			// Frame count is bytes / 2, one frame being a 16-bit mono sample: 88200 bytes give
			// 44100 frames, one second.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), recFormat, data.length / 2),
					AudioFileFormat.Type.WAVE, recWav);
			// Take name is <base>_TEMP<millis>.mp3, e.g. "SR_E1_I1_TEMP1700000000000.mp3";
			// MergeFileThread finds takes by the base.
			String take = ansDir + answerBase(recInterviewId) + "_TEMP" + System.currentTimeMillis() + ".mp3";
			new File(ansDir).mkdirs();
			// ffmpeg turns the WAV into a 64k mono mp3; its merged output is logged line by line
			// until closed before waitFor.
			ProcessBuilder pb = new ProcessBuilder(CommonConstant.APPLICATION_DIRECTORY + "/cbt/lib/ffmpeg.exe",
					"-i", recWav.getPath(), "-ar", "44100", "-ac", "1", "-acodec", "mp3", "-ab", "64k", take);
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String rd;
			while ((rd = reader.readLine()) != null) {
				cExam.writeLog("ffmpeg: " + rd);
			}
			int rc = proc.waitFor();
			cExam.writeLog("endTake: " + take + " rc=" + rc);
			return rc == 0;
		} catch (Exception e) {
			cExam.logException(e);
			return false;
		}
	}

	/**
	 * インタビューの解答ファイル("##"付き)のマージスレッドを始める
	 */
	private void startMerge(String interviewId) {
		// The "##" marker makes MergeFileThread process the path and is removed for the final
		// name; the thread name's millisecond suffix sets merge order, and the element id is "NA".
		String mp3Path = ansDir + "##" + answerBase(interviewId) + ".mp3";
		new MergeFileThread(this, "MeargeFileThread_" + System.currentTimeMillis(), mp3Path, new File(mp3Path),
				cExam.currExamId, interviewId, cExam.currTestSetId, cExam.apply_id, cExam.year, cExam.kaiji,
				interviewId, "NA").start();
	}

	/**
	 * 解答ファイル名(拡張子なし): <record_file_name>_<受験者ID>_<インタビューID>
	 */
	private String answerBase(String interviewId) {
		// "SR" is used when no interview entry supplies record_file_name; with several matches the
		// last one wins.
		String recordFileName = "SR";
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		if (ts != null) {
			for (HashMap<String, String> interview : ts.detail) {
				if (interviewId.equals(interview.get("interview_id")) && interview.get("record_file_name") != null) {
					recordFileName = interview.get("record_file_name");
				}
			}
		}
		return recordFileName + "_" + cExam.currExamId + "_" + interviewId;
	}

	private TargetDataLine openCaptureLine() throws Exception {
		// The line is opened and started at once; an unsupported format or busy device makes this
		// throw.
		TargetDataLine line = AudioSystem.getTargetDataLine(recFormat);
		line.open(recFormat);
		line.start();
		return line;
	}

	/**
	 * 録音できない(情報レベルのエラー): 試験状態に記録してS017を送る
	 */
	private void audioError(String interviewId, String msg) {
		cExam.writeLog("audio error: interview " + interviewId + " " + msg);
		// Also called from the recording thread; the flag makes later statuses carry "true" until
		// a merge clears it, and S017 is sent with "<interview>-NA-<part>".
		infoLevelErrorFlag = true;
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		if (ts != null) {
			ts.is_audio_error_occure = true;
			ts.question_on_error_occure = interviewId;
			cExam.saveTestState(ts);
			cExam.saveExamStatus(ts.login_id, ts.booklet_name, ts.year, ts.kaiji,
					interviewId + "-NA-" + cExam.getElementPartNum(interviewId, ts.login_id), "S017", "true");
		}
		// toJson turns the message into a quoted JavaScript string for spk_error.
		callPage("spk_error(" + toJson("Recording failed: " + msg) + ")");
	}

	// ------------------------------------------
	// 回答・状況・試験終了
	// ------------------------------------------
	/**
	 * インタビューを回答済みにする(S010)
	 */
	public void answered(String interviewId) {
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		if (ts != null) {
			ts.answered(interviewId, cExam, true);
			cExam.saveTestState(ts);
		}
	}

	/**
	 * ページの進行状況(S002, S004, S009など)を送る。interviewIdが""の場合は試験全体
	 */
	public void saveStatus(String statusCode, String interviewId) {
		SPKExamTestState ts = cExam.loadTestState(cExam.currExamId);
		if (ts != null) {
			// The element part is "<interview>-NA-<part>", e.g. "I1-NA-2", or "" for the whole
			// exam; the flag goes as "true" or "false".
			String interviewElementPart = interviewId.equals("") ? ""
					: interviewId + "-NA-" + cExam.getElementPartNum(interviewId, ts.login_id);
			cExam.saveExamStatus(ts.login_id, ts.booklet_name, ts.year, ts.kaiji, interviewElementPart, statusCode,
					infoLevelErrorFlag + "");
		}
	}

	/**
	 * 試験終了(S007)。解答送信画面へ移る
	 */
	public void endExam() {
		cExam.writeLog("endExam: " + cExam.currExamId);
		// S007 is sent and stored in cbtExamBase.statusCode before redirecting, and the redirect
		// runs only when jvApp exists.
		cExam.saveExamStatus(cExam.currExamId, "S007");
		cbtExamBase.statusCode = "S007";
		cExam.setRedirectInfo("/admexam/sendAnswer", "sysCode=02", "GET");
		if (cbtExamBase.jvApp != null) {
			cbtExamBase.jvApp.execRedirect(true);
		}
	}

	// ------------------------------------------
	// マージスレッドから呼ばれる
	// ------------------------------------------
	public void saveThreadState(ThreadInfo threadInfo) {
		// Only logs; a null ThreadInfo, passed when the error key was already recorded, leaves no
		// trace.
		if (threadInfo != null) {
			cExam.writeLog("saveThreadState: merge failed login_id=" + threadInfo.loginId + " interview_id="
					+ threadInfo.interviewId + " testset=" + threadInfo.curTestSetId + " apply_id=" + threadInfo.applyId
					+ " year=" + threadInfo.year + " kaiji=" + threadInfo.kaiji);
		}
	}

	/**
	 * テイクをtmprecordingに移すときの名前(TEMPを除く)
	 */
	public String getTempFileName(File file) {
		// replaceAll removes every "TEMP" in the name, e.g. "SR_E1_I1_TEMP1700000000000.mp3" gives
		// "SR_E1_I1_1700000000000.mp3".
		return file.getName().replaceAll("TEMP", "");
	}

	public String getElementPartNum(String interviewId, String loginId) {
		return cExam.getElementPartNum(interviewId, loginId);
	}

	public void saveExamStatus(String loginId, String bookletName, String year, String kaiji,
			String interviewElementPart, String statusCode, String infoLevelErrorFlag) {
		cExam.saveExamStatus(loginId, bookletName, year, kaiji, interviewElementPart, statusCode, infoLevelErrorFlag);
	}

	public void logException(Throwable e) {
		cExam.logException(e);
	}

	// ------------------------------------------
	// 共通
	// ------------------------------------------
	private void callPage(String script) {
		// Without a web engine the script is dropped; otherwise it runs later on the JavaFX thread
		// and its errors are only logged.
		if (cExam.engine == null) {
			return;
		}
		Platform.runLater(() -> {
			try {
				cExam.engine.executeScript(script);
			} catch (Throwable e) {
				cExam.logException(e);
			}
		});
	}

	private static String str(HashMap<String, Object> map, String key) {
		// A missing key or null value reads as "".
		return map.get(key) == null ? "" : map.get(key).toString();
	}

	private String toJson(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			cExam.logException(e);
			// On failure the page gets "null", which its script reads as null.
			return "null";
		}
	}
}
