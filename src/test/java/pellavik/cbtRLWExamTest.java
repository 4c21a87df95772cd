/*
 * Runs the RLW exam against the local server from FxTestUtil.startServer: login from a start URL,
 * the hand-over from the admin side, sending stored answers, and rebuilding answers, the resume
 * item and questionnaire answers from the answer files. Those files sit under the application's
 * testResults folder and outlive a test, so each test first deletes both answer files and
 * currentExam. Page state is read as element text through jQuery, on the FX thread.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cbtutil.CommonConstant;
import javafx.scene.web.WebView;

// RLW試験(stubs/server/candidates.txtの受験者R0001、テストセットRTS1)
class cbtRLWExamTest {
	static final String RES = CommonConstant.APPLICATION_DIRECTORY + "/cbt/testResults/";
	static final String ANS = RES + "lrwexam/R0001_ans";
	static final String QANS = RES + "lrwexam/R0001_qans";
	/**
	 * Built with no page; the tests use it for file helpers and as the base handed to
	 * RLWExamManage.
	 */
	final cbtRLWExam base = new cbtRLWExam("R0001", "", null, "");

	// 解答1件(解答ファイルの1レコード)
	static String ans(String itemId, String massId, String tSetId, String qNo, String answer, String upd) {
		// Each record ends in a comma, so concatenated calls make a whole answer file of
		// comma-separated records.
		return "examId=R0001&itemId=" + itemId + "&answer=" + answer + "&answerTime=30&regType=0&buttonType=0"
				+ "&testSetId=" + tSetId + "&massItemId=" + massId + "&questionNo=" + qNo
				+ "&part=1&current=1&parameter=2&ictFlg=0&dummyFlg=0&insertDate=2026-01-01 10:00:00&updateDate=" + upd
				+ ",";
	}

	@BeforeAll
	static void server() throws Exception {
		FxTestUtil.startServer();
	}

	@BeforeEach
	void clean() {
		new File(ANS).delete();
		new File(QANS).delete();
		new File(RES + "currentExam").delete();
	}

	// 開始URLでページを開き、ログインの結果がページに出るまで待つ
	static cbtRLWExam open(String url) throws Exception {
		cbtRLWExam exam = FxTestUtil.onFx(() -> new cbtRLWExam(url, new WebView(), "", "", null, ""));
		// Polls every 100 ms for up to 30 s until the page shows either the logged-in exam id or a
		// login error; on time-out it returns anyway and the caller's asserts fail.
		for (int i = 0; i < 300 && text(exam, "examIdView").equals("") && text(exam, "loginErr").equals(""); i++) {
			Thread.sleep(100);
		}
		return exam;
	}

	static String text(cbtRLWExam exam, String id) throws Exception {
		// executeScript has to run on the FX thread; the window.$ check gives '' before jQuery is
		// loaded, so polling during page load still gets a string.
		return FxTestUtil.onFx(() -> (String) exam.engine.executeScript("window.$ ? $('#" + id + "').text() : ''"));
	}

	@Test
	void adminHandOverStartsTheRLWWindowForTheCandidate() throws Exception {
		RLWExamThread th = new RLWExamThread("RLWExamStart", new cbtAdmExam(), "R0001", "pass0001");
		th.start();
		th.join(10000);
		assertTrue(th.rlwStarted);
		try {
			// Waits up to 600 × 100 ms = 60 s for currentExam, whose line joins the exam id with
			// the candidate's test set, apply id, year and kaiji.
			for (int i = 0; i < 600 && !base.isFile(RES + "currentExam"); i++) {
				Thread.sleep(100);
			}
			assertEquals("examId=R0001&testSetId=RTS1&applyId=A0101&year=2026&kaiji=1",
					base.readFile(RES + "currentExam"));
		} finally {
			// The hand-over leaves the exam window running as a child process of this JVM; it is
			// found by the start URL in its arguments and destroyed even when an assert fails.
			ProcessHandle.current().children()
					.filter(p -> String.join(" ", p.info().arguments().orElse(new String[0])).contains("/lrwexam/index"))
					.forEach(ProcessHandle::destroy);
		}
	}

	@Test
	void startUrlLogsInAndAWrongPasswordShowsTheLoginMessage() throws Exception {
		// A wrong password shows the text for code E0001 and must not write currentExam.
		cbtRLWExam exam = open("/lrwexam/index?examId=R0001&password=wrong");
		assertEquals(exam.getLoginErrMess("E0001"), text(exam, "loginErr"));
		assertTrue(!base.isFile(RES + "currentExam"));
		exam = open("/lrwexam/index?examId=R0001&password=pass0001");
		assertEquals("R0001", text(exam, "examIdView"));
		assertEquals("examId=R0001&testSetId=RTS1&applyId=A0101&year=2026&kaiji=1",
				base.readFile(RES + "currentExam"));
	}

	@Test
	void sectionDataOfTheCurrentTestSetShows() throws Exception {
		cbtRLWExam exam = open("/lrwexam/index?examId=R0001&password=pass0001");
		assertEquals("リーディング", text(exam, "sectionName"));
		assertEquals("30", text(exam, "sectionTime"));
		assertEquals("2", text(exam, "itemCount"));
	}

	@Test
	void sendPostsEachAnswerOfTheEarlierSession() throws Exception {
		// The list collects posts from every test on the same server, so it is cleared before this
		// test counts.
		List<Map<String, String>> stored = FxTestUtil.startServer().rlwAnswers;
		stored.clear();
		// Only two of these three records are expected to be posted, because the questionNo 0
		// record with an empty answer is left out; each post also carries the login password as
		// rlwpassword.
		base.writeFile(ANS, false, ans("R01A000011", "R01A000010", "RTS1", "1", "2", "2026-01-01 10:00:30")
				+ ans("R01A000010", "R01A000010", "RTS1", "0", "", "2026-01-01 10:00:30")
				+ ans("R01A000021", "R01A000020", "RTS1", "2", "4", "2026-01-01 10:01:00"));
		cbtRLWExam exam = open("/lrwexam/index?examId=R0001&password=pass0001");
		FxTestUtil.onFx(() -> exam.engine.executeScript("sendAns()"));
		assertEquals("解答を送信しました", text(exam, "sendResult"));
		assertEquals(2, stored.size());
		assertEquals("R01A000011", stored.get(0).get("itemId"));
		assertEquals("4", stored.get(1).get("answer"));
		assertEquals("pass0001", stored.get(1).get("rlwpassword"));
	}

	@Test
	void answersAndTheResumeItemAreRestoredAndAnEndedExamClearsTheTestSet() throws Exception {
		// 更新日時が最大の解答が再開位置(同時刻は後の解答)
		base.writeFile(ANS, false, ans("R01A000011", "R01A000010", "RTS1", "1", "2", "2026-01-01 10:02:00")
				+ ans("R01A000021", "R01A000020", "RTS1", "2", "3", "2026-01-01 10:01:00")
				+ ans("R02A000031", "R02A000030", "RTS1", "3", "1", "2026-01-01 10:02:00"));
		RLWExamManage mng = new RLWExamManage("R0001", base);
		assertEquals(List.of("R01A000011", "R01A000021", "R02A000031"), mng.ansMng.ansList);
		assertEquals("3", mng.ansMng.ansDList.get("R01A000021").answer);
		assertEquals("R02A000031", mng.ansMng.restItem);
		assertEquals("R02A000030", mng.ansMng.restMass);
		assertEquals(List.of("RTS1"), mng.ansMng.ansSetIdList);
		// Mass ids are grouped under "R01", the first three characters of their item ids.
		assertEquals(List.of("R01A000010", "R01A000020"), mng.ansMng.tResAnsList.get("R01"));
		// 試験終了の解答が最後ならログインしてもテストセットは空
		base.writeFile(ANS, true, "examId=R0001&itemId=examEnd&regType=0&questionNo=0&updateDate=2026-01-01 10:03:00,");
		// chkLogin gives "" for the correct password, yet currentExam is written with an empty
		// testSetId.
		assertEquals("", new RLWExamManage(base).chkLogin("R0001", "pass0001"));
		assertEquals("examId=R0001&testSetId=&applyId=A0101&year=2026&kaiji=1", base.readFile(RES + "currentExam"));
	}

	@Test
	void allDeleteCutsTheAnswersFromTheTestSetOn() {
		String other = ans("L01A000011", "L01A000010", "LTS0", "1", "1", "2026-01-01 09:00:00");
		base.writeFile(ANS, false, other + ans("R01A000011", "R01A000010", "RTS1", "1", "2", "2026-01-01 10:00:00"));
		RLWExamManage mng = new RLWExamManage("R0001", base);
		// The RTS1 record is removed and the earlier LTS0 record stays byte for byte.
		assertTrue(mng.setResumePos("R0001", "RTS1-AllDelete"));
		assertEquals(other, base.readFile(ANS));
		// 解答の無いテストセットは変更なし
		base.writeFile(ANS, false, other);
		// With no RTS1 answers the call still reports true and leaves the file untouched.
		assertTrue(new RLWExamManage("R0001", base).setResumePos("R0001", "RTS1-AllDelete"));
		assertEquals(other, base.readFile(ANS));
	}

	@Test
	void questionnaireAnswersOfElevenItemsAreRestoredAndACheckboxAnswerIsKept() {
		// Eleven items bring in index 10, so item[1] and item[10] must not be confused when the
		// flat item[i][field] keys are parsed.
		String q = "examId=R0001&regType=0";
		for (int i = 0; i < 11; i++) {
			q += "&item[" + i + "][itemId]=Q" + i + "&item[" + i + "][testSetId]=QTS1&item[" + i + "][sectionId]=Q"
					+ "&item[" + i + "][questionNo]=" + (i + 1) + "&item[" + i + "][answer]=" + (i + 1);
		}
		base.writeFile(QANS, false, q + "&dummyFlg=0&insertDate=2026-01-01 10:00:00&updateDate=2026-01-01 10:00:00");
		RLWExamManage.answerManage.ansQuestData qAns = new RLWExamManage("R0001", base).ansMng.qAns;
		assertEquals(11, qAns.itemData.size());
		for (int i = 0; i < 11; i++) {
			assertEquals((i + 1) + "", qAns.getItemAnswer("Q" + i), "Q" + i);
		}
		// A key ending in [] replaces Q3's answer, 4 here, with 2.
		qAns.update("Q3[]=2", false);
		assertEquals("2", qAns.getItemAnswer("Q3"));
	}

	@Test
	void examStatusByStatusCode() {
		RLWExamManage mng = new RLWExamManage(base);
		String[][] cases = { { null, "00" }, { "S001", "00" }, { "S011", "10" }, { "S007", "20" }, { "S019", "20" },
				{ "S023", "20" } };
		for (String[] c : cases) {
			// statusCode is static on cbtExamBase, so the manager reads the value set here.
			cbtExamBase.statusCode = c[0];
			assertEquals(c[1], mng.getExamStatus(), c[0]);
		}
		// Reset so that later tests do not inherit S023.
		cbtExamBase.statusCode = null;
	}
}
