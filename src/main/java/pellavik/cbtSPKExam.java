/*
 * Runs the speaking exam inside a JavaFX WebView and carries the candidate's exam state and
 * answers to remote services. The constructor loads a local index.html. When the engine reports
 * SUCCEEDED it puts the SPKExamManage object into the page as window.SPKManage, so page scripts
 * can call back into Java; loadended then sets baseLoadFlg and shows the view. Exam progress lives
 * in one Java-serialized SPKExamTestState file per login id, and loadTestState only accepts it
 * while the booklet JSON files under ifDir/testset still load. sendExamAns chains the steps: load
 * state, send end-of-exam notifications, zip the answers, fetch an upload URL, PUT the zip, report
 * its path, then notify the login and admin APIs. The network helpers build multipart bodies by
 * hand through writeFormParam and parse the reply with jsonToMap.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * Members used here but not declared here, such as view, engine, baseHtmlDir, accessToken,
 * apiResponseMap and currExamId, come from cbtExamBase.
 */
public class cbtSPKExam extends cbtExamBase {
    	/**
    	 * Both constructors copy this into currSysName, and both set currSysCode to "02" beside
    	 * it.
    	 */
    	public final String mySysName	    = "spkexam";
		public final String spkBaseUri		= "/spkExam/";		// SRのHTMLドキュメントのURIパスのルート

		/**
		 * makeSpkUri strips leading slashes and prefixes spkBaseUri. So "" gives "/spkExam/",
		 * "/index/" gives "/spkExam/index/", and "/setData/playlog" gives
		 * "/spkExam/setData/playlog".
		 */
		public final String whBaseDir		= makeSpkUri("");  // E.g. "/spkExam/"
    	public final String whBaseUri       = makeSpkUri("/index");
    	public final String whBaseUriS      = makeSpkUri("/index/");
    	public final String whLocalParam    = "?local=1";
    	public final String wgBaseDir       = makeSpkUri("/viewData/");
    	public final String wgItemDir       = makeSpkUri("/viewData/item");
    	public final String wgSectionDir    = makeSpkUri("/viewData/section");
    	public final String wgFlowDir       = makeSpkUri("/viewData/examFlow");
    	public final String wsBaseDir       = makeSpkUri("/setData");
    	public final String wsPlaylogDir    = makeSpkUri("/setData/playlog");
    	public final String wsQuestDir      = makeSpkUri("/setData/questionnaire");
    	public final String wsLocalDir      = makeSpkUri("/setData/localStrage");

		public String strMBody="";//JSのHTTP要求本文
		public String strMKey="";//JSのHTTP項目
		public String strMVal="";//JSのHTTP値
		/**
		 * Set from the constructor's strUrl, and passed to JHttpRequest by loadended together with
		 * strMParam and strMMethod.
		 */
		public String strMUrl="";//JSのHTTP要求URL
		public String strMParam="";//JSのHTTPパラメータ
		public String strMMethod="GET";//JSのHTTPメソッド
		public String examDir="";
		public String ifDir="";
		public String preFile="";
		/**
		 * Written only by JHttpRequest, and only after the base page has loaded; calls made before
		 * that leave it untouched.
		 */
		public String baseParam="";//JSからのパラメータを保持
		/**
		 * Only loadended sets this to true, and nothing here resets it. JHttpRequest refuses every
		 * call made while it is false.
		 */
		private boolean baseLoadFlg=false;//読込済み状態。javascriptにwindowが出来上がる前にアクセスしないようにするためのフラグ
		public SPKExamManage eManage;//メンバー変数の管理クラス

		public String htmlTemplateDir;

		/**
		 * Filled once, in the WebView constructor, from the query part of strUrl. Later calls
		 * never change it.
		 */
		public HashMap<String, String> initialParams = new HashMap<String, String>();
	
		/**
		 * Static, so the value is shared by every instance. setResumePos writes it, and
		 * getResumePosList only logs it.
		 */
		static String resumePosition;
		
    // キー入力はフィルタで受け取るだけで処理しない
    EventHandler<KeyEvent> sceneKeyFilterSPK = ke -> {};

	// 受験者IDのみを指定するコンストラクタ
	public cbtSPKExam(String examId) {
		// This constructor does not pass a WebView to the base class and registers no load
		// listener. It only sets the identifiers and directory paths.
		currSysName = mySysName;
		currSysCode = "02";
		currExamId = examId;

		this.examDir =  baseHtmlDir+"spkexam/html/";
		// The readTestSet* methods build their booklet, script, breadcrumb and tutorial file paths
		// under this directory.
		this.ifDir = baseHtmlDir+"spkexam/if/";
		this.htmlTemplateDir = baseHtmlDir+"spkexam/html/";
	}

	/**
	 * Spk examの全情報を管理するクラスのコンストラクタ。
	 * 
	 * WebFX用のindex.htmlを読込み、ロードが成功すれば WebEngineのコンテキストにSPKManageのブリッジを作る。
	 * 
	 * @param strUrl 最初に表示するページのURL（クエリ部分はinitialParamsに格納する）
	 * @param view WebFXのWebViewクラス
	 * @param currExamId 受験者ID
	 */
	cbtSPKExam(String strUrl, WebView view, String currExamId, String strLInfo, HashMap<String, Object> apiResposeMap, String spkPass) {
		// The base constructor receives the view first. The engine used below is available only
		// after it has run.
		super(view);
		this.strInfo = strLInfo;
        this.apiResponseMap = apiResposeMap;
        this.spkPass = spkPass;

		currSysName = mySysName;
		currSysCode = "02";
		this.currExamId = currExamId;

		// The view stays hidden and unmanaged, so layout ignores it, until loadended shows it. A
		// half-loaded page is never displayed or given space.
		this.view.setContextMenuEnabled(false);
		this.view.visibleProperty().setValue(false);
		this.view.setManaged(false);

		this.strMUrl = strUrl;

		this.examDir =  baseHtmlDir+"spkexam/html/";
		this.ifDir = baseHtmlDir+"spkexam/if/";
		this.htmlTemplateDir = baseHtmlDir+"spkexam/html/";
		
		// Only the text between '?' and '#' (or the end of the URL) is parsed. For
		// "/spkExam/index?a=1&b=2#top", the pairs "a=1" and "b=2" become initialParams {a=1, b=2}.
		// Values are not URL-decoded.
		int st = strUrl.indexOf("?");
		int ed;
		if (st >= 0) {
			ed = strUrl.indexOf("#");
			if (ed < 0) ed = strUrl.length();
			for (String s : strUrl.substring(st+1, ed).split("&")) {
				// A pair without '=' gets an empty value. For "x=1=2", split yields three pieces
				// and only "1" is kept. A repeated key keeps the value of its last occurrence.
				String[] kv = s.split("=", -1);
				initialParams.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}

		writeLog("----------------------------------------------");
		// The password is logged only as "***" or null. Every JVM system property is dumped below,
		// one line each.
		writeLog("Inside cbtSPKExam Constructor. this.strInfo: " + this.strInfo + " this.apiResponseMap: " +  this.apiResponseMap + " this.spkPass: " + (this.spkPass != null ? "***" : null));
		for (Object key: System.getProperties().keySet())
		{
			writeLog( "%s: %s", key, System.getProperty((String) key) );
		}
		
		// getWindowsOSBuildVesrion runs cmd.exe. If that cannot be started, the RuntimeException
		// it throws escapes this constructor before any loading begins.
		String windowsOsBuildVersion = getWindowsOSBuildVesrion();
		writeLog("Windows OS Build version : " + windowsOsBuildVersion);

		writeLog("[video-debug] JavaFX/Prism: javafx.verbose=%s, prism.verbose=%s, jfxmedia.loglevel=%s, prism.order=%s, prism.dirtyopts=%s"
			, System.getProperty("javafx.verbose"), System.getProperty("prism.verbose"), System.getProperty("jfxmedia.loglevel")
			, System.getProperty("prism.order"), System.getProperty("prism.dirtyopts"));
		String start_page_name = "Login";
		// Both sides are lowercased and the whole string must match. "/spkExam/index/TermState"
		// selects "TermState", while "/spkExam/index/termState?x=1" falls back to "Login" because
		// the query spoils the match.
		if (strUrl.toLowerCase().equals((spkBaseUri + "index/termState").toLowerCase())) {
			start_page_name = "TermState";
		}
		// eManage is created before the listener is added and before loading starts, so the
		// SUCCEEDED handler always has an object to inject.
		this.eManage = new SPKExamManage(this, start_page_name);
		// The listener is registered before engine.load, so no state change of the first load is
		// missed. It runs again on every later load, so a reloaded page gets the bridge again too.
		engine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldState,
			Worker.State newState) -> {
			long now = System.currentTimeMillis();
			writeLog("[video-debug] WebEngine load state: %s -> %s, url=%s, thread=%s, t=%d",
				oldState, newState, engine.getLocation(), Thread.currentThread().getName(), now);
			// On a failed load only the engine's exception is logged. The view stays hidden
			// because loadended is not reached from here.
			if (newState == Worker.State.FAILED) {
				Throwable ex = engine.getLoadWorker().getException();
				if (ex != null) logException(ex);
			}
			if (newState == Worker.State.SUCCEEDED) {
				writeLog("[video-debug] SPKManage bridge injection: loadState=%s, url=%s, thread=%s, t=%d",
					newState, engine.getLocation(), Thread.currentThread().getName(), now);
				long beforeScript = System.currentTimeMillis();
				// "window" can be fetched only once the document exists, which is why this runs in
				// the SUCCEEDED branch and not right after engine.load.
				JSObject window = (JSObject) engine.executeScript("window");
				long afterScript = System.currentTimeMillis();
				writeLog("[video-debug] executeScript(window) before=%d after=%d elapsed=%dms",
					beforeScript, afterScript, afterScript - beforeScript);
				window.setMember("SPKManage", eManage);//この部分で、JavascriptにManageクラスの参照をコンテキストに作ることができる。
				writeLog("[video-debug] SPKManage bridge injection complete, t=%d", System.currentTimeMillis());
			}
		});
		// The page loaded is always the local index.html, whatever strUrl says. strUrl only picks
		// the start page and is kept in strMUrl.
		String loadFile = "file:///" + baseHtmlDir + "spkexam/html/index.html";

