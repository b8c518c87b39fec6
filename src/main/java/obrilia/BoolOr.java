/*
 * Composite expression over one or more children with no size or child-kind restrictions. Its
 * simplifyChildren never rewrites and always returns the node unchanged. Each constructor runs
 * checkComplexity once the children are stored.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class BoolOr extends CompositeExpression {
	public BoolOr(Collection c) {
		super(c);
		checkComplexity();
	}
	public BoolOr(Expression2 a, Expression2 b) {
		super(a, b);
		checkComplexity();
	}
	protected Expression2 simplifyChildren(List children) {
		return this;
	}
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
	}
	public ArityKind childCountRule() {
		return ArityKind.AT_LEAST_ONE;
	}
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_NO_RESTRICTION;
	}
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
