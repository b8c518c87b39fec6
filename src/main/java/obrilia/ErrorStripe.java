/*
 * A fixed-size colored panel that stands for one issue in a column of stripes, with a hand cursor,
 * a gray border and the tooltip text. It keeps its position and its issue so the panel that lays
 * out the stripes can place it and report which issue was clicked. Equality and hashing cover all
 * six constructor values, so two stripes built from the same inputs compare equal.
 */
package obrilia;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class ErrorStripe extends JPanel {
	private final int positionX;
	private final int width;
	private final int height;
	private final String tooltip;
	private final Color color;
	private final Issue2 issue;

	/**
	 * Tooltip and color must be non-null; the issue may be null. The component is two pixels
	 * narrower than the given width, and its size, minimum and maximum are all set to that value
	 * so layouts cannot stretch it: width 12 and height 5 give a 10 by 5 stripe.
	 */
	public ErrorStripe(int positionX, int width, int height, String tooltip, Color color, Issue2 issue) {
		this.positionX = positionX;
		this.width = width;
		this.height = height;
		this.tooltip = Objects.requireNonNull(tooltip);
		this.color = Objects.requireNonNull(color);
		this.issue = issue;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setBorder(LineBorder.createGrayLineBorder());
		this.setBackground(color);
		this.setToolTipText(tooltip);
		Dimension dim = new Dimension(width - 2, height);
		this.setSize(dim);
		this.setMaximumSize(dim);
		this.setMinimumSize(dim);
	}

	public int getPositionX() {
		return positionX;
	}

	public Issue2 getIssue() {
		return issue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ErrorStripe that = (ErrorStripe) o;

		if (height != that.height) return false;
		if (positionX != that.positionX) return false;
		if (width != that.width) return false;
		if (!color.equals(that.color)) return false;
		// Issue2 does not override equals, so two issues match only when they are the same object,
		// and null matches only null.
		if (issue != null ? !issue.equals(that.issue) : that.issue != null) return false;
		if (!tooltip.equals(that.tooltip)) return false;

		return true;
	}

	/**
	 * Combines the same fields as equals with the multiply-by-31 scheme and treats a null issue as
	 * 0, so equal stripes hash alike.
	 */
	@Override
	public int hashCode() {
		int result = positionX;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + tooltip.hashCode();
		result = 31 * result + color.hashCode();
		result = 31 * result + (issue != null ? issue.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ErrorStripe{" +
				"positionX=" + positionX +
				", width=" + width +
				", height=" + height +
				", tooltip='" + tooltip + '\'' +
				", color=" + color +
				", issue=" + issue +
				'}';
	}
}
