/*
 * Replaces each KnownValueCheck over a register with a boolean constant chosen from the kind of
 * expression that defines the register, as found by a LocalVariableAnalysis. SentinelValue and Phi
 * definitions give false. The listed comparison, boolean, logic and call node kinds give true. A
 * MuxExpr gives true only when no SentinelValue occurs anywhere inside it.
 */
package obrilia;

/** Replaces
 * ISDEF(Register) with Constant */
public class IsDefEvaluator extends DecompilerPass
{
	public IsDefEvaluator()
	{
		super("remove_is_def", "evaluate ISDEF", DumpLevel.STATEMENTS);
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		// The analysis runs once before any rewriting, so every lookup sees the definitions as
		// they stood before this pass.
		DataflowResult dataflowResult = new LocalVariableAnalysis(decompiler).analyze();

		decompiler.applyReplacer(new ContextualReplacer(false, false, true,
				new RecursiveReplacer(expr -> {
					if (expr instanceof KnownValueCheck) {
						Expression2 reg = ((KnownValueCheck) expr).getChild(0);
						if (reg instanceof Register) {
							// Example: if r is defined by a LogicalAnd, a KnownValueCheck on r
							// becomes the constant true.
							Expression2 definition = dataflowResult.getDefinition((Register) reg).getValue();
							if (definition instanceof ComparisonSimplifier) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof SentinelValue) {
								return OperandParser.constantOf(false);
							} else if (definition instanceof BoolAtom) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof LogicalAnd) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof LogicalOr) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof BoolXorExpr) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof ObriLiaCall) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof LogicalNot) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof MuxExpr && NodeUtils.collectNodes(definition).stream()
										.filter(x -> x instanceof SentinelValue)
										.count() == 0) {
								return OperandParser.constantOf(true);
							} else if (definition instanceof Phi) {
								return OperandParser.constantOf(false);
							} else {
								// Any unlisted definition kind aborts the whole pass with an
								// exception rather than leaving the node in place; so does a check
								// whose operand is not a register.
								throw new RuntimeException(
										"Can not resolve " + expr + " since " + definition.getClass() + " is not handled.");
							}
						} else {
							throw new AssertionError("Expected a register but got " + reg);
						}
					}
					return expr;
				})));
	}
}
