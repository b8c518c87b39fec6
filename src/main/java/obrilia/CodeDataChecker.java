/*
 * Scans a list of assembler lines for code/data and flow problems, using the symbol table, the
 * control-flow graph and each block's predecessor set, and collects each finding as an Issue. run
 * must be called first: it creates a fresh problem list and runs six checks in a fixed order, so
 * issues come out grouped by check. Until then getProblems returns null. Every element of the
 * entry list is cast to AsmLine, so the list must hold only those. Whether a fixed jump target is
 * known is decided by the predicate passed in.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Detects top-level code/data transitions and data issues.
 */
public class CodeDataChecker {
    private final List entries;
    private final SymbolTable symbols;
    private final ControlFlowGraph blockLookup;
    /**
     * Maps each block id to the ids of the blocks that lead into it; its key set decides which
     * blocks checkBlocks visits.
     */
    private final Map /*<Integer, SortedSet>*/ blockPredecessors;
    private final Predicate /*<Address>*/ targetKnown;
    private List problems;

    public CodeDataChecker(List entries, SymbolTable symbols,
                           ControlFlowGraph blockLookup,
                           Map /*<Integer, SortedSet>*/ blockPredecessors,
                           Predicate /*<Address>*/ continuationResolved) {
        this.entries = entries;
        this.symbols = symbols;
        this.blockLookup = blockLookup;
        this.blockPredecessors = blockPredecessors;
        this.targetKnown = continuationResolved;
    }

    /**
     * Calling run again replaces the previous problem list instead of appending to it.
     */
    public void run() {
        Monitor m = MonitorProvider.getFactory().start("Detect code-data problems", 1);
        problems = new ArrayList();
        checkUnknownOpcodes(problems);
        checkCodeRunsIntoData(problems);
        checkUnknownTargets(problems);
        checkVariableTargets(problems);
        checkBlocks(problems);
        checkSymbolsInsideAsmLines(problems);
        m.markClosed(true);
    }

    /**
     * Make sure that all resolved symbol addresses align with the actual code.
     *
     * @param problems list of problems to update
     */
    private void checkSymbolsInsideAsmLines(List problems) {
        // Each range covers one line from its address for its size. A symbol is reported when it
        // falls inside such a range but not on its first byte, and only when that line's kind is
        // an assembler line: a line at 0x100 of size 3 flags a symbol at 0x102 but not one at
        // 0x100.
        RangeIndex ri = buildBlockIndex();
        for (Iterator it = symbols.getAllSymbols().iterator(); it.hasNext(); ) {
            Symbol sym = (Symbol) it.next();
            CodeAddress address = sym.getAddress();
            // Symbols must carry plain top-level addresses, because only the numeric part is
            // searched below.
            assert address.isPlain();
            Range range = ri.find(address.address);
            if (range != null && address.address != (long)range.getStart()) {
                List/*<AsmLine>*/ lines = (List) range.data;
                AsmLine al = (AsmLine)lines.get(0);
                if (al.getKind().isAsmLine()) {
                    problems.add(new Issue(IssueType.SYMBOL_INSIDE_ASMLINE, al,
                            "The symbol " + StringUtil2.quote(sym.getName()) + "(" + sym.getAddress() +
                            ") lies inside an assembler line"));
                }
            }
        }
    }

