/*
 * Follows the passes of one function's translation and copies what it learns into the shared
 * result object. Each pass start records the current graph, and the end of the final pass stores
 * the graphs and counts region kinds, statements and calls. The two counting visitors get this
 * collector as owner and add into an AtomicInteger that is created fresh for each count.
 */
package obrilia;

import com.google.common.collect.Collections2;

import java.util.concurrent.atomic.AtomicInteger;

class FunctionStatsCollector extends NoOpListener {
	final DecompileResult state;
	final LoadedProgram owner;

	FunctionStatsCollector(LoadedProgram owner, DecompileResult state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void onPassEnd(DecompilerPass pass, int statementCount, Decompiler graph) {
		if(pass instanceof CreateBlocksTransform) {
			// The end of block creation stores the graph root, the asm blocks.
			state.setAsmGraph(graph.getRoot());
		}
		if(pass instanceof FinalPass) {
			state.setRawGraph(graph.getFinalPass());
			state.setFinalGraph(graph);
			// The result is marked partial when any final block is still a CompoundRegion; the
			// next two counts are the numbers of LoopRegion2 and SwitchRegion blocks in the same
			// block list.
			state.setPartial(!Collections2.filter(graph.getFinalPass().getBlocks(), region -> {assert region != null; return region instanceof CompoundRegion;}).isEmpty());
			state.setLoopCount(Collections2.filter(graph.getFinalPass().getBlocks(), region -> {assert region != null; return region instanceof LoopRegion2;}).size());
			state.setIfCount(Collections2.filter(graph.getFinalPass().getBlocks(), region -> {assert region != null; return region instanceof SwitchRegion;}).size());
			state.setStatementCount(countNodes(graph));
			// The call count comes from JumpCounter, which counts ObriLiaCall expressions.
			state.setCallCount(countJumps(graph));
		}
	}

	/**
	 * The visitor walks the whole graph in drawable mode and adds one for each statement element
	 * it visits; the count starts at zero on every call.
	 */
	private int countNodes(Decompiler graph) {
		AtomicInteger count = new AtomicInteger();
		NodeCounter counter = new NodeCounter(this, true, count);
		counter.visitPage(graph);
		return count.get();
	}

	private int countJumps(Decompiler graph) {
		AtomicInteger count = new AtomicInteger();
		JumpCounter counter = new JumpCounter(this, true, count);
		counter.visitPage(graph);
		return count.get();
	}
	
	/**
	 * Runs before every pass, so the stored function graph is the one from the most recent pass,
	 * even if translation stops partway.
	 */
	@Override
	public void onPassStart(DecompilerPass pass, int statementCount, Decompiler graph) {
		state.setFunction(graph);
	}
}
