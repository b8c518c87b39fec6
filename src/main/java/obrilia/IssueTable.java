/*
 * Issue table where activating the address column, column 1, posts an ExcludeChangedEvent with the
 * issue's address and the issue itself; other columns do nothing.
 */
package obrilia;

import java.util.List;

class IssueTable extends FilterableTable<Issue>
{
	final IssuesPanel owner;

	IssueTable(IssuesPanel owner, List<Issue> values, ObjectRenderer<Issue> renderer, List<String> names, String typeName)
	{
		super(values, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(Issue item, int column)
	{
		if (column == 1) {
			owner.bus.post(new ExcludeChangedEvent(item.getLocation().getAddress(), item));
		}
	}
}
