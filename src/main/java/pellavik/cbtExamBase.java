/*
 * Base for exam screens that bridges a JavaFX WebView page and Java. After each finished page
 * load, the instance is exposed to the page's JavaScript as window.app and the subclass's
 * loadended runs. Around that it offers a shared background log writer fed by a queue, UTF-8 file
 * helpers, and a JSON to nested HashMap converter. It also keeps the current-exam record in a
 * small key=value file, the candidate's test-set list and its navigation, and multipart POST calls
 * to the login, access-token, runtime-key and exam-status APIs, whose URLs come from
 * config.properties. Static fields such as accessToken, runtimeKey and the redirect info are
 * shared by all instances.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * 試験画面クラスの基底クラス
 *
 * WebViewのページとJavaの橋渡し(window.app)、ログ、ファイル、設定、試験データ、サーバー呼び出しを持つ。
 */
public abstract class cbtExamBase {
	// 画面
	public WebView view = null;
	public WebEngine engine = null;
	/**
	 * Ends with "/" so that paths such as baseHtmlDir + "users/" + examId join without another
	 * separator.
	 */
	public String baseHtmlDir = CommonConstant.APPLICATION_DIRECTORY + "/cbt/public/";

	// 試験の識別情報
	public String currSysName = "";
	public String currSysCode = "";
	public String currExamId = "";
	public String currTestSetId = "";
	public ArrayList<String> currUserTSet = new ArrayList<String>();
	public String strInfo = "";
	public HashMap<String, Object> apiResponseMap = null;
	public String spkPass = "";
	public String strSUrl = "/spkExam/index";
	public String apply_id = "";
	public String year = "";
	public String kaiji = "";

	// アプリ全体で共有する値
	public static cbtWindow jvApp = null;
	/**
	 * Shared by all instances; getExamStatus creates it on first use and renews it on a 406 reply,
	 * and postForm sends it as the accessToken header when withToken is set.
	 */
	public static String accessToken = null;
	/**
	 * Set only when getExamStatus gets a 200 reply carrying statusCode; otherwise it keeps its
	 * earlier value.
	 */
	public static String statusCode = null;
	public static boolean exemption_flag = false;
	public static boolean loginDoneSuccessfully = false;
	public static boolean isFileSizeCheckCompleted = false;

	// リダイレクト情報(jvApp.execRedirectが読む)
	public static String strRedirectUrl = "";
	public static String strRedirectParam = "";
	public static String strRedirectMethod = "";

	// パスワード暗号用のランタイムキー
	static String runtimeKey = null;
	/**
	 * Sent as key_id next to the encrypted password; both stay null until a runtime key request
	 * succeeds.
	 */
	static String runtimeKeyId = null;

	// 例外情報
	public String strExeptionName = "";
	public String strExeptionMess = "";

	// テストセットID -> セクション情報
	private HashMap<String, HashMap<String, Object>> tSetInfo = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Holds one line "examId=..&testSetId=..&applyId=..&year=..&kaiji=..", written by
	 * writeCurrentExamData and parsed by readCurrentExamData.
	 */
	private final String currExamFile = CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/currentExam";
	private final String ifResultsFile = CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/ifResults";

	// ログ書き込みスレッド(全インスタンス共有)
	private static final LinkedBlockingQueue<Object[]> logQueue = new LinkedBlockingQueue<Object[]>();
	/**
	 * Created once by startLogTh; because it is static, one writer thread drains the queue for
	 * every instance.
	 */
	private static Thread logTh = null;

	/**
	 * Shared mapper; the trailing-comma feature lets input such as {"a":"1",} parse instead of
	 * failing.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.enable(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature());

	/**
	 * コンストラクタ(画面なし)
	 */
	public cbtExamBase() {
	}

