/*
 * Keeps one speaking-exam candidate's state: login and booklet identifiers, the password, flags
 * about notifications, data sending and audio errors, and a detail list with one row per
 * interview. The constructor copies each interview map into detail and adds answered and
 * replay_click_count set to "0". answered then marks rows by their position in detail and can
 * report the status through cbtSPKExam.saveExamStatus. createZipForUpload packs the candidate's
 * mp3 answers from the exam's answer directory into the file named by zipFilePath.
 */
package pellavik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * スピーキング試験の受験者ごとの試験状態(cbt/testResults/spkexam/state_<id>に保存)
 */
public class SPKExamTestState implements Serializable {
	/**
	 * Fixed so that serialized states stay readable after compatible field changes; changing it
	 * makes earlier saved states fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String login_id;
	public String booklet_name;
	public String booklet_id;
	public String year;
	public String kaiji;
	public String apply_id;
	public String test_date;
	public String created_at;
	public String ended_at;
	// Base64のパスワード
	public String password;
	public String accessToken;
	public String exam_center_id;
	public boolean exemption_flag = false;
	// インタビューごとの行(interview_id, part_num, answered, replay_click_count, ...)
	public ArrayList<HashMap<String, String>> detail = new ArrayList<HashMap<String, String>>();

	public boolean exam_completion_api_notification = false;
	public boolean data_trans_api_notification = false;
	public boolean isExamDataSend = false;
	public boolean dataSendInCall = false;
	public int resend_flag = 0;
	public boolean is_audio_error_occure = false;
	public String question_on_error_occure = null;
	public boolean questionStateToBeginningClicked = false;

	public SPKExamTestState(String login_id, String booklet_name, ArrayList<HashMap<String, String>> interviews,
			String test_date, String year, String kaiji, String apply_id, String created_at, String ended_at,
			String password) {
		this.login_id = login_id;
		this.booklet_name = booklet_name;
		this.test_date = test_date;
		this.year = year;
		this.kaiji = kaiji;
		this.apply_id = apply_id;
		this.created_at = created_at;
		this.ended_at = ended_at;
		this.password = password;
		for (HashMap<String, String> interview : interviews) {
			// A copy, so the caller's interview maps do not gain the answered and
			// replay_click_count keys.
			HashMap<String, String> row = new HashMap<String, String>(interview);
			row.put("answered", "0");
			row.put("replay_click_count", "0");
			detail.add(row);
			// Overwritten on each row, so it ends as the last interview's booklet_id, or stays
			// null for an empty list.
			booklet_id = interview.get("booklet_id");
		}
	}

	/**
	 * 指定インタビューまでを回答済み、それ以降を未回答にする。notifyの場合はS010を送る
	 */
	public void answered(String interviewId, cbtSPKExam exam, boolean notify) {
		boolean after = false;
		String part_num = null;
		for (HashMap<String, String> interview : detail) {
			// Rows up to and including the matching interview get "1" and later rows get "0": ids
			// A, B, C with interviewId B give 1, 1, 0, and with no match all rows become "1".
			interview.put("answered", after ? "0" : "1");
			if (interview.get("interview_id").equals(interviewId)) {
				after = true;
				part_num = interview.get("part_num");
			}
		}
		if (notify) {
			// The status text is "<interviewId>-NA-<part_num>"; when no row matched, part_num is
			// null and appears as "null".
			exam.saveExamStatus(login_id, booklet_name, year, kaiji, interviewId + "-NA-" + part_num, "S010", "false");
		}
	}

	/**
	 * 解答アップロード用zipのパス
	 */
	public String zipFilePath(cbtSPKExam exam, String examId) {
		return exam.makeAnsBaseDir() + examId + ".zip";
	}

	/**
	 * 受験者の解答録音(名前に_<examId>_を含むmp3)をzipにする。録音が無い場合はfalse
	 */
	public boolean createZipForUpload(cbtSPKExam exam, String examId) {
		// listFiles returns null when the directory is missing; the ".mp3" suffix keeps the zip
		// written to the same directory out of the list.
		File[] files = new File(exam.makeAnsBaseDir())
				.listFiles((dir, name) -> name.contains("_" + examId + "_") && name.endsWith(".mp3"));
		if (files == null || files.length == 0) {
			return false;
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath(exam, examId)))) {
			byte[] buf = new byte[2048];
			for (File f : files) {
				// Entries use bare file names, so the archive is flat.
				zos.putNextEntry(new ZipEntry(f.getName()));
				try (FileInputStream fis = new FileInputStream(f)) {
					int readBytes;
					while ((readBytes = fis.read(buf)) != -1) {
						zos.write(buf, 0, readBytes);
					}
				}
			}
			return true;
		} catch (Exception e) {
			exam.writeLog("createZipForUpload:" + e);
			return false;
		}
	}
}
