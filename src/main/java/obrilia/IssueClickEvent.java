/*
 * Event posted on the bus with the issue of a clicked stripe, which may be null.
 */
package obrilia;

public class IssueClickEvent {
	private final Issue2 issue;

	public IssueClickEvent(Issue2 issue) {
		this.issue = issue;
	}

	public Issue2 getIssue() {
		return issue;
	}
}
