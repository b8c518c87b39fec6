package obrilia;

public class CfToTernary extends DecompilerPass {

    /**
     * Program data passed to hasShallowMatch and hasDeepMatch when canMoveToEnd decides whether a
     * head assignment may be moved.
     */
    private final ProgramData context;

    public CfToTernary(ProgramData context) {
        super("cf_to_ternary", "CF to ternary", DumpLevel.STATEMENTS_WITH_DEPS);
        this.context = context;
    }

    @Override
    protected void run(MethodContext ctx, Decompiler decompiler) {
        // Loops until a whole scan changes nothing. Each scan makes at most one conversion,
        // because tryConvertBlocks returns at its first success.
        for(;;) {
            boolean changed = tryConvertBlocks(decompiler);
            if(!changed) {
                return;
            }
            decompiler.simplifyBlocks();
        }
    }

    private boolean tryConvertBlocks(Decompiler decompiler) {
        // Returns right after a merge because the merges call removeBlock while this loop is
        // walking getBlocks; the next round starts a new scan.
        for(BasicBlock2 block : decompiler.getBlocks()) {
            if(block.jumps.size() != 2) {
                continue;
            }
            int targetA = block.jumps.get(0).getTarget();
            int targetB = block.jumps.get(1).getTarget();
            BasicBlock2 labelA = decompiler.getBlockById(targetA);
            BasicBlock2 labelB = decompiler.getBlockById(targetB);
            // Each target is looked up two ways: the getBlockById result serves as the candidate
            // join block and the getBlockAt result as the arm itself.
            BasicBlock2 blockA = decompiler.getBlockAt(targetA);
            BasicBlock2 blockB = decompiler.getBlockAt(targetB);
            // Two-armed shape: both targets resolve through getBlockById to the same join block,
            // which must have exactly two predecessors, and each arm must have one predecessor.
            if(labelA != null && labelB != null && labelA.id == labelB.id
                    && labelA.predecessors.size() == 2 && blockA.predecessors.size() == 1
                    && blockB.predecessors.size() == 1
                    && tryMergeBothBranches(decompiler, block, blockA, blockB, labelA)) {
                return true;
            }
            // One-armed shape: target A resolves to target B itself, so B acts as the join with
            // two predecessors and A has only one. The next check is the same test with the arms
            // swapped.
            if(labelA != null && labelA.id == targetB && blockB.predecessors.size() == 2
                    && blockA.predecessors.size() == 1 && tryMergeCondition(decompiler, block, blockA, blockB)) {
                return true;
            }
            if(labelB != null && labelB.id == targetA && blockA.predecessors.size() == 2
                    && blockB.predecessors.size() == 1 && tryMergeCondition(decompiler, block, blockB, blockA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges first's single assignment with a head assignment. The phi in second must mention
     * first's register and one other operand, oneVar, which head itself assigns. That head
     * assignment becomes phiReg = mux(cond, ...) and is kept last in head, and the arm, the phi
     * and the branch disappear. Example: head: t = y; if (c) goto first; first: r1 = x; second: p
     * = phi(r1, t) becomes head: p = mux(c, x, y); goto second.
     */
    private boolean tryMergeCondition(Decompiler decompiler, BasicBlock2 head, BasicBlock2 first, BasicBlock2 second) {
        if(first.statements.size() != 1) {
            return false;
        }
        if(!(first.statements.get(0) instanceof AssignStmt)) {
            return false;
        }
        AssignStmt assignFirst = (AssignStmt) first.statements.get(0);
        Register reg1 = assignFirst.getDest();
        if(reg1 == null) {
            return false;
        }
        Expression2 expr1 = assignFirst.getSrc();
        ConditionFinder finder1 = new ConditionFinder(this, second, reg1).findUse();
        AssignStmt joinAssign = finder1.getStatement();
        if(joinAssign == null) {
            return false;
        }
        Expression2 oneVar = finder1.getExpression();
        // Refuses the merge when the arm assigns the same expression as the other phi operand, or
        // when jump 0's condition is that operand.
        if(expr1.sameAs(oneVar)) {
            return false;
        }
        if(head.jumps.get(0).getCondition().sameAs(oneVar)) {
            return false;
        }
        AssignStmt branchAssign = null;
        Expression2 expression2 = null;
        // Finds the first head assignment that defines oneVar. Its source becomes the mux's other
        // case, and the statement itself is reused as the merged assignment.
        for(Stmt stmt : head.statements) {
            if(!(stmt instanceof AssignStmt)) {
                continue;
            }
            AssignStmt assign = (AssignStmt) stmt;
            if(oneVar.equals(assign.getDest())) {
                branchAssign = assign;
                expression2 = assign.getSrc();
                break;
            }
        }
        if(branchAssign == null) {
            return false;
        }
        // canMoveToEnd both checks and performs the move, so on success branchAssign is head's
        // last statement.
        if(!canMoveToEnd(head, branchAssign)) {
            return false;
        }
        Register phiReg = joinAssign.getDest();
        Expression2 cond;
        Expression2 trueCase;
        Expression2 falseCase;
        // Jump 0 always supplies the condition. If jump 0 targets first, first's value is the true
        // case; if jump 1 does, the cases swap. If neither jump reaches first's id, the method
        // throws.
        if(head.jumps.get(0).getTarget() == first.id) {
            cond = head.jumps.get(0).getCondition();
            trueCase = expr1;
            falseCase = expression2;
        } else if(head.jumps.get(1).getTarget() == first.id) {
            cond = head.jumps.get(0).getCondition();
            trueCase = expression2;
            falseCase = expr1;
        } else {
            throw new RuntimeException();
        }
        MuxExpr muxExpr = new MuxExpr(cond, trueCase, falseCase);
        muxExpr.addEqualTrait(phiReg);
        branchAssign.setSrc(muxExpr.simplify());
        branchAssign.setDest(phiReg);
        head.jumps.clear();
        head.jumps.add(new Branch(null, second.id));

        decompiler.removeBlock(first);
        boolean removed = second.statements.remove(finder1.getStatement());
        assert removed;
        return true;
    }

    /**
     * Tries to make assignStmt the last statement of block and returns whether it now is. An
     * assignment that is already last succeeds at once. Special statements, and sources with a
     * shallow or deep match against the program data, are never moved. Otherwise every later
     * statement must be an AssignStmt, or the method throws, and none of their sources may be
     * sameAs the moved register, since moving the definition past such a statement would change
     * what that statement reads.
     */
    private boolean canMoveToEnd(BasicBlock2 block, AssignStmt assignStmt) {
        if(block.statements.get(block.statements.size() - 1).equals(assignStmt)) {
            return true;
        }
        if(assignStmt.isSpecial()) {
            return false;
        }
        int stmtIndex = block.statements.indexOf(assignStmt);
        assert stmtIndex >= 0;
        if(assignStmt.getSrc().hasShallowMatch(context) || assignStmt.getSrc().hasDeepMatch(context)) {
            return false;
        }
        boolean moveable = true;
        for(int i = stmtIndex + 1; i < block.statements.size(); ++i) {
            Stmt stmt = block.statements.get(i);
            if(!(stmt instanceof AssignStmt)) {
                throw new RuntimeException("Bad statement " + assignStmt);
            }
            boolean uses = ((AssignStmt) stmt).getSrc().sameAs(assignStmt.getDest());
            if(uses) {
                moveable = false;
                break;
            }
        }
        if(moveable) {
            block.statements.remove(stmtIndex);
            block.statements.add(assignStmt);
            return true;
        }
        return false;
    }

    /**
     * Merges the diamond shape: each arm is one assignment, and joinBlock has a two-operand phi
     * that mentions both arm registers. A new NORMAL assignment phiReg = mux(cond, ...) is
     * appended to head, and head jumps straight to joinBlock. Example: if (c) goto A else B; A: r1
     * = x; B: r2 = y; J: p = phi(r1, r2) becomes head: p = mux(c, x, y); goto J, with jump 0
     * carrying c and targeting A.
     */
    private boolean tryMergeBothBranches(Decompiler decompiler, BasicBlock2 head, BasicBlock2 first, BasicBlock2 second,
            BasicBlock2 joinBlock) {
        if(first.statements.size() != 1 || second.statements.size() != 1) {
            return false;
        }
        if(!(first.statements.get(0) instanceof AssignStmt)) {
            return false;
        }
        if(!(second.statements.get(0) instanceof AssignStmt)) {
            return false;
        }
        AssignStmt assignFirst = (AssignStmt) first.statements.get(0);
        AssignStmt assignSecond = (AssignStmt) second.statements.get(0);
        if(assignFirst.getDest() == null || assignSecond.getDest() == null) {
            return false;
        }
        PairOpFinder finder = new PairOpFinder(this, joinBlock, assignFirst.getDest(), assignSecond.getDest()).findPair();
        AssignStmt joinAssign = finder.getStatement();
        if(joinAssign == null) {
            return false;
        }
        Register phiReg = joinAssign.getDest();
        Expression2 expr1 = assignFirst.getSrc();
        Expression2 expr2 = assignSecond.getSrc();
        Expression2 cond;
        Expression2 trueCase;
        Expression2 falseCase;
        if(head.jumps.get(0).getTarget() == first.id) {
            cond = head.jumps.get(0).getCondition();
            trueCase = expr1;
            falseCase = expr2;
        } else if(head.jumps.get(1).getTarget() == first.id) {
            cond = head.jumps.get(0).getCondition();
            trueCase = expr2;
            falseCase = expr1;
        } else {
            throw new RuntimeException();
        }
        MuxExpr muxExpr = new MuxExpr(cond, trueCase, falseCase);
        muxExpr.addEqualTrait(phiReg);
        AssignStmt assignStmt = new AssignStmt(StmtType.NORMAL, muxExpr, phiReg);
        head.statements.add(assignStmt);
        head.jumps.clear();
        head.jumps.add(new Branch(null, joinBlock.id));
        decompiler.removeBlock(first);
        decompiler.removeBlock(second);
        boolean removed = joinBlock.statements.remove(finder.getStatement());
        assert removed;
        return true;
    }
}
