/*
 * Turns SSA registers back into ordinary variables in several steps over the method's blocks.
 * LocalVariableAnalysis groups registers per variable; for each group, insertSettersFor walks the
 * control flow from the entry block, tracking which register last reached each point. Marked uses
 * that see a different register are renamed to a fresh name, and an assignment linking the old
 * register and that name is placed right after its setter. Statements reporting isSpecial are then
 * dropped, every register is substituted with its variable name, and assignments left with equal
 * source and destination are removed.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UndoSsaPass extends DecompilerPass {
    private static final Log LOG = Log.get(UndoSsaPass.class);

    private static final boolean DEBUG_FLAG_A = false;
    private static final boolean DEBUG_FLAG_B = false;

    private int counter;

    public UndoSsaPass() {
        super("undo_ssa", "undo SSA", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext mc, Decompiler d) {
        // The analysis runs once, before any rewriting, and its groups drive both setter insertion
        // and the renaming map.
        DataflowResult dfRes = new LocalVariableAnalysis(d).analyze();

        for (VariableInformation var : dfRes.getUses()) {
            insertSettersFor(d, var);
        }

        removeDeadStatements(d);
        Map<Expression2, Expression2> varNames = buildVariableNames(dfRes);
        d.applyVisitor(new ContextualReplacer(true, false, true,
                new SubstitutingReplacer(varNames)));

        // Runs last because renaming can give an assignment the same name on both sides.
        removeSelfAssignments(d);
    }

    private void removeSelfAssignments(Decompiler d) {
        for (BasicBlock2 b : d.getBlocks()) {
            for (Iterator<Stmt> it = b.statements.iterator(); it.hasNext(); ) {
                Stmt s = it.next();
                if (s instanceof AssignStmt) {
                    AssignStmt a = (AssignStmt) s;
                    if (a.getDest() != null && a.getSrc().equals(a.getDest())) {
                        it.remove();
                    }
                }
            }
        }
    }

    private Map<Expression2, Expression2> buildVariableNames(DataflowResult dfRes) {
        Map<Expression2, Expression2> varNames = new HashMap<>();
        int i = 0;
        // Every definition advances i, including those named "result", so indices skip:
        // definitions [unused, used, unused] get name(0), "result", name(2).
        for (ReachingDefinition def : dfRes.sortedDefinitions()) {
            String varName;
            if (def.used) varName = "result";
            else varName = VariableNames.name(i);
            Register setExpr = new Register(varName);
            i++;
            varNames.put(def.variable, setExpr);
        }

        // This loop runs second, so a key present in both loops ends up mapped to its group's
        // variableExpr.
        for (VariableInformation vi : dfRes.getUses()) {
            for (Expression2 reg : vi.all) {
                varNames.put(reg, vi.variableExpr);
            }
        }
        return varNames;
    }

    public void removeDeadStatements(Decompiler d) {
        for (BasicBlock2 b : d.getBlocks()) {
            for (Iterator<Stmt> it = b.statements.iterator(); it.hasNext(); ) {
                Stmt s = it.next();
                if (s.isSpecial()) it.remove();
            }
        }
    }

    public void insertSettersFor(Decompiler d, VariableInformation var) {
        Set<Register> all = var.all;

        // findSetters gives each register its last assignment in block order; collectUses then
        // overwrites the entries for registers assigned in blocks it reaches.
        Map<Expression2, AssignStmt> setters = findSetters(d, all);
        Map<Expression2, Set<Replaceable>> usedNames = collectUses(d, var, false, all, setters);
        for (Map.Entry<Expression2, Set<Replaceable>> e : usedNames.entrySet()) {
            Expression2 from = e.getKey();
            // Each register with recorded uses gets a fresh name from var.nextName(), and only the
            // recorded use sites are rewritten to it.
            String varName = var.nextName();
            Register setExpr = new Register(varName);
            Map<Expression2, Expression2> varName2Name = new HashMap<>();
            varName2Name.put(from, setExpr);
            SubstitutingReplacer nameReplacer = new SubstitutingReplacer(varName2Name);
            ContextualReplacer replacer = new ContextualReplacer(false, false, true, nameReplacer);
            for (Replaceable n : e.getValue()) n.replaceExprs(replacer);
            AssignStmt setter = setters.get(from);
            assert setter != null : "Can not find setter of " + from;

            // The setter's block and position are looked up on each iteration because earlier
            // insertions shift positions; the new AssignStmt goes directly after the setter.
            int setterBlockId = blockIndexOf(d, setter), setterLine;
            BasicBlock2 bb = d.getBlock(setterBlockId);
            setterLine = bb.statements.indexOf(setter);
            assert setterLine != -1;
            bb.statements.add(setterLine + 1, new AssignStmt(StmtType.NORMAL, from, setExpr));
        }
    }

    private Map<Expression2, Set<Replaceable>> collectUses(Decompiler d, VariableInformation var,
            boolean debug, Set<Register> all, Map<Expression2, AssignStmt> setters) {
        for (BasicBlock2 bb : d.getBlocks()) {
            // exitValue is per-block state shared across calls, so it is cleared before each walk.
            bb.exitValue = null;
        }

        Set<Integer> queue = FileUtils.setOf(new int[] { d.getEntryId() });
        Set<Integer> seen = new HashSet<>();
        Map<Expression2, Set<Replaceable>> usedNames = new HashMap<>();

        // A block is queued only if not yet processed, so each block reachable from the entry is
        // handled once and unreachable blocks never are.
        while (!queue.isEmpty()) {
            int i = queue.iterator().next();
            BasicBlock2 bb = d.getBlock(i);
            queue.remove(i);
            seen.add(i);

            // A block starts from the value merged from the predecessors processed before it; an
            // assignment to any register of the group then replaces that value.
            Expression2 blkExitValue = bb.exitValue;
            {
                for (int j = 0, sz = bb.statements.size(); j < sz; j++) {
                    Stmt s = bb.statements.get(j);

                    // Uses are recorded before the statement's own assignment is applied, so a
                    // statement never counts its own destination as the incoming value.
                    recordUses(s, usedNames, all, var, blkExitValue, bb);

                    if (s instanceof AssignStmt) {
                        AssignStmt a = (AssignStmt) s;
                        if (all.contains(a.getDest())) {
                            blkExitValue = a.getDest();
                            setters.put(blkExitValue, a);
                        }
                    }
                }
            }

            {
                for (Branch br : bb.jumps) {
                    recordUses(br, usedNames, all, var, blkExitValue, bb);

                    int target = br.getTarget();
                    BasicBlock2 succ = d.getBlock(target);
                    if (blkExitValue != null) {
                        // Example: predecessors ending with r1 and r2 give the successor
                        // BoolOr(r1, r2), so a marked use of r1 there is not removed as the
                        // incoming value and gets recorded.
                        if (succ.exitValue != null) {
                            if (!succ.exitValue.equals(blkExitValue)) {
                                // differing incoming values are combined
                                succ.exitValue = new BoolOr(succ.exitValue, blkExitValue);
                                succ.exitValue.setDefaultSize();
                            }
                        } else {
                            succ.exitValue = blkExitValue;
                        }

                    }

                    if (!seen.contains(target)) {
                        queue.add(target);
                    }
                }
            }
        }
        return usedNames;
    }

    private static void recordUses(
            Replaceable n,
            Map<Expression2, Set<Replaceable>> usedNames,
            Set<Register> all,
            VariableInformation var,
            Expression2 blkExitValue, BasicBlock2 bb) {
        // Assignments from a Phi are never recorded as uses.
        if (n instanceof AssignStmt && ((AssignStmt) n).getSrc() instanceof Phi) return;

        ItemStore continuousStatementUseStore = new ItemStore();
        if (n instanceof Branch) continuousStatementUseStore.add((Branch) n);
        else continuousStatementUseStore.add((Stmt) n);
        Set<Expression2> used = new HashSet<>();
        Set<Expression2> markedUse = new HashSet<>();
        NodeUtils
                .intersectInto(continuousStatementUseStore.getPlainSet(), all, used);
        NodeUtils.intersectInto(continuousStatementUseStore.getMarkedSet(), all,
                markedUse);
        // marked uses other than the value reaching this point are recorded
        if (!markedUse.isEmpty()) {
            // Example: with r1 reaching this point, marked uses {r1, r2} record only r2, keyed to
            // this node.
            if (blkExitValue != null) markedUse.remove(blkExitValue);
            if (!markedUse.isEmpty()) {
                for (Expression2 mu : markedUse) {
                    if (!usedNames.containsKey(mu)) {
                        usedNames.put(mu, new HashSet<>());
                    }
                    usedNames.get(mu).add(n);
                }
            }
        }
    }

    /**
     * Linear search for the first block whose statements contain the setter; throws when no block
     * does.
     */
    private int blockIndexOf(Decompiler d, Stmt setter) {
        assert setter != null;
        for (BasicBlock2 test : d.getBlocks()) {
            if (test.statements.contains(setter)) {
                return test.getId();
            }
        }
        throw new RuntimeException();
    }

    private Map<Expression2, AssignStmt> findSetters(Decompiler d, Set<Register> all) {
        Map<Expression2, AssignStmt> setters = new HashMap<>();
        for (BasicBlock2 test : d.getBlocks()) {
            for (Stmt n : test.statements) {
                if (n instanceof AssignStmt) {
                    AssignStmt a = (AssignStmt) n;
                    Register dest = a.getDest();
                    if (all.contains(dest)) {
                        setters.put(dest, a);
                    }
                }
            }
        }
        return setters;
    }
}
