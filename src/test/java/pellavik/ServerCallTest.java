/*
 * Calls the exam server's APIs through cbtSPKExam and cbtAdmExam against ExamServer: login lookup,
 * saving and reading exam status, the data-sent notification and the resend flags. Some tests
 * first set the static cbtExamBase.accessToken to a value the server never issued, then expect the
 * call to succeed and the token to be replaced.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// サーバー呼び出し(stubs/server/candidates.txtの受験者T0001、resend.txtのT0002)
class ServerCallTest {
	@BeforeAll
	static void server() throws Exception {
		FxTestUtil.startServer();
	}

	@Test
	void loginAcceptedAndRefused() {
		cbtSPKExam exam = new cbtSPKExam("T0001");
		HashMap<String, Object> info = exam.getSpkExamUserInfo("T0001", "pass0001");
		// An accepted login answers result "1" with the candidate's exam set id.
		assertEquals("1", info.get("result"));
		assertEquals("SRT1", info.get("exam_set_id"));
		info = exam.getSpkExamUserInfo("T0001", "wrong");
		assertEquals("0", info.get("result"));
		// A wrong password answers result "0" with login code E0001.
		assertEquals("E0001", info.get("loginCode"));
	}

	@Test
	void savedStatusIsReadBackAndARefusedTokenIsRenewed() {
		cbtSPKExam exam = new cbtSPKExam("T0001");
		cbtExamBase.accessToken = "not-issued";
		// The refused token must be renewed before the status is saved; getExamStatus then returns
		// the detail and status code and also sets the static statusCode.
		exam.saveExamStatus("T0001", "SRTX", "2026", "1", "102-NA-2", "S011", "false");
		assertNotEquals("not-issued", cbtExamBase.accessToken);
		assertArrayEquals(new String[] { "102-NA-2", "S011" }, exam.getExamStatus("T0001", "SRTX"));
		assertEquals("S011", cbtExamBase.statusCode);
		// An unknown candidate gives "NA" for both values.
		assertArrayEquals(new String[] { "NA", "NA" }, exam.getExamStatus("T0009", "SRTX"));
		cbtExamBase.accessToken = "not-issued";
		// Saving through cbtAdmExam writes the same record that the speaking exam reads back.
		new cbtAdmExam().saveExamStatus("T0001", "SRTX", "2026", "1", "102-NA-3", "S012", "false");
		assertArrayEquals(new String[] { "102-NA-3", "S012" }, exam.getExamStatus("T0001", "SRTX"));
	}

	@Test
	void dataSentNotificationAfterTheExamEndOne() {
		SPKExamTestState ts = new SPKExamTestState("T0001", "SRT1", new ArrayList<HashMap<String, String>>(), "", "2026",
				"1", "", "", null, "");
		// The exam-end notification is marked as done, so the data-sent notification may follow
		// it.
		ts.exam_completion_api_notification = true;
		assertTrue(new cbtSPKExam("T0001").sendResultSendNotificationToLoginAPI(ts));
	}

	@Test
	void resendFlagsAfterARefusedToken() {
		cbtExamBase.accessToken = "not-issued";
		// The server's resend list is expected to hold T0002 even though the call started with a
		// refused token.
		assertTrue(new cbtAdmExam().getAnswerDataResendFlagOnExamIdList().contains("T0002"));
		assertNotEquals("not-issued", cbtExamBase.accessToken);
	}
}
