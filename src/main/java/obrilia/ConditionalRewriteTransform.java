/*
 * Rewrites one counting loop per run into a MultiwayStmt. run asks PatternFinder for for-loop
 * candidates, sorts them by ascending block id and hands each to tryRewrite, which rejects a
 * candidate unless the start is an integer constant, the update adds an integer constant and the
 * index and its copy are used only between the copy and the update. The first accepted candidate
 * has its update, loop statement and initializer replaced, and run then returns true without
 * trying the rest.
 */
package obrilia;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Optimization routine that rewrites if-statement based loops
 * to be MultiwayStmt based.
 *
 */
public class ConditionalRewriteTransform extends BaseTransform {

    /**
     * Orders candidates by block id, lowest first, so earlier blocks are tried before later ones.
     */
    private static final RewriteOrderComparator rewriteOrder =
            new RewriteOrderComparator();

    private static final Log log = Log.get(ConditionalRewriteTransform.class);

    private final ProgramData options;

    public ConditionalRewriteTransform(ProgramData options) {
        this.options = options;
    }

    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        List<ForPattern> allCandidates =
                new PatternFinder(cfg, options).findGeneralFor();

        Collections.sort(allCandidates, rewriteOrder);

        for (ForPattern pattern : allCandidates) {
            try {
                if (tryRewrite(cfg, pattern)) {
                    return true;
                }
            } catch (Throwable thr) {
                // Any failure, including an AssertionError from the checks in tryRewrite, is
                // rethrown with the pattern's text so the failing candidate can be identified.
                throw new RuntimeException("Failed to transform " + pattern, thr);
            }
        }
        return false;
    }

    private boolean tryRewrite(ControlFlowGraph<? extends BasicBlock> cfg, ForPattern figure) {
        // There can be several special cases depending on the increase
        // operation, the comparison operation, and the contents of the loop.
        Expression2 startConstant = figure.initialSetter.getSrc();
        // The MultiwayStmt takes the start as a plain int, so only a constant start can be used.
        if (!(startConstant instanceof IntConstant)) {
            return false;
        }
        IntConstant startInt =
                (IntConstant)startConstant;

        // The order of arguments doesn't matter for addition.
        if (!(figure.updateStatement.getSrc() instanceof SumOperation)) {
            return false;
        }
        SumOperation update = (SumOperation)
                figure.updateStatement.getSrc();
        // A sum with other than exactly two operands, such as i + 1 + j, is rejected.
        if (2 != update.getChildren().size()) {
            return false;
        }
        IntConstant incrInt;
        Expression2 incrValue;
        // The constant may be on either side: for 1 + i it is child 0, and for i + 1 it is child
        // 1.
        if (update.getChild(0) instanceof IntConstant) {
            incrInt = (IntConstant) update.getChild(0);
            incrValue = update.getChild(1);
        } else {
            if (!(update.getChild(1) instanceof IntConstant)) {
                return false;
            }
            incrInt = (IntConstant) update.getChild(1);
            incrValue = update.getChild(0);
        }

        // Everything that can be checked before performing checks based on
        // the actual contents of the loop, has been checked.
        BasicBlock initBlock = cfg.getBlock(figure.blockId);
        BasicBlock loopBlock = cfg.getBlock(figure.loopStatement.getTargetId());
        Register index = figure.initialSetter.getDest();
        Register indexCopy = figure.copyStatement.getDest();

        // Another critical condition is the way the proper loop code is used
        // in the loop body.
        if (!isRewriteSafe(cfg, figure, loopBlock, index, indexCopy)) {
            return false;
        }

        ComparisonSimplifier comp =
                (ComparisonSimplifier)figure.loopStatement.getExpr();
        CondCode op = comp.condCode();
        IntConstant endSizeInt;
        // For a less-than test the copy is child 0 and the bound child 2 with a positive step; for
        // less-or-equal the sides and the sign are swapped. These are only asserted, and the bound
        // is cast without a check, so a non-constant bound throws ClassCastException, which run
        // wraps.
        if (op.isLess()) {
            // increase must be positive.
            assert incrInt.getSignedValue() > 0;
            assert comp.getChild(0).equals(indexCopy);
            endSizeInt = (IntConstant) comp.getChild(2);
        } else if (op.isLessEqual()) {
            // increase must be negative.
            assert incrInt.getSignedValue() < 0;
            assert comp.getChild(2).equals(indexCopy);
            endSizeInt = (IntConstant) comp.getChild(0);
        } else {
            throw new RuntimeException("Unknown " + comp);
        }

        int start = (int) startInt.getUnsignedValue();
        int incr = (int) incrInt.getUnsignedValue();
        // The end passed on is one step past the bound: a bound of 10 with a step of 1 gives end
        // 10 + 1 = 11.
        int end = (int) endSizeInt.getUnsignedValue() + incr;
        MultiwayStmt newStatement = new MultiwayStmt(
                index,
                start,
                end,
                incr,
                figure.loopStatement.getTargetId());


        // Now that the new statement has been built,
        // replace the old ones.
        boolean removedUpdate =
                loopBlock.statements.remove(figure.updateStatement);
        assert removedUpdate;
        // The new statement takes the loop statement's position in the init block; the initializer
        // is removed only afterwards, so the index found here is still the right one when set is
        // called.
        int loopIndex = initBlock.statements.indexOf(figure.loopStatement);
        assert loopIndex >= 0;
        initBlock.statements.set(loopIndex, newStatement);
        boolean removedInitializer =
                initBlock.statements.remove(figure.initialSetter);
        assert removedInitializer;

        removeAssignment(cfg, indexCopy, newStatement.getTargetId());
        
        return true;
    }

    /**
     * Collects the marked set of every statement in the block, following nested BlockStatements.
     * If value is not in it, the first AssignStmt whose destination equals value is removed; at
     * most one assignment is removed.
     */
    private void removeAssignment(
            ControlFlowGraph<? extends BasicBlock> cfg,
            Expression2 value,
            int blockId) {

        BasicBlock target = cfg.getBlock(blockId);
        ItemStore items = new ItemStore();
        for (Stmt statement : target.statements) {
            collectDefsUses(cfg, items, statement);
        }
        if (!items.getMarkedSet().contains(value)) {
            // Remove index = indexCopy.
            int size = target.statements.size();
            for (int ix = 0; ix < size; ++ix) {
                Stmt stm = target.statements.get(ix);
                if (stm instanceof AssignStmt) {
                    AssignStmt ass = (AssignStmt)stm;
                    if (value.equals(ass.getDest())) {
                        target.statements.remove(ix);
                        // size was read before the removal, so continuing would read past the end
                        // of the shortened list.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds the statement itself; for a BlockStatement it also recurses into each statement of the
     * target block and adds that block's jumps, however deeply BlockStatements nest.
     */
    private void collectDefsUses(
            ControlFlowGraph<? extends BasicBlock> cfg,
            ItemStore items,
            Stmt statement) {

        items.add(statement);
        if (statement instanceof BlockStatement) {
            BasicBlock block = cfg.getBlock(
                    ((BlockStatement)statement).getTargetId());
            for (Stmt st : block.statements) {
                collectDefsUses(cfg, items, st);
            }
            for (Branch j : block.jumps) {
                items.add(j);
            }
        }

    }

    /**
     * Walks the body in order, noting when the copy and the update are passed. Any other statement
     * whose marked set holds the index or its copy, before the copy or after the update, makes the
     * rewrite unsafe. For copy, X, update, Y, such a use in X is allowed and the same use in Y
     * returns false.
     */
    private boolean isRewriteSafe(
            ControlFlowGraph<? extends BasicBlock> cfg,
            ForPattern figure,
            BasicBlock loopBlock,
            Expression2 index, Expression2 indexCopy) {
        if (log.isDebugEnabled()) {
        }
        boolean seenCopy = false;
        boolean seenIncr = false;

        for (Stmt statement : loopBlock.statements) {
            if (log.isDebugEnabled()) {
            }
            if (statement.equals(figure.copyStatement)) {
                assert !seenCopy;
                assert !seenIncr;
                seenCopy = true;
                continue;
            }
            if (statement.equals(figure.updateStatement)) {
                assert seenCopy;
                assert !seenIncr;
                seenIncr = true;
                continue;
            }

            ItemStore items = new ItemStore();
            collectDefsUses(cfg, items, statement);
            Set<Expression2> marked = items.getMarkedSet();
            Set<Expression2> unmarked = items.getPlainSet();

            // The index or copy in the plain set is only asserted against, so with assertions off
            // such a statement passes this step.
            if (unmarked.contains(indexCopy)) {
                assert false : statement;
            }
            if (unmarked.contains(index)) {
                assert false : statement;
            }

            boolean usesIndex =
                    marked.contains(index) || marked.contains(indexCopy);
            if (!seenCopy || seenIncr) {
                if (usesIndex) {
                    // Index or its copy used outside the range between the
                    // copy and the update, not safe for this rewrite.
                    return false;
                }
            }
        }
        return true;
    }
}
