/*
 * Base for classes that derive control-flow transformations from a list of assembly lines and
 * record them in ProgramData under the source "auto". Subclasses implement extract. The helpers
 * pair single-target jumps with their targets and pick a transformation per call, branch or
 * mergeable line whose target carries a label. They also add data ranges inside text sections,
 * filter enabled preparers and gather addresses already referenced in the program data.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public abstract class TransformationExtractor {
    private static final Log logger = Log.get(TransformationExtractor.class);
    private static final boolean debugChecks = false;
    private static final CodeAddress unusedAddress = null;
    private static final boolean unusedFlag = false;
    protected final ProgramData state;
    protected final OperandParser architecture;
    protected final Image memory;
    protected final SectionTable sections;

    protected TransformationExtractor(ProgramData state, AbstractCallEmitter asmLines, Image settings, SectionTable sections) {
        this.memory = settings;
        this.sections = sections;
        // Only the emitter's context is kept; the emitter itself is not stored.
        this.architecture = asmLines.getContext();
        this.state = state;
    }

    public abstract List extract(TransformKind transform);

    /**
     * Starts at 1 because each jump is judged together with the line before it. Only plain jumps
     * in space IntPair.NONE (compared by reference) that have exactly one target are paired. When
     * the previous line already ends the flow (unconditional, switch, jump or indirect), the jump
     * is also marked JMP_TO_REFLECT, whether or not a transformation already exists there.
     */
    protected List collectJumpTargets(List<AsmLine> lines) {
        List result = new ArrayList();

        for (int i = 1; i < lines.size(); ++i) {
            AsmLine line = lines.get(i);
            List targets = line.getTargets();
            if (line.getKind().isJump() && targets.size() == 1) {
                AsmLine prev = lines.get(i - 1);
                CodeAddress target = (CodeAddress)targets.get(0);
                if (line.getAddress().isPlain() && line.getAddress().getSpace() == IntPair.NONE) {
                    result.add(new JumpPair(line.getAddress(), target));
                    if (prev.getKind().isUnconditional() || prev.getKind().isSwitch() || prev.getKind().isJump() || prev.getKind().isIndirect()) {
                        state.addTransformation(new UserInputTransform("auto", line.getAddress(), TransformType.JMP_TO_REFLECT));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tries up to three rules per line, and the first that fires skips the rest. A one-operand
     * call to a labelled address of a commutative function gets JSR_TO_JSR_AND_NORETURN. A
     * one-operand plain branch to a labelled address gets JMP_TO_JSR. A line that is not a return,
     * not unconditional, not last and in space NONE, followed by a mergeable labelled line, gets
     * INSERT_JSR. Every rule applies only when no transformation is yet recorded at the address.
     */
    protected void extractTransformations(List<AsmLine> lines, Set<CodeAddress> addressesWithLabel) {
        for (int i = 0; i < lines.size(); ++i) {
            AsmLine line = lines.get(i);

            try {
                CodeAddress address = line.getAddress();
                // Sub-lines belonging to an already transformed top-level line are skipped
                if (!address.isPlain() && i > 0) {
                    // findTopLevelLine throws when no plain line comes before i.
                    AsmLine callInstruction = this.findTopLevelLine(lines, i);

                    if (callInstruction.getText().equals("synnop transformed")) {
                        continue;
                    }
                }

                if (line.getKind().isCall() && line.operands.length == 1) {
                    List targets = line.getTargets();
                    if (!targets.isEmpty()) {
                        CodeAddress target = (CodeAddress)targets.get(0);
                        if (state.getTransformationKind(address) == TransformType.NONE && addressesWithLabel.contains(target)) {
                            FunctionType function = this.state.findFunction(target);
                            if (function != null && function.isCommutative()) {
                                this.state.addTransformation(new UserInputTransform("auto", address, TransformType.JSR_TO_JSR_AND_NORETURN));
                                continue;
                            }
                        }
                    }
                }

                if (line.getKind().isBranch() && line.operands.length == 1) {
                    if (line.getAddress().isPlain()) {
                        List targets = line.getTargets();
                        if (!targets.isEmpty()) {
                            CodeAddress target = (CodeAddress)targets.get(0);
                            if (state.getTransformationKind(address) == TransformType.NONE && line.getAddress().isPlain() && addressesWithLabel.contains(target)) {
                                this.state.addTransformation(new UserInputTransform("auto", address, TransformType.JMP_TO_JSR));
                                continue;
                            }
                        }
                    }
                }

                if (!line.getKind().isReturn() && !line.getKind().isUnconditional() && i != lines.size() - 1 && address.getSpace() == IntPair.NONE) {
                    AsmLine nextLine = (AsmLine)lines.get(i + 1);
                    if (AsmLines.isMergeable(line, nextLine) && addressesWithLabel.contains(nextLine.getAddress()) && state.getTransformationKind(address) == TransformType.NONE) {
                        state.addTransformation(new UserInputTransform("auto", address, TransformType.INSERT_JSR));
                    }
                }
            } catch (Exception | AssertionError e) {
                // Assertion failures are caught too, so a broken assumption prints the surrounding
                // lines before it is rethrown wrapped.
                AsmLines.printContext(lines, i);
                throw new RuntimeException("Failed to extract transformations. See printed context for more information. Line is " + line, e);
            }
        }

    }

    private AsmLine findTopLevelLine(List<AsmLine> lines, int i) {
        for(int j = i - 1; j >= 0; --j) {
            AsmLine line = (AsmLine)lines.get(j);
            if (line.getAddress().isPlain()) {
                return line;
            }
        }

        throw new RuntimeException("Failed to find a top level line starting at " + i + " lines.size()=" + lines.size());
    }

    /**
     * Records [from, to) as a DataRange only when it lies in a text section and no block lies
     * between the two addresses; otherwise nothing happens. Example: from 200 to 240 needs a
     * section that holds all 40 bytes.
     */
    protected void addDataRange(CodeAddress from, CodeAddress to, String label) {
        assert from.isPlain();

        assert to.isPlain();

        long diff = to.address - from.address;
        assert diff > 0L;

        Section section = sections.findSection(from, (int)diff);
        assert section != null : "Can not find section for " + from + " to " + to + " (size=" + diff + ")";

        if (!state.hasBlockBetween(from, to) && section.isText()) {
            state.addBlock(new DataRange(label, from, to));
            state.flushIfDirty();
        }

    }

    /**
     * Keeps the enabled preparers in their given order.
     */
    protected List filterEnabled(LinePreparer... preparers) {
        List result = new ArrayList();
        LinePreparer[] all = preparers;
        int count = preparers.length;

        for(int j = 0; j < count; ++j) {
            LinePreparer preparer = all[j];
            if (preparer.isEnabled()) {
                result.add(preparer);
            }
        }

        return result;
    }

    /**
     * Union of type references, pointer references and entry addresses; an address found in
     * several of them appears once.
     */
    protected Set collectKnownAddresses() {
        Set result = new HashSet();
        SortedSet reflectedTargets = this.state.getTypeRefs();
        SortedSet externalTargets = this.state.getPointerRefs();
        Set symbolAddresses = this.state.getEntriesByAddress().keySet();
        result.addAll(reflectedTargets);
        result.addAll(externalTargets);
        result.addAll(symbolAddresses);
        return result;
    }

    /**
     * True when there are no type references; pointer references and entries are not consulted.
     */
    protected boolean hasNoEntries() {
        return this.state.getTypeRefs().isEmpty();
    }
}
