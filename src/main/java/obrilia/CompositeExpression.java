package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for expressions built from an ordered list of child expressions. equals and hashCode depend
 * on the concrete class and the children only, so two groups of different classes never compare
 * equal.
 */
public abstract class CompositeExpression extends Expression2 implements Iterable<Expression2> {
	private static final Log LOG = Log.get(CompositeExpression.class);
	private static final boolean debugSimplify = Settings.getInt("debuglevel_simplify") > 0;
	private final List<Expression2> children = new ArrayList<>();

	private static final ExpressionWriter printer = ExpressionWriter.PLAIN_STYLE;
	private static final boolean verbose = false;
	private static final ClassUsageTracker tracker = new ClassUsageTracker();

	protected CompositeExpression(Expression2... operands) {
		this(Arrays.asList(operands));
	}

	/**
	 * The child count is checked against childCountRule() before any child is added, so an empty
	 * collection fails the assertion in checkChildCount.
	 */
	protected CompositeExpression(Collection collection) {
		checkChildCount(collection.size());
		for (Expression2 child : (Collection<Expression2>) collection) {
			addChild2(child);
		}
	}

	/**
	 * Builds an ordered list holding first, second, then every element of rest, for subclasses
	 * that need at least two operands.
	 */
	protected static Collection<Expression2> concatArgs(Expression2 first, Expression2 second, Expression2[] rest) {
		List list = new ArrayList();
		list.add(first);
		list.add(second);
		list.addAll(Arrays.asList(rest));
		return list;
	}

	/**
	 * Asserts that the child is sized and matches the bool policy, then attaches it.
	 */
	private void addChild2(Expression2 child) {
		assert child != null : "addChild(null)";
		if (isTrackable(child) && child.size == null) {
			String childText, selfText;
			try {
				childText = child.toString();
			} catch (Throwable e) {
				childText = child.getClass().getName();
			}
			try {
				selfText = this.toString();
			} catch (Throwable e) {
				selfText = child.getClass().getName();
			}
			assert false : "addChild: child has no primitive size. Child=" + childText + " me=" + selfText;
		}
		assert getAltDefaultSize() != ChildBoolRule.CHILDREN_NO_BOOLS || child.size != ValueType.Bit : "Failed to add child " + child + " because no booleans are allowed";
		assert getAltDefaultSize() != ChildBoolRule.CHILDREN_ONLY_BOOLS || child.size == ValueType.Bit;
		if (child instanceof CompositeExpression) {
			CompositeExpression grouped = (CompositeExpression) child;
			grouped.checkChildCount(grouped.childCount());
		}
		// Duplicates are kept here; a node that does not allow them drops them when it is
		// simplified, and its simplifyChildren handles the single child that may be left.
		appendChild(child);
	}

	protected boolean allowsDuplicates() {
		return true;
	}

	/**
	 * A child that already has a parent is replaced by a normalized copy, so no node is ever
	 * linked into two trees.
	 */
	private void appendChild(Expression2 child) {
		if (child.parent != null) {
			// We want a new tree, not just multiple links to a child
			child = child.normalize();
			assert child.parent == null;
		}
		child.setParent((Object) this);
		children.add(child);
		child.setLabel(this, null);
		this.setLabel(this, null);
	}

	public final int childCount() {
		return children.size();
	}

	@Nonnull
	public final Expression2 getChild(int index) {
		final Expression2 result = (Expression2) children.get(index);
		assert result != null;
		return result;
	}

