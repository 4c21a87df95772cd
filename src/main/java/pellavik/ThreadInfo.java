/*
 * Immutable, serializable record of one recording-merge job: the candidate, interview and test
 * set, whether the merge failed, and the apply, year and kaiji identifiers, all set once in the
 * constructor.
 */
package pellavik;

import java.io.Serializable;

/**
 * 失敗した録音マージスレッドの情報
 */
public class ThreadInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String loginId;
	public final String interviewId;
	public final String curTestSetId;
	public final boolean mergeError;
	public final String applyId;
	public final String year;
	public final String kaiji;

	public ThreadInfo(String loginId, String interviewId, String curTestSetId, boolean mergeError,
			String applyId, String year, String kaiji) {
		this.loginId = loginId;
		this.interviewId = interviewId;
		this.curTestSetId = curTestSetId;
		this.mergeError = mergeError;
		this.applyId = applyId;
		this.year = year;
		this.kaiji = kaiji;
	}
}
