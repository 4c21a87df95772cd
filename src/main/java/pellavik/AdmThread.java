/*
 * Runs the exam object's answer submission off the calling thread; any Throwable is logged and
 * counted as failure, so strMVal is still set afterwards.
 */
package pellavik;

/**
 * 管理画面の解答送信スレッド。終わるとstrMValに"ok"か"ng"を入れる
 */
class AdmThread extends Thread {
	private final cbtAdmExam admExam;

	AdmThread(String name, cbtAdmExam admExam) {
		super(name);
		this.admExam = admExam;
	}

	@Override
	public void run() {
		boolean bRet = false;
		try {
			bRet = admExam.sendExamAnswer();
		} catch (Throwable e) {
			admExam.logException(e);
		}
		admExam.strMVal = bRet ? "ok" : "ng";
	}
}
