/*
 * Background task that replaces the owning log panel's content with a newly built table of the
 * same event list. Its result is always null.
 */
package obrilia;

import javax.annotation.Nullable;

class EventLogRefreshTask extends WorkerTask
{
	final EventLogPanel owner;

	EventLogRefreshTask(EventLogPanel owner)
	{
		this.owner = owner;
	}

	@Override
	@Nullable
	protected Void doInBackground()
	{
		return refreshTable();
	}

	@Nullable
	protected Void refreshTable()
	{
		owner.setContent(owner.createTable());
		return null;
	}
}
