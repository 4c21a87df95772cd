package pellavik;

/**
 * 管理画面からRLW試験を新しいプロセスで起動するスレッド
 */
class RLWExamThread extends Thread {
	public volatile boolean rlwStarted = false;

	RLWExamThread(String name, cbtAdmExam admExam, String loginId, String password) {
		super(name);
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException(
				"The RLW exam: cbtRLWExam's window, its page, and the hand-over from the admin screen");
	}
}
