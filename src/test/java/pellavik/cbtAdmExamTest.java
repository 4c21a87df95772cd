/*
 * Runs the admin pages end to end. It starts cbtWindow by reflection on the FX thread, drives the
 * page in its WebView with scripts, and checks the DOM, the files under cbt and what ExamServer
 * recorded. Each test begins with S0001 as after a speaking login: a token, a test state, the
 * locked current exam and two recordings, with other candidates' states moved aside and ifResults
 * saved. cleanUp undoes this and copies deleted exam content back from stubs/app. The private
 * methods updeteResumePos and makeResumeList are also called directly by reflection, with
 * hand-built state.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.stage.Stage;
import stubs.ExamServer;

// 管理画面(再開設定・解答送信・送信結果・srstab)。受験者S0001(問題セットSPK01)、resend.txtで再送フラグのあるT0002
class cbtAdmExamTest {
	static final String RES = "cbt/testResults/";
	static final String SPK = RES + "spkexam/";
	static final String REMODEL = "cbt/applog/remodelrecorings/";
	/**
	 * States of other candidates are parked here so the results pages list only the candidates a
	 * test creates.
	 */
	static final String ASIDE = RES + "admTestAside/";
	final cbtSPKExam spk = new cbtSPKExam("S0001");
	ExamServer server;
	/**
	 * Holds ifResults as it was before the test, or null if there was none, so cleanUp can restore
	 * it.
	 */
	String ifResults;
	cbtWindow win;

	@BeforeEach
	void candidate() throws Exception {
		server = FxTestUtil.startServer();
		synchronized (server) {
			// The server logs are cleared under its lock so assertions see only this test's calls.
			server.statusLog.clear();
			server.notifications.clear();
			server.uploads.clear();
		}
		// 他の受験者の試験状態は試験の間よけておく
		new File(ASIDE).mkdirs();
		for (String id : spk.getAllExamIds()) {
			// renameTo moves each state file; cleanUp moves everything in ASIDE back.
			new File(SPK + "state_" + id).renameTo(new File(ASIDE + "state_" + id));
		}
		ifResults = new File(RES + "ifResults").exists() ? spk.readFile(RES + "ifResults") : null;
		new File(RES + "ifResults").delete();
		// Static state left by an earlier test is reset.
		cbtAdmExam.isAltCtrlIEventOn = false;
		spk.setRedirectInfo("", "", "");
		// スピーキング試験のログイン後と同じ状態: トークン、試験状態、実行中の試験、録音
		cbtExamBase.accessToken = spk.generateAccessToken().getAccessToken();
		candidate("S0001", true);
		// This is the locked current exam that cbtWindow's first openExam reads.
		spk.writeCurrentExamData("S0001", "SPK01", "A0101", "2026", "1");
	}

	void candidate(String id, boolean recordings) throws Exception {
		// The password is stored Base64-encoded, as a real login stores it.
		new cbtSPKExam(id).createSPKExamTestState(id, "SPK01", "A0101", "2026", "1",
				Base64.getEncoder().encodeToString("spk0001".getBytes()));
		for (String iid : recordings ? new String[] { "101", "102" } : new String[0]) {
			// Answer files are named SR<interview>_<candidate>_<interview>.mp3, for interviews 101
			// and 102.
			Files.copy(new File("cbt/public/spkexam/recording1.mp3").toPath(),
					new File(SPK + "SR" + iid + "_" + id + "_" + iid + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterEach
	void cleanUp() throws Exception {
		// The window is hidden before jvApp is cleared, while the stage can still be reached.
		hide();
		cbtExamBase.jvApp = null;
		for (String dir : new String[] { SPK, REMODEL, "cbt/applog/" }) {
			// Deletes every file naming a test candidate except .log files.
			File[] files = new File(dir).listFiles((d, name) -> name.matches(".*(S0001|ADM1|ADM2|T0002).*")
					&& !name.endsWith(".log"));
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		for (File file : new File(ASIDE).listFiles()) {
			file.renameTo(new File(SPK + file.getName()));
		}
		new File(ASIDE).delete();
		cbtExamBase.exemption_flag = false;
		// 消された試験コンテンツ(USBの内容)をstubs/appから戻す
		Path usb = Paths.get("../../stubs/app");
		try (Stream<Path> paths = Files.walk(usb)) {
			// Files.walk visits a directory before its contents, so directories are created before
			// their files are copied; paths that already exist are left alone.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = Paths.get(usb.relativize(path).toString());
				if (!Files.exists(to)) {
					Files.copy(path, to);
				}
			}
		}
		new File(RES + "currentExam").delete();
		new File(RES + "ifResults").delete();
		// ifResults is written back only if it existed before the test.
		if (ifResults != null) {
			spk.writeIfResults(ifResults);
		}
	}

	// cbtWindowを開始URLで開き、ページにtextが出るまで待つ。開始URLの管理画面を返す
	cbtAdmExam open(String url, String text) throws Exception {
		hide();
		win = new cbtWindow();
		// start is private, and it runs inside onFx because building a Stage needs the FX thread.
		Method start = cbtWindow.class.getDeclaredMethod("start", String.class);
		start.setAccessible(true);
		cbtAdmExam adm = FxTestUtil.onFx(() -> {
			start.invoke(win, url);
			// This is the exam built for the start URL; later redirects replace currExam, so
			// exam() reads the field again.
			return (cbtAdmExam) field("currExam");
		});
		waitFor(text);
		return adm;
	}

	Object field(String name) throws Exception {
		Field field = cbtWindow.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(win);
	}

	cbtAdmExam exam() throws Exception {
		return FxTestUtil.onFx(() -> (cbtAdmExam) field("currExam"));
	}

	void hide() throws Exception {
		if (win != null) {
			FxTestUtil.onFx(() -> {
				((Stage) field("stage")).hide();
				return null;
			});
		}
	}

	// ページのスクリプトを実行する(ボタンと同じくwindow.app.JHttpRequestを呼ぶ)
	String page(String script) throws Exception {
		cbtAdmExam adm = exam();
		// executeScript must run on the FX thread; String.valueOf turns a null result into "null".
		return FxTestUtil.onFx(() -> String.valueOf(adm.engine.executeScript(script)));
	}

	void waitFor(String text) throws Exception {
		// Polls the page body up to 300 × 100 ms, so 30 seconds; the assertion after the loop
		// carries the text in its message.
		for (int i = 0; i < 300 && !page("document.body ? document.body.innerHTML : ''").contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(page("document.body ? document.body.innerHTML : ''").contains(text), text);
	}

	boolean serverHas(String line) {
		synchronized (server) {
			return new ArrayList<String>(server.statusLog).contains(line);
		}
	}

	@Test
	void resumeScreenShowsTheAnsweredPartsAndEachActionWorks() throws Exception {
		spk.saveExamStatus("S0001", "SPK01", "2026", "1", "101-NA-1", "S010", "false");
		SPKExamTestState ts = spk.loadTestState("S0001");
		// Interview 101 is marked answered so the resume table shows exactly one 〇.
		ts.answered("101", spk, false);
		spk.saveTestState(ts);
		open("/admexam/index", "Part 2: Describe your town");
		assertEquals("1", page("$('td:contains(〇)').length"));
		assertEquals("", page("$('#warning').text()"));

		page("sendType('section')");
		assertEquals("[エラー]再開セクションを指定してください", page("$('#result').text()"));

		// All resume boxes are ticked before sending, and the server must record S018 with the 101
		// position.
		page("$(\"input[name='resume[]']\").prop('checked', true); sendType('resume')");
		assertEquals("再開位置を更新しました", page("$('#result').text()"));
		assertTrue(serverHas("S0001 S018 101-NA-1"));

		page("sendType('QuestionStateToBeginning')");
		assertTrue(serverHas("S0001 S016 "));
		assertFalse(new File(SPK + "SR101_S0001_101.mp3").exists());
		// Resetting to the beginning moves both answers into REMODEL with a 14-digit timestamp
		// suffix and posts S016.
		assertEquals(2, new File(REMODEL).list((d, name) -> name.matches("SR10[12]_S0001_10[12]_\\d{14}\\.mp3")).length);
		assertEquals("録音ファイルがありません", page("$('#warning').text()"));
		// 次のスピーキングのログインは最初のインタビューから
		SPKExamManage manage = new SPKExamManage(new cbtSPKExam(""), "Login");
		assertEquals("", manage.login("S0001", "spk0001"));
		// After the reset, the next speaking login shows no interview as answered.
		assertFalse(manage.getInterviews().contains("\"answered\":\"1\""), manage.getInterviews());

		page("sendType('lock')");
		assertEquals("受験番号のロックを解除しました", page("$('#result').text()"));
		// Releasing the lock deletes the currentExam file.
		assertFalse(new File(RES + "currentExam").exists());
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendAnswerShowsYellowThenGreenAndSendsAnswersAndLogs() throws Exception {
		// 新しいプロセスと同じく、トークンはログイン時に試験状態に保存したもの
		SPKExamTestState ts = spk.loadTestState("S0001");
		ts.accessToken = cbtExamBase.accessToken;
		spk.saveTestState(ts);
		// The static token is cleared, so the page can only send if it takes the token saved in
		// the test state.
		cbtExamBase.accessToken = null;
		// The status dot shows yellow while sending, then green once it is done.
		open("/admexam/sendAnswer?sysCode=02", "color:yellow");
		waitFor("color:green");
		assertTrue(server.uploads.keySet().stream().anyMatch(key -> key.endsWith("/S0001.zip")));
		// The log zip name matches log_<14 digits>_S0001_…zip.
		assertTrue(server.uploads.keySet().stream().anyMatch(key -> key.matches(".*/log_\\d{14}_S0001_.*\\.zip")));
		assertTrue(serverHas("S0001 S019 ") && serverHas("S0001 S022 "));
		assertTrue(server.notifications.contains("examEnd S0001") && server.notifications.contains("dataSend S0001"));
		assertTrue(server.notifications.contains("flags S0001 true true"));
		// History entry "1" for S0001 must record a successful send.
		Map<String, Object> his = (Map<String, Object>) (Map<String, ?>) spk.readIfResults().get("S0001").get("result");
		assertEquals("true", ((Map<String, String>) his.get("1")).get("result"));
		assertFalse(new File(RES + "currentExam").exists());
		assertEquals("1", page("$('#finishBtn:visible').length"));
	}

	@Test
	void finishOnTheFirstScreenOfAProcessDeletesTheLockedExemptExamsContent() throws Exception {
		// 新しいプロセス: トークンと免除フラグはログイン時に試験状態に保存したもの
		SPKExamTestState ts = spk.loadTestState("S0001");
		ts.accessToken = cbtExamBase.accessToken;
		// The exemption flag in the state makes finishing delete the exam content, which cleanUp
		// copies back.
		ts.exemption_flag = true;
		spk.saveTestState(ts);
		cbtExamBase.accessToken = null;
		open("/admexam/sendAnswer?sysCode=02", "color:green");
		page("examFinish()");
		assertEquals("試験は終了しました", page("$('#finishMsg').text()"));
		assertTrue(serverHas("S0001 S021 "));
		assertFalse(new File("cbt/data/SPK01_desc.mp4").exists());
	}

	@Test
	void failedSendShowsTheRedDot() throws Exception {
		// 解答のzipが作れない
		new File(SPK + "S0001.zip").mkdirs();
		open("/admexam/sendAnswer?sysCode=02", "color:red");
		assertTrue(serverHas("S0001 S020 "));
	}

	@Test
	void ifResultsListsEveryStateAndResendAndRenotifyWork() throws Exception {
		SPKExamTestState sent = new SPKExamTestState("T0002", "SPK01", new ArrayList<HashMap<String, String>>(), "",
				"2026", "1", "", "", null, "");
		// T0002's state marks the data as sent and both notifications as done.
		sent.isExamDataSend = sent.exam_completion_api_notification = sent.data_trans_api_notification = true;
		new cbtSPKExam("T0002").saveTestState(sent);
		open("/admexam/IfResults", "T0002");
		assertEquals("送信エラー,再送,OK,NG,NG,再通知", row("S0001"));
		assertEquals("正常,再送,OK,OK,OK,", row("T0002"));
		assertEquals("false", page("$('#sendRetryAll').prop('disabled')"));

		page("retryNotify('S0001')");
		// Re-notifying sends the exam-end notice, but the data-transfer notice is refused because
		// S0001's data has not been sent.
		assertEquals("試験終了通知を正常に送信しました。[S0001]<br>データ転送通知API応答はデータ送信の前に送信できません。[S0001]",
				page("$('.message').html()"));
		assertEquals("送信エラー,再送,OK,OK,NG,再通知", row("S0001"));

		page("sendRetry('S0001')");
		assertEquals("再送に成功しました[S0001]", page("$('.message').html()"));
		// After a successful resend, S0001's resend button is gone and sendRetryAll becomes
		// disabled.
		assertEquals("正常,,OK,OK,OK,", row("S0001"));
		assertEquals("true", page("$('#sendRetryAll').prop('disabled')"));
	}

	// 行の送信結果・ボタン・通知の列
	String row(String examId) throws Exception {
		// Cells 2 to 7 of the candidate's row; a cell holding an input contributes its value, any
		// other cell its text.
		return page("$('tr:contains(" + examId + ") td').slice(1, 7).map(function() {"
				+ " return $(this).find('input').val() || $(this).text(); }).get().join(',')");
	}

	@Test
	void resendAllMessagesNameTheFailedAndTheMissingAnswers() throws Exception {
		candidate("ADM1", true);
		candidate("ADM2", false);
		// 解答のzipが作れない受験者(ADM2は録音なし)
		new File(SPK + "ADM1.zip").mkdirs();
		open("/admexam/IfResults", "ADM2");
		page("sendRetryAll()");
		assertEquals("以下のユーザーを除くすべてのユーザーのデータが正常に送信されました。 <br> [ADM1]<br> ADM2 : 回答ファイルが存在しません。",
				page("$('.message').html()"));
		page("sendRetryAll()");
		// A second try with nothing changed reports a resend error for the same candidates.
		assertEquals("再送エラーが発生しました。 <br> [ADM1]<br> ADM2 : 回答ファイルが存在しません。", page("$('.message').html()"));
		new File(SPK + "ADM1.zip").delete();
		candidate("ADM2", true);
		page("sendRetryAll()");
		assertEquals("すべてのユーザーのデータが正常に送信されました。", page("$('.message').html()"));
		// Once both can be sent, each gets an S104 line.
		assertTrue(serverHas("ADM1 S104 ") && serverHas("ADM2 S104 "));
	}

	@Test
	void srstabWithTheRightPasswordMovesOnToTheCompletionScreen() throws Exception {
		cbtAdmExam srstab = open("/admexam/srstab?examId=S0001&password=wrong&sysCode=02", "");
		// A wrong password is only visible in the log as login code E0001, and the window stays on
		// the same srstab exam.
		for (int i = 0; i < 300 && !spk.readFile(log(srstab)).contains("login Error.loginCode[E0001]"); i++) {
			Thread.sleep(100);
		}
		assertTrue(spk.readFile(log(srstab)).contains("login Error.loginCode[E0001]"));
		assertSame(srstab, exam());

		srstab = open("/admexam/srstab?examId=S0001&password=spk0001&sysCode=02", "color:");
		// A correct password leaves currTestSetId empty and moves on to sendAnswer with
		// sysCode=02.
		assertEquals("", srstab.currTestSetId);
		assertEquals("/admexam/sendAnswer?sysCode=02", exam().strMUrl);
		waitFor("color:green");
		// The password must never be written to the log.
		assertFalse(spk.readFile(log(srstab)).contains("spk0001"));
	}

	String log(cbtAdmExam adm) {
		// The exam's log thread is stopped before its file is read.
		adm.logThStop();
		return "cbt/applog/admexam_" + adm.getDateStr("yyyyMMdd") + "_S0001.log";
	}

	@Test
	void updeteResumePosGivesEachTestSetItsUpdate() throws Exception {
		List<String> calls = new ArrayList<String>();
		cbtAdmExam adm = new cbtAdmExam();
		// Records each resume value set; "9" is made to fail.
		adm.spkExam = new cbtSPKExam("S0001") {
			@Override
			public boolean setResumePos(String examId, String resumePos) {
				calls.add(resumePos);
				return !resumePos.equals("9");
			}
		};
		adm.currUserTSet = new ArrayList<String>(List.of("A", "B", "C"));
		adm.setStatus = new HashMap<String, Boolean>();
		Method upd = cbtAdmExam.class.getDeclaredMethod("updeteResumePos", String.class, String.class);
		upd.setAccessible(true);
		// "B-5": test set A before B gets AllCreation twice, B gets 5 twice, and C after it gets
		// AllDelete twice.
		assertEquals("再開位置を更新しました", upd.invoke(adm, "", "B-5"));
		assertEquals(List.of("AllCreation", "AllCreation", "5", "5", "AllDelete", "AllDelete"), calls);
		calls.clear();
		// Section B alone: A gets AllCreation, while B and C both get AllDelete.
		assertEquals("再開セクション位置を更新しました", upd.invoke(adm, "B", ""));
		assertEquals(List.of("AllCreation", "AllCreation", "AllDelete", "AllDelete", "AllDelete", "AllDelete"), calls);
		// "A-9" makes setResumePos fail, so the error text is returned.
		assertEquals("[エラー]再開位置の更新に失敗しました", upd.invoke(adm, "", "A-9"));
		assertEquals("[エラー]再開指定をしてください", upd.invoke(adm, "", ""));
	}

	@Test
	void makeResumeListSpansTheSectionAndOffersResumeFromTheSecondRow() throws Exception {
		cbtAdmExam adm = new cbtAdmExam();
		adm.setStatus = new HashMap<String, Boolean>();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(new HashMap<String, String>(Map.of("ansFlg", "1", "dispId", "", "checkFlg", "on", "dispName", "P1")));
		rows.add(new HashMap<String, String>(Map.of("ansFlg", "0", "dispId", "101", "checkFlg", "on", "dispName", "P2")));
		Method make = cbtAdmExam.class.getDeclaredMethod("makeResumeList", String.class, String.class, ArrayList.class);
		make.setAccessible(true);
		// The section cell spans both rows; the answered row shows 〇 with no checkbox, and the
		// next row offers resume value SPK01-101.
		assertEquals("<tr><th rowspan='2'>Speaking</th><td>P1</td><td>〇</td><td></td></tr>"
				+ "<tr><td>P2</td><td></td><td><input type='checkbox' name='resume[]' id='resume[]' value='SPK01-101'"
				+ " onchange='changeCheck(this);'/></td></tr>", make.invoke(adm, "Speaking", "SPK01", rows));
		assertFalse(adm.setStatus.get("SPK01"));
	}

	@Test
	void historySortsAndSurvivesTheFileRoundTrip() {
		cbtAdmExam adm = new cbtAdmExam();
		HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> ifRes = new HashMap<>();
		for (String id : new String[] { "A10", "B", "A2" }) {
			HashMap<String, HashMap<String, String>> his = new HashMap<String, HashMap<String, String>>();
			for (String no : new String[] { "10", "2" }) {
				// startTime ends in the length of the entry number, so "2" gets …:01 and "10" gets
				// …:02.
				his.put(no, new HashMap<String, String>(Map.of("result", "true", "className", "cbtSPKExam",
						"startTime", "2026-01-01 10:00:0" + no.length(), "endTime", "")));
			}
			ifRes.put(id, new HashMap<String, HashMap<String, HashMap<String, String>>>(Map.of("result", his)));
		}
		// With identical histories the ids are expected in the order B, A2, A10.
		assertEquals(List.of("B", "A2", "A10"), adm.sortIfRes(ifRes));
		assertEquals(List.of("2", "10"), adm.sortIfResHis(ifRes.get("B").get("result")));
		adm.makeIfResFile(ifRes);
		// Writing with makeIfResFile and reading back with readIfResults must give an equal map.
		assertEquals(ifRes, adm.readIfResults());
	}
}
