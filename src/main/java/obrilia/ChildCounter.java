/*
 * Counts and, or, not and ternary nodes met during an expression walk by bumping a shared
 * AtomicInteger; other node kinds are skipped and owner is only stored.
 */
package obrilia;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ChildCounter extends ExprWalker {
	final AtomicInteger count;
	final CompositeExpression owner;

	ChildCounter(CompositeExpression owner, AtomicInteger count) {
		this.owner = owner;
		this.count = count;
	}

	@Override
	protected void visitNode(Expression2 node, List parents) {
		if (node instanceof LogicalAnd || node instanceof LogicalOr || node instanceof LogicalNot || node instanceof TernaryOperation) {
			count.incrementAndGet();
		}
	}
}
