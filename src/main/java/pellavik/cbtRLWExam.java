/*
 * Runs the reading, listening and writing exam on cbtExamBase. The screen constructor reads the
 * start URL's query, creates an RLWExamManage bound to this object and loads the exam page. When a
 * load finishes, loadended logs in through the page's login function if an examId was given. The
 * page then calls JHttpRequest with paths under /lrwexam/ and reads each reply body through
 * getJVar. Login, data reads and writes, resume handling and answer sending are delegated to
 * eManage, while getExamUserInfo and getLoginErrMess serve login checks.
 */
package pellavik;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * リーディング・リスニング・ライティング(RLW)試験
 */
public class cbtRLWExam extends cbtExamBase {
	public final String mySysName = "lrwexam";
	/**
	 * The "/lrwexam/" prefix that JHttpRequest uses to route page requests.
	 */
	public final String wBaseDir = "/" + mySysName + "/";

	public String ifDir = "";
	public String strMVal = "";
	public boolean isStartedExam = false;
	public String examID = "";
	public String password = "";
	public static String file_name = null;
	// ページへの応答本文
	public String strMBody = "";
	// 開始URLのパラメータ
	private HashMap<String, String> startParam = new HashMap<String, String>();
	// 試験の管理クラス(画面ありの場合)
	RLWExamManage eManage = null;

	/**
	 * コンストラクタ(ログ出力・補助用)
	 */
	public cbtRLWExam() {
		// eManage stays null with these constructors, so the methods that delegate to it need an
		// instance built by the screen constructor.
		currSysName = mySysName;
		currSysCode = "01";
		ifDir = baseHtmlDir + "lrwexam/if/";
	}

	/**
	 * コンストラクタ(受験者指定)
	 */
	public cbtRLWExam(String examId, String strInfo, HashMap<String, Object> apiResponseMap, String spkPass) {
		this();
		this.currExamId = examId;
		this.strInfo = strInfo;
		this.apiResponseMap = apiResponseMap;
		this.spkPass = spkPass;
	}

	/**
	 * コンストラクタ(画面)。lrwexam/html/index.htmlを読み込む
	 *
	 * @param strUrl 開始URL(/lrwexam/index?examId=..&password=..ならそのIDとパスワードでログインする)
	 */
	cbtRLWExam(String strUrl, WebView view, String examId, String strInfo, HashMap<String, Object> apiResponseMap,
			String spkPass) {
		// super registers the load listener before engine.load runs, and eManage exists before the
		// page loads, so the first loadended and the page's requests can use it.
		super(view);
		currSysName = mySysName;
		currSysCode = "01";
		ifDir = baseHtmlDir + "lrwexam/if/";
		this.currExamId = examId;
		this.strInfo = strInfo;
		this.apiResponseMap = apiResponseMap;
		this.spkPass = spkPass;
		// Only the part after the first "?" is parsed: "/lrwexam/index?examId=123&password=p"
		// gives examId=123 and password=p, still URL-encoded; no "?" gives no parameters.
		startParam = getTextParamArray(strUrl.contains("?") ? strUrl.substring(strUrl.indexOf("?") + 1) : "");
		writeLog("cbtRLWExam start.url[" + maskPassword(strUrl) + "]examId[" + examId + "]");
		eManage = new RLWExamManage(this);
		engine.load("file:///" + baseHtmlDir + "lrwexam/html/index.html");
	}

	/**
	 * 開始URLに受験番号がある場合はそのIDとパスワードでページのログインを実行する
	 */
	@Override
	public void loadended() {
		// Runs after every finished load, so reloading the page repeats the login call.
		String examId = urlDecode(getValue("examId", startParam));
		if (!examId.equals("")) {
			((JSObject) engine.executeScript("window")).call("login", examId,
					urlDecode(getValue("password", startParam)));
		}
	}

	@Override
	public String getJVar(String val) {
		// Any key other than "strMVal" returns the reply body.
		return val.equals("strMVal") ? strMVal : strMBody;
	}

	@Override
	public void setJVar(String key, String val) {
		// Only strMVal can be set; other keys are ignored.
		if (key.equals("strMVal")) {
			strMVal = val;
		}
	}

	@Override
	public void destructor() {
		delTempFile();
	}

	@Override
	public ArrayList<HashMap<String, String>> getResumePosList(String examId, String testSetId, String apply_id,
			String year, String kaiji) {
		return eManage.getResumePosList(examId, testSetId, apply_id, year, kaiji);
	}

	@Override
	public boolean setResumePos(String examId, String resumePos) {
		return eManage.setResumePos(examId, resumePos);
	}

	@Override
	public boolean sendExamAns(String examId, String password, String sendUrl) {
		return eManage.sendExamAns(examId, password, sendUrl);
	}

