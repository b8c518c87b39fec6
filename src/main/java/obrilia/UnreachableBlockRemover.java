package obrilia;

import java.util.List;

/** Pass that removes unreachable blocks. */
public class UnreachableBlockRemover extends DecompilerPass
{
	private static final Log logger = Log.get(UnreachableBlockRemover.class);

	/** Rerun the dataflow analysis afterwards */
	private final boolean recomputeDefs;

	public UnreachableBlockRemover(boolean recomputeDefs)
	{
		super("remove_unreachable_blocks", "remove unreachable blocks", DumpLevel.STATEMENTS_WITH_DEPS);
		this.recomputeDefs = recomputeDefs;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		List<BasicBlock2> sps = decompiler.getBlocks();
		for (int i = 0; i < sps.size(); i++) {
			BasicBlock2 sp = sps.get(i);
			// Unreachable: no block passes control to it, and it is not the entry.
			if (sp.callers.isEmpty() && sp.id != decompiler.getEntryId()) {
				decompiler.removeBlock(sp);
				// Stepping back and refetching the list prevents skipping the block that moved
				// into slot i.
				i--;
				// Refresh the block list
				sps = decompiler.getBlocks();
			}
		}
		decompiler.finishPass();
		decompiler.computeDefUse();
		if (recomputeDefs) {
			// The result is discarded. The analysis is run only for its effect.
			new LocalVariableAnalysis(decompiler).analyze();
		}
	}
}
