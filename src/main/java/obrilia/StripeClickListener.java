/*
 * Posts an IssueClickEvent with its stripe's issue on the panel's bus whenever the stripe is
 * clicked.
 */
package obrilia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StripeClickListener extends MouseAdapter {
	final ErrorStripe stripe;
	final IssueStripePanel panel;

	StripeClickListener(IssueStripePanel panel, ErrorStripe stripe) {
		this.panel = panel;
		this.stripe = stripe;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		panel.bus.post(new IssueClickEvent(stripe.getIssue()));
	}
}
