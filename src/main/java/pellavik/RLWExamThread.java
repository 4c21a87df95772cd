/*
 * Starts the RLW exam in a separate JVM running cbtWindow, passing the login id and password
 * URL-encoded in the start path, and sets a volatile flag once the attempt is over so other
 * threads can see it.
 */
package pellavik;

import cbtutil.CommonConstant;

import java.io.File;

/**
 * 管理画面からRLW試験を新しいプロセスで起動するスレッド
 */
class RLWExamThread extends Thread {
	public volatile boolean rlwStarted = false;
	private final cbtAdmExam admExam;
	private final String loginId;
	private final String password;

	RLWExamThread(String name, cbtAdmExam admExam, String loginId, String password) {
		super(name);
		this.admExam = admExam;
		this.loginId = loginId;
		this.password = password;
	}

	/**
	 * 同じJava・クラスパス・作業ディレクトリでcbtWindowを/lrwexam/index?examId=..&password=..で起動する
	 */
	@Override
	public void run() {
		try {
			new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), cbtWindow.class.getName(),
					"/lrwexam/index?examId=" + admExam.urlEncode(loginId) + "&password="
							+ admExam.urlEncode(password))
					.directory(new File(CommonConstant.APPLICATION_DIRECTORY)).inheritIO().start();
			admExam.writeLog("RLWExamThread started.[" + loginId + "]");
		} catch (Throwable e) {
			admExam.writeLog(e);
		}
		// Set after success and after a caught failure alike, so it signals that the launch
		// attempt finished, not that the child process runs.
		rlwStarted = true;
	}
}