	@Override
	public final boolean equals(Object o) {
		// A null argument throws instead of returning false.
		if (o == null) throw new NullPointerException("No expression given");
		assert o instanceof Expression2 : o.getClass();
		if (this.getClass() != o.getClass()) return false;
		final CompositeExpression group = (CompositeExpression) o;
		if (group.childCount() != this.childCount()) return false;
		for (int i = 0; i < this.childCount(); i++) {
			// Order matters here, while hashCode below does not depend on order.
			if (!this.getChild(i).equals(group.getChild(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final Expression2 copy() {
		if (marked) {
			return this;
		}
		final long token = Watchdog.beginAction(2000L, () -> "simplify complexity=" + getComplexity() + " " + ExpressionWriter.PLAIN_STYLE.toText(this));
		try {
			Expression2 old = this;
			List parents = new ArrayList();
			Expression2 newExpr;
			do {
				// rebuild must remove everything it pushed onto parents, so a non-empty list at
				// the start of a pass means a pass failed to unwind.
				if (!parents.isEmpty()) throw new RuntimeException("Problem with parents in " + this + ". Parents " + parents);
				try {
					newExpr = old.rebuild(parents);
				} catch (Throwable t) {
					throw new RuntimeException("Failed to simplify " + ExpressionWriter.PLAIN_STYLE.toText(old), t);
				}
				if (old == newExpr) {
					newExpr.marked = true;
					return newExpr;
				}
				old = newExpr;
			} while (true);
		} finally {
			Watchdog.endAction(token);
		}
	}

	protected abstract Expression2 simplifyChildren(List<Expression2> parents);

	/**
	 * Quickly and cheaply fix up children.
	 */
	@Override
	final Expression2 rebuild(List parents) {
		if (marked) {
			return this;
		}
		// Trees above this complexity are returned unchanged, which keeps a single pass cheap. For
		// example, a group whose children sum to 1500 gives 1501 and is skipped.
		final int limit = 1500;
		if (getComplexity() > limit) return this;
		reset();
		if (debugSimplify) {
		}

		// The depth is recorded so the check at the end can confirm this call removed exactly the
		// one entry it pushed.
		int depth = parents.size();
		parents.add(this);
		SimplifyState oldChildren = new SimplifyState(new ArrayList(getChildren()));

		simplifyChildList(oldChildren, parents);

		// Order matters. Children are sorted first, then neutral elements are dropped, then a
		// total element replaces everything, and a single leftover child replaces the group.
		if (isAssociative()) {
			sortChildren(oldChildren);
			removeNeutralChildren(oldChildren);
			extractTotalChild(oldChildren);
			promoteOnlyChild(oldChildren);
		}
		if (isSimplifiable()) {
			// Each earlier step may set children to null when it chooses a replacement. Later
			// steps must check for that.
			if (oldChildren.children != null) {
				unwrapChildren(oldChildren);
			}
		}
		if (sizeRule() == SizeRule.SAME_SIZE_AS_PARENT) {
			moveWidenOut(oldChildren);
		}
		if (oldChildren.children != null) {
			combineNumbers(oldChildren);
		}

		// Perform child removal etc and then re-create this if a change has occured
		Expression2 newExpression;
		if (oldChildren.changed && oldChildren.children != null) {
			newExpression = createSameType(oldChildren.children);
		} else if (oldChildren.changed && oldChildren.replacement != null) {
			newExpression = oldChildren.replacement;
		} else {
			newExpression = this;
		}

		if (debugSimplify) {
		}

		newExpression = simplifyAndRecurse(parents, newExpression);

		// The repeated-condition reduction is only tried when nothing else changed.
		if (newExpression == this && this instanceof SameSizeNary) {
			newExpression = reduceIfRepeated();
		}
		if (newExpression != this) {
			addEqualTrait(newExpression);
			newExpression.setLabel(this, null);
			newExpression.reset();
		}

		// This removes the first occurrence that equals this node, since List.remove(Object) uses
		// equals.
		parents.remove(this);
		if (depth != parents.size()) {
			throw new AssertionError();
		}
		if (debugSimplify) {
		}
		return newExpression;
	}

	private boolean hasRepeatedChildren() {
		AtomicInteger foundCount = new AtomicInteger();
		new ChildCounter(this, foundCount).walk(this);
		// More than one logical node is needed to be worth reducing. The upper bound of 100 keeps
		// the ConditionSimplifier call small.
		return foundCount.get() > 1 && foundCount.get() < 100;
	}

	private Expression2 reduceIfRepeated() {
		if (hasRepeatedChildren()) {
			return new ConditionSimplifier().simplify(this);
		} else {
			return this;
		}
	}

	/**
	 * Flattens nested groups of the same class, for example A(A(x, y), z) becomes A(x, y, z). It
	 * recurses until no child of that class remains.
	 */
	private void unwrapChildren(SimplifyState oldChildren) {
		List newChildren = new ArrayList();
		boolean changed = false;
		// Unwrap children of the same class
		for (Expression2 child : (List<Expression2>) oldChildren.children) {
			if (child.getClass().equals(this.getClass())) {
				newChildren.addAll(((CompositeExpression) child).children);
				changed = true;
			} else {
				newChildren.add(child);
			}
		}
		if (changed) {
			assert !oldChildren.children.equals(newChildren);
			oldChildren.children.clear();
			oldChildren.children.addAll(newChildren);
			oldChildren.markChanged("children unwrapped");
			unwrapChildren(oldChildren);
		}
	}

	/**
	 * Only for float-sized groups whose children are all ZeroExtendExpr. The widening is moved
	 * outside the group, and mixed sizes are first widened to the largest.
	 */
	private void moveWidenOut(SimplifyState oldChildren) {
		if (size.isFloat() && oldChildren.children != null) {
			List newChildren = new ArrayList();
			Set sizes = new HashSet();
			for (Expression2 child : (List<Expression2>) oldChildren.children) {
				if (child instanceof ZeroExtendExpr) {
					Expression2 grandChild = ((ZeroExtendExpr) child).getChild(0);
					newChildren.add(grandChild);
					sizes.add(grandChild.size);
				}
			}
			int maxBytes = 0;
			// If any child is not a widening, the group is left as it is.
			if (newChildren.size() == oldChildren.children.size()) {
				if (sizes.size() != 1) {
					for (ValueType child : (Set<ValueType>) sizes) {
						assert child.isFloat();
						maxBytes = Math.max(maxBytes, child.getSize());
					}
					// Make all on the same size by widening up
					for (int i = 0; i < newChildren.size(); i++) {
						Expression2 child = (Expression2) newChildren.get(i);
						if (child.size.getSize() < maxBytes) {
							ZeroExtendExpr widen = new ZeroExtendExpr(child);
							widen.setFloatSize(maxBytes);
							newChildren.set(i, widen);
						}
					}
				}
				CompositeExpression newNary = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newChildren);
				newNary.addEqualTrait((Expression2) newChildren.get(0));
				ZeroExtendExpr newExpr = new ZeroExtendExpr(newNary);
				newExpr.addEqualTrait(this);
				oldChildren.children = null;
				oldChildren.replacement = newExpr;
				oldChildren.markChanged("Moved WIDEN from parameters out");
			}
		}
	}

	/**
	 * A literal matching matchesRight decides the whole result, so it replaces the group. At most
	 * one such literal is expected.
	 */
	private void extractTotalChild(SimplifyState oldChildren) {
		final ExprCombiner combiner = (ExprCombiner) this;
		BoolAtom dominant = null;
		for (Expression2 child : (List<Expression2>) oldChildren.children) {
			if (child instanceof BoolAtom) {
				BoolAtom literal = (BoolAtom) child;
				if (combiner.matchesRight(literal)) {
					assert dominant == null : "Two total elements in " + this + " children=" + oldChildren.children;
					dominant = (BoolAtom) child;
				}
			}
		}
		if (dominant != null) {
			oldChildren.children = null;
			oldChildren.replacement = dominant;
			oldChildren.markChanged("found total element");
		}
	}

	private void promoteOnlyChild(SimplifyState oldChildren) {
		if (oldChildren.children != null && oldChildren.children.size() == 1) {
			oldChildren.replacement = (Expression2) oldChildren.children.get(0);
			oldChildren.children = null;
			oldChildren.markChanged("promoted the only child");
		}
	}

	/**
	 * Splits children into BoolAtom literals and everything else. Subclasses may fold an
	 * all-literal group, and otherwise literals are combined pairwise.
	 */
	private void combineNumbers(SimplifyState oldChildren) {
		List remainingExpressions = new ArrayList();
		List numbers = new ArrayList();
		for (Expression2 child : (List<Expression2>) oldChildren.children) {
			if (child instanceof BoolAtom) {
				numbers.add((BoolAtom) child);
			} else {
				remainingExpressions.add(child);
			}
		}

		if (remainingExpressions.isEmpty()) {
			Expression2 newExpression = simplifyAllNumbers(numbers);
			if (newExpression != this) {
				newExpression.addEqualTrait(this);
				newExpression.reset();
				oldChildren.children = null;
				oldChildren.replacement = newExpression;
				oldChildren.markChanged("got an expression for all numbers");
				// Returns early so pairwise reduction is not applied on top of a full replacement.
				return;
			}
		}
		// Just combine to make the expression smaller
		if (isAssociative() && numbers.size() > 1) {
			Expression2 newExpression = reducePairwise(numbers);
			if (newExpression != null) {
				if (remainingExpressions.isEmpty()) {
					oldChildren.replacement = newExpression;
					oldChildren.children = null;
					oldChildren.markChanged("got an expression for all numbers by pairwise reduction");
				} else {
					remainingExpressions.add(newExpression);
					oldChildren.children.clear();
					oldChildren.children.addAll(remainingExpressions);
					oldChildren.markChanged("combined at least two numbers");
				}
			}
		}
	}

	/**
	 * Simplifies each child in place and records whether any child changed.
	 */
	private void simplifyChildList(SimplifyState parent, List parents) {
		for (int i = 0; i < parent.children.size(); i++) {
			Expression2 child = (Expression2) parent.children.get(i);
			child.reset();
			Expression2 newExpression = child.rebuild(parents);
			if (child != newExpression) {
				parent.children.set(i, newExpression);
				child.addEqualTrait(newExpression);
				newExpression.reset();
				if (debugSimplify) {
					parent.markChanged("child.simplify returned different value " + child + " vs " + newExpression);
				} else {
					parent.markChanged("child.simplify returned different value.");
				}
			}
		}
		// A HashSet loses the child order, so order is not kept after this step.
		if (parent.changed && !allowsDuplicates()) {
			// After simplification the previously distinct children might have become duplicates
			parent.children = new ArrayList(new HashSet(parent.children));
		}
	}

	private Expression2 simplifyAndRecurse(List parents, Expression2 expression) {
		Expression2 newExpr;
		if (expression.marked) {
			newExpr = expression;
		} else {
			recordClassUse();
			if (expression instanceof CompositeExpression) {
				newExpr = ((CompositeExpression) expression).simplifyChildren(parents);
			} else {
				newExpr = expression;
			}
		}
		return newExpr;
	}

	/**
	 * Removes every literal matching matchesLeft. If that leaves no children, one neutral literal
	 * is put back so the group is never empty.
	 */
	private void removeNeutralChildren(SimplifyState oldChildren) {
		final ExprCombiner combiner = (ExprCombiner) this;
		BoolAtom neutral = null;
		Iterator iterator = oldChildren.children.iterator();
		while (iterator.hasNext()) {
			Expression2 child = (Expression2) iterator.next();
			if (child instanceof BoolAtom) {
				BoolAtom literal = (BoolAtom) child;
				if (combiner.matchesLeft(literal)) {
					// Remove neutral elements
					neutral = literal;
					iterator.remove();
					oldChildren.markChanged("neutral children removed");
				}
			}
		}
		if (oldChildren.children.isEmpty()) {
			// Only reachable when the list was already empty on entry.
			if (neutral == null) throw new RuntimeException();
			oldChildren.children.add(neutral);
		}
	}

	/**
	 * Replaces the list only when the sorted order differs at some position, so an already sorted
	 * list is not marked changed.
	 */
	private static void sortChildren(SimplifyState oldChildren) {
		List newChildren = new ArrayList(oldChildren.children);
		newChildren.sort(comparator);
		for (int i = 0; i < newChildren.size(); i++) {
			Expression2 oldChild = (Expression2) oldChildren.children.get(i);
			Expression2 newChild = (Expression2) newChildren.get(i);
			if (oldChild == newChild) {
			} else {
				assert !oldChild.equals(newChild);
				oldChildren.children.clear();
				oldChildren.children.addAll(newChildren);
				oldChildren.markChanged("children order changed");
				break;
			}
		}
	}

	private Expression2 createSameType(List newChildren) {
		CompositeExpression newExpr = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newChildren);
		newExpr.addEqualTrait(this);
		newExpr.reset();
		return newExpr;
	}

	/**
	 * Folds the literals from left to right. For example, with [a, b, c] the result is
	 * combine(combine(a, b), c). The list must hold at least one element.
	 */
	private Expression2 reducePairwise(List newChildren) {
		final ExprCombiner combiner = (ExprCombiner) this;
		BoolAtom accu = (BoolAtom) newChildren.get(0);
		for (int i = 1; i < newChildren.size(); i++) {
			accu = combiner.combine(accu, (BoolAtom) newChildren.get(i));
		}
		accu.addEqualTrait(this);
		return accu;
	}

	/**
	 * The default returns this, which combineNumbers treats as "no folding".
	 */
	protected Expression2 simplifyAllNumbers(List<BoolAtom> numbers) {
		return this;
	}

	private void recordClassUse() {
		tracker.record(getClass());
	}

	/**
	 * Checks membership only and ignores order, so [x, x] matches [x, y] when x is in both.
	 */
	protected final boolean sameChildren(List expressions) {
		if (this.childCount() != expressions.size()) return false;
		for (int i = 0; i < childCount(); i++) {
			if (!expressions.contains(this.getChild(i))) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// XOR makes the hash independent of child order. Two equal children cancel each other out.
		int retval = getClass().hashCode();
		for (int i = 0; i < childCount(); i++) {
			retval ^= getChild(i).hashCode();
		}
		return retval;
	}

	@Override
	protected final Expression2 replaceImpl(Map replacements, BinaryFolder caster) {
		Expression2 replacement = (Expression2) replacements.get(this);
		if (replacement != null) {
			Expression2 result;
			if (caster != null) {
				result = caster.fold(this, replacement);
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
		// replace children
		boolean changed = false;
		List newOperands = new ArrayList();
		for (int i = 0; i < childCount(); i++) {
			Expression2 child = getChild(i);
			Expression2 newChild = child.replaceImpl(replacements, caster);
			if (child == newChild) {
				newOperands.add(child);
			} else {
				changed = true;
				newChild = newChild.copy();
				newChild.addEqualTrait(child);
				newOperands.add(newChild);
			}
		}
		if (!changed) {
			return this;
		}
		CompositeExpression newExpr = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newOperands);
		newExpr.addEqualTrait(this);

		return newExpr;
	}

	@Override
	public boolean matchesStrict(ProgramData theThings) {
		return false;
	}

	@Override
	public boolean matchesLoose(ProgramData theThings) {
		return false;
	}

	@Override
	public final boolean matchesSub(ProgramData theThings) {
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).hasShallowMatch(theThings)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean matchesSuper(ProgramData theThings) {
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).hasDeepMatch(theThings)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean sameAs(Expression2 b) {
		if (this.equals(b)) return true;
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).sameAs(b)) return true;
		}
		return false;
	}

	@Override
	public final boolean isLeaf() {
		if (this instanceof LiftExpr) return true;
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).isLeaf()) return true;
		}
		return false;
	}

	@Override
	public final void resolve() {
		markDone();
		for (int i = 0; i < childCount(); i++) {
			getChild(i).resolve();
		}
	}

	@Override
	public final void accept(NodeList result) {
		result.add(this);
		for (int i = 0; i < childCount(); i++) {
			getChild(i).accept(result);
		}
	}

	@Override
	public int encode(boolean developerMode) {
		int result = 1;
		for (int i = 0; i < childCount(); i++) {
			result += getChild(i).encode(developerMode);
		}
		return result;
	}

	public final boolean isAssociative() {
		return this instanceof ExprCombiner;
	}

	public final boolean isSimplifiable() {
		return this instanceof Commutative;
	}

	public abstract ChildBoolRule getAltDefaultSize();

	public abstract ArityKind childCountRule();

	public abstract ChildCountRule childrenRule();

	public abstract SizeRule sizeRule();

	@Override
	public final Expression2 normalize() {
		List newList = new ArrayList();
		for (Expression2 child : (List<Expression2>) getChildren()) {
			child = child.normalize();
			newList.add(child);
		}
		CompositeExpression newExpr = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newList);
		addEqualTrait(newExpr);
		newExpr.marked = marked;
		newExpr.setLabel(this, null);
		return newExpr;
	}

	@Override
	public void reset() {
		checkSized();
		for (Expression2 child : (List<Expression2>) children) {
			child.reset();
		}
	}

	@Override
	public void setSize(ValueType size) {
		super.setSize(size);
		checkSized();
	}

	@Override
	public void checkSized() {
		super.checkSized();

		// Parent size vs child size
		ChildCountRule childRule = childrenRule();
		if (childRule == ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE || childRule == ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE) {
			checkSameChildSize(childRule == ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE);
		} else if (childRule == ChildCountRule.ONLY_ONE_CHILD) {
			assert childCountRule() == ArityKind.EXACTLY_ONE;
		}
		SizeRule sizeRule = sizeRule();
		if (sizeRule == SizeRule.SAME_SIZE_AS_PARENT) {
			assert childRule == ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE || childRule == ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE || childRule == ChildCountRule.ONLY_ONE_CHILD;
			checkSizeMatchesChild();
		}
		assert !(sizeRule == SizeRule.TYPE_CONVERSION_RELAXED || sizeRule == SizeRule.TYPE_CONVERSION_STRICT || sizeRule == SizeRule.TYPE_CONVERSION_STRICT_SAME_BYTE_SIZE) || childCountRule() == ArityKind.EXACTLY_ONE : "The type conversion should only have one child for " + this;
		if (sizeRule == SizeRule.TYPE_CONVERSION_STRICT || sizeRule == SizeRule.TYPE_CONVERSION_STRICT_SAME_BYTE_SIZE) {
			// A strict conversion must change the type. The byte-size variant must additionally
			// keep the same byte width.
			if (size == getChild(0).size) {
				throw new RuntimeException("This expression has the same size (" + size + ") as the children " +
						"but it should be a type conversion with different types. Expression is " + printer.toText(this));
			}
			if (sizeRule == SizeRule.TYPE_CONVERSION_STRICT_SAME_BYTE_SIZE && size.getSize() != getChild(0).size.getSize()) {
				throw new RuntimeException("This expression has a different byte size (" + size + ") as the children " +
						"(" + getChild(0).size + "). Expression is " + this);
			}
		}

		// It's up to the children to fulfill their own expectations
	}

	/**
	 * With first true, the first child is skipped. At least one remaining child is required, and
	 * all of them must share one size.
	 */
	private void checkSameChildSize(boolean first) {
		Set set = EnumSet.noneOf(ValueType.class);
		List childrenToCheck = new ArrayList(children);
		if (first && !childrenToCheck.isEmpty()) {
			childrenToCheck.remove(0);
		}
		for (Expression2 child : (List<Expression2>) childrenToCheck) {
			if (child.size == null) throw new RuntimeException("A child has no primitive size. child=" + printer.toText(child) + " in " + printer.toText(this));
			else set.add(child.size);
		}
		if (set.isEmpty()) throw new RuntimeException("No children");
		if (set.size() > 1) throw new RuntimeException("Not all children have the same size. Sizes found: " + set + " in " + printer.toText(this));
	}

	private void checkSizeMatchesChild() {
		if (size != getChild(0).size) {
			throw new RuntimeException("This expression has a different size (" + size + ") than the children (" + getChild(0).size + ") " +
					"in " + printer.toText(this));
		}
	}

	public List<Expression2> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * Distributes this expression over its single multiplexer child, if there is one.
	 */
	@Nullable
	protected Expression2 splitOnCondition() {
		MuxExpr multiplexer = null;
		List otherChildren = new ArrayList();
		for (Expression2 child : (List<Expression2>) this.getChildren()) {
			if (child instanceof MuxExpr) {
				final MuxExpr casted = (MuxExpr) child;
				assert multiplexer == null : printer.toText(this);
				multiplexer = casted;
			} else {
				otherChildren.add(child);
			}
		}
		if (multiplexer == null) return null;
		List newChildren = new ArrayList(Arrays.asList(new Expression2[]{multiplexer.getChild(1)}));
		newChildren.addAll(otherChildren);
		CompositeExpression grouped1 = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newChildren);
		grouped1.addEqualTrait(this);
		Expression2 simpl1 = grouped1.copy();
		newChildren = FileUtils.listOf(new Expression2[]{multiplexer.getChild(2)});
		newChildren.addAll(otherChildren); // Reuse for 2nd op
		CompositeExpression grouped2 = (CompositeExpression) NodeFactory.INSTANCE.createWithChildren(this.getClass(), newChildren);
		grouped2.addEqualTrait(this);
		Expression2 simpl2 = grouped2.copy();
		MuxExpr newMultiplexer = new MuxExpr(multiplexer.getChild(0), simpl1, simpl2);
		newMultiplexer.addEqualTrait(this);
		simpl1.addEqualTrait(simpl2);
		simpl1.addEqualTrait(newMultiplexer);

		return newMultiplexer;
	}

	/**
	 * Puts child in place of the child at index; a child that already has a parent is copied
	 * first, as in appendChild.
	 */
	protected final void replaceChild(int index, Expression2 child) {
		if (child == children.get(index)) {
			return;
		}
		if (child.parent != null) {
			child = child.normalize();
		}
		child.setParent((Object) this);
		children.set(index, child);
	}

	protected void sortChildList() {
		children.sort(comparator);
	}

	@Nullable
	protected Expression2 findTerminal() {
		for (Expression2 expression : (List<Expression2>) this.getChildren()) {
			// UNDEF -> UNDEF
			if (expression instanceof UndefValue) {
				return newInstanceOf(expression);
			}
		}
		for (Expression2 expression : (List<Expression2>) this.getChildren()) {
			if (expression instanceof SentinelValue) {
				return newInstanceOf(expression);
			}
		}
		return null;
	}

	private Expression2 newInstanceOf(Expression2 expression1) {
		Expression2 result;
		try {
			result = (Expression2) expression1.getClass().newInstance();
		} catch (Exception e) {
			throw FileUtils.asRuntime(e);
		}
		result.addEqualTrait(this);
		return result;
	}

	@Override
	public int getComplexity() {
		int retval = 1;
		for (Expression2 child : (List<Expression2>) children) {
			retval += child.getComplexity();
		}
		return retval;
	}

	private void checkChildCount(int size1) {
		// Assertions check that the size is positive, and the arity rule is checked with an
		// exception.
		assert size1 > 0;
		final ArityKind countRule = childCountRule();
		if (!countRule.accepts(size1)) throw new RuntimeException("Expected " + countRule + " but got " + size1 + " during the construction of " + this + ".");
	}

	@Override
	public Iterator<Expression2> iterator() {
		return getChildren().iterator();
	}

	/**
	 * Returns the index of the only child whose class is exactly type, -1 when two or more match,
	 * and also -1 when none match.
	 */
	public int indexOfSingleChildOfClass(Class type) {
		int index = -1;
		int counter = 0;
		for (int i = 0; i<children.size(); i++) {
			if (((Expression2) children.get(i)).getClass().equals(type)) {
				index = i;
				counter++;
			}
		}
		if (counter > 1) return -1;
		return index;
	}
}
