/*
 * Handler interface for reacting to a clicked issue stripe.
 */
package obrilia;

import java.util.EventListener;

public interface IssueClickListener extends EventListener {
	void onIssueClicked(IssueClickEvent e);
}
