/*
 * Rewrites one loop per run of a control flow graph into statements. run asks PatternFinder for
 * loop patterns and sorts them so that head- and tail-controlled loops come first. It hands the
 * first loop of a handled kind to reduceHeadLoop, reduceTailLoop or reduceAcyclic and returns
 * true, or returns false if no loop qualifies. Each reduction first reorders block jumps through
 * BlockHelper.mergeRange, so the jump it needs sits at a known index with a condition that
 * excludes the others. It then moves statements into new or existing blocks, clears or removes old
 * jumps, and may remove blocks.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Eliminates loops and acyclic choices from control flow graph.
 */
public class LoopRestructurer extends BaseTransform {

    private static final Log cfgLogger = Log.get(LoopRestructurer.class);

    /**
     * The comparator has no fields, so one instance serves every run.
     */
    private static final ControlBlockComparator comparator = new ControlBlockComparator();

    /** If true, multi-exit break choices are restructured as well. */
    private final boolean allowMultiExit;
    private final ProgramData graph;

    public LoopRestructurer(boolean allowMultiExit, ProgramData graph) {
        this.allowMultiExit = allowMultiExit;
        this.graph = graph;
    }

    /**
     * Changes at most one loop per call. Any failure, assertion errors included, is rethrown
     * wrapped with the loop's text.
     */
    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        PatternFinder finder = new PatternFinder(cfg, graph);
        List loops = finder.findGeneralLoops();
        Collections.sort(loops, comparator);

        for (LoopPattern loop1 : (List<LoopPattern>) loops) {
            try {
                LoopType2 kind = loop1.getLoopType();
                if (kind == LoopType2.HeadControlled) {
                    reduceHeadLoop(cfg, loop1);
                    return true;
                }
                if (kind == LoopType2.TailControlled) {
                    reduceTailLoop(cfg, loop1);
                    return true;
                }
                // && binds tighter than ||, so Linear loops are reduced even when allowMultiExit
                // is false, while MultipleExitTargets loops need the flag; other kinds are
                // skipped.
                if (allowMultiExit && kind == LoopType2.MultipleExitTargets || kind == LoopType2.Linear) {
                    reduceAcyclic(cfg, loop1);
                    return true;
                }
            } catch (Throwable e) {
                throw new RuntimeException("The transformation of " + loop1 + " failed.", e);
            }
        }

