/*
 * Immutable holder for the exam center ID that cbtExamBase reads from config.
 */
package pellavik;

/**
 * 端末の設定(試験会場ID)
 */
public class TerminalAppConfig {
	private final String examCenterId;

	public TerminalAppConfig(String examCenterId) {
		this.examCenterId = examCenterId;
	}

	public String getExamCenterId() {
		return examCenterId;
	}
}
