/*
 * Checks how cbtSPKExam lists interviews from a script JSON in its test set folder, how it marks
 * resume positions from the status saved on the server, and how it splits start-URL query pairs.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import javafx.scene.web.WebView;

// スピーキング試験の問題セット(stubsの問題セットSPK01)と再開位置
class cbtSPKExamTest {
	@Test
	void interviewsAreReadFromTheScriptJsonUpToTheFirstGap() throws Exception {
		cbtSPKExam exam = new cbtSPKExam("Z0001");
		File script = new File(exam.ifDir + "testset/SR_script_element_ZT1.txt");
		// The keys "0", "1" and "3" leave a gap at "2", so reading stops there and interview 204
		// is not returned, giving 2 rows; part_no comes back as part_num, and a missing
		// is_warmuptype comes back as "".
		Files.write(script.toPath(), ("{\"BZ\":{\"0\":{\"201\":{\"record_file_name\":\"R1\",\"part_name\":\"P1\","
				+ "\"part_no\":\"1\",\"is_recording\":\"1\"}},\"1\":{\"202\":{\"part_no\":\"2\",\"is_warmuptype\":\"1\"}},"
				+ "\"3\":{\"204\":{\"part_no\":\"4\"}}}}").getBytes());
		ArrayList<HashMap<String, String>> rows = exam.getBookletInterviews("ZT1");
		script.delete();
		assertEquals(2, rows.size());
		assertEquals("BZ", rows.get(0).get("booklet_id"));
		assertEquals("201", rows.get(0).get("interview_id"));
		assertEquals("R1", rows.get(0).get("record_file_name"));
		assertEquals("1", rows.get(0).get("part_num"));
		assertEquals("", rows.get(0).get("is_warmuptype"));
		assertEquals("1", rows.get(1).get("is_warmuptype"));
		// A test set with no script file gives null, not an empty list.
		assertEquals(null, exam.getBookletInterviews("ZT-missing"));
	}

	@Test
	void resumeListMarksInterviewsUpToTheServersOne() throws Exception {
		FxTestUtil.startServer();
		cbtSPKExam exam = new cbtSPKExam("Z0002");
		// With status S010 at "101-NA-1", row 0, which comes before interview 101, is marked
		// answered ("1"), while 101 itself stays open with its id and part title; a candidate with
		// no saved status gets "0" on row 0.
		exam.saveExamStatus("Z0002", "SPK01", "2026", "1", "101-NA-1", "S010", "false");
		ArrayList<HashMap<String, String>> rows = exam.getResumePosList("Z0002", "SPK01", "", "", "");
		assertEquals("1", rows.get(0).get("ansFlg"));
		assertEquals("", rows.get(0).get("dispId"));
		assertEquals("0", rows.get(1).get("ansFlg"));
		assertEquals("101", rows.get(1).get("dispId"));
		assertEquals("Part 2: Describe your town", rows.get(1).get("dispName"));
		rows = new cbtSPKExam("Z0003").getResumePosList("Z0003", "SPK01", "", "", "");
		assertEquals("0", rows.get(0).get("ansFlg"));
	}

	@Test
	void startUrlPairsWithoutAValueAreKeptEmpty() throws Exception {
		FxTestUtil.onFx(() -> {
			cbtSPKExam exam = new cbtSPKExam("/spkExam/index?a=&b", new WebView(), "Z0004", "", null, null);
			// The query is split when the exam is built, so cancelling the page load leaves it
			// intact; "a=" and a bare "b" both give an empty string.
			exam.engine.getLoadWorker().cancel();
			assertEquals("", exam.initialParams.get("a"));
			assertEquals("", exam.initialParams.get("b"));
			return null;
		});
	}
}
