package pellavik;

import java.util.HashMap;

/**
 * スピーキング試験ページ(window.SPKManage)とJavaの橋渡し
 */
public class SPKExamManage {
	private static final String TODO = "The speaking exam: SPKExamManage, the speaking page, native video, recording and the merge thread";

	public static boolean previousMergeError = false;
	public static HashMap<String, ThreadInfo> errorThreadInfo = new HashMap<String, ThreadInfo>();

	public cbtSPKExam cExam;
	public boolean infoLevelErrorFlag = false;
	public boolean altCtrlCFlag = false;

	public SPKExamManage(cbtSPKExam cExam, String startPageName) {
		this.cExam = cExam;
	}

	public void releaseNativeVideo() {
		throw new UnsupportedOperationException(TODO);
	}

	public void stopMicCheck() {
		throw new UnsupportedOperationException(TODO);
	}

	public void stopRecordSound(int keep) {
		throw new UnsupportedOperationException(TODO);
	}

	public void saveThreadState(ThreadInfo threadInfo) {
		throw new UnsupportedOperationException(TODO);
	}

	public String getTempFileName(java.io.File file) {
		throw new UnsupportedOperationException(TODO);
	}

	public String getElementPartNum(String interviewId, String loginId) {
		return cExam.getElementPartNum(interviewId, loginId);
	}

	public void saveExamStatus(String loginId, String bookletName, String year, String kaiji,
			String interviewElementPart, String statusCode, String infoLevelErrorFlag) {
		cExam.saveExamStatus(loginId, bookletName, year, kaiji, interviewElementPart, statusCode, infoLevelErrorFlag);
	}

	public void logException(Throwable e) {
		cExam.logException(e);
	}
}
