package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transform that combines multiple jumps together using a boolean or.
 * Example:
 *
 * if (x) goto L2;
 * if (y) goto L2;
 * -->
 * if (x || y) goto L2;
 *
 */
public class JumpMergeTransform extends BaseTransform {

    private static final JumpOrderComparator jumpOrder =
            new JumpOrderComparator();

    private final ProgramData options;

    public JumpMergeTransform(ProgramData options) {
        this.options = options;
    }

    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        // Only the first pattern after sorting is applied per call, so the caller repeats run()
        // until it returns false.
        List<BoolOrPattern> list =
                new PatternFinder(cfg, options).findGeneralBoolOr();
        Collections.sort(list, jumpOrder);

        if (list.isEmpty()) {
            return false;
        }
        BoolOrPattern pattern = list.get(0);
        // An interrupting jump between the target jumps must first be folded away, or the removed
        // range would also drop unrelated jumps.
        if (pattern.hasInterruptingJump()) {
            return mergeJumpsInLoop(cfg, pattern);
        } else {
            return mergeJumps(cfg, pattern);
        }
    }

    private boolean mergeJumps(ControlFlowGraph<? extends BasicBlock> cfg, BoolOrPattern pattern) {
        BasicBlock outer = cfg.getBlock(pattern.startBlockId);

        int firstJump = pattern.firstTargetIndex();
        int lastJump = pattern.lastTargetIndex();
        assert firstJump < lastJump;

        // When the merged range ends the jump list, the jumps from firstJump up to the one before
        // lastJump are removed and the last jump to the target is kept.
        if (lastJump == outer.jumps.size() - 1) {
            // Simple case: the merged jumps end the jump list.
            for (int ix = 0; ix < lastJump - firstJump; ++ix) {
                outer.jumps.remove(firstJump);
            }
        } else {
            // Other jumps follow the merged jumps.
            List<Branch> jumps1 = new ArrayList<Branch>();
            List<Branch> jumps2 = new ArrayList<Branch>();
            List<Expression2> preds = new ArrayList<Expression2>();
            for (int ix = 0; ix < outer.jumps.size(); ++ix) {
                Branch j = outer.jumps.get(ix);
                // Jumps before the range go to jumps1, jumps after it go to jumps2, and jumps
                // inside the range only supply their conditions to the combined or.
                if (ix < firstJump || ix > lastJump) {
                    if (ix < firstJump) {
                        jumps1.add(j);
                    } else {
                        jumps2.add(j);
                    }
                } else {
                    preds.add(outer.jumps.get(ix).getCondition());
                }
            }
            LogicalOr bigIf;
            try {
                bigIf = new LogicalOr(preds);
            } catch (ComplexityException e) {
                // The condition is too complex, give up.
                return false;
            }
            // The simplified or can come out unconditional, for example when the conditions
            // together cover every case. That decides below whether jumps2 is still reachable.
            Expression2 simple = bigIf.simplify();
            Branch newCombinedEdge =
                    new Branch(simple, pattern.targetBlockId);
            outer.jumps.clear();
            outer.jumps.addAll(jumps1);
            outer.jumps.add(newCombinedEdge);
            // Jumps after an unconditional jump can never be taken, so jumps2 is only kept while
            // the combined jump is still conditional.
            if (!newCombinedEdge.isUnconditional()) {
                outer.jumps.addAll(jumps2);
            } else {
                // The combined jump is unconditional, so the jumps after it
                // are dropped.
                Set<Integer> postJumpTargets = new HashSet<Integer>();
                for (Branch b : jumps2) {
                    postJumpTargets.add(b.getTarget());
                }
                Set<Integer> preJumpTargets = new HashSet<Integer>();
                for (Branch b : jumps1) {
                    preJumpTargets.add(b.getTarget());
                }
                preJumpTargets.add(pattern.targetBlockId);
                // Remove all jump-targets after this new jump which are
                // only targets of this jump.
                for (int targetId : postJumpTargets) {
                    // If there is any other jump to this target, do nothing.
                    if (preJumpTargets.contains(targetId)) continue;

                    // A block is removed only when this block is its sole predecessor, so blocks
                    // that other blocks still reach are not affected.
                    if (cfg.getBlock(targetId).predecessors.size() == 1 &&
                            cfg.getBlock(targetId).predecessors
                                    .contains(outer.id))
                        cfg.removeBlockById(targetId);
                }
            }
        }
        log("Merged in block " + outer.getId() + " " +
                (lastJump - firstJump + 1) + " consecutive jumps to block " +
                pattern.targetBlockId + " via a BoolOr.");
        return true;
    }

    private boolean mergeJumpsInLoop(
            ControlFlowGraph<? extends BasicBlock> cfg,
            BoolOrPattern pattern) {

        BasicBlock block = cfg.getBlock(pattern.startBlockId);

        int loops = 0;
        while (true) {
            // This guard bounds the loop by about n*n/2 iterations for n jumps. Each successful
            // merge must remove an interrupting jump, or the loop would never end.
            assert loops < block.jumps.size() * block.jumps.size()/2:
                    "Too many loops " + loops;
            ++loops;

            if (!pattern.hasInterruptingJump()) {
                break;
            }
            // A jump that is not a target breaks up the set of target jumps.
            int inIndex = pattern.lastNonTargetIndex();
            // The non-target jump at inIndex is merged with the jump after it. This reshapes
            // block.jumps, which the pattern is asked about again on the next pass.
            if (!BlockHelper.mergeRange(block, inIndex, inIndex+1)) {
                // Cannot do it.
                return false;
            }
        }
        return mergeJumps(cfg, pattern);
    }
}
