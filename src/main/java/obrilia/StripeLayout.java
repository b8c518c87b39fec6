package obrilia;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Places one stripe per issue on a panel of the given height, at the height of the issue's line
 * among lineCount lines. Issues closer than spacing pixels share a stripe, which takes the colour
 * and the click target of its most severe issue and lists all their messages.
 */
public class StripeLayout {
	private final int height;
	private final int lineCount;
	private final int width;
	private final int spacing;

	public StripeLayout(int height, int lineCount, int width, int spacing) {
		this.height = height;
		this.lineCount = lineCount;
		this.width = width;
		this.spacing = spacing;
	}

	public List<ErrorStripe> layout(List<Issue2> issues) {
		List<ErrorStripe> stripes = new ArrayList<>();
		if (height < spacing || lineCount <= 0) {
			return stripes;
		}
		List<Issue2> sorted = new ArrayList<>(issues);
		sorted.sort(Comparator.comparingInt(Issue2::getLine));
		List<Issue2> group = new ArrayList<>();
		int groupY = 0;
		for (Issue2 issue : sorted) {
			int y = (int) ((long) issue.getLine() * (height - spacing) / lineCount);
			if (!group.isEmpty() && y >= groupY + spacing) {
				stripes.add(createStripe(groupY, group));
				group.clear();
			}
			if (group.isEmpty()) {
				groupY = y;
			}
			group.add(issue);
		}
		if (!group.isEmpty()) {
			stripes.add(createStripe(groupY, group));
		}
		return stripes;
	}

	private ErrorStripe createStripe(int y, List<Issue2> group) {
		Issue2 worst = group.get(0);
		StringBuilder tooltip = new StringBuilder();
		for (Issue2 issue : group) {
			if (issue.getLevel().compareTo(worst.getLevel()) > 0) {
				worst = issue;
			}
			if (tooltip.length() > 0) {
				tooltip.append("; ");
			}
			tooltip.append(issue.getMessage());
		}
		return new ErrorStripe(y, width, spacing, tooltip.toString(), colorFor(worst.getLevel()), worst);
	}

	private static Color colorFor(Severity severity) {
		switch (severity) {
			case INFO: return TextStyles.INFO.getBackground();
			case WARNING: return TextStyles.WARNING.getBackground();
			case ERROR: return TextStyles.ERROR.getBackground();
			default:
				throw new RuntimeException();
		}
	}
}
