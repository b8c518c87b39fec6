/*
 * List of two or more key-value children that can be looked up by name through findPart. Both
 * constructors pass the children through validate, which throws an AssertionError for any child
 * that is not a KeyValueExpr, before the superclass stores them. The varargs form first copies its
 * arguments into a list of Expression2.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NamedExprList extends CompositeExpression {
	public NamedExprList(Collection vals) {
		super(validate(vals));
		checkComplexity();
	}
	private static Collection validate(Collection vals) {
		for (Expression2 expr : (Collection<Expression2>) vals) {
			if (!(expr instanceof KeyValueExpr)) {
				throw new AssertionError("The expression " + expr + " is not a NamedExpression but " + expr.getClass().getName());
			}
		}
		return vals;
	}
	public NamedExprList(KeyValueExpr... vals) {
		this(toCollection(FileUtils.listOf(vals)));
	}
	private static Collection toCollection(List<KeyValueExpr> l) {
		List<Expression2> newList = new ArrayList<Expression2>();
		for (KeyValueExpr v : l) {
			newList.add(v);
		}
		return newList;
	}
	protected Expression2 simplifyChildren(List children) {
		return this;
	}
	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
	}
	public ArityKind childCountRule() {
		return ArityKind.AT_LEAST_TWO;
	}
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_NO_RESTRICTION;
	}
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
	
	/**
	 * Scans the children in order and returns the value of the first one whose name equals name,
	 * so a repeated name resolves to its earliest entry. When nothing matches, it throws.
	 */
	public Expression2 findPart(String name) {
		for (Expression2 child : getChildren()) {
			KeyValueExpr kv = (KeyValueExpr) child;
			if (kv.getName().equals(name)) {
				return kv.getNamedValue();
			}
		}
		throw new RuntimeException("Failed to find part named " + name + " in " + this);
	}
}
