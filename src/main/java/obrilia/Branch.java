/*
 * Models a jump to a numbered label that is conditional when condition is non-null and
 * unconditional when it is null. Each path that sets a new condition runs simplifyCondition, so a
 * condition that folds to constant true is dropped and the branch becomes unconditional.
 * savedCondition is extra state that setCondition and replaceExprs reset to null, and that
 * stepForward resets only when a condition exists.
 */
package obrilia;

import javax.annotation.Nullable;

/**
 * This class represents a goto statement.
 */
public final class Branch implements Replaceable {

	private Expression2 condition;
	private Expression2 savedCondition;
	private int target;

	public Branch(@Nullable Expression2 condition, int target) {
		this.condition = condition;
		this.target = target;
		if (this.condition != null) {
			// A condition that already has a parent is normalized before this branch becomes its
			// parent.
			if (this.condition.parent != null)
				this.condition = this.condition.normalize();
			this.condition.setParent(this);
			this.condition.setBitSize();
			simplifyCondition();
		}
	}

	private void simplifyCondition() {
		if (condition != null) {
			// Simplify constants.
			condition.checkBool(null);
			// After folding, a constant true condition, such as IntConstant 1, is cleared, so the
			// branch prints as a plain goto.
			if (isAlwaysTaken())
				condition = null;
		}
	}

	public boolean isUnconditional() {
		return condition == null;
	}

	public void stepForward() {
		if (condition != null) {
			condition = condition.copy();
			// Branch becomes unconditional if the condition is always true.
			if (condition.isConstantValue(1))
				condition = null;
			// Perform constant simplification.
			simplifyCondition();
			savedCondition = null;
		}
	}

	public int getTarget() {
		return target;
	}

	public Expression2 getCondition() {
		return condition;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setCondition(Expression2 condition) {
		this.condition = condition;
		savedCondition = null;
		simplifyCondition();
	}

	public void setSavedCondition(Expression2 savedCondition) {
		this.savedCondition = savedCondition;
	}

	public Expression2 getSavedCondition() {
		return savedCondition;
	}

	@Override
	public boolean replaceExprs(ContextReplacer replacer) {
		if (condition != null) {
			Expression2 oldCondition = condition;
			condition = replacer.replace(condition, UsageContext.JumpCondition);
			simplifyCondition();
			savedCondition = null;
			// A change is detected by reference identity, so a replacer that returns the same
			// object yields false. A condition simplified away to null counts as a change.
			return condition != oldCondition;
		}
		return false;
	}

	@Override
	public String toString() {
		if (condition != null) {
			Stringifier printer = new ExpressionWriter(PrintOptions.DEFAULT);
			return "if(" + printer.toText(condition) + ") goto L" + target;
		} else {
			return "goto L" + target;
		}
	}

	public Branch copy() {
		// The copy gets a normalized condition and the same target, but not savedCondition.
		return new Branch(condition == null ? null : condition.normalize(), target);
	}

	/** @return true if the branch is never taken. */
	public boolean isNeverTaken() {
		// Only constant conditions can be proven never taken. An IntConstant must be 0 or 1, and
		// any other BoolAtom kind throws. A null condition is not a BoolAtom, so an unconditional
		// branch returns false.
		if (condition instanceof BoolAtom) {
			if (condition instanceof IntConstant) {
				long val = ((IntConstant) condition).getUnsignedValue();
				assert val == 0 || val == 1;
				return val == 0;
			} else if (condition instanceof BooleanConstant) {
				return !((BooleanConstant) condition).getValue();
			} else {
				throw new RuntimeException();
			}
		} else {
			return false;
		}
	}

	/** @return true if the branch is always taken. */
	private boolean isAlwaysTaken() {
		if (condition instanceof BoolAtom) {
			if (condition instanceof IntConstant) {
				long val = ((IntConstant) condition).getUnsignedValue();
				assert val == 0 || val == 1;
				return val == 1;
			} else if (condition instanceof BooleanConstant) {
				return ((BooleanConstant) condition).getValue();
			} else {
				throw new RuntimeException();
			}
		} else {
			return false;
		}
	}
}
