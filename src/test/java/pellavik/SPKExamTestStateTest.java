/*
 * Tests SPKExamTestState without a server. One test covers the rule for marking interviews
 * answered, the other the zip built for upload. The zip test writes into the answer directory from
 * cbtSPKExam.makeAnsBaseDir for candidate Z0001 and deletes its files afterwards.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

// スピーキング試験の試験状態: 回答済みの規則と解答zip
class SPKExamTestStateTest {
	static HashMap<String, String> interview(String id) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("interview_id", id);
		// part_num is the id without its first two characters, so "101" gives "1".
		row.put("part_num", id.substring(2));
		return row;
	}

	@Test
	void answeredMarksUpToTheInterviewAndClearsTheRest() {
		ArrayList<HashMap<String, String>> interviews = new ArrayList<HashMap<String, String>>();
		for (String id : new String[] { "101", "102", "103" }) {
			interviews.add(interview(id));
		}
		SPKExamTestState ts = new SPKExamTestState("Z0001", "B", interviews, "", "", "", "", "", null, "");
		cbtSPKExam exam = new cbtSPKExam("Z0001");
		// Answering 103 marks all three rows; answering 102 afterwards keeps rows up to 102 and
		// resets 103 to "0".
		ts.answered("103", exam, false);
		ts.answered("102", exam, false);
		assertEquals("1", ts.detail.get(0).get("answered"));
		assertEquals("1", ts.detail.get(1).get("answered"));
		assertEquals("0", ts.detail.get(2).get("answered"));
	}

	@Test
	void zipHoldsOnlyTheCandidatesAnswerRecordings() throws Exception {
		cbtSPKExam exam = new cbtSPKExam("Z0001");
		String dir = exam.makeAnsBaseDir();
		new File(dir).mkdirs();
		// Only the first name is an mp3 of exactly Z0001; the second has a longer id sharing the
		// prefix, the third is a WAV and the fourth is the state file.
		String[] names = { "SR101_Z0001_101.mp3", "SR101_Z00011_101.mp3", "SR101_Z0001_101.wav", "state_Z0001" };
		for (String name : names) {
			Files.write(new File(dir + name).toPath(), name.getBytes());
		}
		SPKExamTestState ts = new SPKExamTestState("Z0001", "B", new ArrayList<HashMap<String, String>>(), "", "",
				"", "", "", null, "");
		// The zip path is the answer directory plus the candidate id and ".zip".
		assertEquals(dir + "Z0001.zip", ts.zipFilePath(exam, "Z0001"));
		assertTrue(ts.createZipForUpload(exam, "Z0001"));
		try (ZipFile zip = new ZipFile(ts.zipFilePath(exam, "Z0001"))) {
			assertEquals(1, zip.size());
			assertEquals("SR101_Z0001_101.mp3", zip.entries().nextElement().getName());
		}
		for (String name : names) {
			new File(dir + name).delete();
		}
		new File(ts.zipFilePath(exam, "Z0001")).delete();
		// With no recordings left, createZipForUpload returns false.
		assertFalse(ts.createZipForUpload(exam, "Z0001"));
	}
}