        return false;
    }

    /**
     * Returns the index of the one jump whose target is neither a break target nor the continue
     * target, or -1 if there is none; a second such jump fails the assertion.
     */
    private int findSingleExit(BasicBlock block, Collection breakTargets, int continueTarget) {
        int index = -1;

        for (int i = 0; i < block.jumps.size(); i++) {
            Branch jump = (Branch) block.jumps.get(i);
            if (!breakTargets.contains(jump.getTarget()) && jump.getTarget() != continueTarget) {
                assert index == -1;
                index = i;
            }
        }

        return index;
    }

    /**
     * Eliminates the loop block and creates a while statement.
     */
    private void reduceHeadLoop(ControlFlowGraph<? extends BasicBlock> cfg, LoopPattern loop1) {
        // firstBlock is the only block listed as both having incoming and having outgoing edges,
        // and secondBlock is the other member of the two-block chain.
        assert loop1.chain.size() == 2;
        assert loop1.blocksWithIncoming.size() == 1;
        assert loop1.blocksWithOutgoing.size() == 1;
        assert loop1.blocksWithOutgoing.equals(loop1.blocksWithIncoming);

        int firstBlock = (Integer) loop1.blocksWithIncoming.first();
        int secondBlock = ((Integer) loop1.chain.first()).intValue() == firstBlock ?
                ((Integer) loop1.chain.last()).intValue() :
                ((Integer) loop1.chain.first()).intValue();

        assert firstBlock != secondBlock;

        BasicBlock bb1 = (BasicBlock) cfg.getBlock(firstBlock);
        BasicBlock bb2 = (BasicBlock) cfg.getBlock(secondBlock);

        // The header must hold no statements, and the body must end with a single jump back to the
        // header.
        assert bb1.statements.isEmpty();
        assert bb2.jumps.size() == 1;
        assert ((Branch) bb2.jumps.get(0)).getTarget() == firstBlock;

        // Brings the header's jump into the body to index 0, with the negations of the jumps it
        // passes ANDed into its condition, so that this condition alone decides entry.
        collapseJumpsTo(bb1, secondBlock);

        // The statement takes jump 0's condition and the body block id. Removing that jump and the
        // body's back jump leaves the header's other jumps as the loop exits.
        AssignNextStatement loopStatement = new AssignNextStatement(((Branch) bb1.jumps.get(0)).getCondition(), secondBlock);
        bb2.normalize();
        bb1.statements.add(loopStatement);
        bb1.jumps.remove(0);
        bb2.jumps.remove(0);
    }

    /**
     * Handles a one-block chain that jumps to itself. The body statements move to a new block, a
     * single ExprStmt built from the self jump's condition and that block's id replaces them, and
     * the self jump is removed, so the remaining jumps are the exits.
     */
    private void reduceTailLoop(ControlFlowGraph<? extends BasicBlock> cfg, LoopPattern loop1) {
        assert loop1.chain.size() == 1;

        BasicBlock bb = (BasicBlock) cfg.getBlock(((Integer) loop1.chain.first()).intValue());
        // Puts the self jump at index 0, so jump 0 carries the loop condition used below.
        collapseJumpsTo(bb, bb.id);

        BasicBlock post = (BasicBlock) cfg.newBlock();
        ExprStmt loopStatement = new ExprStmt(((Branch) bb.jumps.get(0)).getCondition(), post.id);
        post.normalize();
        // The statements are copied out before the clear; swapping these two steps would lose the
        // body.
        post.statements.addAll(bb.statements);
        bb.statements.clear();
        bb.statements.add(loopStatement);
        bb.jumps.remove(0);
    }

    /**
     * Requires exactly one jump to id. Each pass swaps that jump with the one before it through
     * mergeRange, ANDing in the passed jump's negated condition. Example: [A if c1, B if c2, T if
     * c3] becomes [A if c1, T if !c2 && c3, B], where B loses its condition as the last jump, and
     * then [T if !c1 && !c2 && c3, A if c1, B].
     */
    private void collapseJumpsTo(BasicBlock block, int id) {
        assert countJumpsTo(block, id) == 1;

        int index;
        while ((index = indexOfJumpTo(block, id)) != 0) {
            if (BlockHelper.mergeRange(block, index - 1, index)) {
                continue;
            }

            // A refusal from mergeRange is turned into an exception here rather than a false
            // result.
            throw new RuntimeException("Return false and fix callers");
        }
    }

    private int countJumpsTo(BasicBlock block, int id) {
        int result = 0;

        for (Branch jump : (List<Branch>) block.jumps) {
            if (jump.getTarget() == id) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns the index of the first jump to id and throws if there is none.
     */
    private int indexOfJumpTo(BasicBlock block, int id) {
        for (int i = 0; i < block.jumps.size(); i++) {
            if (((Branch) block.jumps.get(i)).getTarget() == id) {
                return i;
            }
        }

        throw new RuntimeException();
    }

    /**
     * This returns the loop exit choice if it should be involved in the acyclic reduction.
     */
    private IfElsePattern findPostLoopExit(ControlFlowGraph<? extends BasicBlock> cfg, LoopPattern loop1) {
        // Looks for an if-else choice among the loop's outgoing targets and keeps only the first
        // one found.
        List exitTargets = new ArrayList(loop1.outgoingTargets);
        List ifelses = new ArrayList();
        new PatternFinder(cfg, this.graph).addIfElse(ifelses, -42, exitTargets);

        if (!ifelses.isEmpty()) {
            IfElsePattern choice = (IfElsePattern) ifelses.get(0);

            boolean hasContinue = false;

            // A choice whose branch blocks already hold an EmptyStmt or ContinueStatement is
            // rejected, so null is returned and a non-linear reduceAcyclic builds its own exit
            // choice instead.
            for (Iterator iterator = choice.ifBlocks.iterator(); iterator.hasNext();) {
                BasicBlock block = (BasicBlock) cfg.getBlock(((Integer) iterator.next()).intValue());
                for (Stmt statement : (List<Stmt>) block.statements) {
                    if (statement instanceof ContinueStatement || statement instanceof EmptyStmt) {
                        hasContinue = true;
                        break;
                    }
                }
                if (hasContinue) {
                    break;
                }
            }

            if (hasContinue) {
                choice = null;
            }

            return choice;
        } else {
            return null;
        }
    }

    /**
     * Turns the chain into an always-true loop over a new block that gathers all chain statements
     * in chain order. A jump back to the head becomes an EmptyStmt and a jump to a break target
     * becomes a ContinueStatement; each is either inlined or placed in a block entered by an
     * IfStmt. Chain blocks other than the head are removed, and the head gets one unconditional
     * jump out of the loop.
     */
    private void reduceAcyclic(ControlFlowGraph<? extends BasicBlock> cfg, LoopPattern loop1) {
        assert loop1.getLoopType() == LoopType2.Linear || loop1.getLoopType() == LoopType2.MultipleExitTargets;
        assert loop1.blocksWithIncoming.size() == 1;

        boolean linear = loop1.getLoopType() == LoopType2.Linear;

        // A Linear loop has exactly one outgoing target, and a MultipleExitTargets loop must not.
        assert linear == (loop1.outgoingTargets.size() == 1);
        IfElsePattern postLoopExit = findPostLoopExit(cfg, loop1);

        // Sorting fixes each break target's position, which is the value stored in the exit
        // register and tested by the exit choice.
        List breakTargets = new ArrayList(loop1.outgoingTargets);
        Collections.sort(breakTargets);

        BasicBlock exitChoice = null;
        String exitName = null;

        // With no usable choice after the loop, a new block dispatches on a register of size 4
        // named after its own id. Example: break targets [5, 9, 12] give jumps 'exitN == 0' to 5
        // and 'exitN == 1' to 9, then an unconditional jump to 12.
        if (!linear && postLoopExit == null) {
            exitChoice = (BasicBlock) cfg.newBlock();
            exitName = "exit" + exitChoice.id;

            for (int i = 0, length = breakTargets.size(); i < length; i++) {
                int breakTarget = ((Integer) breakTargets.get(i)).intValue();

                ComparisonSimplifier comparison;

                // The last target takes the unconditional jump, reached only when every earlier
                // test fails.
                if (i == breakTargets.size() - 1) {
                    comparison = null;
                } else {
                    Register register = new Register(exitName);
                    register.setSize(4);
                    comparison = new ComparisonSimplifier("==", register, OperandParser.intConstant(i, 4));
                    comparison.setBitSize();
                }

                exitChoice.jumps.add(new Branch(comparison, breakTarget));
            }
        }

        BasicBlock contBlock = (BasicBlock) cfg.newBlock();
        contBlock.normalize();

        // The head is the chain's only block with incoming edges. The walk starts there and, for
        // chain.size() steps, follows each block's single jump to the next chain block.
        int contTarget = ((Integer) loop1.blocksWithIncoming.first()).intValue();
        int previous = ((Integer) loop1.blocksWithIncoming.first()).intValue();
        for (int i = 0; i < loop1.chain.size(); i++) {
            boolean last = i == loop1.chain.size() - 1;
            BasicBlock block = (BasicBlock) cfg.getBlock(previous);

            // Statements move out first, so the IfStmt guards added below come after them in
            // contBlock.
            contBlock.statements.addAll(block.statements);
            block.statements.clear();

            // Reorders the block's jumps so their conditions exclude each other and the jump to
            // the next chain block, if there is one, is last and unconditional.
            checkBlockExits(block, breakTargets, contTarget);

            int next = -1;

            for (Branch jump : (List<Branch>) block.jumps) {
                int breakIndex = -1;
                AbstractStmt continueOp = null;
                int target = jump.getTarget();

                // Any target that is neither the head nor a break target is the next chain block,
                // and a block may have only one such jump.
                if (target == contTarget) {
                    continueOp = new EmptyStmt();
                } else if (breakTargets.contains(target)) {
                    continueOp = new ContinueStatement();
                    breakIndex = breakTargets.indexOf(target);
                } else {
                    assert next == -1 : "Jump '" + jump + "' of block " + previous + " wants to set next but it " +
                            "is already set to  " + next;
                    next = target;
                }

                if (continueOp != null) {
                    // In the last block a jump back to the head is dropped, because the body ends
                    // there anyway; in earlier blocks every such jump must be conditional.
                    if (last) {
                        if (continueOp instanceof EmptyStmt) {
                            continueOp = null;
                        }
                    } else {
                        assert jump.getCondition() != null;
                    }
                }

                if (continueOp != null) {
                    // an unconditional jump of a linear chain
                    // can be just inlined in there
                    if (jump.getCondition() == null && linear) {
                        contBlock.statements.add(continueOp);
                    } else if (linear || postLoopExit == null ||
                            !(continueOp instanceof ContinueStatement)) {
                        // Guarded case: the op goes into its own block, entered through an IfStmt
                        // on the jump's condition. If a dispatch block was built, that block first
                        // stores breakIndex in the exit register for the dispatch to test.
                        BasicBlock breakBlock = (BasicBlock) cfg.newBlock();
                        breakBlock.normalize();

                        if (!linear && exitName != null) {
                            Register register = new Register(exitName);
                            register.setSize(4);
                            breakBlock.statements.add(new AssignStmt(StmtType.NORMAL,
                                    OperandParser.intConstant(breakIndex, 4),
                                    register));
                        }

                        breakBlock.statements.add(continueOp);
                        contBlock.statements.add(new IfStmt(jump.getCondition(), breakBlock.id, -1));
                    } else {
                        // here !linear && postLoopExit != null and the current jump
                        // is a continue statement; it is inlined where possible
                        BasicBlock target1 = (BasicBlock) cfg.getBlock(target);

                        if (target == postLoopExit.joinBlockId) {
                            // if this is the preliminary exit block,
                            // we add the continue statement immediately
                            BasicBlock newblock = (BasicBlock) cfg.newBlock();
                            newblock.statements.add(continueOp);
                            newblock.normalize();
                            contBlock.statements.add(new IfStmt(jump.getCondition(), newblock.id, -1));
                        } else {
                            // the target is a block of the exit choice that jumps straight to the join block,
                            // so the continue statement is placed there
                            assert postLoopExit.ifBlocks.contains(target);

                            BasicBlock bridge = target1;
                            assert bridge.jumps.size() == 1;
                            assert ((Branch) bridge.jumps.get(0)).getTarget() == postLoopExit.joinBlockId;

                            // The bridge gives up its jump to the join block and ends with the
                            // ContinueStatement, and the IfStmt enters it directly.
                            bridge.jumps.clear();

                            bridge.statements.add(continueOp);
                            bridge.normalize();

                            contBlock.statements.add(new IfStmt(jump.getCondition(), target, -1));
                        }
                    }
                }
            }

            // contBlock statements now express every old jump, so the jumps are cleared. The head
            // survives to hold the loop statement, while each other chain block is normalized and
            // removed.
            block.jumps.clear();

            if (previous != contTarget) {
                block.normalize();

                cfg.removeBlockById(block.id);
            }

            previous = next;
        }

        BasicBlock contTargetBlock = (BasicBlock) cfg.getBlock(contTarget);
        // The head runs contBlock in an always-true loop and then leaves by one unconditional
        // jump: to the single break target when linear, to the found choice's join block, or else
        // to the dispatch block.
        AssignNextStatement whileStatement = new AssignNextStatement(OperandParser.boolConstant(true), contBlock.id);
        contTargetBlock.statements.add(whileStatement);

        if (linear) {
            contTargetBlock.jumps.add(new Branch(null, ((Integer) breakTargets.get(0)).intValue()));
        } else if (postLoopExit != null) {
            contTargetBlock.jumps.add(new Branch(null, postLoopExit.joinBlockId));
        } else {
            contTargetBlock.jumps.add(new Branch(null, exitChoice.id));
        }
    }

    /**
     * Reorders a chain block's jumps through mergeRange and then asserts their shape; a refusal
     * from mergeRange becomes an exception.
     */
    private void checkBlockExits(BasicBlock block, Collection breakTargets, int continueTarget) {
        int index = findSingleExit(block, breakTargets, continueTarget);

        if (index == -1) {
            assert block.jumps.size() <= 2 : "for block " + block.id + " break targets are " + breakTargets + " and" +
                    " continue target is " + continueTarget;

            // With two jumps and no exit, the pair is swapped unless the second already targets
            // the head. mergeRange(0, 1) puts the second jump first with the first's negation
            // ANDed in, and leaves the first jump last and unconditional.
            if (block.jumps.size() == 2) {
                if (((Branch) block.jumps.get(1)).getTarget() != continueTarget) {
                    if (!BlockHelper.mergeRange(block, 0, 1)) {
                        throw new RuntimeException("Return false and fix callers");
                    }
                }
            }
        } else if (index != block.jumps.size() - 1) {
            // Moves the exit jump to the end. Example: [X if c0, A if c1, B if c2] with X the exit
            // becomes [A if !c0 && c1, B if !c0 && c2, X], and X loses its condition as the last
            // jump.
            if (!BlockHelper.mergeRange(block, index, block.jumps.size() - 1)) {
                throw new RuntimeException("Return false and fix callers");
            }
        }

        int[] targets = new int[block.jumps.size()];

        for (int i = 0; i < block.jumps.size(); i++) {
            targets[i] = ((Branch) block.jumps.get(i)).getTarget();
        }

        // Allowed shapes are one jump to the head; two jumps whose first goes to a break target or
        // to the head; or three jumps whose first two are a break jump and a head jump in either
        // order. Four or more jumps fail the assertion.
        if (block.jumps.size() == 1) {
            assert targets[0] == continueTarget;
        } else if (block.jumps.size() == 2) {
            if (!breakTargets.contains(targets[0])) {
                assert targets[0] == continueTarget;
            }
        } else if (block.jumps.size() == 3) {
            assert breakTargets.contains(targets[0]) && targets[1] == continueTarget ||
                    breakTargets.contains(targets[1]) && targets[0] == continueTarget;
        } else {
            assert false;
        }
    }
}
