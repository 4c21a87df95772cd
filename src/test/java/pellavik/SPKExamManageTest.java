/*
 * Drives SPKExamManage for candidate S0001 against the running ExamServer and the real cbt
 * directories under the working directory. Before each test S0001's answer and temporary recording
 * files are deleted and a new manager is built, so no test sees another's files. Server-side
 * effects are checked through the status lines the server records as "<candidate> <status code>
 * <detail>". The recording tests poll, because uploads and merges run on background threads.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ExamServer;

// スピーキング試験ページの呼び出し(受験者S0001、問題セットSPK01、マイクはstubsのトーン)
class SPKExamManageTest {
	static final String ansDir = "cbt/testResults/spkexam/";
	static final String tmpDir = "cbt/applog/tmprecording/";
	ExamServer server;
	SPKExamManage manage;

	@BeforeEach
	void fresh() throws Exception {
		server = FxTestUtil.startServer();
		for (String dir : new String[] { ansDir, tmpDir }) {
			// listFiles returns null when the directory does not exist yet, hence the null check
			// in the loop.
			File[] files = new File(dir).listFiles((d, name) -> name.contains("S0001"));
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		manage = new SPKExamManage(new cbtSPKExam(""), "Login");
	}

	boolean serverHas(String line) {
		synchronized (server) {
			// The log is copied under the server's lock so it is not read while the server thread
			// appends to it.
			return new ArrayList<String>(server.statusLog).contains(line);
		}
	}

	@Test
	void loginAcceptedAndRefused() {
		assertEquals("login id or password is wrong", manage.login("S0001", "wrong"));
		// A refused login must not create a state file.
		assertFalse(new File(ansDir + "state_S0001").exists());
		assertEquals("", manage.login("S0001", "spk0001"));
		SPKExamTestState ts = manage.cExam.loadTestState("S0001");
		assertEquals("SPK01", ts.booklet_name);
		// The state keeps the password Base64-encoded.
		assertEquals("spk0001", ZipUtil.decodeBase64Str(ts.password));
		assertTrue(serverHas("S0001 S001 "));
	}

	@Test
	void takesAreMergedIntoOneEncryptedAnswer() throws Exception {
		manage.login("S0001", "spk0001");
		assertTrue(manage.startRecordSound("101"));
		Thread.sleep(500);
		// A second start on interview 101 without a stop begins a second take of the same
		// interview.
		assertTrue(manage.startRecordSound("101"));
		Thread.sleep(500);
		manage.stopRecordSound(1);
		manage.startRecordSound("102");
		Thread.sleep(500);
		manage.stopRecordSound(1);
		// Polls up to 300 × 100 ms, so 30 seconds, for both S011 lines posted by the background
		// merges.
		for (int i = 0; i < 300 && !(serverHas("S0001 S011 101-NA-1") && serverHas("S0001 S011 102-NA-2")); i++) {
			Thread.sleep(100);
		}
		assertTrue(serverHas("S0001 S011 101-NA-1") && serverHas("S0001 S011 102-NA-2"));
		String[] answers = new File(ansDir).list((d, name) -> name.contains("S0001"));
		Arrays.sort(answers);
		// After merging, only one answer per interview and the state file remain; the _TEMP take
		// files are gone.
		assertEquals("[SR101_S0001_101.mp3, SR102_S0001_102.mp3, state_S0001]", Arrays.toString(answers));
		// 2テイクと間のクリップ(約1.4秒、160kbps)を暗号化したmp3
		byte[] plain = cbtExamCrypt.decbycbc(Files.readAllBytes(new File(ansDir + "SR101_S0001_101.mp3").toPath()));
		// 1.4 s × 160 kbit/s ÷ 8 is about 28 000 bytes, so 20 000 leaves room for encoder
		// variation.
		assertTrue(plain.length > 20000, "merged " + plain.length);
		// An "ID3" header at the start of the decrypted bytes shows the content is an mp3.
		assertEquals("ID3", new String(plain, 0, 3));
		// テイクのmp3とWAVはtmprecordingへ(暗号化済み)
		assertEquals(2, new File(tmpDir).list((d, name) -> name.matches("SR101_S0001_101_\\d+\\.mp3")).length);
		assertEquals(1, new File(tmpDir).list((d, name) -> name.matches("SR102_S0001_102_\\d+\\.mp3")).length);
		File[] wavs = new File(tmpDir).listFiles((d, name) -> name.startsWith("101_S0001_") && name.endsWith(".wav"));
		assertEquals(2, wavs.length);
		// The WAV lacks its "RIFF" header on disk, so it was stored encrypted.
		assertNotEquals("RIFF", new String(Files.readAllBytes(wavs[0].toPath()), 0, 4));
	}

	// 1テイクの設問: テイクがない場合は再試行して失敗を残す。コピー後の失敗の再試行、名前に"@@"がある場合も解答を1回だけ暗号化する
	@Test
	void singleTakeIsRetriedAndEncryptedOnce() throws Exception {
		manage.login("S0001", "spk0001");
		// errorThreadInfo is static and shared by every manager, so it is cleared before each
		// expectation.
		SPKExamManage.errorThreadInfo.clear();
		// No _TEMP take exists for 102, so the merge is expected to leave a failure entry keyed by
		// the thread prefix and answer name.
		merge(manage, "SR102_S0001_102");
		assertTrue(SPKExamManage.errorThreadInfo.containsKey("MeargeFileThread##SR102_S0001_102"));
		SPKExamManage.errorThreadInfo.clear();
		// The first getElementPartNum call throws, imitating a failure after the take was copied,
		// so the retry must not encrypt the answer a second time.
		SPKExamManage failOnce = new SPKExamManage(manage.cExam, "Login") {
			int calls = 0;

			@Override
			public String getElementPartNum(String interviewId, String loginId) {
				if (calls++ == 0) {
					throw new IllegalStateException("status not saved");
				}
				return super.getElementPartNum(interviewId, loginId);
			}
		};
		for (String name : new String[] { "SR101_S0001_101", "@@SR103_S0001_103" }) {
			Files.write(new File(ansDir + name + "_TEMP1.mp3").toPath(), "take".getBytes());
			merge(name.startsWith("@@") ? manage : failOnce, name);
			// Decrypting once yields the plain "take", which would not hold if the answer had been
			// encrypted twice.
			assertEquals("take", new String(cbtExamCrypt.decbycbc(Files.readAllBytes(new File(ansDir + name + ".mp3").toPath()))));
			assertTrue(new File(tmpDir + name + "_1.mp3").exists());
		}
		assertTrue(SPKExamManage.errorThreadInfo.isEmpty());
	}

	void merge(SPKExamManage m, String name) throws Exception {
		Thread th = new MergeFileThread(m, "MeargeFileThread_" + System.currentTimeMillis(), ansDir + "##" + name + ".mp3",
				new File(ansDir + "##" + name + ".mp3"), "S0001", "101", "SPK01", "", "", "", "101", "NA");
		th.start();
		// join waits at most 20 seconds, so a hung merge shows up as failed assertions rather than
		// a stuck test.
		th.join(20000);
	}

	@Test
	void answeredInterviewIsKeptAndReported() {
		manage.login("S0001", "spk0001");
		manage.answered("101");
		SPKExamTestState ts = manage.cExam.loadTestState("S0001");
		// Answering 101 marks only the first interview row.
		assertEquals("1", ts.detail.get(0).get("answered"));
		assertEquals("0", ts.detail.get(1).get("answered"));
		assertTrue(serverHas("S0001 S010 101-NA-1"));
	}

	@Test
	void endGoesToTheAnswerSending() {
		manage.login("S0001", "spk0001");
		manage.endExam();
		// endExam sets status S007 and leaves a pending redirect to the answer-sending page, which
		// cbtWindow.execRedirect would open.
		assertEquals("S007", cbtExamBase.statusCode);
		assertEquals("/admexam/sendAnswer", cbtExamBase.strRedirectUrl);
		assertEquals("sysCode=02", cbtExamBase.strRedirectParam);
		assertTrue(serverHas("S0001 S007 "));
	}
}
