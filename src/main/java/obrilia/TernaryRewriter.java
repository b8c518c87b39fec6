/*
 * Rewrites a block graph in place, using the matching region graph, in two passes. First, for each
 * active loop region, it finds registers stepped by a constant between the inner loop's hidden
 * start and its update region, and replaces their phi with start + current / step in the visible
 * loop header. Then, for each two-way switch region whose arms are single assignment blocks
 * feeding a phi, it folds the arms into a ternary assignment in the head block and deletes the arm
 * blocks.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TernaryRewriter {
    static final Log log = Log.get(TernaryRewriter.class);
    private final ControlFlowGraph blockContainer;
    private final ControlFlowGraph regionContainer;

    public TernaryRewriter(final ControlFlowGraph blockContainer, final ControlFlowGraph regionContainer) {
        this.blockContainer = blockContainer;
        this.regionContainer = regionContainer;
    }

    /**
     * Runs propagation before the ternary search. Any failure dumps both graphs to standard error
     * and is rethrown as a runtime exception.
     */
    public void transform() {
        try {
            propagateActiveRegions();
            findTernaries();
        } catch (final Throwable e) {
            log.error("Failed to transform regions. Will dump blocks and regions (if available).", e);
            blockContainer.dump(System.err, "Final blocks");
            if (regionContainer == null) {
                System.err.println("no region container set");
            } else {
                regionContainer.dump(System.err, "Final regions");
            }
            throw FileUtils.asRuntime(e);
        }
    }

    /**
     * Replaces two-way branches whose arms are single assignment blocks by a ternary assignment in the head block.
     */
    private void findTernaries() {
        for (final Region region : (List<Region>) regionContainer.getBlocks()) {
            if (region instanceof SwitchRegion) {
                final SwitchRegion switchR = (SwitchRegion) region;
                // Only two-target switches whose second target is not the join qualify, so both
                // arms are separate regions.
                if (switchR.getJumpIndexToRegionId().length == 2 && switchR.getJumpIndexToRegionId()[1] != switchR.getJoinRegionId()) {
                    final Region r1 = (Region) regionContainer.getBlock(switchR.getJumpIndexToRegionId()[0]);
                    final Region r2 = (Region) regionContainer.getBlock(switchR.getJumpIndexToRegionId()[1]);
                    final Region start = (Region) regionContainer.getBlock(switchR.getStartRegionId());
                    final Region end = (Region) regionContainer.getBlock(switchR.getJoinRegionId());
                    if (r1 instanceof SingleBlockRegion && r2 instanceof SingleBlockRegion) {
                        rewriteTernary(start.getExitBlock(), r1.getEntryBlock(), r2.getEntryBlock(), end.getEntryBlock());
                    }
                }
            }
        }
    }

    /**
     * Each arm must be one assignment with a destination. If the join holds a two-argument phi of
     * both destinations, that phi becomes the head's mux assignment. Otherwise, if both
     * destinations feed the same phi elsewhere, the head assigns the mux to the first destination
     * and that phi drops the second. In both cases the head then jumps unconditionally to the join
     * and both arm blocks are removed.
     */
    private void rewriteTernary(final BasicBlock head, final BasicBlock b1, final BasicBlock b2, final BasicBlock join) {
        assert head.jumps.size() == 2;
        if (b1.statements.size() != 1 || b2.statements.size() != 1) {
            return;
        }
        final Stmt statement1 = (Stmt) b1.statements.get(0);
        final Stmt statement2 = (Stmt) b2.statements.get(0);
        if (!(statement1 instanceof AssignStmt && statement2 instanceof AssignStmt)) {
            return;
        }
        final AssignStmt a1 = (AssignStmt) statement1;
        final AssignStmt a2 = (AssignStmt) statement2;
        if (a1.getDest() == null || a2.getDest() == null) {
            return;
        }
        final AssignStmt phi = findPhiInBlock(join, a1.getDest(), a2.getDest());
        if (phi != null) {
            debug("Replace blocks " + b1.id + " and " + b2.id + " with a ternary at the end of block " + head.id);
            // The condition of the head's first jump selects between the two sources, the first
            // arm's source coming first.
            final Expression2 mux = new MuxExpr(((Branch) head.jumps.get(0)).getCondition(), a1.getSrc(), a2.getSrc());
            head.statements.add(new AssignStmt(StmtType.NORMAL, mux.copy(), phi.getDest()));
            final boolean removed = join.statements.remove(phi);
            assert removed;
            head.jumps.clear();
            // A branch with a null condition replaces the two-way jump.
            head.jumps.add(new Branch(null, join.id));
            blockContainer.removeBlockById(b1.id);
            blockContainer.removeBlockById(b2.id);
            return;
        }
        final AssignStmt phiLink = findCommonPhi(a1.getDest(), a2.getDest());
        if (phiLink == null) {
            return;
        }
        debug("Replace blocks " + b1.id + " and " + b2.id + " with a ternary at the end of block " + head.id + " and a new phi at the beginning of block "
                + join.id);
        final Expression2 mux = new MuxExpr(((Branch) head.jumps.get(0)).getCondition(), a1.getSrc(), a2.getSrc());
        final Register a1Dest = a1.getDest();
        head.statements.add(new AssignStmt(StmtType.NORMAL, mux.copy(), a1Dest));
        head.jumps.clear();
        head.jumps.add(new Branch(null, join.id));
        // the common phi keeps the first destination and loses the second one
        final List updatedArgs = new ArrayList(((Phi) phiLink.getSrc()).getArgs());
        assert updatedArgs.contains(a1.getDest());
        assert updatedArgs.contains(a2.getDest());
        updatedArgs.remove(a2.getDest());
        assert updatedArgs.size() >= 2;
        final Phi phi2 = new Phi(updatedArgs);
        phi2.addEqualTrait(phiLink.getSrc());
        // The new phi keeps the traits of the old one and is swapped in, by identity, wherever the
        // old statement sits.
        replaceStatement(phiLink, new AssignStmt(StmtType.NORMAL, phi2.normalize(), (Register) phiLink.getDest().normalize()));
        blockContainer.removeBlockById(b1.id);
        blockContainer.removeBlockById(b2.id);
    }

    /**
     * Compares by reference, replaces only the first occurrence found, and throws when the
     * statement is in no block.
     */
    private void replaceStatement(final Stmt oldStatement, final Stmt newStatement) {
        for (final BasicBlock block : (List<BasicBlock>) blockContainer.getBlocks()) {
            for (int i = 0; i < block.statements.size(); ++i) {
                if (block.statements.get(i) == oldStatement) {
                    block.statements.set(i, newStatement);
                    return;
                }
            }
        }
        throw new RuntimeException("Failed to find statement " + oldStatement + " in " + blockContainer);
    }

    private AssignStmt findPhiInBlock(final BasicBlock join, final Register var1, final Register var2) {
        assert !var1.equals(var2);
        for (final Stmt s : (List<Stmt>) join.statements) {
            // Special statements are taken to be phi assignments; only phis with exactly these two
            // arguments match.
            if (s.isSpecial()) {
                final AssignStmt phiStatement = (AssignStmt) s;
                final List incoming = ((Phi) phiStatement.getSrc()).getArgs();
                if (incoming.size() == 2 && incoming.contains(var1) && incoming.contains(var2)) {
                    return phiStatement;
                }
            }
        }
        return null;
    }

    private AssignStmt findCommonPhi(final Register t1, final Register t2) {
        assert !t1.equals(t2);
        final AssignStmt l1 = findPhi(t1);
        final AssignStmt l2 = findPhi(t2);
        // Both registers must be used by one and the same phi statement object.
        if (l1 == null || l1 != l2) {
            return null;
        } else {
            return l1;
        }
    }

    private AssignStmt findPhi(final Register var) {
        final List usages = new ArrayList();
        new UsageCollector(this, true, var, usages).visitPage(blockContainer);
        // UsageCollector adds the phi statement for a phi use and null for any use other than
        // being assigned, so a register passes only when its sole recorded use is one phi.
        if (usages.size() != 1 || usages.get(0) == null) {
            return null;
        } else {
            return (AssignStmt) usages.get(0);
        }
    }

    private void propagateActiveRegions() {
        // Dominators are computed once on the block graph and shared by every loop.
        final DominatorTree doms = new DominatorTree(blockContainer);
        doms.compute();
        for (final Region region : (List<Region>) regionContainer.getBlocks()) {
            if (region instanceof LoopRegion) {
                final LoopRegion loopRegion = (LoopRegion) region;
                if (loopRegion.getLoopState() == LoopState.ACTIVE) {
                    propagate(loopRegion, doms);
                }
            }
        }
    }

    private void propagate(final LoopRegion loopRegion, final DominatorTree doms) {
        final LoopRegion2 inner = (LoopRegion2) regionContainer.getBlock(loopRegion.getInnerLoop());
        // find all regions between the hidden and update.
        final List regionsOnShortPath = findPathRegions(inner.getHiddenLoopStartId(), inner.getUpdateRegionId(), doms);
        final List<ReplacementPair> pairs = new ArrayList<ReplacementPair>();
        for (final int regionId : (List<Integer>) regionsOnShortPath) {
            for (final Stmt statement : (List<Stmt>) ((BasicBlock) blockContainer.getBlock(regionId)).statements) {
                if (statement instanceof AssignStmt) {
                    final AssignStmt s1 = (AssignStmt) statement;
                    if (s1.getDest() != null && s1.getSrc() instanceof SumOperation) {
                        // a sum of a register and a constant
                        final SumOperation so = (SumOperation) s1.getSrc();
                        final List arguments = so.getChildren();
                        if (arguments.size() == 2) {
                            final Expression2 a1 = (Expression2) arguments.get(0);
                            final Expression2 a2 = (Expression2) arguments.get(1);
                            Register var = null;
                            // Two registers or two constants leave number or var null, so such
                            // sums are skipped; the pair keeps the assignment's destination, not
                            // the register operand.
                            if (a1 instanceof Register) {
                                var = (Register) a1;
                            }
                            if (a2 instanceof Register) {
                                var = (Register) a2;
                            }
                            IntConstant number = null;
                            if (a1 instanceof IntConstant) {
                                number = (IntConstant) a1;
                            }
                            if (a2 instanceof IntConstant) {
                                number = (IntConstant) a2;
                            }
                            if (var != null && number != null) {
                                // skip the assignment to the loop's own next expression
                                if (!loopRegion.getNextExp().equals(s1.getDest())) {
                                    pairs.add(new ReplacementPair(s1.getDest(), number));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Pairs are gathered first because propagateCandidate removes statements from the lists
        // the loop above iterates over.
        for (final ReplacementPair pair : pairs) {
            propagateCandidate(loopRegion, doms, pair);
        }
    }

    private void propagateCandidate(final LoopRegion loopRegion, final DominatorTree doms, final ReplacementPair pair) {
        // list of all locations of x.
        final List assignedTo = new LocalVariableAnalysis(this.blockContainer).analyze().getDefinition(pair.variable).allReferences();
        final List toRemove = new ArrayList();
        // First, pop one assignment to var_x.
        final ExpressionOccurrence assignedStatement = findPrimaryStatement(assignedTo);
        removeStatement(assignedStatement, assignedTo);
        toRemove.add(assignedStatement);
        // collect the phis that use x
        final Set targets = new HashSet();
        final Set possiblePhis = new HashSet<Phi>();
        final List phiRegistersToDelete = new ArrayList<ExpressionOccurrence>();
        for (final Occurrence o : (List<Occurrence>) assignedTo) {
            if (o instanceof ExpressionOccurrence) {
                final ExpressionOccurrence en = (ExpressionOccurrence) o;
                if (en.statement instanceof AssignStmt) {
                    final AssignStmt s = (AssignStmt) en.statement;
                    if (s.isSpecial()) {
                        phiRegistersToDelete.add(en);
                        possiblePhis.add((Phi) s.getSrc());
                        targets.add(s.getDest());
                        toRemove.add(en);
                    }
                }
            }
        }
        assert phiRegistersToDelete.size() >= 1;
        // Remove all phi and other assignments of x.
        for (final Object statement : phiRegistersToDelete) {
            removeStatement((Occurrence) statement, assignedTo);
        }
        // The register must be used only by its assignment and by phis, and those must all be one
        // phi with exactly two arguments: the register and the start value.
        assert assignedTo.isEmpty();
        assert possiblePhis.size() == 1;
        final Phi phi = (Phi) possiblePhis.iterator().next();
        final List phiArgs = new ArrayList(phi.getArgs());
        final boolean removed = phiArgs.remove(pair.variable);
        assert removed;
        assert phiArgs.size() == 1;
        // Example: with x2 = x1 + 4 in the body and x1 = phi(x0, x2) in the header, the header
        // gets x1 = x0 + current / 4, and both old statements are removed.
        final Expression2 start = (Expression2) phiArgs.get(0);
        // Build the expression start + current / step
        final LoopRegion2 innerLoop = (LoopRegion2) regionContainer.getBlock(loopRegion.getInnerLoop());
        final SingleBlockRegion header = (SingleBlockRegion) regionContainer.getBlock(innerLoop.getVisibleLoopStartId());
        final BasicBlock block = (BasicBlock) blockContainer.getBlock(header.getBlockId());
        final Expression2 s_a = loopRegion.getCurrentExp();
        final AssociativeExpr divExpression = new DivNode(s_a, pair.source);
        divExpression.addEqualTrait(pair.source);
        final SumOperation sumExpr = new SumOperation(start, divExpression);
        sumExpr.addEqualTrait(start);
        sumExpr.addEqualTrait(divExpression);
        // the first target gets start + (current / step), every further target is assigned the first one
        Expression2 assignment = sumExpr.copy();
        final List targetList = new ArrayList(targets);
        for (int i = 0; i < targetList.size(); ++i) {
            final Expression2 target = (Expression2) targetList.get(i);
            final AssignStmt statement = new AssignStmt(StmtType.NORMAL, assignment, (Register) target);
            block.statements.add(statement);
            if (i == 0) {
                assignment = target;
            }
        }
        // remove the original assignment and the phis
        for (final ExpressionOccurrence o : (List<ExpressionOccurrence>) toRemove) {
            // Each statement is removed by equality from the block its occurrence names; the
            // assertion expects it to still be there.
            final boolean removedStatement = ((BasicBlock) blockContainer.getBlock(o.blockId)).statements.remove(o.statement);
            assert removedStatement;
        }
    }

    /**
     * Returns the left-hand-side occurrence, or null if there is none.
     */
    private ExpressionOccurrence findPrimaryStatement(final List assignedTo) {
        ExpressionOccurrence primaryStatement = null;
        for (final Occurrence o : (List<Occurrence>) assignedTo) {
            if (o instanceof ExpressionOccurrence) {
                final ExpressionOccurrence candidate = (ExpressionOccurrence) o;
                if (candidate.inLhs) {
                    assert primaryStatement == null;
                    primaryStatement = candidate;
                }
            }
        }
        return primaryStatement;
    }

    private void removeStatement(final Occurrence statement, final List assignedTo) {
        final boolean removedStatement = assignedTo.remove(statement);
        assert removedStatement;
    }

    /**
     * Keeps a block id when it lies between the header region's entry block and the target
     * region's exit block. By the sets the dominator tree returns, the header must dominate it, it
     * must post-dominate the header, it must dominate the target, and the target must
     * post-dominate it.
     */
    private boolean isOnPath(final int headerRegionId, final int target, final DominatorTree doms, final int id) {
        final Region headerRegion = (Region) regionContainer.getBlock(headerRegionId);
        final Region target1 = (Region) regionContainer.getBlock(target);
        final int headerId = headerRegion.getEntryBlock().id;
        final int targetId = target1.getExitBlock().id;
        return doms.getDominated(headerId).contains(id) && doms.getPostDominated(id).contains(headerId) && doms.getDominated(id).contains(
                targetId) && doms.getPostDominated(targetId).contains(id);
    }

    /**
     * Tests every block of the block graph, so the result follows getBlocks order.
     */
    private List findPathRegions(final int headerRegionId, final int target, final DominatorTree doms) {
        final List result = new ArrayList();
        for (final BasicBlock b : (List<BasicBlock>) blockContainer.getBlocks()) {
            final int id = b.id;
            if (isOnPath(headerRegionId, target, doms, id)) {
                result.add(b.id);
            }
        }
        return result;
    }

    private void debug(final String message) {
    }
}
