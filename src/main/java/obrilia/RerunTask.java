/*
 * Background task that reanalyzes the whole program when the data mark panel's Rerun button is
 * pressed.
 */
package obrilia;

class RerunTask extends WorkerTask
{
	final DataMarkPanel owner;

	RerunTask(DataMarkPanel owner)
	{
		this.owner = owner;
	}

	@Override
	protected Void doInBackground()
	{
		return rerunAnalysis();
	}

	private Void rerunAnalysis()
	{
		owner.program.reanalyze();
		return null;
	}
}
