/*
 * Visits an expression's drawable children through the superclass, then adds the expression to the
 * caller-supplied set if it is an InitialValue, so that a traversal gathers the initial values it
 * reaches.
 */
package obrilia;

import java.util.Set;

/** Collects all initial register values of the visited expressions. */
class RegParamCollector extends ElementVisitor
{
	/**
	 * The set is owned by the caller, which reads it after the visit.
	 */
	final Set collected;
	final RegParamRecognizer owner;

	RegParamCollector(RegParamRecognizer owner, boolean ssrcDagTraversal, Set collected)
	{
		super(ssrcDagTraversal);
		this.owner = owner;
		this.collected = collected;
	}

	@Override public void visitDrawableChildren(Expression2 expression)
	{
		super.visitDrawableChildren(expression);
		if (expression instanceof InitialValue) {
			InitialValue initial = (InitialValue) expression;
			collected.add(initial);
		}
	}
}
