/*
 * Keeps the current list of issues and posts an IssuesChangedEvent on the bus after each single
 * add and each full replacement, so subscribers such as the stripe panel can rebuild.
 */
package obrilia;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class IssueModel {
	private final List<Issue2> issues = new ArrayList<>();
	private final EventBus bus;

	public IssueModel(EventBus bus) {
		this.bus = bus;
	}

	public void addIssue(Issue2 newIssue) {
		issues.add(newIssue);
		bus.post(new IssuesChangedEvent());
	}

	/**
	 * Returns the live backing list, so changes made through it post no event.
	 */
	public List<Issue2> getIssues() {
		return issues;
	}

	public void setIssues(List<Issue2> issues1) {
		this.issues.clear();
		this.issues.addAll(issues1);
		bus.post(new IssuesChangedEvent());
	}
}
