/*
 * Rebuilds the panel's stripes on each resize, since their layout depends on the panel height.
 */
package obrilia;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class StripePanelResizeListener extends ComponentAdapter {
	final IssueStripePanel panel;

	StripePanelResizeListener(IssueStripePanel panel) {
		this.panel = panel;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		panel.rebuildStripes();
	}
}