	/**
	 * コンストラクタ(画面あり)。読込が終わるたびにwindow.appを設定してloadendedを呼ぶ
	 */
	public cbtExamBase(WebView view) {
		this.view = view;
		this.engine = view.getEngine();
		// The listener sees every state change but acts only on SUCCEEDED, so each finished load,
		// including later navigations, runs this block; each new document has its own window
		// object, which is why app is set again each time.
		engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED) {
				JSObject window = (JSObject) engine.executeScript("window");
				window.setMember("app", this);
				// Runs after app is set, so any page script it triggers can already call
				// window.app.
				loadended();
			}
		});
	}

	public abstract void loadended();

	public abstract String getJVar(String val);

	public abstract void setJVar(String key, String val);

	public abstract void destructor();

	public abstract ArrayList<HashMap<String, String>> getResumePosList(String examId, String testSetId,
			String apply_id, String year, String kaiji);

	public abstract boolean setResumePos(String examId, String resumePos);

	public abstract boolean sendExamAns(String examId, String password, String sendUrl);

	public abstract boolean JHttpRequest(String strUrl, String arrData, String strType);

	protected abstract void writeFormParam(DataOutputStream out, String name, String val) throws IOException;

	// ------------------------------------------
	// ログ
	// ------------------------------------------
	public void writeLog(String str) {
		// One file per system, day and exam: currSysName "lrwexam" and exam id 123 give
		// lrwexam_<yyyyMMdd>_123.log, and an empty or null id gives lrwexam_<yyyyMMdd>_.log.
		String path = CommonConstant.APPLICATION_DIRECTORY + "/cbt/applog/" + currSysName + "_"
				+ getDateStr("yyyyMMdd") + "_" + (currExamId == null ? "" : currExamId) + ".log";
		// The timestamp is taken when the line is queued, not when the writer thread stores it,
		// and each line ends in CRLF.
		logQueue.add(new Object[] { path, getDateStr("yyyy/MM/dd HH:mm:ss.SSS") + " " + str + "\r\n" });
		startLogTh();
	}

	public void writeLog(Throwable e) {
		writeLog(e.toString());
		// Each stack frame is queued as its own line, indented by four spaces; causes of e are not
		// written.
		for (StackTraceElement elem : e.getStackTrace()) {
			writeLog("    " + elem.toString());
		}
	}

	/**
	 * Synchronized so that concurrent first log calls still start a single thread.
	 */
	private static synchronized void startLogTh() {
		if (logTh != null) {
			return;
		}
		logTh = new Thread(() -> {
			while (true) {
				try {
					Object[] line = logQueue.take();
					// A latch entry is a marker from logThStop; the queue is FIFO, so reaching it
					// means every line queued before it has been handled.
					if (line[0] instanceof CountDownLatch) {
						((CountDownLatch) line[0]).countDown();
						continue;
					}
					File file = new File((String) line[0]);
					file.getParentFile().mkdirs();
					// CREATE plus APPEND creates a missing file or adds to an existing one; the
					// file is opened and closed for every line.
					Files.write(file.toPath(), ((String) line[1]).getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} catch (InterruptedException e) {
					return;
				} catch (IOException e) {
					// A failed write loses only that line, and the loop keeps going.
					e.printStackTrace();
				}
			}
		}, "cbtLogThread");
		// Daemon, so it does not keep the JVM alive; lines still queued at exit are lost unless
		// logThStop ran first.
		logTh.setDaemon(true);
		logTh.start();
	}

	/**
	 * ここまでに書いたログが書き終わるまで待つ
	 */
	public void logThStop() {
		// The writer thread keeps running; this queues a marker behind all pending lines and waits
		// until the thread reaches it.
		CountDownLatch latch = new CountDownLatch(1);
		logQueue.add(new Object[] { latch });
		startLogTh();
		try {
			// Gives up after ten seconds and returns without an error, so slow writes may still be
			// pending.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------
	// ファイル
	// ------------------------------------------
	public String readFile(String path) {
		try {
			// A missing or unreadable file gives "", so callers cannot tell it apart from an empty
			// file.
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * ファイルに書き込む
	 *
	 * @return 書き込み後のファイルの文字数
	 */
	public int writeFile(String path, boolean append, String text) {
		// Append uses the current length as the offset: a file holding "abc" plus "de" becomes
		// "abcde" and 5 is returned; without append the offset is 0 and text replaces the content.
		return writeFile(path, append ? readFile(path).length() : 0, text);
	}

	/**
	 * 先頭offset文字を残し、その後にtextを書き込む
	 *
	 * @return 書き込み後のファイルの文字数
	 */
	public int writeFile(String path, int offset, String text) {
		String strRet = readFile(path);
		// The offset counts chars and is clamped to the length: "abcdef" with offset 2 and text
		// "X" becomes "abX" (3), while offset 10 on "abc" keeps all of it.
		strRet = strRet.substring(0, Math.min(offset, strRet.length())) + text;
		try {
			File file = new File(path);
			// getAbsoluteFile is needed because a bare relative name has no parent, and
			// getParentFile would return null.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// The whole file is rewritten; the default open options truncate it first.
			Files.write(file.toPath(), strRet.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			writeLog(e);
		}
		// Returned even when the write failed, so the length describes the intended content.
		return strRet.length();
	}

	public boolean isFile(String path) {
		return new File(path).isFile();
	}

	public String makeAnsBaseDir() {
		return CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/" + currSysName + "/";
	}

	public void delTempFile() {
		deleteExamContents(new File(CommonConstant.APPLICATION_DIRECTORY + "/cbt/temp"));
	}

	/**
	 * フォルダの中身をすべて削除する
	 */
	public void deleteExamContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children are handled first so directories are empty when deleted; plain files give a
			// null listFiles and end the recursion; the top dir itself stays, and failed deletes
			// are ignored.
			deleteExamContents(file);
			file.delete();
		}
	}

	/**
	 * 試験状態ファイルがある受験者IDの一覧
	 */
	public ArrayList<String> getAllExamIds() {
		ArrayList<String> ids = new ArrayList<String>();
		File[] files = new File(CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/spkexam").listFiles();
		if (files != null) {
			for (File file : files) {
				// Only regular files named state_<id> count: state_12345 yields 12345.
				if (file.isFile() && file.getName().startsWith("state_")) {
					ids.add(file.getName().substring("state_".length()));
				}
			}
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> readIfResults() {
		// The double cast goes around generics; the values are whatever jsonToMap built, so an
		// inner value that is not a map throws ClassCastException only when a caller uses it as
		// one.
		return (HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>>) (HashMap<String, ?>) jsonToMap(
				readFile(ifResultsFile));
	}

	public void writeIfResults(String str) {
		writeFile(ifResultsFile, false, str);
	}

	/**
	 * ファイルを暗号化して置き換える
	 */
	public void encryptMP3File(String path) throws IOException {
		File file = new File(path);
		// The file is read whole and overwritten with the ciphertext; encbycbc returns an empty
		// array on failure, so a failed encryption leaves an empty file.
		Files.write(file.toPath(), cbtExamCrypt.encbycbc(Files.readAllBytes(file.toPath())));
	}

	/**
	 * 設問の録音テイク(tmprecordingの<interviewId>_<loginId>_*.wav)を暗号化する
	 */
	public void encryptWavFile(String interviewId, String loginId) throws IOException {
		// The underscore after loginId keeps login L9 from matching I1_L90_1.wav, while
		// I1_L9_1.wav matches; matched files keep their .wav name, so a second call encrypts them
		// again.
		File[] files = new File(CommonConstant.APPLICATION_DIRECTORY + "/cbt/applog/tmprecording").listFiles(
				(dir, name) -> name.startsWith(interviewId + "_" + loginId + "_") && name.endsWith(".wav"));
		if (files != null) {
			for (File file : files) {
				encryptMP3File(file.getPath());
			}
		}
	}

	// ------------------------------------------
	// 文字列
	// ------------------------------------------
	/**
	 * JSONをHashMapにする。配列は"0","1",...をキーとするHashMap、値は文字列。解析できない場合は空
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> jsonToMap(String json) {
		try {
			// Jackson failures, null input and a top-level scalar all end in an empty map, never
			// null; a top-level array comes back as a map keyed "0", "1", ...
			Object obj = toMapValue(mapper.readTree(json));
			if (obj instanceof HashMap) {
				return (HashMap<String, Object>) obj;
			}
		} catch (Exception e) {
			writeLog("jsonToMap:" + e.getMessage());
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Arrays become LinkedHashMaps keyed by index text, objects keep field order, JSON null
	 * becomes null, and every scalar becomes text: {"n":[1,true]} turns into {n={0="1",1="true"}}.
	 */
	private Object toMapValue(JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isArray()) {
			HashMap<String, Object> map = new LinkedHashMap<String, Object>();
			for (int i = 0; i < node.size(); i++) {
				map.put(i + "", toMapValue(node.get(i)));
			}
			return map;
		}
		if (node.isObject()) {
			HashMap<String, Object> map = new LinkedHashMap<String, Object>();
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> field = it.next();
				map.put(field.getKey(), toMapValue(field.getValue()));
			}
			return map;
		}
		return node.asText();
	}

	@SuppressWarnings("unchecked")
	public <T> T autoCastGet(Map<?, ?> map, String key) {
		// The target type is inferred from the caller's assignment; a mismatching value throws
		// ClassCastException there, not here.
		return (T) map.get(key);
	}

	/**
	 * "a=1&b=2"をHashMapにする(デコードはしない)
	 */
	public HashMap<String, String> getTextParamArray(String arrData) {
		HashMap<String, String> mParam = new HashMap<String, String>();
		if (arrData == null || arrData.equals("")) {
			return mParam;
		}
		// Splits on & and then on the first =: "a=1&b&c=x=y" gives a="1", b="", c="x=y"; a
		// repeated key keeps its last value.
		for (String pair : arrData.split("&")) {
			int idx = pair.indexOf("=");
			if (idx < 0) {
				mParam.put(pair, "");
			} else {
				mParam.put(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
		return mParam;
	}

	public String getValue(String key, Map<String, String> mParam) {
		String strRet = mParam.get(key);
		return strRet == null ? "" : strRet;
	}

	/**
	 * {{key}}をmParamの値に置き換える。値がないキーは空にする
	 */
	public String setReplaceKeyWithParam(String str, HashMap<String, String> mParam) {
		// Matches {{key}} with no braces inside the key: "Hi {{name}}" with name=Ann gives "Hi
		// Ann"; keys are used as written, without trimming.
		Matcher m = Pattern.compile("\\{\\{([^{}]*)\\}\\}").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String val = mParam.get(m.group(1));
			// quoteReplacement stops $ and \ in values from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(val == null ? "" : val));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String urlEncode(String str) {
		try {
			// Form encoding, so a space becomes "+"; Java always provides UTF-8, so the fallback
			// is not reached.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public String urlDecode(String str) {
		// Turns "+" into a space; malformed % escapes throw IllegalArgumentException, which is not
		// caught here.
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	// ログ用: URLやパラメータ文字列のpasswordの値を***にする
	public String maskPassword(String str) {
		// String.valueOf turns null into "null"; "examId=1&password=abc&x=2" becomes
		// "examId=1&password=***&x=2".
		return String.valueOf(str).replaceAll("password=[^&]*", "password=***");
	}

	public String getDateStr(String pattern) {
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 日時文字列(yyyy-MM-dd HH:mm:ss)を比べる。date1が後なら正
	 */
	public int compDateStr(String date1, String date2) {
		// A plain string comparison, correct only when both strings use the same zero-padded
		// format; the result can be any positive or negative number, not just 1 or -1.
		return date1.compareTo(date2);
	}

	// ------------------------------------------
	// 試験データ
	// ------------------------------------------
	/**
	 * 実行中の試験情報を読み込む(ファイルがある間は受験番号がロックされている)
	 */
	public void readCurrentExamData() {
		HashMap<String, String> mParam = getTextParamArray(readFile(currExamFile));
		// An empty or missing file leaves the current fields unchanged.
		if (mParam.size() > 0) {
			currExamId = getValue("examId", mParam);
			currTestSetId = getValue("testSetId", mParam);
			apply_id = getValue("applyId", mParam);
			year = getValue("year", mParam);
			kaiji = getValue("kaiji", mParam);
		}
	}

	public void writeCurrentExamData(String examId, String testSetId, String applyId, String year, String kaiji) {
		currExamId = examId;
		currTestSetId = testSetId;
		apply_id = applyId;
		this.year = year;
		this.kaiji = kaiji;
		// Nothing is encoded, so the values must not contain & or =, or readCurrentExamData splits
		// them wrongly.
		writeFile(currExamFile, false, "examId=" + examId + "&testSetId=" + testSetId + "&applyId=" + applyId
				+ "&year=" + year + "&kaiji=" + kaiji);
	}

	/**
	 * 受験番号のロック解除
	 */
	public void delCurrentExamData() {
		new File(currExamFile).delete();
	}

	/**
	 * 受験者のテストセット一覧(cbt/public/users/<examId>)を読み込む
	 */
	@SuppressWarnings("unchecked")
	public void readAllTestSet(String examId) {
		// Reset first, so a missing or unparseable users file leaves both empty.
		currUserTSet = new ArrayList<String>();
		tSetInfo = new HashMap<String, HashMap<String, Object>>();
		HashMap<String, Object> users = jsonToMap(readFile(baseHtmlDir + "users/" + examId));
		// Walks the keys "0", "1", ... that jsonToMap gives a JSON array and stops at the first
		// gap: [{"testSetId":"T1"},{"testSetId":"T2"}] gives [T1, T2].
		for (int i = 0; users.containsKey(i + ""); i++) {
			HashMap<String, Object> info = (HashMap<String, Object>) users.get(i + "");
			String tSetId = getValue("testSetId", (Map<String, String>) (Map<String, ?>) info);
			currUserTSet.add(tSetId);
			tSetInfo.put(tSetId, info);
		}
		writeLog("readAllTestSet[" + examId + "]" + currUserTSet);
	}

	public String getSectionInfoByTSetId(String tSetId, String key) {
		HashMap<String, Object> info = tSetInfo.get(tSetId);
		// An unknown test set or a missing key gives "".
		return (info == null || info.get(key) == null) ? "" : info.get(key).toString();
	}

	public String getSectionIdByTSetId(String tSetId) {
		return getSectionInfoByTSetId(tSetId, "sectionId");
	}

	/**
	 * 次のテストセットに進める。最後の後は""
	 */
	public String incTestsetId() {
		// indexOf gives -1 for a set not in the list, so that case moves to the first: with [T1,
		// T2], T1 goes to T2, T2 goes to "", and "" goes back to T1.
		int idx = currUserTSet.indexOf(currTestSetId) + 1;
		currTestSetId = idx < currUserTSet.size() ? currUserTSet.get(idx) : "";
		writeLog("incTestsetId[" + currTestSetId + "]");
		return currTestSetId;
	}

	public void setRedirectInfo(String url, String param, String method) {
		strRedirectUrl = url;
		strRedirectParam = param;
		strRedirectMethod = method;
	}

	/**
	 * カレントのテストセットの画面URL。テストセットが終わっていれば完了画面
	 */
	public String getCompTransUrl() {
		if (currTestSetId.equals("")) {
			return "/admexam/sendAnswer?sysCode=02";
		}
		// Section "S" opens the speaking page; every other section, including "" for an unknown
		// set, opens lrwexam.
		if (getSectionIdByTSetId(currTestSetId).equals("S")) {
			return "/spkExam/index";
		}
		return "/lrwexam/index";
	}

	/**
	 * 受験者の進み具合を最初に戻す
	 */
	public void setInfoStudentGrade() {
		// Rewrites the current-exam file with the first test set, or "" when the list is empty,
		// keeping the other values.
		writeCurrentExamData(currExamId, currUserTSet.size() > 0 ? currUserTSet.get(0) : "", apply_id, year,
				kaiji);
	}

	public void setExeptionData(String name, String mess) {
		strExeptionName = name;
		strExeptionMess = mess;
	}

	public void unsetExeptionData() {
		strExeptionName = "";
		strExeptionMess = "";
	}

	// ------------------------------------------
	// 設定とサーバー呼び出し
	// ------------------------------------------
	/**
	 * cbt/config.propertiesの値(無い場合は"")
	 */
	public static String getConfig(String key) {
		// The file is read on every call, so edits apply at once; a missing file prints a trace
		// and gives "" for every key.
		Properties prop = new Properties();
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream(CommonConstant.APPLICATION_DIRECTORY + "/cbt/config.properties"),
				StandardCharsets.UTF_8)) {
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop.getProperty(key, "");
	}

	public TerminalAppConfig getTerminalAppConfig() {
		return new TerminalAppConfig(getConfig("examCenterId"));
	}

	/**
	 * マルチパートでフォームを送信し、HTTP状態と応答を返す
	 */
	private String[] postForm(String strUrl, boolean withToken, String... nameVals) throws IOException {
		// A random boundary makes a clash with field values unlikely.
		String boundary = "----------" + UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (withToken) {
			conn.setRequestProperty("accessToken", accessToken);
		}
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// nameVals holds name, value pairs and must have even length; a null value is sent as "".
		for (int i = 0; i < nameVals.length; i += 2) {
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, nameVals[i], nameVals[i + 1] == null ? "" : nameVals[i + 1]);
		}
		out.writeBytes("--" + boundary + "--\r\n");
		out.close();
		int code = conn.getResponseCode();
		// Status 400 and above is read from the error stream, which may be null and then gives an
		// empty body; lines are joined without line breaks.
		InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		StringBuilder response = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String rd;
			while ((rd = reader.readLine()) != null) {
				response.append(rd);
			}
			reader.close();
		}
		conn.disconnect();
		return new String[] { code + "", response.toString() };
	}

	/**
	 * 試験会場のアクセストークンを発行してもらう
	 */
	public AccessToken generateAccessToken() {
		String token = null;
		try {
			String[] res = postForm(getConfig("accessTokenApiUrl"), false, "examCenterId",
					getTerminalAppConfig().getExamCenterId());
			// token stays null when the call fails or the reply has no accessToken.
			token = autoCastGet(jsonToMap(res[1]), "accessToken");
		} catch (IOException e) {
			writeLog("generateAccessToken:" + e);
		}
		// Logs "***" or null, so the token itself stays out of the log.
		writeLog("generateAccessToken:" + (token != null ? "***" : null));
		return new AccessToken(token);
	}

	/**
	 * パスワード暗号用のランタイムキーを取得する
	 */
	public String getRuntimeKeyForPasswordEncryption() {
		try {
			HashMap<String, Object> jsonMap = jsonToMap(postForm(getConfig("runtimeKeyApiUrl"), false,
					"examCenterId", getTerminalAppConfig().getExamCenterId())[1]);
			// On failure both statics keep their earlier values, null on the first call, and that
			// value is returned.
			runtimeKey = autoCastGet(jsonMap, "runtimeKey");
			runtimeKeyId = autoCastGet(jsonMap, "keyId");
		} catch (IOException e) {
			writeLog("getRuntimeKeyForPasswordEncryption:" + e);
		}
		return runtimeKey;
	}

	/**
	 * ログインAPIを呼ぶ。パスワードはランタイムキーで暗号化して送る
	 *
	 * @param kind CommonConstant.KINDの値
	 * @return 応答(result, loginCode, result_message_code, result_message, exam_set_id, ...)
	 */
	public HashMap<String, Object> getUserInfo(String examId, String password, String url, String kind)
			throws Exception {
		String encPass = "";
		// A null or empty password skips the key fetch and sends "".
		if (password != null && !password.equals("")) {
			// The key is fetched once and reused for later logins; if the fetch failed it stays
			// null, decoding it throws, and the exception leaves this method.
			if (runtimeKey == null) {
				getRuntimeKeyForPasswordEncryption();
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(runtimeKey), "AES"));
			encPass = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		}
		// runtimeKeyId may be null and is then sent as "".
		String[] res = postForm(url, false, "login_id", examId, "password", encPass, "key_id", runtimeKeyId,
				"kind", kind, "exam_center_id", getTerminalAppConfig().getExamCenterId(), "system_type",
				cbtWindow.system_type);
		writeLog("getUserInfo[" + examId + "][" + kind + "]" + res[0] + ":" + res[1]);
		return jsonToMap(res[1]);
	}

	/**
	 * スピーキング試験のログイン確認。通信できない場合はresult "0"とloginCode "E9999"
	 */
	public HashMap<String, Object> getSpkExamUserInfo(String examId, String password) {
		return getSpkExamUserInfo(examId, password, "");
	}

	/**
	 * @param url ログインAPIのURL(""はsystem_typeの設定)
	 */
	public HashMap<String, Object> getSpkExamUserInfo(String examId, String password, String url) {
		if (url.equals("")) {
			// system_type "scbt" picks the SCBT URL; any other value picks the ECBT one.
			url = getConfig(cbtWindow.system_type.equals("scbt") ? "loginApiUrlSCBT" : "loginApiUrlECBT");
		}
		try {
			HashMap<String, Object> examInfo = getUserInfo(examId, password, url, CommonConstant.KIND[0]);
			// A reply without loginCode, such as the empty map from an unparseable body, falls
			// through to the E9999 result, as an exception does.
			if (examInfo.get("loginCode") != null) {
				return examInfo;
			}
		} catch (Exception e) {
			writeLog("getSpkExamUserInfo:" + e);
		}
		HashMap<String, Object> examInfo = new HashMap<String, Object>();
		examInfo.put("result", "0");
		examInfo.put("loginCode", "E9999");
		return examInfo;
	}

	/**
	 * メインサーバーから受験者の試験状況を取得する
	 *
	 * @return {インタビューエレメントパート, 状態コード}(無い場合は"NA")
	 */
	public String[] getExamStatus(String examId, String booklet) {
		String[] strRet = { "NA", "NA" };
		try {
			if (accessToken == null) {
				accessToken = generateAccessToken().getAccessToken();
			}
			String[] res = null;
			// At most two calls: a 406 reply renews the token and retries once; if the retry is
			// also 406, the token is renewed again and that reply is kept, which leaves the "NA"
			// defaults.
			for (int i = 0; i < 2; i++) {
				res = postForm(getConfig("getExamStatusApiUrl"), true, "examCenterId",
						getTerminalAppConfig().getExamCenterId(), "loginId", examId, "bookletName", booklet);
				if (!res[0].equals(HttpURLConnection.HTTP_NOT_ACCEPTABLE + "")) {
					break;
				}
				writeLog("getExamStatus: access token refused, renew it");
				accessToken = generateAccessToken().getAccessToken();
			}
			HashMap<String, Object> jsonMap = jsonToMap(res[1]);
			// Only a 200 reply with statusCode fills the result; a missing interviewId then yields
			// null, not "NA".
			if (res[0].equals(HttpURLConnection.HTTP_OK + "") && jsonMap.get("statusCode") != null) {
				strRet[0] = autoCastGet(jsonMap, "interviewId");
				strRet[1] = autoCastGet(jsonMap, "statusCode");
				statusCode = strRet[1];
			}
		} catch (IOException e) {
			writeLog("getExamStatus:" + e);
		}
		writeLog("getExamStatus[" + examId + "][" + booklet + "]" + strRet[0] + "," + strRet[1]);
		return strRet;
	}
}
