package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Function call (F_CALL): the first child is the callee, the others are the arguments.
 */
public final class ObriLiaCall extends CompositeExpression {

	public ObriLiaCall(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ObriLiaCall(Expression2 callee, Expression2... arguments) {
		super(callArgs(callee, arguments));
		this.checkComplexity();
	}

	private static Collection<Expression2> callArgs(Expression2 callee, Expression2[] arguments) {
		List<Expression2> list = new ArrayList<>();
		list.add(callee);
		list.addAll(Arrays.asList(arguments));
		return list;
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	/**
	 * True unless the called function is known to be pure: the call may read memory.
	 */
	@Override
	public boolean matchesStrict(ProgramData pd) {
		FunctionType function = calledFunction(pd);
		return function == null || !function.isPure();
	}

	/**
	 * True unless the called function is known to be free of side effects: the call may write
	 * memory.
	 */
	@Override
	public boolean matchesLoose(ProgramData pd) {
		FunctionType function = calledFunction(pd);
		return function == null || !function.isSideEffectFree();
	}

	/**
	 * The address the call was made at, as its callee symbol records it; null when unknown.
	 */
	@Nullable
	public CodeAddress getCallSite() {
		if (getChild(0) instanceof NamedSymbol) {
			return ((NamedSymbol) getChild(0)).getAddress();
		}
		return null;
	}

	@Nullable
	private FunctionType calledFunction(ProgramData pd) {
		if (getChild(0) instanceof NamedSymbol) {
			return pd.resolveFunction((NamedSymbol) getChild(0), false);
		}
		return null;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.AT_LEAST_ONE;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_NO_RESTRICTION;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