	/**
	 * ページからの要求。応答本文はgetJVar('strMBody')で読む
	 * /lrwexam/login(examId,password):ログイン(応答はエラーメッセージ、成功時は"")
	 * /lrwexam/viewData/..:IF読込(currIFMethの処理) /lrwexam/setData/..:IF書込
	 * /lrwexam/sendAnswer:解答送信(応答は結果メッセージ)
	 */
	@Override
	public boolean JHttpRequest(String strUrl, String arrData, String strType) {
		writeLog("JHttpRequest:strUrl[" + strUrl + "]strType[" + strType + "]");
		boolean bRet = true;
		// Cleared first so that an unknown path does not leave the previous reply for the page.
		strMBody = "";
		if (strUrl.startsWith(wBaseDir + "login")) {
			HashMap<String, String> mParam = getTextParamArray(arrData);
			strMBody = eManage.chkLogin(urlDecode(getValue("examId", mParam)),
					urlDecode(getValue("password", mParam)));
			// Success means chkLogin returned an empty message.
			bRet = strMBody.equals("");
		} else if (strUrl.startsWith(wBaseDir + "viewData/")) {
			strMBody = eManage.getRetText();
		} else if (strUrl.startsWith(wBaseDir + "setData/")) {
			strMBody = eManage.setIf(strUrl, arrData);
		} else if (strUrl.startsWith(wBaseDir + "sendAnswer")) {
			// Uses this object's currExamId and password fields, not values from arrData.
			bRet = sendExamAns(currExamId, password, getConfig("rlwAnsURL"));
			strMBody = bRet ? "解答を送信しました" : "解答を送信できませんでした";
		} else {
			bRet = false;
		}
		writeLog("JHttpRequest end.[" + bRet + "]");
		return bRet;
	}

	@Override
	protected void writeFormParam(DataOutputStream out, String name, String val) throws IOException {
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		out.writeBytes("Content-Type: text/plain\r\n\r\n");
		// writeBytes keeps only the low eight bits of each char, so values need to be ASCII.
		out.writeBytes(val);
		out.writeBytes("\r\n");
	}

	/**
	 * ログインAPIで受験者を確認する。chkOnlyでない場合、ログインできたら受験者の情報を保持して試験状況を読む
	 *
	 * @param strUrl ログインAPIのURL(""はsystem_typeの設定)
	 */
	public Map<String, Object> getExamUserInfo(String examId, String password, String strUrl, boolean chkOnly) {
		HashMap<String, Object> examInfo = getSpkExamUserInfo(examId, password, strUrl);
		// Nothing is stored for chkOnly or when result is not "1"; exemption_flag is static, so it
		// changes the value for every instance, and getExamStatus also updates the static
		// statusCode.
		if ("1".equals(examInfo.get("result")) && !chkOnly) {
			currExamId = examId;
			currTestSetId = getValue("exam_set_id", (Map<String, String>) (Map<String, ?>) examInfo);
			apiResponseMap = examInfo;
			exemption_flag = "1".equals(examInfo.get("exemption_flag"));
			getExamStatus(examId, currTestSetId);
		}
		return examInfo;
	}

	/**
	 * ログインコードのエラーメッセージ
	 */
	public String getLoginErrMess(String loginCode) {
		switch (loginCode) {
		case "E0001":
			return "受験番号またはパスワードが正しくありません";
		case "E9999":
			return "ログインサーバーに接続できません";
		default:
			// Unlisted codes such as E0002 give the generic message with the code appended.
			return "ログインできませんでした[" + loginCode + "]";
		}
	}

	/**
	 * 受験者の情報をリセットする
	 */
	public void initCurrIdInfo() {
		// apply_id, year, kaiji and the current-exam file are left as they are.
		currExamId = "";
		currTestSetId = "";
		currUserTSet = new ArrayList<String>();
		examID = "";
		password = "";
	}

	/**
	 * HTTPで送信して応答本文を返す(失敗時は"")
	 */
	public String sendHttpClient(String strUrl, String method, String contentType, int timeout, String param) {
		StringBuilder response = new StringBuilder();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
			out.write(param);
			out.close();
			// A reply of 400 or above makes getInputStream throw, which is logged and gives ""; an
			// error after some lines were read returns those lines.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String rd;
			while ((rd = reader.readLine()) != null) {
				response.append(rd);
			}
			reader.close();
			conn.disconnect();
		} catch (IOException e) {
			writeLog("sendHttpClient:" + e);
		}
		// The whole reply is logged together with the URL.
		writeLog("sendHttpClient[" + strUrl + "]" + response);
		return response.toString();
	}
}
