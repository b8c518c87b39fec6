/*
 * A commutative n-ary integer sum that rewrites itself into a canonical form during
 * simplification. simplifyChildren flattens nested sums and turns each negation into a DivNode
 * with factor -1. It then pulls out and folds integer constants and merges terms that share a base
 * into one coefficient. Any leftover constant is folded into a wrapped code-address term when one
 * exists. Finally it tries two pattern rewrites: a base plus a scaled product of itself, and
 * several ShiftBits sharing one source range. It also acts as a combiner over constant atoms, with
 * zero as the neutral left element.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class SumOperation extends CompositeExpression implements Commutative, ExprCombiner {

    public static Expression2 of(final List<Expression2> children) {
        // A single term is returned bare instead of being wrapped; any other size builds a new
        // sum.
        if (children.size() == 1) { return children.get(0); }
        return new SumOperation(children);
    }

    public SumOperation(final Collection<Expression2> children) { super(children); checkComplexity(); }

    public SumOperation(final Expression2 child0, final Expression2 child1, final Expression2... children) { super(concatArgs(child0, child1, children)); checkComplexity(); }

    @Override
    public void setSize(final ValueType size) {
        // Sums carry only integer sizes; a float size fails the assertion when assertions are on.
        assert !size.isFloat();
        super.setSize(size);
    }

    @Override
    protected Expression2 simplifyChildren(final List<Expression2> children) {
        // The children argument is ignored; the work list is rebuilt from this node's own subtree.
        final List<Expression2> currentChildren = flattenChildren();
        // Negations must become DivNode terms before grouping. Then x and -x share base x with
        // coefficients 1 and -1, which add to 0, and the pair vanishes.
        reducePairwise(currentChildren);
        // Constants are taken out before grouping, so a constant is never treated as a base of its
        // own.
        final IntConstant constantSum = collectConstants(currentChildren);
        final List<Expression2> reducedTerms = groupByBase(currentChildren);
        // merge the constant into a matching address term, or add it back
        if (constantSum != null && !constantSum.isZero()) {
            final IntConstant remainingConstant = mergeIntoAddress(constantSum, reducedTerms);
            if (remainingConstant != null) { reducedTerms.add(remainingConstant); }
        } else if (reducedTerms.isEmpty()) {
            reducedTerms.add(OperandParser.constantOf(0L, this));
        }

        if (reducedTerms.size() == 1) { return reducedTerms.get(0); }
        // if unchanged, then return this
        final SumOperation sumExpr;
        // If grouping changed nothing, this node is reused with its children sorted in place, so
        // equal sums end up with the same child order.
        if (sameChildren(reducedTerms)) {
            sortChildList();
            sumExpr = this;
        } else {
            sumExpr = new SumOperation(reducedTerms);
        }
        // The linear-factor rewrite is tried first; when it matches, the ShiftBits merge is
        // skipped.
        final Expression2 maybeFactoredExpr = factorLinearTerm(sumExpr);
        if (maybeFactoredExpr != null) { return maybeFactoredExpr; }
        final Expression2 factoredLshExpr = mergeSameRange(sumExpr);
        return factoredLshExpr != null ? factoredLshExpr : sumExpr;
    }

    @Nullable
    private Expression2 mergeSameRange(final SumOperation sumExpr) {
        final List<Expression2> newChildren = new ArrayList<>();
        final Map<RangeKey, List<ShiftBits>> collectedChildren = new HashMap<>();
        for (Expression2 child : sumExpr.getChildren()) {
            if (child instanceof ShiftBits) {
                final ShiftBits e = (ShiftBits) child;
                final ConcreteModel newModel = e.getModel();
                assert newModel != null;
                final RangeKey key = new RangeKey(this, e.getChild(0), newModel.numBits, newModel.srcPos);
                // The first ShiftBits with a new key opens that key's list.
                if (!collectedChildren.containsKey(key)) { collectedChildren.put(key, new ArrayList<>()); }
                collectedChildren.get(key).add(e);
            } else {
                newChildren.add(child);
            }
        }
        if (collectedChildren.isEmpty()) { return null; }
        boolean hasModified = false;
        for (Map.Entry<RangeKey, List<ShiftBits>> keyListEntry : collectedChildren.entrySet()) {
            final Expression2 newChild;
            if (keyListEntry.getValue().size() == 1) {
                newChild = keyListEntry.getValue().get(0);
            } else {
                newChild = createSameType(keyListEntry.getValue());
                hasModified = true;
            }
            newChildren.add(newChild);
        }
        if (!hasModified) { return null; }
        // Only one group and no other child is left, so it is returned without a sum around it.
        if (newChildren.size() == 1) { return newChildren.get(0); }
        return new SumOperation(newChildren);
    }

    /**
     * Merges ShiftBits that share source and range into one ShiftBits with a zero fourth child,
     * shifted by a constant with one bit set per member's destPos. For example, destPos 0 and 8
     * give 1 + 256 = 0x101. Children 0 to 2 come from the first member, which is valid because all
     * members share the key fields.
     */
    private Expression2 createSameType(final List<ShiftBits> value) {
        long llFlag = 0;
        for (ShiftBits ShiftBits : value) {
            final ConcreteModel newModel = ShiftBits.getModel();
            assert newModel != null;
            llFlag += 1L << newModel.destPos;
        }
        final ShiftBits ShiftBits = value.get(0);
        // The zero constant takes the size of the first member's second child.
        final IntConstant offset = new IntConstant(BitVector.fromExprLong(ShiftBits.getChild(1), 0));
        offset.setParent(ShiftBits.getChild(1));
        final Expression2 shifted = new ShiftBits(ShiftBits.getChild(0), ShiftBits.getChild(1), ShiftBits.getChild(2), offset);
        shifted.setParent(this);
        final IntConstant lshOffset = new IntConstant(BitVector.fromExprLong(this, llFlag));
        lshOffset.setParent(this);
        final Expression2 result = new ShiftExpr(shifted, lshOffset);
        result.setParent(this);
        return result;
    }

    @Nullable
    private static Expression2 factorLinearTerm(final SumOperation expr)  {
        if (expr.childCount() != 2) { return null; }
        // With two DivNode children neither can act as the plain base, so the pattern is rejected.
        if (expr.getChild(0) instanceof DivNode && expr.getChild(1) instanceof DivNode) {
            return null;
        }
        final int constDivIndex = expr.indexOfSingleChildOfClass(DivNode.class);
        if (constDivIndex == -1) { return null; }
        final Expression2 base = expr.getChild(NodeUtils.remainingIndex(2, constDivIndex));
        final DivNode divNode = (DivNode) expr.getChild(constDivIndex);
        if (!divNode.hasConstantFactor()) { return null; }
        final IntConstant divConst = divNode.constantFactor();
        final Expression2 divNumerator = divNode.repeatedTerm();
        if (!(divNumerator instanceof MulExpr)) { return null; }
        final MulExpr maybeMul = (MulExpr) divNumerator;
        if (!maybeMul.getChild(0).equals(base)) { return null; }
        if (!(maybeMul.getChild(1) instanceof IntConstant)) { return null; }
        final IntConstant oneConst = (IntConstant) maybeMul.getChild(1);
        // Compares signed values, so the factor and the multiplier must be exact negatives of each
        // other.
        if (-divConst.getSignedValue() != oneConst.getSignedValue()) { return null; }
        return new AddExpr(base, oneConst);
    }

    /**
     * Replaces each NegationExpr in the list, in place, by its operand wrapped in a DivNode with
     * factor -1, so grouping sees a coefficient of -1. Only the outer negation is replaced; a
     * negation nested inside the operand stays as it is.
     */
    private void reducePairwise(final List<Expression2> children) {
        for (int i = 0; i < children.size(); i++) {
            final Expression2 child = children.get(i);
            if (child instanceof NegationExpr) {
                final Expression2 sub = ((NegationExpr) child).getChild(0);
                final DivNode divNode = new DivNode(sub, OperandParser.constantOf(-1L, sub));
                divNode.setParent(sub);
                children.set(i, divNode);
            }
        }
    }

    @Nullable
    private IntConstant mergeIntoAddress(final IntConstant constantSum, final List<Expression2> reducedTerms) {
        assert !constantSum.isZero();
        LongValuedWrapper addressTerm = null;
        for (Expression2 reducedTerm : reducedTerms) {
            if (reducedTerm instanceof LongValuedWrapper && ((CompositeExpression) reducedTerm).getChild(0) instanceof WrappedValue) {
                assert addressTerm == null;
                addressTerm = (LongValuedWrapper) reducedTerm;
            }
        }
        if (addressTerm != null) {
            final WrappedValue oldMarker = (WrappedValue) addressTerm.getChild(0);
            // The wrapped value is assumed to be a CodeAddress; any other value fails the cast.
            final CodeAddress oldTerm = (CodeAddress) oldMarker.getValue();
            final CodeAddress newTerm = AddressFactory.of(oldTerm.address + constantSum.getSignedValue());
            final WrappedValue marker = new WrappedValue(newTerm);
            marker.setParent(oldMarker);
            final LongValuedWrapper newWrapper = new LongValuedWrapper(marker);
            newWrapper.setParent(addressTerm);
            // The old term is removed by equals, and the new wrapper is appended at the end.
            final boolean wasRemoved = reducedTerms.remove(addressTerm);
            assert wasRemoved;
            reducedTerms.add(newWrapper);
            return null;
        }
        return constantSum;
    }

    @Nullable
    private IntConstant collectConstants(final List<Expression2> children) {
        final List<IntConstant> constants = new ArrayList<>();
        for (Iterator<Expression2> iterator = children.iterator(); iterator.hasNext(); ) {
            final Expression2 child = iterator.next();
            if (child instanceof IntConstant) {
                constants.add((IntConstant) child);
                iterator.remove();
            }
        }
        if (constants.isEmpty()) { return null; }
        if (constants.size() == 1) { return constants.get(0); }
        // The sum starts from a zero sized from this node and adds each constant with add2, so it
        // wraps at that width.
        BitVector result = BitVector.fromExprLong(this, 0);
        for (IntConstant constant : constants) {
            result = result.add2(constant.getNumber());
        }
        final IntConstant newConstant = new IntConstant(result);
        newConstant.setParent(this);
        return newConstant;
    }

    /**
     * Sums a coefficient per base. A bare term adds 1, and an AssociativeExpr with a constant
     * factor adds that factor to its repeated term's total. For example, x, x and DivNode(x, 3)
     * give x a coefficient of 5. Bases with a total of zero are dropped, a total of one leaves the
     * bare base, and any other total becomes DivNode(base, total). Output order follows HashMap
     * iteration.
     */
    private List<Expression2> groupByBase(final List<Expression2> current) {
        final Map<Expression2, TermAccumulator> groupCounts = new HashMap<>();
        // Keeps the original terms of each base so that a base seen only once can be emitted
        // unchanged.
        final Map<Expression2, List<Expression2>> termFilter = new HashMap<>();
        for (final Expression2 next : current) {
            final IntConstant constTerm;
            final Expression2 base;
            final int baseCount;
            if (!(next instanceof AssociativeExpr) || !((AssociativeExpr) next).hasConstantFactor()) {
                base = next;
                constTerm = null;
                baseCount = 1;
            } else {
                final AssociativeExpr powNext = (AssociativeExpr) next;
                base = powNext.repeatedTerm();
                constTerm = powNext.constantFactor();
                baseCount = 0;
            }
            if (!groupCounts.containsKey(base)) {
                groupCounts.put(base, new TermAccumulator(this));
            }
            if (!termFilter.containsKey(base)) {
                termFilter.put(base, new ArrayList<>());
            }
            if (constTerm != null) {
                groupCounts.get(base).addTerm(constTerm);
            } else {
                groupCounts.get(base).addCount(baseCount);
            }
            termFilter.get(base).add(next);
        }
        // Removes bases whose coefficients cancel, e.g. 1 from x and -1 from a negated x.
        groupCounts.entrySet().removeIf(entry -> entry.getValue().isZero());
        final List<Expression2> newTerms = new ArrayList<>();
        for (Map.Entry<Expression2, TermAccumulator> entry : groupCounts.entrySet()) {
            final Expression2 newChild;
            final Expression2 entryKey = entry.getKey();
            if (entry.getValue().isOne()) {
                newChild = entryKey;
            } else if (termFilter.get(entryKey).size() == 1) {
                newTerms.addAll(termFilter.get(entryKey));
                continue;
            } else {
                newChild = new DivNode(entryKey, entry.getValue().toTerm());
                newChild.setParent(this);
            }
            newTerms.add(newChild);
        }
        return newTerms;
    }

    /**
     * Expands sums breadth-first, starting with this node, so a SumOperation at any depth is
     * replaced by its children. Only terms that are not sums are returned, in the order they were
     * reached.
     */
    private List<Expression2> flattenChildren() {
        final List<Expression2> newTerms = new ArrayList<>();
        final List<Expression2> work = new ArrayList<>();
        work.add(this);
        while (!work.isEmpty()) {
            final Expression2 atom = work.remove(0);
            if (atom instanceof SumOperation) {
                work.addAll(((SumOperation) atom).getChildren());
            } else {
                newTerms.add(atom);
            }
        }
        return newTerms;
    }

    @Override
    public int encode(final boolean applyDecode) {
        // When not decoding, a sum whose first child is the label "local" and whose second child
        // is an integer constant encodes to 0. Every other case is left to the base class.
        if (!applyDecode && getChild(0) instanceof LabelValue && getChild(1) instanceof IntConstant) {
            if ("local".equals(((LabelValue) getChild(0)).getText())) {
                return 0x00;
            }
        }
        return super.encode(applyDecode);
    }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.AT_LEAST_TWO; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE; }

    @Override
    public SizeRule sizeRule() { return SizeRule.SAME_SIZE_AS_PARENT; }

    public boolean hasConstantOperand() {
        // True only for exactly two children with at least one of them a constant.
        return childCount() == 2 && (getChild(0) instanceof IntConstant || getChild(1) instanceof IntConstant);
    }

    public Expression2 getNonConstant() {
        assert hasConstantOperand();
        // If both children are constants, child 0 counts as the constant and child 1 as the
        // non-constant.
        if (getChild(0) instanceof IntConstant) { return getChild(1); }
        return getChild(0);
    }

    public IntConstant getConstant() {
        assert hasConstantOperand();
        if (getChild(0) instanceof IntConstant) { return (IntConstant) getChild(0); }
        return (IntConstant) getChild(1);
    }

    @Override
    public BoolAtom combine(final BoolAtom base, final BoolAtom overlay) {
        if (base instanceof IntConstant) {
            final BitVector left = ((IntConstant) base).getNumber();
            final BitVector right = ((IntConstant) overlay).getNumber();
            return new IntConstant(left.add2(right));
        }
        throw new RuntimeException();
    }

    @Override
    public boolean matchesLeft(final BoolAtom atom) {
        // Zero is the neutral element of a sum.
        return atom instanceof IntConstant && ((IntConstant) atom).isZero();
    }

    @Override
    public boolean matchesRight(final BoolAtom b0) {
        // No atom is ever matched on the right side.
        return false;
    }
}
