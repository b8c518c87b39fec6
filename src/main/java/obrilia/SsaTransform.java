/*
 * Converts the method's blocks to SSA form one register at a time. First it records, per block id,
 * which registers each block reads, reads before writing, and writes. For each register in sorted
 * order, buildPhiInfo builds one InfoValue per block from its callers and simplifies these source
 * sets until no rule changes anything. Next, renameRegister gives each assignment a new numbered
 * Register and rewrites reads, and insertPhiCopies prepends a Phi assignment to blocks that still
 * merge several values. checkSsaForm then throws if any base-form register remains.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SsaTransform extends DecompilerPass {

    private final static Log log = Log.get(SsaTransform.class);

    /**
     * While this constant is false, debugLog writes nothing.
     */
    private final static boolean debugEnabled = false;

    public SsaTransform() {
        super("ssa", "generate SSA", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext ctx, Decompiler root) {
        // Keyed by block id. Every per-register phase below reads this one map, which is computed
        // before any renaming.
        Map<Integer, BlockLiveness> blockInfo = computeBlockInfo(root.getBlocks());

        List<Register> accessedRegs = new ArrayList<>(collectAccessedRegisters(blockInfo));
        // Sorting fixes the order in which registers, and so root.newPhi calls, are processed,
        // independent of HashSet iteration order.
        accessedRegs.sort(Expression2.comparator);

        for (Register reg : accessedRegs) {
            assert reg.isBaseForm();

            // Source sets must be final before renaming because renamePass reads phiSrcGens. Phi
            // copies come last because they need every predecessor's outgoingExpression.
            Map<Integer, InfoValue> info = buildPhiInfo(root, reg, blockInfo);
            renameRegister(reg, info, root);
            insertPhiCopies(info, root);
        }

        checkSsaForm(root);
    }

    /**
     * Union of defined and accessed over all blocks. upwardExposed only ever grows together with
     * accessed, so it adds nothing here.
     */
    private Set<Register> collectAccessedRegisters(Map<Integer, BlockLiveness> blockInfo) {
        Set<Register> regs = new HashSet<>();
        for (BlockLiveness block : blockInfo.values()) {
            regs.addAll(block.defined);
            regs.addAll(block.accessed);
        }
        return regs;
    }

    private Map<Integer, BlockLiveness> computeBlockInfo(List<BasicBlock2> blocks) {
        Map<Integer, BlockLiveness> out = new HashMap<>();

        for (BasicBlock2 block : blocks) {
            // Keyed by block id.
            out.put(block.getId(), analyzeBlock(block));
        }

        return out;
    }

    /**
     * Within each statement, reads are recorded before its destination enters defined. So a read
     * in the statement that assigns the same register still counts as upward exposed when no
     * earlier statement in the block defined it.
     */
    private BlockLiveness analyzeBlock(BasicBlock2 block) {
        BlockLiveness out = new BlockLiveness();

        for (Stmt stmt : block.statements) {
            ItemStore store = new ItemStore();
            store.add(stmt);

            addBlockUses(out, store);

            if (stmt instanceof AssignStmt) {
                AssignStmt assignStmt = (AssignStmt) stmt;

                if (assignStmt.getDest() != null) {
                    out.defined.add(assignStmt.getDest());
                }
            }
        }

        // Jump operands are gathered after all statements, so a register defined anywhere in the
        // block is not upward exposed through a jump.
        ItemStore store = new ItemStore();
        for (Branch jump : block.jumps) {
            store.add(jump);
        }
        addBlockUses(out, store);

        return out;
    }

    /**
     * Every register among the marked expressions counts as accessed. It is upward exposed only if
     * it is not yet in defined at this point of the scan, and non-register expressions are
     * skipped.
     */
    private void addBlockUses(BlockLiveness out, ItemStore store) {
        Set<Expression2> keys = store.getMarkedSet();

        for (Expression2 it : keys) {
            if (it instanceof Register) {
                Register usedReg = (Register) it;

                if (!out.defined.contains(usedReg))
                    out.upwardExposed.add(usedReg);

                out.accessed.add(usedReg);
            }
        }
    }

    /**
     * Any base-form register found anywhere in a block fails the pass with a RuntimeException
     * naming the register and block.
     */
    private void checkSsaForm(Decompiler root) {
        for (BasicBlock2 block : root.getBlocks()) {
            ItemStore store = new ItemStore();
            store.add(block);

            Set<Expression2> keys = store.getAllSet();

            for (Expression2 it : keys) {
                if (it instanceof Register) {
                    Register reg = (Register) it;

                    if (reg.isBaseForm())
                        throw new RuntimeException("The register " + reg + " in block " + block.getId() + " is not in SSA form.");
                }
            }
        }
    }

    private void renameRegister(Register inputReg, Map<Integer, InfoValue> info, Decompiler root) {
        // One counter is shared by all passes for this register, so versions are numbered 0, 1, 2
        // across blocks in the order they are renamed.
        AtomicInteger name = new AtomicInteger();

        // Repeats until a pass processes no block. Each pass handles the blocks whose incoming
        // value can be determined by then.
        while (renamePass(inputReg, info, root, name))
            ;
    }

    /**
     * Each block that got a phiFunction receives phiFunction = Phi(inputs) at index 0. The inputs
     * are the outgoingExpression of each block in its phiSrcGens.
     */
    private void insertPhiCopies(Map<Integer, InfoValue> info, Decompiler root) {
        for (BasicBlock2 block : root.getBlocks()) {
            InfoValue value = info.get(block.getId());

            // Only blocks with several sources received a phiFunction in renamePass.
            if (value.phiFunction == null)
                continue;

            // A set, so predecessors delivering the same expression collapse into one input. Fewer
            // than two distinct inputs throws.
            Set<Expression2> phiInputs = new HashSet<>();
            for (int pred : value.phiSrcGens) {
                assert pred >= 0;

                InfoValue predValue = info.get(pred);
                assert predValue.outgoingExpression != null;
                phiInputs.add(predValue.outgoingExpression);
            }

            if (phiInputs.size() <= 1)
                throw new RuntimeException();

            Phi phiCall = new Phi(phiInputs);
            phiCall.addEqualTrait(phiInputs.iterator().next());
            // Index 0 puts the phi ahead of every statement that might read the renamed value.
            block.statements.add(0, new AssignStmt(StmtType.NORMAL, phiCall.copy(), value.phiFunction));
        }
    }

    /**
     * Gives each unprocessed block its incoming value: null with no sources, a fresh phi with
     * several, or the single predecessor's outgoing value once that exists. The block is then
     * renamed. Returns whether any block was processed.
     */
    private boolean renamePass(Register inputReg, Map<Integer, InfoValue> info, Decompiler root, AtomicInteger name) {
        boolean activity = false;
        boolean hadDeadBlocks = false;

        for (BasicBlock2 block : root.getBlocks()) {
            InfoValue value = info.get(block.getId());

            // Already processed this for good?
            if (value.processed)
                continue;

            Expression2 currReg;

            if (value.phiSrcGens.size() == 1 && info.get(value.phiSrcGens.iterator().next()).outgoingExpression == null) {
                // The only predecessor has no outgoing value yet; retry in a later pass.
                hadDeadBlocks = true;
                continue;
            }

            if (value.phiSrcGens.isEmpty()) {
                // With no incoming value, an upward-exposed read in this block throws in the
                // rename visitor.
                currReg = null;
            } else if (value.phiSrcGens.size() > 1) {
                // Several inputs: the phi copy is inserted later by insertPhiCopies.
                value.phiFunction = root.newPhi();
                value.phiFunction.addEqualTrait(inputReg);
                currReg = value.phiFunction;
            } else {
                // There is only one place the input value can come from.
                Integer input = value.phiSrcGens.iterator().next();
                InfoValue inputState = info.get(input);

                // Exactly the same as the output state of predecessor
                currReg = inputState.outgoingExpression;
            }

            value.outgoingExpression = renameInBlock(inputReg, name, block, currReg);

            value.processed = true;
            activity = true;
        }

        // If blocks were deferred, some other block must have been processed in the same pass.
        // Otherwise renameRegister would stop with blocks left unprocessed.
        assert activity || !hadDeadBlocks;

        return activity;
    }

    /**
     * Rewrites reads of inputReg to the current version, statement by statement. Each statement is
     * rewritten before its destination is renamed, so in r = r + 1 the source reads the previous
     * version. Example: with incoming p, "r = r + 1; use r" becomes r#0 = p + 1 followed by use
     * r#0. Returns the last version, or the incoming one if there was no assignment.
     */
    private Expression2 renameInBlock(Register inputReg, AtomicInteger name, BasicBlock2 block, Expression2 incoming) {
        Expression2 currReg = incoming;
        ContextualReplacer replacer = buildRenameVisitor(inputReg, currReg, block);

        for (Stmt stmt : block.statements) {
            stmt.replaceExprs(replacer);

            if (stmt instanceof AssignStmt) {
                AssignStmt assignStmt = (AssignStmt) stmt;

                if (assignStmt.getDest() != null && assignStmt.getDest().equals(inputReg)) {
                    // Assignments to the register get a new name
                    Register newReg = new Register(inputReg, name.getAndIncrement());
                    newReg.addEqualTrait(assignStmt.getSrc());
                    assignStmt.setDest(newReg);

                    currReg = newReg;

                    // Rebuild the visitor; we want to replace the next usage of 'inputReg' with this new version
                    replacer = buildRenameVisitor(inputReg, currReg, block);
                }
            }
        }

        // Jumps see the final version of the block.
        for (Branch jump : block.jumps) {
            jump.replaceExprs(replacer);
        }

        return currReg;
    }

    /**
     * A null currReg means the block reads inputReg with neither an incoming nor an earlier local
     * version, which throws when the read is visited.
     */
    private ContextualReplacer buildRenameVisitor(Register inputReg, Expression2 currReg, BasicBlock2 block) {
        return new ContextualReplacer(false, false, false,
            new RecursiveReplacer((it) -> {
                if (it.equals(inputReg)) {
                    if (currReg != null) {
                        return currReg;
                    } else
                        throw new RuntimeException("There is no replacement for " + inputReg + " in block " + block.getId());
                } else
                    return it;
            }));
    }

    /**
     * Starts each block with its liveness flags and its callers as phi sources. Simplification
     * rules are then applied until none changes anything.
     */
    private Map<Integer, InfoValue> buildPhiInfo(Decompiler root, Register inputReg, Map<Integer, BlockLiveness> blockInfo) {
        Map<Integer, InfoValue> info = new HashMap<>();
        for (BasicBlock2 block : root.getBlocks()) {
            // The block id is compared with the entry address, so only the entry block may lack
            // callers.
            if (block.callers.isEmpty() && root.getEntryAddress() != block.getId())
                throw new RuntimeException("Block " + block.getId() + " is not called and is not the entry block");

            BlockLiveness blockValues = blockInfo.get(block.getId());

            boolean referencedInBlock = blockValues.accessed.contains(inputReg);
            boolean useInBlockBeforeDefine = blockValues.upwardExposed.contains(inputReg);
            boolean definesInBlock = blockValues.defined.contains(inputReg);

            // callers is passed as a new HashSet, so block.callers is kept apart from this set.
            info.put(block.getId(), new InfoValue(referencedInBlock, useInBlockBeforeDefine, definesInBlock, new HashSet<>(block.callers), block.getId()));
        }

        // Now we try to weed out redundant phi nodes and partial cycles
        while (propagatePhis(info))
            ;

        return info;
    }

    /**
     * The five cheaper rules run every round. removeDeadPhis, mergePhiSets and tryPhiCopyMerge run
     * only when those changed nothing, and at most one of them per round. Returns true on any
     * change so that buildPhiInfo loops again.
     */
    private boolean propagatePhis(Map<Integer, InfoValue> info) {
        boolean phiCountWasReduced = false;

        phiCountWasReduced |= markEmptyAsDead(info);
        phiCountWasReduced |= propagateSingleSource(info);
        phiCountWasReduced |= clearDeadBlockUses(info);
        phiCountWasReduced |= substituteRemapped(info);
        phiCountWasReduced |= removeSelfReferences(info);

        if (!phiCountWasReduced) {
            phiCountWasReduced |= removeDeadPhis(info);

            if (!phiCountWasReduced) {
                phiCountWasReduced |= mergePhiSets(info);

                if (!phiCountWasReduced) {
                    phiCountWasReduced |= tryPhiCopyMerge(info);
                }
            }
        }

        return phiCountWasReduced;
    }

    /**
     * In a block that neither defines the register nor reads it before defining, a source pointing
     * at itself carries no new value. Example: a loop block 5 with sources {3, 5} becomes {3}.
     */
    private boolean removeSelfReferences(Map<Integer, InfoValue> info) {
        boolean phiCountWasReduced = false;

        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            InfoValue value = it.getValue();

            if (value.useInBlockBeforeDefine || value.definesInBlock)
                continue;

            Integer outKey = it.getKey();

            if (value.phiSrcGens.contains(outKey)) {
                value.validate();

                boolean hasRemoved = value.phiSrcGens.remove(outKey);
                assert( hasRemoved );

                phiCountWasReduced = true;
            }
        }

        return phiCountWasReduced;
    }

    /**
     * A block that no block lists as a source gets outgoingBlockGen -1. Its own sources are also
     * cleared unless it reads the register before defining it.
     */
    private boolean removeDeadPhis(Map<Integer, InfoValue> info) {
        Map<Integer, Set<Integer>> successorInfo = invertPredecessors(info);

        boolean phiCountWasReduced = false;

        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            Integer outKey = it.getKey();
            InfoValue value = it.getValue();

            Set<Integer> successors = successorInfo.get(outKey);

            if (successors.isEmpty() && value.outgoingBlockGen != -1) {
                value.outgoingBlockGen = -1;
                value.validate();
                phiCountWasReduced = true;

                // Remove all incoming
                // But only if no register use is present before setting it again on the same block
                if (!value.useInBlockBeforeDefine) {
                    if (!value.phiSrcGens.isEmpty())
                        value.phiSrcGens.clear();
                }

                value.validate();
            }
        }

        return phiCountWasReduced;
    }

    /**
     * Looks only at blocks that don't define the register, don't read before defining, and have
     * exactly one successor. In the first cycle among them, every member gets the union of the
     * members' sources from outside the cycle. Example: loop blocks 2 {1, 3} and 3 {2} both become
     * {1}.
     */
    private boolean mergePhiSets(Map<Integer, InfoValue> info) {
        Map<Integer, Set<Integer>> successorInfo = invertPredecessors(info);

        // Nodes with exactly one successor that neither define nor use the register before defining it
        List<Integer> searchNodes = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> it : successorInfo.entrySet()) {
            Integer key = it.getKey();
            InfoValue value = info.get(key);

            if (value.definesInBlock)
                continue;

            if (it.getValue().size() != 1 || value.useInBlockBeforeDefine)
                continue;

            searchNodes.add(key);
        }

        List<Node> graphNodes = new ArrayList<>();
        for (Integer it : searchNodes) {
            Set<Integer> nodeVal = new HashSet<>(successorInfo.get(it));
            // Edges to blocks outside the search set are dropped, so found cycles stay inside it.
            nodeVal.retainAll(searchNodes);

            graphNodes.add(new Node(it, nodeVal));
        }

        Graph initGraph = new Graph(graphNodes);

        // Only consider the first cycle here
        Iterator<Cycle> cycles = new CycleFinder(initGraph).findCycles().iterator();
        if (cycles.hasNext()) {
            Cycle cycle = cycles.next();
            Map<Integer, Set<Integer>> trimmedIn = new HashMap<>();
            Set<Integer> newNode = new HashSet<>();
            for (Integer k : cycle.members) {
                InfoValue value = info.get(k);

                assert( value.phiSrcGens.size() >= 1 );   // Value has no sources?

                Set<Integer> trimmed = new HashSet<>(value.phiSrcGens);
                for (Integer other : cycle.members)
                    trimmed.remove(other);

                assert( trimmed.size() < value.phiSrcGens.size() );

                trimmedIn.put(k, trimmed);
                newNode.addAll(trimmed);    // Union of all incoming from outside the cycle
            }

            for (Map.Entry<Integer, Set<Integer>> trim : trimmedIn.entrySet()) {
                InfoValue value = info.get(trim.getKey());
                value.phiSrcGens = new HashSet<>(newNode);
                value.validate();
            }

            return true;
        }

        return false;
    }

    /**
     * Like mergePhiSets, but it admits any block that doesn't define the register, with any
     * successor count. It merges only a cycle entered from exactly one outside source, then
     * returns after the first such merge.
     */
    private boolean tryPhiCopyMerge(Map<Integer, InfoValue> info) {
        Map<Integer, Set<Integer>> successorInfo = invertPredecessors(info);

        List<Integer> searchNodes = new ArrayList<>();
        for (Integer it : successorInfo.keySet())
            if (!info.get(it).definesInBlock)
                searchNodes.add(it);

        List<Node> graphNodes = new ArrayList<>();
        for (Integer it : searchNodes) {
            Set<Integer> nodeVal = new HashSet<>(successorInfo.get(it));
            nodeVal.retainAll(searchNodes);

            graphNodes.add(new Node(it, nodeVal));
        }

        Graph initGraph = new Graph(graphNodes);

        for (Cycle cycle : new CycleFinder(initGraph).findCycles()) {
            Map<Integer, Set<Integer>> trimmedIn = new HashMap<>();
            Set<Integer> newNode = new HashSet<>();
            for (Integer k : cycle.members) {
                InfoValue value = info.get(k);

                assert( value.phiSrcGens.size() >= 1 );   // Value has no sources?

                Set<Integer> trimmed = new HashSet<>(value.phiSrcGens);
                for (Integer other : cycle.members)
                    trimmed.remove(other);

                assert( trimmed.size() < value.phiSrcGens.size() );

                trimmedIn.put(k, trimmed);
                newNode.addAll(trimmed);    // Union of all incoming from outside the cycle
            }

            // Only merge when the whole cycle is entered from a single source
            if (newNode.size() != 1)
                continue;

            for (Map.Entry<Integer, Set<Integer>> trim : trimmedIn.entrySet()) {
                InfoValue value = info.get(trim.getKey());
                value.phiSrcGens = new HashSet<>(newNode);
                value.validate();
            }

            return true;
        }

        return false;
    }

    /**
     * Inverts the source sets: block b is in the set of a when a is among b's sources. Every block
     * gets an entry, even with no successors.
     */
    private Map<Integer, Set<Integer>> invertPredecessors(Map<Integer, InfoValue> info) {
        Map<Integer, Set<Integer>> successorInfo = new HashMap<>();
        for (Map.Entry<Integer, InfoValue> key : info.entrySet())
            successorInfo.put(key.getKey(), new HashSet<>());

        for (Map.Entry<Integer, InfoValue> key : info.entrySet()) {
            InfoValue value = key.getValue();

            for (Integer it : value.phiSrcGens)
                successorInfo.get(it).add(key.getKey());
        }

        return successorInfo;
    }

    /**
     * A block that doesn't define the register and has no sources supplies no value. Its -1 is
     * then spread to blocks that list it by substituteRemapped.
     */
    private boolean markEmptyAsDead(Map<Integer, InfoValue> info) {
        boolean phiCountWasReduced = false;

        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            InfoValue value = it.getValue();

            if (value.definesInBlock)
                continue;

            if (value.phiSrcGens.isEmpty()) {
                if (value.outgoingBlockGen != -1) {
                    // Not defined here and nothing flows in, so there is no outgoing value
                    value.outgoingBlockGen = -1;

                    phiCountWasReduced = true;
                    value.validate();
                }
            }
        }

        return phiCountWasReduced;
    }

    private void debugLog(String s) {
        if (debugEnabled)
            log.debug(s);
    }

    /**
     * Replaces each source by the block whose value it passes on, skipping over blocks that only
     * forward. Example: block 4 with outgoingBlockGen 2 turns {4, 7} into {2, 7}. A source mapping
     * to -1 clears the whole set.
     */
    private boolean substituteRemapped(Map<Integer, InfoValue> info) {
        // Map of block -> outgoing block gen, excluding blocks that map to themselves
        Map<Integer, Integer> mappedIds = new HashMap<>();
        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            int mappedId = it.getValue().outgoingBlockGen;
            // Identity mappings are left out, so an unchanged source is not rewritten.
            if (mappedId == it.getKey())
                continue;

            mappedIds.put(it.getKey(), mappedId);
        }

        boolean phiCountWasReduced = false;

        // Replace every incoming gen by its mapping
        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            Set<Integer> currSrcGens = it.getValue().phiSrcGens;
            Set<Integer> newSrcGens = new HashSet<>();
            for (Integer curr : currSrcGens)
                if (mappedIds.containsKey(curr))
                    newSrcGens.add(mappedIds.get(curr));
                else
                    newSrcGens.add(curr);

            // Only real changes are reported. Otherwise buildPhiInfo's loop would never end.
            if (!newSrcGens.equals(currSrcGens)) {
                // Resolve '-1' -> "None" for incoming
                if (newSrcGens.contains(-1))
                    newSrcGens.clear();

                info.get(it.getKey()).phiSrcGens = newSrcGens;
                phiCountWasReduced = true;
                info.get(it.getKey()).validate();
            }
        }

        return phiCountWasReduced;
    }

    /**
     * A block with one source that doesn't define the register forwards that source's value. Its
     * outgoingBlockGen becomes the source, unless it is already -1.
     */
    private boolean propagateSingleSource(Map<Integer, InfoValue> info) {
        boolean phiCountWasReduced = false;

        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            InfoValue value = it.getValue();

            // Only blocks that don't define the register and have a single input
            if (value.definesInBlock || value.phiSrcGens.size() != 1)
                continue;

            Integer src = value.phiSrcGens.iterator().next();

            if (src != value.outgoingBlockGen && value.outgoingBlockGen != -1) {
                value.outgoingBlockGen = src;
                phiCountWasReduced = true;
                if (value.outgoingBlockGen == -1)
                    value.phiSrcGens.clear();
                value.validate();
            }
        }

        return phiCountWasReduced;
    }

    /**
     * A block that defines the register before any read needs no incoming value, so its sources
     * are cleared.
     */
    private boolean clearDeadBlockUses(Map<Integer, InfoValue> info) {
        boolean phiCountWasReduced = false;

        // Doesn't use the incoming SSA state, so nothing needs to flow in.
        for (Map.Entry<Integer, InfoValue> it : info.entrySet()) {
            InfoValue value = it.getValue();
            if (!value.useInBlockBeforeDefine) {
                if (value.definesInBlock) {
                    if (!value.phiSrcGens.isEmpty()) {
                        value.phiSrcGens.clear();
                        phiCountWasReduced = true;
                        value.validate();
                    }
                }
            }
        }

        return phiCountWasReduced;
    }

}
