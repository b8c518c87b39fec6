/*
 * Appends every LogEvent posted on the bus to a list and shows the list in a filterable table with
 * row number, date, type and message. Each new event triggers a row refresh of the table. When a
 * program is closed, an EventLogRefreshTask rebuilds the table from the same list in the
 * background.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class EventLogPanel extends BaseView
{
	private final List<LogEvent> events = new ArrayList<>();
	private FilterableTable table;

	public EventLogPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);

		setContent(createTable());
	}

	@Override
	public void onProgramClosed(ProgramClosedEvent event)
	{
		super.onProgramClosed(event);

		//-- refresh the view
		EventLogRefreshTask t = new EventLogRefreshTask(this);
		t.execute();
	}

	final Component createTable()
	{
		// Must run off the event dispatch thread; the refresh task calls it from its background
		// thread.
		assert !SwingUtilities.isEventDispatchThread();
		// Row numbers are shown one-based, so row 0 displays as 1.
		ObjectRenderer<LogEvent> renderer = (row, item) -> new Object[]{
			row + 1,
			item.getDate(),
			item.getType(),
			item.getMessage(),
		};
		table = new EventLogTable(this, events, renderer,
			FileUtils.listOf("Row", "Date", "Type", "Message"),
			"event");
		return table.getComponent();
	}

	@Subscribe
	public void onLogEvent(LogEvent event)
	{
		events.add(event);
		table.refreshRows();
	}
}
