/*
 * Checks, for each variable reported by a dataflow analysis, that every statement and branch uses
 * only the expression that currently defines that variable, and throws a RuntimeException at the
 * first use of any other version. run builds the analysis through the overridable createAnalysis
 * and then calls checkBlockVariables once per variable in its uses set. checkBlockVariables walks
 * the blocks forward from the entry with a worklist. Each block's exitValue carries the setter
 * that flows into the block, and setters arriving from several predecessors are joined in BoolOr
 * nodes. A second pass then hands every statement and branch, with the setter in effect, to
 * checkUse.
 */
package obrilia;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsistencyCheckPass extends DecompilerPass
{
    private static final Log log = Log.get(ConsistencyCheckPass.class);
    private static final boolean debug = false;

    /**
     * When false, run does nothing; the no-argument constructor turns the check on.
     */
    private final boolean enabled;

    public ConsistencyCheckPass()
    {
        this(true);
    }

    public ConsistencyCheckPass(boolean enabled)
    {
        super("check", "check", DumpLevel.NONE);
        this.enabled = enabled;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        if (enabled)
        {
            // One analysis is built per run and shared by all variables checked in it.
            DataflowResult info = createAnalysis(decompiler);
            for (VariableInformation var : (Set<VariableInformation>)info.getUses())
                checkBlockVariables(decompiler, var);
        }
    }

    /**
     * Overridable hook; by default it analyzes local variables, and the uses set of its result
     * decides which variables get checked.
     */
    protected DataflowResult createAnalysis(Decompiler decompiler)
    {
        return new LocalVariableAnalysis(decompiler).analyze();
    }

    /**
     * Reuses each block's exitValue field as the setter of currentVar that flows into that block,
     * so the field is overwritten for every variable checked.
     */
    public void checkBlockVariables(FlowGraph graph, VariableInformation currentVar)
    {
        // Clears values left by the previous variable; otherwise its setters would seed this
        // variable's propagation.
        for (Iterator i = graph.getBlocks().iterator(); i.hasNext();)
            ((BasicBlock2)i.next()).exitValue = null;

        // L is the worklist, L1 the visited set; a block whose value changes is handled again. The
        // first pass only propagates the setters, the second checks each block with its final value.
        Map setters = new HashMap(); // setters combined in each or-node created here
        for (int pass = 0; pass < 2; pass++)
        {
        // Each pass restarts from the entry with an empty visited set but keeps the exitValues
        // reached so far, so pass two starts from the final values.
        Set L = FileUtils.setOf(new Integer[] { graph.getEntryId() });
        Set L1 = new HashSet();

        while(!L.isEmpty())
        {
            // The block is taken out of L before being marked visited, so it can be queued again
            // later if its incoming value changes.
            int blockId = ((Integer)L.iterator().next()).intValue();
            BasicBlock2 block = (BasicBlock2)graph.getBlock(blockId);
            L.remove(blockId);
            L1.add(blockId);

            // Null when no setter reaches this block yet, as at the entry block.
            Expression2 current = block.exitValue;

            final int size = block.statements.size();
            for (int h = 0; h < size; h++) // visit all statements
            {
                Stmt stmt = (Stmt)block.statements.get(h);
                // The check comes before the statement's own assignment updates current, so a
                // statement that reads and redefines the variable is checked against the previous
                // setter.
                if (pass == 1)
                    checkUse(stmt, currentVar, current, block);
                if (stmt instanceof AssignStmt)
                {
                    AssignStmt assign = (AssignStmt)stmt;
                    // Only destinations that belong to this variable's expressions (all) replace
                    // the current setter.
                    if (currentVar.all.contains(assign.getDest()))
                        current = assign.getDest();
                }
            }

            for (Branch branch : (List<Branch>)block.branches)
            {
                // FakeEdge branches are neither checked nor followed, so a block reached only
                // through them is never visited.
                if (branch.getCondition() instanceof FakeEdge)
                    continue;

                if (pass == 1)
                    checkUse(branch, currentVar, current, block);

                int targetId = branch.getTarget();
                BasicBlock2 target = (BasicBlock2)graph.getBlock(targetId);

                Expression2 before = target.exitValue;
                // A null current leaves the target's value unchanged.
                if (current != null) // merge the current setter into the target's value
                {
                    if (target.exitValue != null)
                    {
                        Set known = settersOf(setters, target.exitValue);
                        // Example: the target holds setter a and b arrives; {a} lacks b, so the
                        // target becomes BoolOr(a, b), recorded as {a, b}; a later arrival of a or
                        // b changes nothing, which is what lets the worklist empty.
                        if (!known.containsAll(settersOf(setters, current)))
                        {
                            Set merged = new HashSet(known);
                            merged.addAll(settersOf(setters, current));
                            target.exitValue = new BoolOr(target.exitValue, current);
                            target.exitValue.setDefaultSize();
                            setters.put(target.exitValue, merged);
                        }
                    }
                    else
                        target.exitValue = current;
                }

                // A target is queued when it has not been visited or when its value was replaced;
                // reference comparison is enough because every change assigns a different object.
                if (!L1.contains(targetId) || target.exitValue != before)
                    L.add(targetId);
            }
        }
        }
    }

    /**
     * Gives the setter set recorded for a BoolOr made here, or a one-element set holding a plain
     * setter.
     */
    private static Set settersOf(Map setters, Expression2 value)
    {
        Set known = (Set)setters.get(value);
        return known != null ? known : Collections.singleton(value);
    }

    private static void checkUse(Replaceable node, VariableInformation info, Expression2 current, BasicBlock2 block)
    {
        // Assignments whose source is a Phi are not checked, because a phi reads several versions
        // of the variable at once.
        if (node instanceof AssignStmt && ((AssignStmt)node).getSrc() instanceof Phi)
            return;

        ItemStore items = new ItemStore();
        if (node instanceof Branch)
            items.addBranch((Branch)node);
        else
            items.addElement((Stmt)node);
        Set found = new HashSet(); // items used now
        Set allowed = new HashSet(); // items that are currently fine
        allowed.addAll(info.defined);
        allowed.addAll(info.shared);
        // found becomes the items of this node that are also among the variable's defined or
        // shared expressions.
        NodeUtils.intersectInto(items.getMarkedSet(), allowed, found);

        if (!found.isEmpty())
        {
            // Only the current setter may be used; for example, current a with found {a, b} leaves
            // {b} and throws.
            if (current != null)
                found.remove(current);
            if (!found.isEmpty())
                throw new RuntimeException("A non-current expression of a variable is used in block L" + block.id + " in " + node + ": The current setter is " + current + " while " + found + " was found. Related expressions are " + info.all + " but see also " + allowed);
        }
    }
}