		writeLog("cbtSPKExam start.loadFile[%s] url[%s]",loadFile,strUrl);
		writeLog("[video-debug] WebEngine load start: file=%s, t=%d", loadFile, System.currentTimeMillis());
		// The same sceneKeyFilterSPK instance must be passed to removeEventFilter in destructor. A
		// new lambda would not match and the filter would stay attached.
		this.view.addEventFilter(KeyEvent.KEY_PRESSED, sceneKeyFilterSPK);//全てのKEYboardのイベントをjavafxで捕捉する。
		engine.load(loadFile);//javafxのメソッド。画面ソースを読込。読込状態が変わるたびに上のリスナーが呼ばれる。

		// engine.load returns before loading ends, so this runs before the SPKManage bridge is in
		// the page.
		readCurrentExamData();

		writeLog("cbtSPKExam end.");
	}
	
	/**
	 * Runs "cmd.exe /c ver" and returns its standard output. All lines are joined with no
	 * separator, so blank lines vanish and the text comes back as one line.
	 */
	public String getWindowsOSBuildVesrion() {
		Runtime runtime = Runtime.getRuntime();
		StringBuilder stringBuilder = new StringBuilder();
		String stdOutLine = null;
		try {
			// The call reads standard output until end of stream and does not wait for the
			// process's exit code.
			Process process = runtime.exec("cmd.exe /c ver");
			BufferedReader bufferedReader = new BufferedReader(
   	                new InputStreamReader(process.getInputStream()));
        	while((stdOutLine = bufferedReader.readLine()) != null) {
            	stringBuilder.append(stdOutLine);
        	}
        	bufferedReader.close();
        	// If ver prints nothing, the result is an empty string, not null.
        	return stringBuilder.toString();
		}
		catch (IOException ex) {
			// Any IOException from starting the process or reading its output becomes an unchecked
			// exception with a fixed message, and the original cause is not attached.
			throw new RuntimeException("Error while getting Windows OS build version"); 
		}
	}
	
	//SRの「URIのルート」以降のパスを作る。
	private String makeSpkUri(String path) {
		// The "^/+" pattern removes a whole run of leading slashes, so "//viewData/" and
		// "viewData/" both give "/spkExam/viewData/".
		return spkBaseUri + path.replaceAll("^/+","");
	}
	
	protected void writeLog(String fmt, Object... args) {
		// fmt goes through String.format, so a literal '%' in a message must be written as "%%" or
		// the call throws.
		writeLog(String.format(fmt, args));
	}
	
	public void logException(Throwable e) {
		// Writes the exception text, then one line per stack frame indented by four spaces, and
		// also prints the trace to standard error.
		writeLog(e.toString());
		for (StackTraceElement elem : e.getStackTrace()) {
			writeLog("    " + elem.toString());
		}
        e.printStackTrace();
	}
	
	// ------------------------------------------
	// ベースページの読込完了時の処理
	// ------------------------------------------
	@Override
	public void loadended() {
		long t0 = System.currentTimeMillis();
		writeLog("[video-debug] loadended start, t=%d, baseLoadFlg=%s", t0, baseLoadFlg);
		writeLog("loadended");

		// The flag must be set before calling JHttpRequest, which returns early while it is false.
		baseLoadFlg = true;
		long beforeHttp = System.currentTimeMillis();
		// Every path of JHttpRequest returns false, so bRet is false here and execRedirect always
		// receives false.
		boolean bRet = JHttpRequest(strMUrl,strMParam,strMMethod);
		long afterHttp = System.currentTimeMillis();
		writeLog("[video-debug] loadended JHttpRequest elapsed=%dms, result=%s",
			afterHttp - beforeHttp, bRet);

		// The view is shown only now, after the base page has loaded, which reverses the hiding
		// done in the constructor.
		view.visibleProperty().setValue(true);
		view.setManaged(true);
		writeLog("[video-debug] webViewVisible=true managed=%s isVisible=%s", view.isManaged(), view.isVisible());
		// execRedirect is called even when the request is refused, so the application always gets
		// a redirect decision after loading.
		jvApp.execRedirect(bRet);
		writeLog("[video-debug] loadended end, elapsed=%dms", System.currentTimeMillis() - t0);
	}

	@Override
	public void destructor() {
		// Teardown order: release native video, stop the mic check, stop recording with argument
		// 0, ask the page to run terminate_sr, remove the key filter, then delete temporary files.
		writeLog("destruct cbtSPKExam");
		if (eManage != null) {
			eManage.releaseNativeVideo();
			eManage.stopMicCheck();
			eManage.stopRecordSound(0);
		}
		
		// An error from the page script is logged and swallowed, so the key filter is still
		// removed and the temporary files still deleted.
		try{
			//プラグイン等の終了処理
			engine.executeScript("terminate_sr()");
		}catch(Throwable e){
			logException(e);
		}

		//KEY入力リスナー解除		
		view.removeEventFilter(KeyEvent.KEY_PRESSED, sceneKeyFilterSPK);	

		//一時ファイルの削除
		delTempFile();
	}

	@Override
	public void setJVar( String key, String val ){
		
	}

	@Override
	public String getJVar( String val ){
		String strRet = "";
		
		return strRet;
	}

	// メインサーバーの試験状況から再開位置の一覧を作る
	@Override
	public ArrayList<HashMap<String,String>> getResumePosList( String examId, String testSetId,  String apply_id, String year, String kaiji ){
		// Builds one row per booklet interview for the resume screen. Rows at or below the
		// interview id the server reports get ansFlg "1", the rest "0". testSetId is used as the
		// booklet name for getBookletInterviews.
		writeLog("getResumePosList: %s %s", examId, testSetId);
		
		String[] qIdAndStatusCode = getExamStatus(examId, testSetId);
		writeLog("getResumePosList getExamStatus Completed: %s %s", examId, testSetId);
		String interview_element_part_no = qIdAndStatusCode[0];
		// The first element of getExamStatus is split on '-' and only the leading piece is used,
		// so "102-2" yields interview id "102".
		String[] interviewElementPartno = interview_element_part_no.split("-");
		writeLog("resumePosition" + resumePosition);
		String interviewIdfrmServer = interviewElementPartno[0];

		writeLog("Interview ID received from main server :" + interviewIdfrmServer);

		ArrayList<HashMap<String, String>> interviews = getBookletInterviews(testSetId);
		writeLog("Get BookletId Interviews :" + interviews);

		// When the script JSON cannot be read, the caller gets null instead of an empty list.
		if (interviews == null) {
			writeLog("createSPKExamTestState: Failed to load Booklet scripts json");
			return null;
		}
		ArrayList<HashMap<String,String>> retLineArray = new ArrayList<HashMap<String,String>>();

		// Holds the id of the previous interview, so each row's dispId points one interview back
		// and the first row's dispId is "".
		String pre_interview_id = "";

		for(HashMap<String,String> interview: interviews) {

			String interview_id = interview.get("interview_id");

			writeLog("getResumePosList interview_id: " + interview_id);
			writeLog("getResumePosList  part_name : " + " " + interview.get("part_name"));

			HashMap<String,String> tmpLine = new HashMap<String,String>();

			// Only the "interview_id" key has any effect here. A row map without that key gets no
			// ansFlg at all.
			for (String interviewKey: interview.keySet()) {
				if("interview_id".equals( interviewKey )){
					writeLog("interview_id key equals : " + interviewKey);
					// "NA" from the server marks every interview as unanswered.
					if("NA".equals(interviewIdfrmServer)){
						tmpLine.put("ansFlg", "0");
					}
					else{
						// Both ids are compared as integers, so any value other than "NA" must be
						// numeric. With server id "102" and interviews 101, 102 and 103, ansFlg
						// becomes "1", "1", "0" and dispId becomes "", "101", "102".
						if( Integer.valueOf(interview.get(interviewKey)) <= Integer.valueOf(interviewIdfrmServer) ){
							writeLog("<= key from server");
							tmpLine.put("ansFlg", "1");
						}
						else{
							writeLog("> key from server");
							tmpLine.put("ansFlg", "0");
						}
					}
				}
			}
			// checkFlg is always "on", and dispName is taken from the interview's part_name.
			tmpLine.put("dispId", pre_interview_id);
			tmpLine.put("checkFlg", "on");
			tmpLine.put("dispName", interview.get("part_name"));
			retLineArray.add(tmpLine);

			pre_interview_id = interview_id;
		}

		writeLog("getResumePosList: result=%s", retLineArray);
		return retLineArray;
	}

	@Override
	public boolean setResumePos( String examId, String resumePos ){
		writeLog("setResumePos: %s %s", examId, resumePos);
		// Only the static field changes; nothing is written to the state file and the result is
		// always true.
		resumePosition = resumePos;
		return true;
	}
	/**
	 * Loads the saved state, sets questionStateToBeginningClicked and saves it back. resumePos is
	 * only logged. Returns false only when the state cannot be loaded.
	 */
	public boolean setResumePosToRemolding( String examId, String resumePos ){
		writeLog("setResumePos: %s %s", examId, resumePos);
		SPKExamTestState ts = loadTestState(examId);
		if (ts == null) {
			writeLog("setResumePos: Failed to load SRTestState file");
			return false;
		}

		ts.questionStateToBeginningClicked = true;

		saveTestState(ts);
		return true;
	}
	
	// ----------------------------------------------------
	// メソッド名＝目的
	//   要求本文であって、マルチ形式のパラメータを書き出す
	// パラメータ
	//   out_ 出力先にするDataOutputStream
	//   name 名前
	//   val  値
	// 戻り値
	//   無し
	// ----------------------------------------------------
	@Override
	protected void writeFormParam(DataOutputStream out_,String name,String val) throws IOException{
		// Writes the headers, value and trailing CRLF of one multipart part. The caller must write
		// "--boundary" plus CRLF before each call and the closing "--boundary--" after the last.
		// writeBytes keeps only the low byte of each char, so values are expected to be ASCII, and
		// a null val throws.
		out_.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		out_.writeBytes("Content-Type: text/plain\r\n\r\n");
		out_.writeBytes(val);
		out_.writeBytes("\r\n");
	}

	// ----------------------------------------------------
	// メソッド名＝目的
	//   認証送信。フォーム形式で認証情報を送信
	// パラメータ
	//   examId 受験者ID
	//   password パスワード
	//   sendUrl 送信先URL
	//   ts 試験データ
	// 戻り値
	//   auth_result の文字列
	// ----------------------------------------------------
	protected String sendExamAns_authenticate(String examId, String password, String sendUrl, SPKExamTestState ts, int timeout) throws Exception {
		writeLog("start authenticate: %s %s", examId, sendUrl);
		// sendUrl is used as a plain prefix, so it must end with the path separator for
		// "authenticate" to form the endpoint.
		URL url = new URL(sendUrl+"authenticate");
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.connect();

		// The body is a URL-encoded form (user_id, password, booklet_name, booklet_id). Closing
		// the writer finishes the request before the response is read.
		OutputStreamWriter out_ = new OutputStreamWriter(conn.getOutputStream());

		StringBuilder param = new StringBuilder();
		param.append("user_id=" + urlEncode(examId));
		param.append("&password=" + urlEncode(password));
		param.append("&booklet_name=" + urlEncode(ts.booklet_name));
		param.append("&booklet_id=" + urlEncode(ts.booklet_id));
		out_.write(param.toString());
		out_.close();

		InputStream rin_ = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
		StringBuilder response = new StringBuilder();
		String rd;
		// Response lines are joined with no separator before JSON parsing. A non-2xx status makes
		// getInputStream throw, and that exception reaches the caller.
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("authenticate response: %s", response.toString());

		Map<String, Object> jsonMap = jsonToMap(response.toString());
		// Returns the auth_result string from the JSON. It is null when the key is absent.
		String auth_result = autoCastGet(jsonMap, "auth_result");
		writeLog("authenticate result: %s", auth_result);
		return auth_result;
	}

	// ----------------------------------------------------
	// メソッド名＝目的
	//   回答を送信する。マルチ形式でzipファイルをアップロードする
	// パラメータ
	//   examId 受験者ID
	//   password パスワード
	//   sendUrl 送信先URL
	//   ts 試験データ
	// 戻り値
	//   upload_result の文字列
	// ----------------------------------------------------
	protected String sendExamAns_upload_zip(String examId, String password, String sendUrl, SPKExamTestState ts, int timeout) throws Exception {
		writeLog("start filereceive: %s %s", examId, sendUrl);
		// A random UUID boundary keeps the separator from colliding with field values or zip
		// bytes.
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(sendUrl + "filereceive");
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out_ = new DataOutputStream(conn.getOutputStream());
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_,"user_id",examId);
		out_.writeBytes("--" + boundary + "\r\n");

		// A null password is sent as an empty field, because writeFormParam cannot write null.
		if( password == null ){
			writeFormParam(out_,"password","");
		}else{
			writeFormParam(out_,"password",password);
		}

		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_,"booklet_name",ts.booklet_name);
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_,"booklet_id",ts.booklet_id);

		// zipFilePath gives the same path that getUploadUrl and sendExamAns_s3_upload_zip use, so
		// all three refer to one zip file.
		String zip_path = ts.zipFilePath(this,examId);
		File file = new File(zip_path);

		writeLog("upload zip file: %s", zip_path);
		out_.writeBytes("--" + boundary + "\r\n");
		out_.writeBytes("Content-Disposition: form-data; name=\"answer_file\"; filename=\"" + file.getName() + "\"\r\n");
		out_.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

		int data=0;
		// The zip is copied one byte at a time through a buffered stream; the part ends with CRLF
		// before the closing boundary.
		try (BufferedInputStream fin_ = new BufferedInputStream(new FileInputStream(file))) {
			while((data=fin_.read()) != -1) {
				out_.write(data);
			}
			out_.writeBytes("\r\n");
		}

		// The final boundary carries "--" and no trailing CRLF, which ends the multipart body.
		out_.writeBytes("--" + boundary + "--");
		out_.flush();
		out_.close();

		InputStream rin_ = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
		StringBuilder response = new StringBuilder();
		String rd;
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("upload zip response: %s", response.toString());

		Map<String, Object> jsonMap = jsonToMap(response.toString());
		String upload_result = autoCastGet(jsonMap, "upload_result");
		writeLog("upload zip result: %s", upload_result);
		return upload_result;
	}


	// 試験終了通知・データ送信通知の結果を管理APIへ送る。成功時は "0000"、失敗時は "ERROR" を返す
	protected String sendExamEndAndDataTrandNofification(String examId, String bookletName, String examCompletionApiNotification, String dataTransApiNotification,String bookletId) {
		// Sends both notification flags to the admin API as multipart fields. The URL comes from
		// the loginApiNotificationResponseURL config key and the timeout is fixed at 30 seconds.
		writeLog("Start SendExamEnd And DataTransferNotification API Response To Admin");
		
		String apiResponseResult = "";
		try {
		    String sendUrl = getConfig("loginApiNotificationResponseURL");
				int timeout = 30000; 
				String boundary = "----------" + UUID.randomUUID().toString();
				URL url = new URL(sendUrl);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				DataOutputStream out_ = new DataOutputStream(conn.getOutputStream());
				out_.writeBytes("--" + boundary + "\r\n");
				writeFormParam(out_ , "user_id", examId);
				out_.writeBytes("--" + boundary + "\r\n");
				writeFormParam(out_, "booklet_name", bookletName);
				out_.writeBytes("--" + boundary + "\r\n");
				writeFormParam(out_,"exam_completion_api_notification",examCompletionApiNotification);
				out_.writeBytes("--" + boundary + "\r\n");
				writeFormParam(out_,"data_trans_api_notification",dataTransApiNotification);
				out_.writeBytes("--" + boundary + "\r\n");
				writeFormParam(out_,"booklet_id", bookletId);
				out_.writeBytes("--" + boundary + "--");
				
				writeLog("examCompletionApiNotification"+examCompletionApiNotification);
				writeLog("dataTransApiNotification"+dataTransApiNotification);
				writeLog("examId"+examId);
				writeLog("bookletName"+bookletName);
				out_.flush();
				out_.close();

				InputStream rin_ = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
				StringBuilder response = new StringBuilder();
				String rd;
				while ((rd = reader.readLine()) != null) {
					response.append(rd);
				} 
				
				writeLog("Response :"+response.toString());
				
				// The reply is parsed as JSON, and only the nested apiNotificationResult map is
				// examined.
				Map<String, Object> jsonMap = jsonToMap(response.toString());
				writeLog("jsonMap :"+jsonMap);
				writeLog("Response Map :"+jsonMap.get("apiNotificationResult"));
				String responseValue = "";
				if(jsonMap!= null && jsonMap.get("apiNotificationResult") != null) {
					// The status sits under key "0" of the nested apiNotificationResult map, for
					// example {"apiNotificationResult":{"0":"R0000"}}.
					responseValue = (String) ((Map<?, ?>) jsonMap.get("apiNotificationResult")).get("0");
				}
				
				// Only "R0000" counts as success and maps to "0000"; any other value, including
				// "", maps to "ERROR".
				if(responseValue!= null && !responseValue.equals("") && responseValue.equals("R0000")) {
					writeLog("Sucessfuly Synced LoginAPI Notification with Admin API.");
					apiResponseResult = "0000";
				}
				else {
					writeLog("ERROR in sync LoginApi notification with Admin API. Response from Admin Api is : " + responseValue);
					apiResponseResult = "ERROR";
				}
				
				writeLog("Completed SendExamEnd And DataTransferNotification API Response To Admin. Response Result : " + apiResponseResult);
		}catch(Exception e) {
			writeLog("Exception in SendExamEnd And DataTransferNotification API Response To Admin API. Exception Is: "+e);
		}
		// An exception anywhere above skips both assignments, so the caller receives "" rather
		// than "ERROR".
		return apiResponseResult;
	}
	
	// 回答データをzipにしてアップロードし、ログインAPI・管理APIへ通知する
	@Override
	public boolean sendExamAns(String examId, String password, String sendUrl) {
		// Returns true only when the zip was uploaded and the receipt call answered "0000".
		// Notification failures after that do not change the result.
		writeLog("start sendExamAns(%s, ***, %s)", examId, sendUrl);

		boolean res = true; // 送信結果
		int retry;
		String rc;

		// Thirty seconds, used as both connect and read timeout for getUploadUrl and the zip
		// upload.
		int timeout = 30 * 1000;
        // Counts the state changes made below. Any non-zero count causes one save and a reload
        // before zipping.
        int savePreState = 0;
        
		SPKExamTestState ts = loadTestState(examId);
		
		// If this class cannot load the state, including when the booklet files are unreadable,
		// the admin loader is tried. res becomes false only if both return null.
		if (ts == null) {
			cbtAdmExam caExam = new cbtAdmExam();
			ts = caExam.loadTestStateAdm(examId);
			if (ts == null) {
				writeLog("sendExamAns: Failed to load SRTestState file");
				res=false;
			}
		}

		if(res == true){
			// ended_at is set only once. Later sends keep the first end time, and a formatting
			// failure stores null.
			if(ts.ended_at == null)
			{
				String endedAt = "";
				try{
					SimpleDateFormat endedAtsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					endedAtsdf.setTimeZone(TimeZone.getTimeZone("JST"));
					endedAt = endedAtsdf.format(new Date());
					
				}catch(Throwable e){
					writeLog("Exception to get end exam utc DateTime" + e);
					endedAt = null;
				}

				writeLog("Set ended_at"+ endedAt);
				ts.ended_at = endedAt;

				savePreState++;
			}
			writeLog("ts.exam_completion_api_notification"+ts.exam_completion_api_notification);
			// The end-of-exam notification is attempted only while the flag is still false, so a
			// successful earlier run is never repeated.
			if(!ts.exam_completion_api_notification){
				try{
					writeLog("Starting to send ExamEndNotifcation API Response to Login API");
					writeLog("Is Alt Ctrl I Event On" + cbtAdmExam.isAltCtrlIEventOn);
					
					if(cbtAdmExam.isAltCtrlIEventOn == true) {
						getRuntimeKeyForPasswordEncryption();
					}
					
					// validateLogin returns false when its flag is already true. This branch is
					// reached only when it is false, so an earlier success is never overwritten
					// here.
					boolean examCompletionApiNotification = validateLogin(ts);
					writeLog("Completed to send ExamEndNotifcation API Response to Login API");
					ts.exam_completion_api_notification = examCompletionApiNotification;
					
					writeLog("Starting to send ExamEndNotifcation API Response to Admin API");
					String respNotify = "";
					// The admin API is told the current flags whether or not the login call
					// succeeded; its reply is only logged.
					respNotify = sendExamEndAndDataTrandNofification(examId, ts.booklet_name, ts.exam_completion_api_notification+"" , ts.data_trans_api_notification+"", ts.booklet_id);
					
					if(respNotify != null && respNotify.equals("0000")) {
						writeLog("Sucessfully Send ExamEndNotifcation API Response to Admin API");
					}
					else{
						writeLog("Error IN Send ExamEndNotifcation API Response to Admin API. Admin API Response Is :"+respNotify);
					}
					
					// The counter rises whenever the notification calls finish without an
					// exception, even if the login API reported failure, so that outcome is saved
					// too.
					savePreState++;
				}catch(Exception e){
					writeLog("Error to send ExamEndNotifcation API Response to Login API.Exception Is :" +e);
				}
			}
			
			// The state is saved and then reloaded, with the admin loader as fallback, and the
			// reloaded object is the one zipped by createZipForUpload and used for the upload.
			if(savePreState > 0){
				writeLog("Satrting save ExamEndNotifcation API Response to StateFile");
				
				saveTestState(ts);
				
				ts = loadTestState(examId);
				
				if(ts == null) {
					cbtAdmExam caExam = new cbtAdmExam();
					ts = caExam.loadTestStateAdm(examId);
				}
				writeLog("Completed save ExamEndNotifcation API Response to StateFile");
			}
			// 回答データをアップロード用のzipにする
			if( !ts.createZipForUpload( this,examId )){
				writeLog("sendExamAns: Faild to create zip file for upload: examId=%s", examId);
				res=false;
			}
		}

		if( res == true){
			// From here res becomes true only when the upload and receipt calls return "0000".
			res = false;

			// If no upload URL response arrives, api_type stays "legacy" and the upload loop below
			// ends at once with res false.
			String api_type = "legacy";
			Map<String, Object> jsonMap = null;
			// Up to three attempts. Connection refusals, timeouts and a null map lead to another
			// attempt; any other IOException or Throwable ends the attempts.
			for( int i=0;i<3;i++ ){
				try{
				    jsonMap = getUploadUrl(examId, ts, timeout);
				    if (jsonMap != null) {
				        api_type = autoCastGet(jsonMap, "api_type");
				        break;

				    }
				}
				// Capture socket-related exceptions
				catch (ConnectException e) {
					writeLog(e.toString());				
				}
				catch (SocketTimeoutException e) {
					writeLog(e.toString());
				}
				catch(IOException e) {
					writeLog(e.toString());
					break;
				}
				catch(Throwable e){
					logException(e);
					break;
				}
			}
		
			// 3回リトライ
			for( retry=0;retry<3;retry++ ){
				try{
					rc = null;
					
					// Only api_type "lambda" uploads. Any other value ends the loop with res still
					// false.
					if ("lambda".equals(api_type)) {
					    writeLog(api_type + " : sendExamAns_s3_upload_zip");
						rc = sendExamAns_s3_upload_zip( examId, ts, jsonMap, timeout);
					} else {
						writeLog("sendExamAns : No transmission processing to EC2 is performed.");
						break;
					}
					
					// A result other than "0000" without an exception goes round again, so a
					// failed PUT ("L0011") is retried up to three times in total.
					if( rc != null && rc.equals("0000")){//送信成功
						try
						{
							if(ts == null) {
								writeLog("Failed to set resume interview id: %s %s", examId);
							} 
							else {
								// isExamDataSend is saved before the login API call, so the upload
								// is recorded even if the later notifications fail.
								ts.isExamDataSend = true;
								saveTestState(ts);
							}
						}
						catch (Exception e) 
						{
							writeLog("Error while setting exam send status on USB state File. Exception: " + e);
						}
						res = true;

						String loginApiUrl ="";
						// The login API config key depends on cbtWindow.system_type. Any value
						// other than "ecbt" or "scbt" leaves the URL empty.
						if (cbtWindow.system_type.equals("ecbt")) {
							loginApiUrl = getConfig("loginApiUrlECBT");
						}
						else if (cbtWindow.system_type.equals("scbt")) {
							loginApiUrl = getConfig("loginApiUrlSCBT");
						}
						writeLog("loginApiUrl: " + loginApiUrl);
						
							try{
								writeLog("LoginAPI Calling at the time of send exam answers start.");
								// The reply is stored in the apiResponseMap field, replacing
								// whatever the field held before.
								apiResponseMap = getUserInfo(examId, "", loginApiUrl, CommonConstant.KIND[2]);
								writeLog("LoginAPI apiResponseMap: " + apiResponseMap);
								writeLog("LoginAPI Calling at the time of send exam answers end.");
							}
							catch(Exception e){
								writeLog("LoginAPI Calling at the time of send exam answers. Exception cought.");
								writeLog(e.toString());
							}
							
						// result is read through toString and parsed as an integer. 0 only logs
						// the message code and text.
						if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(0))
						{
							writeLog("Result Message Code: "+ apiResponseMap.get("result_message_code") + " Result Message: "+ apiResponseMap.get("result_message"));
						}
						// result 1 marks both dataSendInCall and data_trans_api_notification,
						// saves them, and then reports the new flags to the admin API.
						if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(1))
						{
							writeLog("Start to update data_trans_api_notification flag");
							try{
								if(ts == null) {
									writeLog("Failed to set resume interview id: %s %s", examId);
								} 
								else {
										ts.dataSendInCall = true;
									ts.data_trans_api_notification = true;
									saveTestState(ts);
								}
							}catch(Throwable e){
								writeLog("Exception in save state for data_trans_api_notification as true. " + e);
							}
							writeLog("Completed to update data_trans_api_notification flag");

							writeLog("Starting Send ExamEndNotifcation API Response to Admin API");
							String respNotify = "";
							respNotify = sendExamEndAndDataTrandNofification(examId, ts.booklet_name, ts.exam_completion_api_notification+"" , ts.data_trans_api_notification+"", ts.booklet_id);
							
							if(respNotify != null && respNotify.equals("0000")) {
								writeLog("Sucessfully Send ExamEndNotifcation API Response to Admin API");
							}
							else{
								writeLog("Error IN Send ExamEndNotifcation API Response to Admin API. Admin API Response Is :"+respNotify);
							}
							
						}

						// Leaves the retry loop after the first "0000", whatever the notification
						// calls returned.
						break;
					}
				}
				// Capture socket-related exceptions
				catch (ConnectException e) {
					writeLog(e.toString());				
				}
				catch (SocketTimeoutException e) {
					writeLog(e.toString());
				}
				catch(IOException e) {
					writeLog(e.toString());
					// A missing zip surfaces here as FileNotFoundException, a subclass of
					// IOException, and stops retrying with false.
					res = false;
					break;
				}
				catch(Throwable e){
					logException(e);
					res = false;
					break;
				}
			}
		}
		writeLog("sendExamAns: result=%s", res);
		return res;
	}

	/**
	 * Repeats the data-sent login API call (KIND[2]) for an exam whose answers were already
	 * uploaded. It changes no saved state and only logs the reply.
	 */
	public void sendAlreadyDataSendNotification(String examId) {
			
		writeLog("Starting to send Data Send Notification to LoginApI. [Data Is Already Send we are just sending notification again. ]");
		String loginApiUrl ="";
		if (cbtWindow.system_type.equals("ecbt")) {
			loginApiUrl = getConfig("loginApiUrlECBT");
		}
		else if (cbtWindow.system_type.equals("scbt")) {
			loginApiUrl = getConfig("loginApiUrlSCBT");
		}
		writeLog("loginApiUrl: " + loginApiUrl);
		
			try{
			writeLog("LoginAPI Calling at the time of send exam answers start.");
					// The reply is written into the apiResponseMap field, which is read by the
					// result check below.
					apiResponseMap = getUserInfo(examId, "", loginApiUrl, CommonConstant.KIND[2]);
					writeLog("LoginAPI apiResponseMap: " + apiResponseMap);
					writeLog("LoginAPI Calling at the time of send exam answers end.");
				}
			catch(Exception e){
				writeLog("LoginAPI Calling at the time of send exam answers. Exception cought.");
				writeLog(e.toString());
				}
				
			if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(0))
			{
				writeLog("Result Message Code: "+ apiResponseMap.get("result_message_code") + " Result Message: "+ apiResponseMap.get("result_message"));
			}
		writeLog("End of send Data Send Notification to LoginApI.[Data Is Already Send we are just sending notification again. ]");
	}
	/**
	 * Sends the KIND[2] login API call for the current exam and returns true only when the reply's
	 * result is 1.
	 */
	public boolean sendResultSendNotificationToLoginAPI(SPKExamTestState ts) {
		boolean sendResultSendNotification = false;
		if(ts == null) {
			writeLog("Failed to set resume interview id");
		} 
		else {
			// The call is gated on data_trans_api_notification. When that flag is already true,
			// the method returns false without any call.
			if(!ts.data_trans_api_notification){
				writeLog("DataTransfer Notofication To Login API start.");
				HashMap<String, Object> apiResponseMap = null;
				String loginApiUrl ="";
				if (cbtWindow.system_type.equals("ecbt")) {
					loginApiUrl = getConfig("loginApiUrlECBT");
				}
				else if (cbtWindow.system_type.equals("scbt")) {
					loginApiUrl = getConfig("loginApiUrlSCBT");
				}
				writeLog("loginApiUrl: " + loginApiUrl);
				
				try{
					writeLog("LoginAPI Calling at the time of end exam start.");
					// The candidate id comes from currExamId, not from ts.login_id.
					apiResponseMap = getUserInfo(currExamId, "", loginApiUrl, CommonConstant.KIND[2]);
					writeLog("LoginAPI apiResponseMap: " + apiResponseMap);
					writeLog("LoginAPI Calling at the time of end exam end.");
				}
				catch(Exception e){
					writeLog("LoginAPI Calling at the time of end exam. Exception cought.");
					writeLog(e.toString());
				}
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(0))
				{
					writeLog("Result Message Code: "+ apiResponseMap.get("result_message_code") + " Result Message: "+ apiResponseMap.get("result_message"));
				}
				// A null reply or a result other than 1 leaves the return value false. The local
				// map hides the apiResponseMap field, so the field is not changed.
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(1))
				{
					sendResultSendNotification = true;
				}
						writeLog("DataTransfer Notofication To Login API end.");
			}
			else{
				writeLog("Already DataTransfer Notofication Send To Login API.");
			}
		}
		
		return sendResultSendNotification;
	}
	
	// 試験終了通知をログインAPIへ送る
	public boolean validateLogin(SPKExamTestState ts)
	{
		// Sends the end-of-exam login API call (KIND[1]) for currExamId. Returns true only when
		// result is 1; a null ts or an already-set flag returns false with no call.
		boolean sendExamEndNotification = false;
		if(ts == null) {
			writeLog("Failed to set resume interview id");
		} 
		else {
			// Skipping the call when the flag is already true keeps the end notification from
			// being sent twice.
			if(!ts.exam_completion_api_notification){
				writeLog("validateLogin start.");
				HashMap<String, Object> apiResponseMap = null;
				String loginApiUrl ="";
				if (cbtWindow.system_type.equals("ecbt")) {
					loginApiUrl = getConfig("loginApiUrlECBT");
				}
				else if (cbtWindow.system_type.equals("scbt")) {
					loginApiUrl = getConfig("loginApiUrlSCBT");
				}
				writeLog("loginApiUrl: " + loginApiUrl);
				
				try{
					writeLog("LoginAPI Calling at the time of end exam start.");
					// Exceptions from the call are logged and leave apiResponseMap null, which
					// yields false.
					apiResponseMap = getUserInfo(currExamId, "", loginApiUrl, CommonConstant.KIND[1]);
					writeLog("LoginAPI apiResponseMap: " + apiResponseMap);
					writeLog("LoginAPI Calling at the time of end exam end.");
				}
				catch(Exception e){
					writeLog("LoginAPI Calling at the time of end exam. Exception cought.");
					writeLog(e.toString());
				}
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(0))
				{
					writeLog("Result Message Code: "+ apiResponseMap.get("result_message_code") + " Result Message: "+ apiResponseMap.get("result_message"));
				}
				if(apiResponseMap != null && Integer.valueOf(apiResponseMap.get("result").toString()).equals(1))
				{
					sendExamEndNotification = true;
				}
						writeLog("validateLogin end.");
			}
			else{
				writeLog("Already send exam_completion_api_notification.");
			}
		}
		
		return sendExamEndNotification;
	}
	
	//----------------------------------------------------
	// メソッド名＝目的
	//   HTTP要求のパラメータを保持する（ベースページ読込前は何もしない）
	// パラメータ
	//   strUrl String型。送信先URL
	//   arrData String型。　送信データ
	//   strType String型。　要求のタイプ
	// 戻り値
	//   常に false
	//----------------------------------------------------
	@Override
	public boolean JHttpRequest(String strUrl,String arrData,String strType){
		// strUrl and strType are only logged. After the base page has loaded, the only effects are
		// storing arrData and calling unsetExeptionData.
		writeLog("JHttpRequest(%s, %s, %s) ", strUrl, arrData, strType);

		// Calls that arrive before loadended are dropped, and baseParam is not updated.
		if( !baseLoadFlg ){
			writeLog("■■■■■■JS HttpRequest cancel.base page isn't loaded.");
			return false;
		}

		boolean bRet = false;

		// baseParam holds the last accepted arrData, replacing the previous one.
		baseParam=arrData;

		writeLog("■■■■■■JS HttpRequest start.url["+strUrl+"]");

		writeLog("■■■■■■JS HttpRequest end.");

		// This runs on every accepted request, before the method returns false.
		unsetExeptionData();

		return bRet;
	}

	public boolean JGetIF( String strUrl, String arrData, String strType ){
		boolean bRet = false;
		return bRet;
	}

	public boolean JSetIF( String strUrl, String arrData, String strType ){
		boolean bRet = false;
		return bRet;
	}
	
	/**
	 * 次の画面のURLを確認する関数。strUrlが whBaseDir で終わる場合は何もしない。
	 * 
	 * @param strUrl 次の画面のURL
	 * @param arrData パラメータ
	 * @param strType タイプ
	 * @return　常に false
	 */
	public boolean JHttpLoadPage(String strUrl,String arrData,String strType)
	{
		// Returns false in every case. A URL ending in whBaseDir returns early, other URLs are
		// only logged, and a null strUrl is logged as an exception.
		boolean bRet=false;
		
		writeLog("JHttpLoadPage(%s, %s, %s) ", strUrl, arrData, strType);
		
		try{
			// A test for strUrl ending with whBaseDir. For "/x/spkExam/", lastIndexOf gives 2, and
			// 2 plus 9 equals the length 11, so it returns at once.
			if( strUrl.length()==strUrl.lastIndexOf(whBaseDir)+whBaseDir.length() ){
				return false;
			}

			writeLog("JHttpLoadPage: strUrl[%s] arrData[%s] strType[%s]",strUrl,arrData,strType);
		}catch(Throwable e){
			logException(e);
		}

		return bRet;
	}

	public String readTestSetJson(String booklet_name) {
		// For booklet "B1" this reads ifDir + "testset/SR_booklet_json_B1.txt". The sibling
		// readers differ only in the file name prefix.
		String path = ifDir+"testset/"+"SR_booklet_json_"+booklet_name+".txt";
		writeLog("read booklet json: %s", path);
		String json = readFile(path);
		// An empty result is only logged and still returned. Callers such as getBookletInfo treat
		// "" as a missing file.
		if (json.length() == 0) {
			writeLog("booklet json not found.");
		}
		return json;
	}
	
	public String readTestSetScriptJson(String booklet_name) {
		String path = ifDir+"testset/"+"SR_script_element_"+booklet_name+".txt";

		writeLog("read booklet script json: %s", path);
		String json = readFile(path);
		if (json.length() == 0) {
			writeLog("booklet script json not found.");
		}
		return json;
	}
	
	public String readTestSetBreadcrumbsJson(String booklet_name) {
		String path = ifDir+"testset/"+"SR_breadcrumbs_"+booklet_name+".txt";
		writeLog("read booklet breadcrumbs json: %s", path);
		String json = readFile(path);
		if (json.length() == 0) {
			writeLog("booklet breadcrumbs json not found.");
		}
		return json;
	}

	public String readTutorialsJson() {
		writeLog(">>>>>>>>>>>>>>> readTutorialsJson() ");
		String path = ifDir+"testset/"+"SR_tutorial.txt";
		writeLog("read tutorials json: %s", path);
		String json = readFile(path);
		if (json.length() == 0) {
			writeLog("tutorials json not found.");
		}
		return json;
	}

	// 問題情報jsonからexamState作成に必要な情報を取得する
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getBookletInfo(String booklet_name) {
		// Flattens the booklet JSON into one string map for building exam state. Returns null when
		// the file is empty, and an empty map when the JSON has no top-level entries.
		writeLog("getBookletInfo: %s", booklet_name);
		HashMap<String, String> result_map = new HashMap<String, String>();
		String json =  readTestSetJson(booklet_name);
		if (json.equals("")) {
			writeLog("Failed to read booklet info: %s", booklet_name);
			return null;
		}
		Map<String, Object> tmpMap = jsonToMap(json);

		// Every top-level entry writes the same keys, so with several entries only the values from
		// the last one iterated remain.
		for (String ts_key: tmpMap.keySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> info = autoCastGet(tmpMap, ts_key);

			String booklet_id = autoCastGet(info, "booklet_id");
			result_map.put("booklet_id", booklet_id);
			String test_time = autoCastGet(info, "test_time");
			result_map.put("test_time", test_time);
			String test_num = autoCastGet(info, "test_num");
			result_map.put("test_num", test_num);
			String test_desc_movie_1 = autoCastGet(info, "test_desc_movie_1");
			result_map.put("test_desc_movie_1", test_desc_movie_1);
			String test_desc_movie_2 = autoCastGet(info, "test_desc_movie_2");
			result_map.put("test_desc_movie_2", test_desc_movie_2);
			String test_desc_duration = autoCastGet(info, "test_desc_duration");
			result_map.put("test_desc_duration", test_desc_duration);
			String test_desc_image = autoCastGet(info, "test_desc_image");
			result_map.put("test_desc_image", test_desc_image);
			String year = autoCastGet(info, "year");
			result_map.put("year", year);
			String kaiji = autoCastGet(info, "kaiji");
			result_map.put("kaiji", kaiji);

			// 試験日は現在日付を "yyyy/MM/dd" 形式で設定する
			LocalDateTime dt = LocalDateTime.now();
			// test_date is today's date in the JVM default time zone, formatted as "yyyy/MM/dd",
			// not a value from the JSON.
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy/MM/dd");
			String test_date = fmt.format(dt);
			result_map.put("test_date", test_date);
		}
		return result_map;
	}

	// 問題セットのスクリプトjsonからインタビューの一覧を取得する
	public ArrayList<HashMap<String, String>> getBookletInterviews(String booklet_name) {
		// Turns the script JSON into one row per interview. The expected shape is {bookletId:
		// {"0": {interviewId: {...}}, "1": {...}}}; each row carries booklet_id and interview_id
		// plus fields copied from the interview.
		writeLog("getBookletInterviews: %s", booklet_name);
		ArrayList<HashMap<String, String>> result_list = new ArrayList<HashMap<String, String>>();
		String json = readTestSetScriptJson(booklet_name);
		if (json.equals("")) {
			writeLog("getBookletInterviews: Failed to read booklet interviews: %s", booklet_name);
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> tmpMap = jsonToMap(json);

		for (String ts_key: tmpMap.keySet()) {
			Map<String, Object> ts =  autoCastGet(tmpMap, ts_key);

			Map<String, Object> interview_map;
			// Indices are probed from "0" upward and the loop stops at the first missing one, so
			// with "0", "1" and "3" present, entry "3" is never read.
			for (int i=0; null != (interview_map = autoCastGet(ts, String.valueOf(i))); i++) {
				for (String interview_id : interview_map.keySet()) {
					Map<String, Object> interview = autoCastGet(interview_map, interview_id);
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("booklet_id", ts_key);
					info.put("interview_id", interview_id);
					String record_file_name = autoCastGet(interview, "record_file_name");

					info.put("record_file_name", record_file_name);

					String part_name = autoCastGet(interview, "part_name");

					info.put("part_name", part_name);

					// The JSON key part_no is stored under part_num, the key that
					// getElementPartNum looks up later.
					String part_num = autoCastGet(interview, "part_no");
					info.put("part_num", part_num);

					String is_recording = autoCastGet(interview, "is_recording");
					info.put("is_recording", is_recording);
	
					String yes_element_page_id = autoCastGet(interview, "yes_element_page_id");
					info.put("yes_element_page_id", yes_element_page_id);
					String is_warmuptype = autoCastGet(interview, "is_warmuptype");
					// A missing is_warmuptype becomes "" so the row never holds null for it; the
					// other copied fields may be null.
					is_warmuptype = (is_warmuptype != null ? is_warmuptype : "");
					info.put("is_warmuptype", is_warmuptype);

					result_list.add(info);

				}
			}
		}
		return result_list;
	}

	public void saveTestState(SPKExamTestState state) {
		// Writes the whole state object with Java serialization to makeAnsBaseDir() + "state_" +
		// login_id, replacing any earlier file. This is the file loadTestState reads.
		writeLog("saveTestState: %s", state);

		try{
			String login_id = state.login_id;
			String path = makeAnsBaseDir() + "state_"+login_id;
			File file = new File(path);
			// Parent directories are created first, so the first save for a candidate does not
			// fail on a missing folder.
			if(file.getParent() != null)
				new File(file.getParent()).mkdirs();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
			oos.writeObject(state);
			oos.close();
			writeLog("saveTestState: StateFile saved: %s",path);
		}catch(Throwable e){
			// Any failure is logged and swallowed, so callers cannot tell whether the save
			// happened.
			logException(e);
		}
	}

	// ログイン情報と問題情報から初期のexamStateを作る
	public SPKExamTestState createSPKExamTestState(String login_id, String booklet_name, String apply_id, String yearParam, String kaijiParam, String pass) {
		// Both booklet files must be readable or null is returned and nothing is saved. The new
		// state is written to disk before it is returned.
		writeLog("create SRTestState: %s %s", login_id, booklet_name);
		HashMap<String, String> booklet_info =  getBookletInfo(booklet_name);
		if (booklet_info == null) {
			writeLog("createSPKExamTestState: Failed to load Booklet json");
			return null;
		}
		ArrayList<HashMap<String, String>> interviews = getBookletInterviews(booklet_name);
		if (interviews == null) {
			writeLog("createSPKExamTestState: Failed to load Booklet scripts json");
			return null;
		}
		String test_date = booklet_info.get("test_date");
		// year and kaiji come from the parameters, not from the booklet JSON, although
		// getBookletInfo also reads them.
		String year = yearParam;
		String kaiji = kaijiParam;
		String createdAt = "";

		SimpleDateFormat createdAtsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// createdAt is the current time in "yyyy-MM-dd HH:mm:ss", formatted in the JST zone, the
		// same format sendExamAns uses for ended_at.
		createdAtsdf.setTimeZone(TimeZone.getTimeZone("JST"));
		createdAt = createdAtsdf.format(new Date());

		// The argument after createdAt is passed as null, so a fresh state carries no value there
		// until a later step sets one.
		SPKExamTestState ts = new SPKExamTestState(login_id, booklet_name, interviews, test_date, year, kaiji, apply_id, 
			createdAt, null, pass);
		saveTestState(ts);
		writeLog("createSPKExamTestState: StateFile created: %s",ts);
		return ts;
	}

	// 保存されている試験状態を読み出して返す。
	public SPKExamTestState loadTestState(String _login_id) {
		// Reads the serialized state for the login id and returns it only if the booklet JSON and
		// script JSON for its booklet_name still load; otherwise returns null.
		writeLog("loadTestState: %s", _login_id);
		String path = makeAnsBaseDir() + "state_"+_login_id;
		try (FileInputStream fin = new FileInputStream(path)) {
			ObjectInputStream ois = new ObjectInputStream(fin);
			SPKExamTestState ts = (SPKExamTestState) ois.readObject();
			ois.close();
			// 問題情報が読み込めるかをチェック
		    HashMap<String, String> booklet_info =  getBookletInfo(ts.booklet_name);
		    if (booklet_info == null) {
		        writeLog("loadTestState: Failed to load Booklet json");
		        return null;
		    }
	
		    ArrayList<HashMap<String, String>> interviews = getBookletInterviews(ts.booklet_name);
		    if (interviews == null) {
				writeLog("loadTestState: Failed to load Booklet scripts json");
				return null;
		    }
			writeLog("loadTestState: StateFile loaded: %s",ts);
			return ts;
		}
		// ファイルが見つからない場合
		catch(FileNotFoundException e){
			// A missing file is logged quietly; any other error, such as a class mismatch on
			// deserialization, is logged with its stack trace. Both return null.
			writeLog("loadTestState: TestState file not found: %s",path);
			return null;
		}
		// その他のエラーの場合
		catch(Throwable e){
			logException(e);
			return null;
		}
	}

	 public String getAccessToken(String loginId) {
		 // Returns the accessToken kept in the candidate's state file, or null when the state
		 // cannot be loaded, the token is absent or an error occurs.
		 String accessToken = null;
		 try {
			 writeLog("Read accessToken from state file start");

			 	SPKExamTestState ts = loadTestState(loginId);
			 if (ts == null) {
				 writeLog("Failed to get accessToken for user: %s",loginId);
				return accessToken;
			 }
			 accessToken = ts.accessToken;
			 writeLog("Read accessToken from state file End. accessToken: "+(accessToken != null ? "***" : null));

			 if (accessToken == null) return null;
		} catch (Throwable e) {
			writeLog("Exception to get exam status from main server."+"Exception :"+e);
			return null;
		} 
		 return accessToken;
	}
	/**
	 * 指定されたインタビューエレメントの回答状況を Main Serverに登録する
	 * @param interviewElementPart インタビューエレメント
	 * @param statusCode 状態コード
	 */
	public void  saveExamStatus(String loginId, String bookletName, String year, String kaiji, String interviewElementPart, String statusCode, String infoLevelErrorFlag){
		// Posts one status event for a candidate to the main server. The multipart body also
		// carries the exam center id, a JST timestamp, the host name and the MAC id. Errors are
		// logged only and nothing is returned.
		TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
		final String examCenterId = terminalAppConfig.getExamCenterId();
		final String dateTime = getCurrentDateTime();
		String hostName = getPcHostName();
		String macId = getMacId();

		writeLog("interviewElementPart" + interviewElementPart);
		writeLog("statusCode" + statusCode);
		writeLog("dateTime :" + dateTime);
		writeLog("infoLevelErrorFlag :" + infoLevelErrorFlag);
		writeLog("examCenterId :" + examCenterId);
		// The token is logged only as "***" or null.
		writeLog("accessToken :"+ (accessToken != null ? "***" : null));

		long startTime = System.currentTimeMillis();
		writeLog("\n======= saveExamStatus() start Time "+startTime);		

		HttpURLConnection conn = null;
		String boundary = "----------" + UUID.randomUUID().toString();

		 try {
			 String saveExamStatusApiUrl = getConfig("saveExamStatusApiUrl");
			 writeLog("saveExamStatusApiUrl: "+saveExamStatusApiUrl);
			 URL url = new URL(saveExamStatusApiUrl);
			 
			 conn = (HttpURLConnection) url.openConnection();
			 conn.setRequestMethod("POST");
			 conn.setDoOutput(true);
			 conn.setDoInput(true);
             conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			 // The inherited accessToken goes in a request header named "accessToken", not in the
			 // body.
			 conn.setRequestProperty("accessToken", accessToken);
			 
			// setRequestProperty replaces the earlier Content-Type, so the request is sent as
			// multipart with this boundary.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "examCenterId" , examCenterId);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "loginId" , loginId);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "bookletName" , bookletName);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "year" , year);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "kaiji" , kaiji);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "interviewId" , interviewElementPart);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "statusCode" , statusCode);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "dateTime" , dateTime);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "infoLevelErrorFlag" , infoLevelErrorFlag);
			out.writeBytes("--" + boundary + "\r\n");
			writeFormParam(out, "hostName" , hostName);
			out.writeBytes("--" + boundary + "\r\n");
			// A null macId (no hardware address found) is sent as an empty field.
			writeFormParam(out, "macId" , macId == null ? "" : macId);
			out.writeBytes("--" + boundary + "--");

			writeLog("conn.HTTP_OK : " + HttpURLConnection.HTTP_OK);
			// getResponseCode sends the request and waits for the status before the body is read.
			// An error status makes getInputStream throw into the catch below.
			writeLog("conn.getResponseCode() : "+conn.getResponseCode() );
			InputStream rin_ = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
			StringBuilder response = new StringBuilder();
			String rd;
			while ((rd = reader.readLine()) != null) {
				response.append(rd);
			}
			writeLog("save exam status response: %s", response.toString());
			Map<String, Object> jsonMap = jsonToMap(response.toString());
	        String resultCode = autoCastGet(jsonMap, "resultCode");
			
	        writeLog("successCode   ............>"+resultCode);
			String statusMsg = getStatusMessage(statusCode);

			// Success needs both HTTP 200 and resultCode "0000". A reply without resultCode throws
			// here and is handled by the catch.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && resultCode.equals("0000")) {
				writeLog("\n Answer status saved successfully to main server for : " + interviewElementPart + " - " + statusCode + " : " + statusMsg);
			}else {
				writeLog("\n Answer status save failed for :" + interviewElementPart + " - " + statusCode + " : " + statusMsg );
			}
		 } 
		 catch (Exception e) 
		 {
			try {
				// The status is read again to choose the log text. It is -1 when no connection was
				// opened, which matches none of the branches.
				int responseCode = conn != null ? conn.getResponseCode() : -1;
				if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					writeLog("Response code from main server is: "+HttpURLConnection.HTTP_BAD_REQUEST);
					writeLog(e);
				}
				else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					writeLog("Response code from main server is: "+HttpURLConnection.HTTP_UNAUTHORIZED);
					writeLog(e);
				}
				else if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
					writeLog("Response code from main server is: "+HttpURLConnection.HTTP_NOT_ACCEPTABLE);
					writeLog(e);
					writeLog("Access token is invalid or expired, giving call to generation of accessToken api");

					AccessToken accessTokenObj = generateAccessToken();

					if(accessTokenObj.getAccessToken() != null) {
						cbtExamBase.accessToken = accessTokenObj.getAccessToken();
				
						saveExamStatus(loginId, bookletName, year, kaiji, interviewElementPart, statusCode, infoLevelErrorFlag);
				    }
				}
				else if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					writeLog("Response code from main server is: "+HttpURLConnection.HTTP_INTERNAL_ERROR);
					writeLog(e);
				}
			} catch (IOException e1) 
			{
				writeLog(e1);
			}
			writeLog(e);
		 }
		 finally 
		 {
			 // The connection is always closed and the end time logged, on success and on error
			 // alike.
			 if (conn != null) {
				 conn.disconnect();
			 }
			 long endTime = System.currentTimeMillis();
			 writeLog("\n saveExamStatus End Time: "+endTime);
		 }
	}

	 private String getStatusMessage(String code) {
		// Maps status codes to labels used only in log lines. S0xx codes are candidate states and
		// S1xx are exam states. An unknown code gives null, and a null code throws from the string
		// switch.
		String msg = null;
		switch (code) {
		/*User State*/
		case "S001": msg = "Logged In"; 
						break;
		case "S002": msg = "Description1"; 
						break;
		case "S003": msg = "TestBeforeCheck";
						break;
		case "S004": msg = "SoundCheck"; 
						break;
		case "S005": msg = "RecordCheck"; 
						break;
		case "S006": msg = "Description2"; 
						break;
		case "S007": msg = "EndExam"; 
						break;
		case "S008": msg = "TermState"; 
						break;
		case "S009": msg = "Question start"; 
						break;
		case "S010": msg = "Question End"; 
						break;
		case "S011": msg = "Answer merge completed"; 
						break;
		case "S012": msg = "Yes selected"; 
						break;
		case "S013": msg = "No selected"; 
						break;
		case "S014": msg = "Yes/No question start"; 
						break;
		case "S015": msg = "Replay clicked"; 
						break;
		case "S016": msg = "Start from beginning clicked"; 
						break;
		case "S017": msg = "Info level error occured"; 
						break;
		case "S018": msg = "Admin resume";
						break;
		case "S019": msg = "Data sent";
						break;
		case "S020": msg = "Data not sent";
						break;
		case "S021": msg = "Content delete done"; 
						break;
		case "S022": msg = "Log sent"; 
						break;
		case "S023": msg = "Log not sent"; 
						break;

		/* Exam State*/
		case "S101": msg = "Continue but merge not completed"; 
						break;
		case "S102": msg = "Continue but merge completed"; 
						break;
		case "S103": msg = "Not Continue but merge completed"; 
						break;
		case "S104": msg = "On alt+ctrl+i data sent";
						break;
		case "S105": msg = "On alt+ctrl+i data not sent"; 
						break;
		case "S106": msg = "On alt+ctrl+i log sent"; 
						break;
		case "S107": msg = "On alt+ctrl+i log not sent"; 
						break;
		}
		return msg;
	}

	public void saveExamStatus(String currExamId,String statusCode) {
		// A missing state only logs a message and sends nothing.
		SPKExamTestState ts = loadTestState(currExamId);
		if (ts == null) {
			writeLog("setResumePos: Failed to load SRTestState file saveExamStatus()");
		}
		if(ts != null){
			// This form sends an empty interview id and infoLevelErrorFlag "false", taking the
			// other fields from the saved state.
			saveExamStatus(ts.login_id, ts.booklet_name, ts.year, ts.kaiji, "", statusCode, "false");
		}
	}

	public String getMacId() 
	{
		 writeLog("Start getMacId()");	 
		 try {	     
	           // Finds the interface bound to the local host address and returns its hardware
	           // address. Any failure, including no matching interface or no hardware address, is
	           // logged and returns null.
	           InetAddress ip = InetAddress.getLocalHost(); 
	           NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	           byte[] mac = network.getHardwareAddress();	           
	           StringBuilder sb = new StringBuilder();
	           for(int i = 0; i < mac.length; i++) {
	               // Each byte is written as two upper-case hex digits joined by '-', so bytes
	               // 0x00, 0x1A and 0x2B give "00-1A-2B".
	               sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));       
	           }
	           writeLog("Current MAC address : " + sb.toString());
	           writeLog("End getMacId()" + sb.toString());
	           return sb.toString();
	       } 
		 catch (Exception e) {
			 // saveExamStatus sends a null here as an empty macId field.
			 writeLog(e);
	           return null;
	       }
	   }
	public String getPcHostName()
	 {
		InetAddress ip;
	    String hostname=null;
	    try {
	        // Returns null when the local host cannot be resolved.
	        ip = InetAddress.getLocalHost();
	        hostname = ip.getHostName();
	        writeLog("Current IP address : " + ip);
	        writeLog("Current Hostname : " + hostname);

	    } catch (UnknownHostException e) {
	    	writeLog(e);
	    }
	    return hostname;
	 }   
	private String getCurrentDateTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Same "yyyy-MM-dd HH:mm:ss" JST format as createdAt and ended_at in the state file.
		sdf.setTimeZone(TimeZone.getTimeZone("JST"));
		return sdf.format(new Date());
	}
	
	/**
	 * 試験状態ファイルから、指定されたインタビューのパート番号を読み出す
	 * 
	 * @param interview_id インタビューID
	 * @param login_id 受験者ID
	 */
	public String getElementPartNum( String interview_id , String login_id ){
		// Scans the saved state's detail rows for interview_id and returns that row's part_num.
		// Returns null when the state is missing, no row matches, or an exception occurs.
		String partNum = null;
		try {
			writeLog("getElementPartNum from state file START"+login_id);
			SPKExamTestState ts = loadTestState(login_id);
			if (ts != null) {

				// 回答したインタビューエレメントに割り当てられた問題セットが何のパートか取り出す
				for (HashMap<String,String> interview : ts.detail) {
					String iid = interview.get("interview_id");
					// The loop does not stop at a match, so if two rows share an id, the later
					// row's part_num wins.
					if (iid.equals(interview_id)) {
						partNum = interview.get("part_num");
					}
				}

			} else  {
				writeLog("Failed to get getElementPartNum from state file : " + login_id  );
			}
		} catch (Throwable e) {
			writeLog(" getElementPartNum from state file exception :" +e);
			logException(e);
		} 

		writeLog("getElementPartNum from state file END is :" + partNum);
		return partNum;
	}

	protected void logExceptionJS(Throwable e) {
		// Logs the exception and then reports its text to the page through spk_error.
		logException(e);
		throwJSError(e.toString());
	}
	
	protected void throwJSError(String msg) {
		// JSの文字列リテラルとして安全になるようにエスケープする
		String escaped = msg == null ? null
			: msg.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
		// Backslashes are escaped first so the ones added for quotes and line breaks are not
		// doubled. The message it's becomes it\'s inside spk_error('...'). A null message becomes
		// the text null.
		engine.executeScript(String.format("spk_error('%s')", escaped));
	}

	/**
	 * S3アップロード用URLとs3_pathを取得する
	 * @param examId 受験者ID
	 * @param ts 試験データ
	 * @param timeout URL接続のタイムアウト
	 * @return レスポンスのJSONマップ
	 */
	protected Map<String,Object> getUploadUrl(String examId, SPKExamTestState ts, int timeout) throws Exception {
		// Asks the API for an upload target for the answer zip. The reply normally carries
		// api_type, and for lambda also upload_url and s3_path, which sendExamAns_s3_upload_zip
		// reads.
		String apiUrl = getConfig("apiGetUploadUrlApiURL");
		String call_name = "answerreceive";
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(apiUrl);
		URLConnection conn = url.openConnection();

		String booklet_name = "";
		String exam_center_id ="";
		if(ts != null){
			booklet_name =  ts.booklet_name;
			exam_center_id = ts.exam_center_id;
		}
		// An empty or missing center id in the state falls back to the terminal configuration.
		if(exam_center_id == null || exam_center_id.isEmpty()){
			TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
			exam_center_id = terminalAppConfig.getExamCenterId();
		}

		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("accessToken", accessToken);
		DataOutputStream out_ = new DataOutputStream(conn.getOutputStream());

		// ts is used here without a null check, so callers must pass a loaded state despite the
		// guard above.
		String zip_path = ts.zipFilePath(this,examId);
		File file = new File(zip_path);
		String file_name = file.getName();

		writeLog("getUploadUrl API : " + apiUrl + " [" + zip_path + "]");
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_,"login_id",examId);
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_, "booklet_name", booklet_name);
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_, "exam_center_id", exam_center_id);
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_, "file_name", file_name);
		out_.writeBytes("--" + boundary + "\r\n");
		// call_name is always "answerreceive". The body's last part is followed by the closing
		// boundary.
		writeFormParam(out_, "call_name", call_name);
		out_.writeBytes("--" + boundary + "--");
		out_.flush();
		out_.close();

		InputStream rin_ = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
		StringBuilder response = new StringBuilder();
		String rd;
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		writeLog("getUploadUrl response : " + response.toString());
		Map<String, Object> jsonMap = jsonToMap(response.toString());
		// The raw parsed map is returned with no check of its contents. A parse that gives null
		// makes sendExamAns try again.
		return jsonMap;
	}	

	/**
	 * 回答のzipファイルをS3にPUTでアップロードし、成功したら受け取り通知を送る
	 * @param examId 受験者ID
	 * @param ts 試験データ
	 * @param jsonMap getUploadUrlで取得したレスポンス
	 * @param timeout URL接続のタイムアウト
	 * @return 受け取り通知の結果、アップロード失敗時は "L0011"
	 */
	protected String sendExamAns_s3_upload_zip(String examId, SPKExamTestState ts, Map<String, Object> jsonMap, int timeout) throws Exception {
		try {
			// upload_url and s3_path must be present in the map from getUploadUrl. s3_path is only
			// used after a successful PUT.
			String upload_url = autoCastGet(jsonMap, "upload_url");
			String s3_path = autoCastGet(jsonMap, "s3_path");

			String zip_path = ts.zipFilePath(this,examId);
			writeLog("start sendExamAns_s3_upload_zip: " + zip_path);
			File file = new File(zip_path);
			if (!file.exists()) {
				writeLog("File does not exist: " + zip_path);
				// A missing zip throws before any connection opens, and sendExamAns then stops
				// retrying.
				throw new FileNotFoundException("File not found: " + zip_path);
			}

			URL url = new URL(upload_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// The zip is sent as the raw body of a PUT with type application/zip, copied in
			// 1024-byte chunks, with no multipart framing.
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type", "application/zip");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			// ファイルの内容を読み込み、リクエストボディに書き込む
			try (OutputStream out = conn.getOutputStream();
				 FileInputStream fis = new FileInputStream(file)) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
			}

			// Only status 200 leads to the receipt call. Any other status returns "L0011", which
			// sendExamAns treats as a failed attempt.
			int responseCode = conn.getResponseCode();
			String rc = "L0011";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				writeLog("File uploaded successfully: " + upload_url);
				// The result of the receipt call becomes this method's result, so "0000" here is
				// what sendExamAns counts as success.
				rc = save_answerreceive(s3_path, ts, timeout);
			} else {
				writeLog("File upload failed with HTTP code: " + responseCode);
				rc = "L0011";
			}

			conn.disconnect();
			return rc;
		} catch (IOException e) {
			throw e;
		}
	}

	// アップロードしたS3のパスを受け取り通知APIへ送る
	protected String save_answerreceive(String upload_s3_path, SPKExamTestState ts, int timeout) throws Exception {
		// Reports the uploaded object's path to the receipt API as multipart fields, sending the
		// accessToken header, and returns the upload_result string.
		String apiUrl = getConfig("apiAnswerReceiveApiURL");
		writeLog("start save_answerreceive: " + apiUrl);
		String boundary = "----------" + UUID.randomUUID().toString();
		URL url = new URL(apiUrl);
		URLConnection conn = url.openConnection();
		String examCenterId = "";
		if(ts != null){
			examCenterId = ts.exam_center_id;
		}
		// Same center-id fallback as getUploadUrl: an empty or missing value in the state uses the
		// terminal configuration.
		if(examCenterId == null || examCenterId.isEmpty()){
			TerminalAppConfig terminalAppConfig = getTerminalAppConfig();
			examCenterId = terminalAppConfig.getExamCenterId();
		}
		writeLog("start log zip examCenterId: " + examCenterId);
		conn.setDoOutput(true);
        conn.setDoInput(true);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("accessToken", accessToken);
		DataOutputStream out_ = new DataOutputStream(conn.getOutputStream());
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_,"exam_center_id",examCenterId);
		out_.writeBytes("--" + boundary + "\r\n");
		writeFormParam(out_, "upload_s3_path", upload_s3_path);
		// This closing boundary ends with CRLF, unlike the closing boundaries in the other
		// multipart helpers.
		out_.writeBytes("--" + boundary + "--\r\n");
		out_.flush();
		out_.close();
		InputStream rin_ = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(rin_));
		StringBuilder response = new StringBuilder();
		String rd;
		while ((rd = reader.readLine()) != null) {
			response.append(rd);
		}
		Map<String, Object> jsonMap = jsonToMap(response.toString());
		// The value is returned as is. A missing upload_result gives null, which sendExamAns
		// treats like any result other than "0000".
		String result = autoCastGet(jsonMap, "upload_result");
		writeLog("save_answerreceive result: " + result);
		return result;
	}
	
}
