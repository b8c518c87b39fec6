package obrilia;

import java.util.List;
import java.util.function.Predicate;

/** Propagates register values until nothing changes any more. */
public class Simplifier extends DecompilerPass
{
	private static final Log LOG = Log.get(Simplifier.class);

	/** Only simplify the comparison registers */
	private final boolean ccCmpOnly;

	/** Program data that expressions are matched against */
	private final ProgramData regInfo;

	/** Skip expressions with a shallow match in the program data */
	private final boolean ignoreAliases;

	public Simplifier(boolean ignoreAliases, boolean ccCmpOnly, ProgramData regInfo)
	{
		super("propagate_reg_values", "propagate register values", DumpLevel.STATEMENTS_WITH_LOADS);
		this.ignoreAliases = ignoreAliases;
		this.ccCmpOnly = ccCmpOnly;
		this.regInfo = regInfo;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		DataFlowSets configInfo = decompiler.getDataFlow();
		propagateUntilStable(configInfo, decompiler);
		decompiler.refresh();
		decompiler.finishPass();
	}

	private void propagateUntilStable(DataFlowSets configInfo, Decompiler decompiler)
	{
		final Decompiler fDecompiler = decompiler;

		int loops = 0;
		// Dataflow is recomputed on every round because the previous round changed definitions.
		// The loop ends on the first round that changes nothing.
		while (propagateOnce(configInfo, new LocalVariableAnalysis(fDecompiler).analyze(), fDecompiler)) {
			// The counter only advances when assertions are enabled, so without them the loop has
			// no bound.
			assert loops++ < 40 : "Too many loops";
		}
	}

	/** Single pass over the code to fold and propagate constants and symbols
	 *
	 * @return true if something was changed */
	private boolean propagateOnce(DataFlowSets configInfo, DataflowResult dataflowResult, Decompiler decompiler)
	{
		boolean anyChange = false;

		// Upper limit for the complexity of propagated expressions
		double maxComplexity = 50;

		// An expression may be propagated only if it is not a Phi, has no deep match, has a
		// complexity of at most 50 and, with ignoreAliases set, has no shallow match.
		final Predicate<Expression2> exprPredicate = expr -> {
			// Phi nodes are not propagated
			if (expr instanceof Phi) {
				return false;
			}
			// Skip expressions with a deep match in the program data
			if (expr.hasDeepMatch(regInfo)) {
				return false;
			}
			// Respect complexity limit
			if (expr.getComplexity() > maxComplexity) {
				return false;
			}

			// Ignore aliases
			if (ignoreAliases) {
				if (expr.hasShallowMatch(regInfo)) {
					return false;
				}
			}
			return true;
		};

		final Predicate<Register> regPredicate = reg -> {
			if (ccCmpOnly) {
				String name = reg.getBaseName();
				// With ccCmpOnly set, only registers whose base name starts with "cc_" or "cmp_"
				// are propagated.
				return name.startsWith("cc_") || name.startsWith("cmp_");
			} else {
				return true;
			}
		};

		// Propagate register copies
		for (BasicBlock2 block : (List<BasicBlock2>) decompiler.getBlocks()) {
			// The |= keeps visiting the remaining blocks after a change.
			anyChange |= block.propagateCopies(dataflowResult, regPredicate, exprPredicate);
		}

		// Simplify constant expressions
		for (BasicBlock2 block : (List<BasicBlock2>) decompiler.getBlocks()) {
			// Constant folding runs only after copy propagation has covered every block in this
			// round.
			anyChange |= block.propagateConstants(configInfo, dataflowResult);
		}
		return anyChange;
	}
}
