package obrilia;

import java.util.List;

/**
 * Pass that normalizes call sites and then solves types from the initial type list.
 */
public class TypeAnalysis extends DecompilerPass
{
	private static final Log logger = Log.get(TypeAnalysis.class);

	/** Sets the types of the decompiler. */
	private final DecompilerContext typeSolver;
	/** List of initial types. */
	private final List typeInfos;


	/**
	 * @param typeSolver Sets the types of the decompiled function.
	 * @param typeInfos List of initial types.
	 */
	public TypeAnalysis(DecompilerContext typeSolver, List typeInfos)
	{
		super("types", "type analysis", DumpLevel.STATEMENTS);
		this.typeSolver = typeSolver;
		this.typeInfos = typeInfos;
	}


	/** Runs the type analysis on the function. */
	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		CallSiteNormalizer typeAnnotator = new CallSiteNormalizer(this.typeSolver);
		// Call sites are normalized before the solver runs, and the function is simplified only
		// after solving.
		typeAnnotator.optimizeFor(decompiler);
		typeSolver.analyze(this.typeInfos);
		decompiler.simplify();
	}
}