    /**
     * Creates a range index with all the blocks.
     *
     * @return range index
     */
    private RangeIndex buildBlockIndex() {
        // Only lines with plain addresses get a range. Each range wraps a one-element list holding
        // its line, which is why callers read element zero of the range data.
        List /*<Range<?,List<AsmLine>>*/ ranges = new ArrayList();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            AsmLine line = (AsmLine) it.next();
            CodeAddress address = line.getAddress();
            if (address.isPlain()) {
                ranges.add(new Range(address.address, line.getSize(), FileUtils.listOf(line)));
            }
        }
        return new RangeIndex(ranges);
    }

    private long findEndAddress(List /*<AsmLine>*/ lines) {
        // Starting from the smallest long lets any real end win the max. Only lines whose sub part
        // is zero count, and the assertion demands at least one such line: lines at 0x10 of size 2
        // and at 0x12 of size 4 give 0x16.
        long result = Long.MIN_VALUE;
        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            AsmLine stat = (AsmLine) it.next();
            if (stat.getAddress().sub == 0) {
                result = Math.max(result, stat.getAddress().address + stat.getSize());
            }
        }

        assert result != Long.MIN_VALUE;
        return result;
    }

    /**
     * Checks blocks without predecessors and blocks with multiple predecessors.
     *
     * @param problems problems
     */
    private void checkBlocks(List problems) {
        // Sorting the ids makes the two trackers receive blocks in ascending id order. Blocks with
        // exactly one predecessor are skipped entirely, so they end a run in neither tracker.
        SortedSet /*<Integer>*/ ids = new TreeSet(blockPredecessors.keySet());
        NopBlockChecker nbc = new NopBlockChecker(problems);
        SharedBlockTracker mec = new SharedBlockTracker(problems);

        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            Integer id = (Integer) it.next();
            SortedSet pred = (SortedSet) blockPredecessors.get(id);
            int predSize = pred.size();
            if (predSize == 0 || predSize > 1) {
                Block block = (Block) blockLookup.getBlock(id);
                assert block != null : "Failed to find block with id " + id;
                AsmLine statement = (AsmLine) (block.statements.get(0));
                if (predSize == 0) {
                    /* A block with no predecessors */
                    assert block.hasSpecialFlow || block.hasNormalFlow;
                    // An unreferenced block without special flow is neither reported nor recorded,
                    // and it leaves the nop-block run open.
                    if (block.hasSpecialFlow) {
                        // A block made only of nops is reported at once. Other unreferenced blocks
                        // go to the nop-block tracker, whose run lasts until a block with several
                        // predecessors, or the end of the loop, flushes it.
                        if (block.isPure) {
                            problems.add(new Issue(IssueType.UNUSED_NOP_BLOCK, statement, Collections.singletonList(id),
                                    "The block L" + id + " is unused but contains only nops."));
                        } else {
                            nbc.record(statement, id);
                        }
                    }

                } else {
                    nbc.flush();
                }
                // A block with several predecessors extends the shared-block run; an unreferenced
                // block ends it.
                if (predSize > 1) {
                    mec.addBlock(statement, id, pred);
                } else {
                    mec.flushRun();
                }
            }
        }
        // Both trackers are flushed so that a run still open after the last id is also handled.
        nbc.flush();
        mec.flushRun();
    }

    private void checkUnknownTargets(List problems) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            AsmLine line = (AsmLine) it.next();
            // Each unknown target of a fixed-target line gives its own issue, so one line can
            // produce several. Null slots in the target array are skipped.
            if (line.getKind().hasFixedTarget()) {
                for (CodeAddress address : line.getTargetArray()) {
                    if (address != null && !targetKnown.test(address)) {
                        problems.add(new Issue(IssueType.UNKNOWN_FIXED_TARGET, line, "The target address " + address + " is unknown."));
                    }
                }
            }
        }
    }

    private void checkVariableTargets(List problems) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            AsmLine line = (AsmLine) it.next();
            if (line.getKind().hasVariableTarget()) {
                TargetInfo info = line.getInfo();
                if (!info.isResolved()) {
                    problems.add(new Issue(IssueType.VARIABLE_TARGET, line, "The target is variable. " +
                            "The block discovery may be incomplete."));
                }
            }
        }
    }

    private void checkCodeRunsIntoData(List problems) {
        // The loop stops one short of the end because each step looks one line ahead, so an empty
        // or one-line list gives no issues. With the lines add, db the add is reported; with jmp,
        // db nothing is, since a flow-breaking line does not fall through.
        for (int i = 0; i < entries.size() - 1; i++) {
            AsmLine line = (AsmLine) entries.get(i);
            if (line.getKind().isData() || line.getKind().isUnknown() || line.getKind().isFlowBreaking()) {
                continue;
            }
            AsmLine next = (AsmLine) entries.get(i + 1);
            if (next.getKind().isData()) {
                problems.add(new Issue(IssueType.CODE_RUNS_INTO_DATA, line, "Code runs into data"));
            }
        }
    }

    private void checkUnknownOpcodes(List problems) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            AsmLine line = (AsmLine) it.next();
            if (line.getKind().isUnknown()) {
                problems.add(new Issue(IssueType.UNKNOWN_OPCODE, line, "Unknown opcode"));
            }
        }

    }

    public List getProblems() {
        return problems;
    }
}
