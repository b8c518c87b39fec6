package obrilia;

/**
 * Gives the type solver what the program knows about each call of a function: every argument
 * has the type of its parameter, and the call's value the type of the function's single return;
 * and about the function itself, which points to its signature.
 * Calls of functions without a known signature, and the variable arguments, are left as they are.
 */
public final class CallSiteNormalizer {

	private final DecompilerContext typeSolver;

	public CallSiteNormalizer(DecompilerContext typeSolver) {
		this.typeSolver = typeSolver;
	}

	public void optimizeFor(Decompiler decompiler) {
		ProgramData program = decompiler.getProgram();
		decompiler.applyReplacer(new ContextualReplacer(false, false, true,
				new RecursiveReplacer(expr -> {
					if (expr instanceof ObriLiaCall && ((ObriLiaCall) expr).getChild(0) instanceof NamedSymbol) {
						ObriLiaCall call = (ObriLiaCall) expr;
						FunctionType function = program.resolveFunction((NamedSymbol) call.getChild(0), false);
						if (function != null) {
							annotate(call, function);
						}
					}
					return expr;
				})));
		// The function itself points to its signature, as the program knows it now.
		FunctionType self = program.getOrCreateFunction(decompiler.getMethodInfo().getAddress(), false);
		typeSolver.setTracking(decompiler.getResult(), new PointerType(self));
		typeSolver.markDone(decompiler.getResult());
	}

	private void annotate(ObriLiaCall call, FunctionType function) {
		ParameterList parameters = function.getParameters();
		for (int i = 0; i < parameters.size() && i + 1 < call.childCount(); i++) {
			typeSolver.setTracking(call.getChild(i + 1), parameters.get(i).getType());
		}
		ParameterList returns = function.getReturns();
		if (returns.size() == 1 && !(returns.get(0).getType() instanceof VoidType)) {
			typeSolver.setTracking(call, returns.get(0).getType());
		}
	}
}
