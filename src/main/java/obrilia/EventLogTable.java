/*
 * Filterable table of log events that hands its rows, renderer, column names and type name
 * straight to FilterableTable and keeps a reference to its panel.
 */
package obrilia;

import java.util.List;

class EventLogTable extends FilterableTable<LogEvent>
{
	final EventLogPanel owner;

	EventLogTable(EventLogPanel owner, List<LogEvent> entries, ObjectRenderer<LogEvent> renderer, List<String> names, String typeName)
	{
		super(entries, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(final LogEvent item, final int column)
	{
		// Activating a log row does nothing.
	}
}
