package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

class DecompileSelectedTask extends WorkerTask
{
	final FunctionListPanel owner;

	DecompileSelectedTask(FunctionListPanel owner)
	{
		this.owner = owner;
	}

	protected Void decompileSelected()
	{
		// Ordered by address so the functions are handed over in address order and the same symbol
		// is only added once.
		SortedSet<Symbol> syms = new TreeSet<>(Symbol.BY_ADDRESS);
		for (Object sel : owner.table.getSelectedItems()) {
			FunctionEntry e = (FunctionEntry) sel;
			syms.add(e.getSymbol());
		}
		// Runs inside doInBackground, off the event dispatch thread.
		owner.program.decompile(syms);
		return null;
	}

	@Override
	protected Void doInBackground()
	{
		return decompileSelected();
	}
}
