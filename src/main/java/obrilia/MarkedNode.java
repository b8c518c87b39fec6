package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * A memory location used as the destination of a store (STOREUN); its child is the address. The
 * signedness recorded for the location is handed on to the value stored there.
 */
public final class MarkedNode extends CompositeExpression {

	public MarkedNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	/**
	 * True when the location is recorded as holding a signed integer.
	 */
	public boolean isRecordedSigned() {
		return isRecordedAs(Signedness.SIGNED);
	}

	/**
	 * True when the location is recorded as holding an unsigned integer.
	 */
	public boolean isRecordedUnsigned() {
		return isRecordedAs(Signedness.UNSIGNED);
	}

	private boolean isRecordedAs(Signedness sign) {
		for (Object trait : DecompilerContext.INSTANCE.traitsOf(this)) {
			if (trait instanceof TraitInt && ((TraitInt) trait).getIndex() == eid && ((TraitInt) trait).getType() == sign) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_ONE;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.ONLY_ONE_CHILD;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
