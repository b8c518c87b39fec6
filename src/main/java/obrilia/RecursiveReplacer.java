package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a rewriter to an expression and, top down, to every expression nested in it. A node that
 * the rewriter replaces is not walked into, unless the replacer is told to walk into replacements.
 */
public class RecursiveReplacer implements Rewriter {
	private final boolean intoReplacements;
	private final Rewriter rewriter;

	public RecursiveReplacer(Rewriter rewriter) {
		this(false, rewriter);
	}

	public RecursiveReplacer(boolean intoReplacements, Rewriter rewriter) {
		this.intoReplacements = intoReplacements;
		this.rewriter = rewriter;
	}

	@Override
	public Expression2 replace(Expression2 expr) {
		Expression2 result = rewriter.replace(expr);
		if (result != expr) {
			// A replacement takes the traits (the size) of the expression it replaces.
			result.addEqualTrait(expr);
			return intoReplacements ? replaceChildren(result) : result;
		}
		return replaceChildren(expr);
	}

	private Expression2 replaceChildren(Expression2 expr) {
		if (!(expr instanceof CompositeExpression))
			return expr;
		CompositeExpression composite = (CompositeExpression) expr;
		boolean changed = false;
		List<Expression2> children = new ArrayList<>();
		for (int i = 0; i < composite.childCount(); i++) {
			Expression2 child = composite.getChild(i);
			Expression2 newChild = replace(child);
			if (newChild != child) {
				changed = true;
				// A changed child, which has the traits of the one it replaces, is simplified.
				newChild = newChild.copy();
			}
			children.add(newChild);
		}
		if (!changed)
			return expr;
		Expression2 rebuilt = (Expression2) NodeFactory.INSTANCE.createWithChildren(expr.getClass(), children);
		rebuilt.addEqualTrait(expr);
		return rebuilt;
	}
}
