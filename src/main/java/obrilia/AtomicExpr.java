package obrilia;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base of the leaves of the expression tree: constants, registers, names and markers. A leaf has
 * no children, so simplifying it gives itself; two leaves are equal when they are of the same
 * class and matchesSame says so.
 */
public abstract class AtomicExpr extends Expression2 {

	/**
	 * The text the leaf prints as.
	 */
	public abstract String getAltDefaultSize();

	/**
	 * Called only with a leaf of the same class.
	 */
	protected abstract boolean matchesSame(AtomicExpr other);

	protected abstract Expression2 copyShallow();

	@Override
	public final boolean equals(Object o) {
		if (o == null) throw new NullPointerException("No expression given");
		if (o.getClass() != getClass()) return false;
		return matchesSame((AtomicExpr) o);
	}

	@Override
	public abstract int hashCode();

	@Override
	public Expression2 copy() {
		return this;
	}

	@Override
	final Expression2 rebuild(List parents) {
		return this;
	}

	@Override
	protected Expression2 replaceImpl(Map replacements, @Nullable BinaryFolder folder) {
		Expression2 replacement = (Expression2) replacements.get(this);
		if (replacement == null) {
			return this;
		}
		Expression2 result;
		if (folder != null) {
			result = folder.fold(this, replacement);
			if (result == null) {
				return this;
			}
			result.checkSized();
			replacement.addEqualTrait(this);
		} else {
			replacement.addEqualTrait(this);
			result = replacement.normalize();
		}
		result.addEqualTrait(this);
		return result;
	}

	@Override
	public boolean matchesStrict(ProgramData pd) {
		return false;
	}

	@Override
	public boolean matchesLoose(ProgramData pd) {
		return false;
	}

	@Override
	public boolean matchesSub(ProgramData pd) {
		return false;
	}

	@Override
	public boolean matchesSuper(ProgramData pd) {
		return false;
	}

	@Override
	public boolean sameAs(Expression2 exp2) {
		return equals(exp2);
	}

	@Override
	public int encode(boolean revCommutes) {
		return 1;
	}

	@Override
	public void accept(NodeList nl) {
		nl.add(this);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public void resolve() {
		markDone();
	}

	/**
	 * A fresh leaf of the same value that shares this one's traits.
	 */
	@Override
	public Expression2 normalize() {
		Expression2 n = copyShallow();
		addEqualTrait(n);
		n.marked = marked;
		return n;
	}

	@Override
	public void reset() {
		checkSized();
	}

	@Override
	public int getComplexity() {
		return 1;
	}
}
