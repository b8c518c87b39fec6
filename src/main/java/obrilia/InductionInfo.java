/*
 * Collects and checks the facts about one candidate induction variable, the register assigned from
 * a phi in primaryEdge. An owning LoopOptimizer records edges, updates, other assignments and
 * jumps through the setters, then runs the checks in the order the code depends on. findIncrement
 * must come before link, checkSimple and matchesStep, which read otherEdge. checkCompare must come
 * before computeStep, which reads hasLeftStep. computeStep derives the step and, when the span is
 * constant, the step count.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

final class InductionInfo {

    /**
     * The optimizer that created this record; used for logging.
     */
    final LoopOptimizer owner;

    /**
     * Wraps the phi assignment; its destination is value() and its source is sourceValue().
     */
    final EdgeRef primaryEdge;
    /**
     * findIncrement sets secondaryEdge to the edge giving the start value and otherEdge to the
     * edge giving the next value; trueEdge and falseEdge are the inputs from the setters.
     */
    EdgeRef secondaryEdge;
    EdgeRef otherEdge;
    EdgeRef trueEdge;
    EdgeRef falseEdge;

    // -1 - unset, 0 - no guard, 1 - guard precedes updates, 2 - guard follows updates
    int exitKind;
    /**
     * Copied from selfJump by findIncrement; null means there is no guard.
     */
    Placement compareGuard;
    Expression2 loopVar;
    Expression2 newValue;

    /**
     * Set by checkCompare: left when the self jump targets its group's header, right when it
     * targets another group. computeStep handles only the left case.
     */
    private boolean hasLeftStep;
    private boolean hasRightStep;
    boolean hasConstStep;

    /**
     * Filled by computeStep: stepValue is the signed increment, then either stepCount when the
     * span is constant, with hasConstStep true, or the symbolic stepSpan otherwise.
     */
    Expression2 startExpr;
    Expression2 endExpr;
    Expression2 stepSpan;
    int stepValue;
    int stepCount;

    /**
     * link removes the entry for otherEdge's statement.
     */
    List<EdgeRef> updates;

    /**
     * Raw lists of EdgeRef entries for other assignments; checkSimple succeeds only when both are
     * empty after link filters them.
     */
    List assignSources;
    List assignTargets;

    /**
     * findIncrement rejects the variable if an exit or back jump was recorded.
     */
    Placement selfJump;
    Placement exitJump;
    Placement backJump;

    /**
     * The group of the phi's block, looked up by link.
     */
    BlockGroup blockGroup;

    /**
     * True when assertions are disabled for LoopOptimizer; it gates the explicit AssertionError
     * checks in computeStep so they follow that class's setting.
     */
    private static final boolean assertionsOff = !LoopOptimizer.class.desiredAssertionStatus();

    InductionInfo(LoopOptimizer loopOptimizer, AssignStmt phiStm, BasicBlock2 phiBlock) {
        owner = loopOptimizer;
        exitKind = -1;
        updates = new ArrayList();
        assignSources = new ArrayList();
        assignTargets = new ArrayList();
        primaryEdge = new EdgeRef(this, phiStm, phiBlock);
    }

    public Phi sourceValue() {
        return (Phi) ((AssignStmt) primaryEdge.stmt).getSrc();
    }

    public @Nullable
    Expression2 value() {
        return ((AssignStmt) primaryEdge.stmt).getDest();
    }

    public String describe() {
        return String.valueOf(this.value());
    }

    @Override
    public String toString() {
        return describe();
    }

    public void setFalseEdge(AssignStmt assignStmt, BasicBlock2 jumpTarget) {
        falseEdge = new EdgeRef(this, assignStmt, jumpTarget);
    }

    public void setTrueEdge(AssignStmt assignStmt, BasicBlock2 jumpTarget) {
        trueEdge = new EdgeRef(this, assignStmt, jumpTarget);
    }

    public void addUpdate(AssignStmt assignStmt, BasicBlock2 jumpTarget) {
        updates.add(new EdgeRef(this, assignStmt, jumpTarget));
    }

    /**
     * Each add wraps the statement and its block in a new EdgeRef owned by this record.
     */
    public void addAssignSource(Stmt statement, BasicBlock2 jumpTarget) {
        assignSources.add(new EdgeRef(this, statement, jumpTarget));
    }

    public void addAssignTarget(Stmt statement, BasicBlock2 jumpTarget) {
        assignTargets.add(new EdgeRef(this, statement, jumpTarget));
    }

    public void setSelfJump(Branch branch, BasicBlock2 branchParent) {
        selfJump = new Placement(this, branch, branchParent);
    }

    public void setExitJump(Branch branch, BasicBlock2 branchParent) {
        exitJump = new Placement(this, branch, branchParent);
    }

    public void setBackJump(Branch branch, BasicBlock2 branchParent) {
        backJump = new Placement(this, branch, branchParent);
    }

    /**
     * Exactly one of the true-edge and false-edge statements must have value() in its marked set.
     * That one's source becomes endExpr and otherEdge, and the other's source becomes startExpr
     * and secondaryEdge. For a false edge i2 = i1 + 1 and a true edge i2 = 0, endExpr is i1 + 1
     * and startExpr is 0. Both or neither matching, or any recorded exit or back jump, returns
     * false.
     */
    public boolean findIncrement() {
        ItemStore falseUses = new ItemStore();
        falseUses.add(falseEdge.stmt);
        boolean falseMatch = falseUses.getMarkedSet().contains(value());

        ItemStore trueUses = new ItemStore();
        trueUses.add(trueEdge.stmt);
        boolean trueMatch = trueUses.getMarkedSet().contains(value());

        if (falseMatch == trueMatch) {
            return false;
        } else if (falseMatch) {
            startExpr = ((AssignStmt) trueEdge.stmt).getSrc();
            secondaryEdge = trueEdge;
            endExpr = ((AssignStmt) falseEdge.stmt).getSrc();
            otherEdge = falseEdge;
        } else {
            startExpr = ((AssignStmt) falseEdge.stmt).getSrc();
            secondaryEdge = falseEdge;
            endExpr = ((AssignStmt) trueEdge.stmt).getSrc();
            otherEdge = trueEdge;
        }

        compareGuard = selfJump;

        if (exitJump != null || backJump != null) {
            owner.log("Nothing found for " + value() + " in " + falseEdge.stmt + " nor " + trueEdge.stmt);
            return false;
        }
        return true;
    }

    /**
     * Requires the phi and the next-value assignment to be in the same block, then keeps only the
     * recorded entries in that block's group in map; a block with no group returns false.
     */
    public boolean link(Map map) {
        if (primaryEdge.block.id != otherEdge.block.id) {
            LoopOptimizer.log.warn("may result in wrong values");
            LoopOptimizer.log.warn("  " + primaryEdge);
            LoopOptimizer.log.warn("  " + otherEdge);
            return false;
        }

        blockGroup = (BlockGroup) map.get(primaryEdge.block.id);
        if (blockGroup == null) {
            return false;
        }

        // Removal is by statement identity, so an equal but distinct statement is kept.
        updates = withoutNode(updates, otherEdge.stmt);
        assignSources = filterByBlock(assignSources, map, blockGroup);
        assignTargets = filterByBlock(assignTargets, map, blockGroup);
        return true;
    }

    private List withoutNode(List list, Stmt statement) {
        List result = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            EdgeRef edge = (EdgeRef) iterator.next();
            if (edge.stmt == statement) {
                continue;
            }
            result.add(edge);
        }
        return result;
    }

    /**
     * Keeps the edges whose block maps to the same group object; blocks missing from map are
     * dropped.
     */
    private List filterByBlock(List list, Map map, BlockGroup group) {
        List result = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            EdgeRef edge = (EdgeRef) iterator.next();
            if (map.get(edge.block.id) == group) {
                result.add(edge);
            }
        }
        return result;
    }

    /**
     * Succeeds only when no other assignments remain. With a guard, the updates plus otherEdge
     * must all come after it (1) or all before it (2); otherwise the method returns false. With no
     * guard, exitKind becomes 0.
     */
    public boolean checkSimple(Map map) {
        if (assignSources.isEmpty() && assignTargets.isEmpty()) {
            if (compareGuard != null) {
                List updateEdges = new ArrayList(updates);
                updateEdges.add(otherEdge);
                if (compareGuard.precedesAll(updateEdges)) {
                    exitKind = 1;
                    return true;
                } else if (compareGuard.followsAll(updateEdges)) {
                    exitKind = 2;
                    return true;
                } else {
                    owner.log(describe() + " wrong #1");
                    return false;
                }
            }
            exitKind = 0;
            return true;
        }
        return false;
    }

    /**
     * No self jump means nothing to check. A jump to its own group's header sets hasLeftStep, a
     * jump into another group sets hasRightStep, and a jump elsewhere within the same group fails.
     */
    public boolean checkCompare(Map map) {
        if (selfJump == null) {
            return true;
        } else {
            BlockGroup selfGroup = (BlockGroup) map.get(selfJump.section.id);
            BlockGroup targetGroup = (BlockGroup) map.get(selfJump.symbol.getTarget());
            if (selfJump.symbol.getTarget() == selfGroup.header) {
                hasLeftStep = true;
                return true;
            } else if (selfGroup != targetGroup) {
                hasRightStep = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * endExpr must be a two-operand sum with one IntConstant, whose signed value becomes
     * stepValue; the other operand is asserted to be value(). With a guard, the guard must be a
     * comparison with endExpr as one side, and its code is negated when endExpr is child 2.
     */
    public boolean computeStep() {
        if (!(endExpr instanceof SumOperation)) {
            owner.log(describe() + " has non-add increase");
            return false;
        }

        SumOperation sumOp = (SumOperation) endExpr;
        if (sumOp.childCount() != 2) {
            owner.log(describe() + " add hasn't 2 children");
            return false;
        }

        if (sumOp.getChild(0) instanceof IntConstant) {
            if (!assertionsOff && !sumOp.getChild(1).equals(value())) {
                throw new AssertionError();
            }
            stepValue = (int) ((IntConstant) sumOp.getChild(0)).getSignedValue();
        } else if (sumOp.getChild(1) instanceof IntConstant) {
            if (!assertionsOff && !sumOp.getChild(0).equals(value())) {
                throw new AssertionError(sumOp);
            }
            stepValue = (int) ((IntConstant) sumOp.getChild(1)).getSignedValue();
        } else {
            owner.log(describe() + " has non-const increase");
            return false;
        }

        if (compareGuard != null) {
            if (!(compareGuard.symbol.getCondition() instanceof ComparisonSimplifier)) {
                owner.log(describe() + " hasn't compare");
                return false;
            }

            ComparisonSimplifier cmp = (ComparisonSimplifier) compareGuard.symbol.getCondition();
            CondCode cnd = cmp.condCode();
            int valueSide;
            Expression2 otherValue;
            if (cmp.getChild(0).equals(endExpr)) {
                valueSide = 1;
                otherValue = cmp.getChild(2);
            } else if (cmp.getChild(2).equals(endExpr)) {
                valueSide = 0;
                otherValue = cmp.getChild(0);
            } else {
                owner.log(describe() + " compare doesn't contain incrValue");
                return false;
            }
            if (valueSide == 0) {
                cnd = cnd.negate();
            }
            owner.log(hasLeftStep + " " + hasRightStep + " i " + cnd + ' ' + otherValue);
            // newValue is the bound: for i + 1 <= 10 with step 1 it is 10 + 1 = 11, and for i + 1
            // < 10 it is 10. Any other code and sign combination, and the right-step case, throws.
            if (hasLeftStep) {
                if (cnd.isLessEqual() && (stepValue > 0)) {
                    newValue = new SumOperation(otherValue, OperandParser.makeConstant(stepValue, otherValue));
                } else if (cnd.isLess() && (stepValue > 0)) {
                    newValue = otherValue;
                } else if (cnd.isMore() && (stepValue < 0)) {
                    newValue = new SumOperation(otherValue, OperandParser.makeConstant(stepValue, otherValue));
                } else if (cnd == CondCode.NOT_EQUAL && (stepValue > 0)) {
                    newValue = otherValue;
                } else {
                    throw new RuntimeException("WRITE MY CASE 1");
                }
                loopVar = startExpr;

                newValue = newValue.simplify();
                NegationExpr negated = new NegationExpr(newValue);
                negated.setParent(newValue);
                // The span is loopVar + -newValue, the start minus the bound.
                SumOperation sum = new SumOperation(loopVar, negated);
                sum.setParent(loopVar);
                Expression2 spanExpr = sum.simplify();
                if (spanExpr instanceof IntConstant) {
                    int stepSize = Math.abs((int) ((IntConstant) spanExpr).getUnsignedValue());
                    // A constant span of magnitude 10 with step 2 gives stepCount 5. With step 3
                    // the remainder is 1, so exitKind is reset to 0 and true is still returned,
                    // with hasConstStep left unset.
                    if ((stepSize % Math.abs(stepValue)) != 0) {
                        owner.log(describe() + " span " + stepSize + " can't evenly divided by increase " + stepValue);
                        exitKind = 0;
                        return true;
                    }
                    stepCount = stepSize / Math.abs(stepValue);
                    hasConstStep = true;
                } else {
                    // For a span that is not constant, the remainder of its unary form by the
                    // step's magnitude is kept as stepSpan.
                    UnaryOperation negp = new UnaryOperation(spanExpr);
                    negp.setParent(spanExpr);
                    IntConstant width = OperandParser.makeConstant(Math.abs(stepValue), spanExpr);
                    width.setParent(spanExpr);
                    RemainderNode rem = new RemainderNode(negp, width);
                    rem.setParent(spanExpr);
                    stepSpan = rem.simplify();
                    hasConstStep = false;
                }
                return true;
            } else {
                throw new RuntimeException("WRITE MY CASE 2");
            }
        } else {
            return true;
        }
    }

    /**
     * Checks whether other's guard comes before all of this variable's updates plus otherEdge
     * (other.exitKind 1) or after all of them (2); any other exitKind, including 0 and -1, gives
     * false.
     */
    public boolean matchesStep(InductionInfo other) {
        List updateAndEnd = new ArrayList(updates);
        updateAndEnd.add(otherEdge);
        if (other.exitKind == 1 && other.compareGuard.precedesAll(updateAndEnd)) {
            return true;
        } else if (other.exitKind == 2 && other.compareGuard.followsAll(updateAndEnd)) {
            return true;
        } else {
            return false;
        }
    }
}
