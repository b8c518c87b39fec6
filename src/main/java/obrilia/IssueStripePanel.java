/*
 * Shows one clickable stripe per issue in a column. It subscribes to IssuesChangedEvent on the bus
 * and rebuilds on each change and on each resize. StripeLayout turns the panel height and the
 * issue list into stripes, which ConstraintLayout places, and clicks post IssueClickEvent on the
 * same bus.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import javax.swing.JPanel;

public class IssueStripePanel extends JPanel {

	private final IssueModel model;
	final EventBus bus;
	private final int stripeWidth;
	private final int stripeHeight;
	private static final int SPACING = 4;

	public IssueStripePanel(IssueModel model, EventBus bus, int stripeWidth, int stripeHeight) {
		this.model = model;
		this.bus = bus;
		this.stripeWidth = stripeWidth;
		this.stripeHeight = stripeHeight;
		bus.register(this);
		setLayout(new ConstraintLayout());
		this.addComponentListener(new StripePanelResizeListener(this));
	}

	@Subscribe
	public void onIssuesChanged(IssuesChangedEvent e) {
		rebuildStripes();
	}

	/**
	 * All old stripes and their listeners are removed before new ones are added, so repeated
	 * rebuilds never stack components; revalidate and repaint make the change visible.
	 */
	final void rebuildStripes() {
		List<ErrorStripe> stripes = new StripeLayout(getHeight(), stripeHeight, stripeWidth, SPACING).
						layout(model.getIssues());
		removeAll();
		for (ErrorStripe stripe : stripes) {
			stripe.addMouseListener(new StripeClickListener(this, stripe));
			add(stripe, new CellConstraints(0, stripe.getPositionX(), stripeWidth, SPACING));
		}
		revalidate();
		repaint();
	}

}
