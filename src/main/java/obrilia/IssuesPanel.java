/*
 * After analysis, shows the program's issues with row number, address and message in an
 * IssueTable. Both building and installing the table happen on the event dispatch thread through
 * invokeLater.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class IssuesPanel extends BaseView
{
	public IssuesPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		SwingUtilities.invokeLater(() -> setContent(createTable()));
	}

	private Component createTable()
	{
		List<Issue> issues = program.getIssues();
		ObjectRenderer<Issue> r = (row, issue) -> new Object[]
			{
				row + 1,
				issue.getLocation().getAddress(),
				issue.getMessage()
			};

		return new IssueTable(this, issues, r,
			FileUtils.listOf("Row", "Address", "Problem"), "issue")
			.getComponent();
	}
}
