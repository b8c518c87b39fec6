package obrilia;

import java.util.Collections;
import java.util.List;

/**
 * Optimization routine that looks for jumps that can be structured via
 * an if-else no-break statement and in this way doesn't use jumps.
 *
 */
public class IfElseStructurer extends BaseTransform {

    private static final Log log = Log.get(IfElseStructurer.class);

    private static final StructureOrderComparator candidateOrder =
            new StructureOrderComparator();

    private final ProgramData options;

    public IfElseStructurer(ProgramData options) {
        this.options = options;
    }

    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        List<IfElsePattern> candidates =
                new PatternFinder(cfg, options).findGeneralIfElse();

        // Non-degenerate patterns sort first, so a degenerate pattern is only structured when no
        // clean one exists.
        Collections.sort(candidates, candidateOrder);

        if (candidates.isEmpty()) {
            return false;
        }
        IfElsePattern pattern = candidates.get(0);
        if (pattern.isDegenerate()) {
            structureSimple(cfg, pattern);
        } else {
            makeIfElse(cfg, pattern);
        }
        return true;
    }

    private void structureSimple(ControlFlowGraph<? extends BasicBlock> cfg, IfElsePattern pattern) {
        BasicBlock ifBlock = cfg.getBlock(pattern.startBlockId);

        // Each iteration merges the jump before the next unrelated jump.
        int loops = 0;
        while (true) {
            assert loops < ifBlock.jumps.size() * ifBlock.jumps.size()/2:
                    "Too many loops " + loops;
            ++loops;

            // The search always starts from index 0, because each merge changes the jump indices.
            int start = 0;
            int relatedIx = pattern.nextRelatedIndex(start);
            assert relatedIx != -1;
            int sideIx = pattern.nextUnrelatedIndex(relatedIx);
            if (sideIx == -1) break;
            // The unrelated jump is merged with the jump just before it, which groups the related
            // jumps together. The loop ends when no unrelated jump follows a related one.
            if (!BlockHelper.mergeRange(ifBlock, sideIx - 1, sideIx)) {
                throw new RuntimeException("Return false and fix callers");
            }
        }

        // When the join is referenced but not reached by falling through, the jumps from the first
        // fall-through to the end are merged into one range.
        if (pattern.hasJoinReferences() && !pattern.fallsIntoJoin()) {
            int first = pattern.firstFallThroughIndex();
            assert first != -1;
            if (!BlockHelper.mergeRange(ifBlock, first, ifBlock.jumps.size() - 1)) {
                throw new RuntimeException("Return false and fix callers");
            }

        }

        // Once the related jumps are grouped together,
        // structure them for the join.
        structureForJoin(cfg, pattern.startBlockId, pattern.joinBlockId);
    }

    /**
     * The happy case where no breaks are necessary.
     */
    private void makeIfElse(ControlFlowGraph<? extends BasicBlock> cfg, IfElsePattern pattern) {
        log("easy general if-else " + pattern);
        assert !pattern.isDegenerate();
        // Leading unrelated jumps stay in the original block, and the related tail is copied into
        // a new block reached by a final unconditional jump.
        if (pattern.startsUnrelated()) {
            // new_block needs to be built.
            BasicBlock newBlock = cfg.newBlock();
            log("split jumps before (new-block is " + newBlock.id + ")");

            BasicBlock ifBlock = cfg.getBlock(pattern.startBlockId);

            int startOfIfs = pattern.countLeadingUnrelated();
            int restCount = ifBlock.jumps.size() - startOfIfs;
            for (int ix = startOfIfs; ix < ifBlock.jumps.size(); ++ix) {
                Branch jump = ifBlock.jumps.get(ix);
                newBlock.jumps.add(jump.copy());
            }
            // Each removal is done at the fixed index startOfIfs, because every removal shifts the
            // later jumps down.
            for (int ix = 0; ix < restCount; ++ix) {
                ifBlock.jumps.remove(startOfIfs);
            }
            ifBlock.jumps.add(new Branch(null, newBlock.id));
            structureForJoin(cfg, newBlock.id, pattern.joinBlockId);
            return;
        }

        // The if chain needs the join as its last fall-through, so the final pair of jumps is
        // swapped and the pattern is searched for again.
        if (pattern.hasJoinReferences() && !pattern.lastFallsThrough()) {
            log("make fall through last");
            // Swap the last if and the unconditional jump after it.
            BasicBlock ifBlock = cfg.getBlock(pattern.startBlockId);
            makeSwitch(ifBlock);
            structureForJoin(cfg, ifBlock.id, pattern.joinBlockId);
            return;
        }

        BasicBlock ifBlock = cfg.getBlock(pattern.startBlockId);

        int linkId = -1;  // targetId of the start of an if-else chain
        IfStmt lastIfStm = null;
        // Iterate backwards to build the if-chain bottom first.
        int size = ifBlock.jumps.size();
        // The chain is built from the last jump back to the first, so each if can point to the if
        // built after it through linkId.
        for (int ix = size - 1; ix >= 0; --ix) {
            Branch jump = ifBlock.jumps.get(ix);
            EdgeKind kind = pattern.classifyEdge(ix);
            boolean isLast = (ix == size - 1);
            if (kind == EdgeKind.fallThrough) {
                assert isLast;
                assert jump.isUnconditional();
                // Fall through.  Only accepted as the last jump.
            } else if (kind == EdgeKind.ifJump) {
                log("  " + ifBlock.id + " if {" + jump.getTarget()
                        + "} else {" + linkId + '}');
                if (isLast) {
                    linkId = jump.getTarget();
                } else {
                    Expression2 cnd;
                    int thenId;
                    int elseId;
                    // A condition is inverted when there is already a link, unless it is a
                    // not-equal test. Inverting swaps the then and else targets so the meaning is
                    // kept.
                    if (linkId == -1 || jump.getCondition().isNotNotEqual()) {
                        // the condition is not an inverse condition,
                        //  keep everything.
                        cnd = jump.getCondition();
                        thenId = jump.getTarget();
                        elseId = linkId;
                    } else {
                        cnd = new LogicalNot(jump.getCondition()).simplify();
                        thenId = linkId;
                        elseId = jump.getTarget();
                    }
                    assert thenId!=-1;  // if condition then jump must exist
                    IfStmt ifStm = new IfStmt(cnd, thenId, elseId);
                    lastIfStm = ifStm;
                    // Every if except the first goes in its own new block. The first one is placed
                    // in ifBlock below, so linkId gets the marker -9999 and is not used again.
                    if (ix > 0) {
                        // Put the assembled if-statement in a new block,
                        // link to it.
                        BasicBlock newBlock = cfg.newBlock();
                        newBlock.statements.add(ifStm);
                        newBlock.normalize();
                        linkId = newBlock.id;
                    } else {
                        linkId = -9999;
                    }
                }
                // Clear the jumps of the target block.
                BasicBlock toBlock = cfg.getBlock(jump.getTarget());
                toBlock.normalize();
                // Each target block must end in exactly one jump, which is the jump to the join.
                // It is cleared because the join is reached after the whole if statement.
                assert toBlock.jumps.size() == 1;
                toBlock.jumps.clear();
            }
        }
        if (log.isDebugEnabled()) {
        }
        // Remove the jumps, put a single if-statements into the block.
        ifBlock.statements.add(lastIfStm);
        ifBlock.jumps.clear();
        // After the if statement the block always continues to the join.
        ifBlock.jumps.add(new Branch(null, pattern.joinBlockId));
    }

    /**
     * Finds the if-else pattern for the given start and join again
     * and structures it.
     */
    private void structureForJoin(
            ControlFlowGraph<? extends BasicBlock> cfg,
            int startId,
            int joinId) {
        // Make sure it sees all new jumps.
        new CallEdgeBuilder(cfg).computeEdges();

        List<IfElsePattern> candidates =
                new PatternFinder(cfg, options).findGeneralIfElse();
        Collections.sort(candidates, candidateOrder);

        for (IfElsePattern candidate : candidates) {
            if (candidate.startBlockId == startId &&
                    candidate.joinBlockId == joinId) {
                assert !candidate.isDegenerate();
                makeIfElse(cfg, candidate);
                return;
            }
        }
        // Reaching this point means no matching pattern was found. When assertions are off,
        // nothing is structured here.
        assert false : "Did not find a general-if-else for start " +
                startId + " and join " + joinId;
        assert false : "fix";
    }

    /**
     * Replaces the last conditional jump and the unconditional jump after
     * it by a jump on the negated condition to the unconditional target,
     * followed by an unconditional jump to the former conditional target.
     */
    private void makeSwitch(BasicBlock ifBlock) {
        assert ifBlock.jumps.size() >= 2 :
                "L" + ifBlock.getId() + " has less then two jumps; " +
                        "no switch possible";
        Branch lastIf =
                ifBlock.jumps.get(ifBlock.jumps.size() - 2);
        Branch unconditionalJump =
                ifBlock.jumps.get(ifBlock.jumps.size() - 1);

        // The two jumps are removed by object identity, last one first. If the same Branch object
        // occurs earlier in the list, the earlier one is removed instead.
        ifBlock.jumps.remove(unconditionalJump);
        ifBlock.jumps.remove(lastIf);

        // Add if (!lastIf.cond) goto uncondJump
        ifBlock.jumps.add(new Branch(
                new LogicalNot(lastIf.getCondition()).simplify(),
                unconditionalJump.getTarget()));
        // Add unconditional jump.
        ifBlock.jumps.add(new Branch(null, lastIf.getTarget()));
    }


}
