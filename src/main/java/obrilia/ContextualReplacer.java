package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the expressions of statements and jumps to a rewriter. Destinations are handed over only when
 * replaceDestinations is set. A changed expression is simplified when enableArithmeticRules is set;
 * without enableMemory a change that brings in more memory loads than it removes is refused, so no
 * memory read moves to another place; the parts of the expression that bring in none are still
 * replaced, each on its own.
 */
public class ContextualReplacer implements ContextReplacer {
	private final boolean enableArithmeticRules;
	private final boolean enableMemory;
	private final boolean replaceDestinations;
	private final Rewriter rewriter;

	public ContextualReplacer(boolean enableArithmeticRules, boolean enableMemory, boolean replaceDestinations, Rewriter rewriter) {
		this.enableArithmeticRules = enableArithmeticRules;
		this.enableMemory = enableMemory;
		this.replaceDestinations = replaceDestinations;
		this.rewriter = rewriter;
	}

	@Override
	public Expression2 replace(Expression2 expr, UsageContext context) {
		if (context == UsageContext.StatementLeftHandSide && !replaceDestinations)
			return expr;
		Expression2 result = rewriter.replace(expr);
		if (result == expr)
			return expr;
		// The arguments of a phi are versions of a variable, so only registers may take their place.
		if (result instanceof Phi && !onlyRegisters((Phi) result))
			return expr;
		if (!enableMemory && countLoads(result) > countLoads(expr))
			return replaceChildren(expr, context);
		if (enableArithmeticRules)
			result = result.copy();
		return result;
	}

	private Expression2 replaceChildren(Expression2 expr, UsageContext context) {
		if (!(expr instanceof CompositeExpression))
			return expr;
		CompositeExpression composite = (CompositeExpression) expr;
		List<Expression2> children = new ArrayList<>();
		boolean changed = false;
		for (int i = 0; i < composite.childCount(); i++) {
			Expression2 child = composite.getChild(i);
			Expression2 newChild = replace(child, context);
			changed |= newChild != child;
			children.add(newChild == child ? child : newChild.copy());
		}
		if (!changed)
			return expr;
		Expression2 result = (Expression2) NodeFactory.INSTANCE.createWithChildren(expr.getClass(), children);
		result.addEqualTrait(expr);
		return result;
	}

	private static boolean onlyRegisters(Phi phi) {
		for (Expression2 arg : phi.getArgs())
			if (!(arg instanceof Register))
				return false;
		return true;
	}

	private static int countLoads(Expression2 expr) {
		int count = expr instanceof LiftExpr ? 1 : 0;
		if (expr instanceof CompositeExpression) {
			CompositeExpression composite = (CompositeExpression) expr;
			for (int i = 0; i < composite.childCount(); i++)
				count += countLoads(composite.getChild(i));
		}
		return count;
	}

}
