package obrilia;

import java.util.List;

/** Eliminates types and establishes a clean state for the typeSolver. */
public class TypeCleanup extends DecompilerPass
{
	/** Sets the types of the decompiler. */
	private final DecompilerContext typeSolver;


	/** @param typeSolver Sets the types of the decompiled function. */
	public TypeCleanup(DecompilerContext typeSolver)
	{
		super("type cleanup");
		this.typeSolver = typeSolver;
	}


	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		// The solver is begun before types are cleared, then the local label is bound and the
		// solver finished. The assertion requires that label to be bound afterwards.
		typeSolver.begin();
		//Remove types from all tree nodes
		for (BasicBlock2 block : (List<BasicBlock2>) decompiler.getBlocks()) {
			block.clearAllValues();
		}
		// The local label is the one stored by LocalsRecognizer.
		typeSolver.bindLabel(decompiler.localLabel);
		typeSolver.finish();
		assert typeSolver.isBound(decompiler.localLabel);
	}
}
