package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A block of asm lines, split from the lines of a function or of the whole program. analyze sorts
 * the kinds of its lines: normal code, or special lines (nops, data, unknown opcodes); a block of
 * nops only is pure.
 */
public class Block extends GraphNode {
    public final List<AsmLine> statements = new ArrayList<>();
    public boolean hasNormalFlow;
    public boolean hasSpecialFlow;
    public boolean isPure;
    /** Ids of the blocks that call this one as a function. */
    public final SortedSet<Integer> calledAsFunction = new TreeSet<>();

    public Block(int id) {
        super(id);
    }

    public void addStatement(AsmLine line) {
        statements.add(line);
    }

    public void analyze() {
        hasNormalFlow = false;
        hasSpecialFlow = false;
        isPure = !statements.isEmpty();
        for (AsmLine line : statements) {
            InstructionKind kind = line.getKind();
            if (kind.isNop() || kind.isDataOrNonCode() || kind.isUnknown() || kind.isUndetermined()) {
                hasSpecialFlow = true;
            } else {
                hasNormalFlow = true;
            }
            if (!kind.isNop()) {
                isPure = false;
            }
        }
    }

    public List<AsmLine> getLines() {
        return statements;
    }

    public List<AsmLine> getStatements() {
        return statements;
    }

    public int getBlockId() {
        return id;
    }

    /**
     * Ids of the blocks that pass control to this one, once the edges are known.
     */
    public SortedSet<Integer> getCalled() {
        return outgoing;
    }

    /**
     * Rewrites the lines in place with the architecture's rules that keep the control flow.
     */
    public void applyRewrite(AbstractCallEmitter emitter, Image image) {
        emitter.lowerInstructions(statements, image, TransformKind.SYNTAX_SUGAR);
    }

    /**
     * Translates the lines into the statements and jumps of a statement block with the same id.
     * When the last line lets execution go on, the block also jumps to the next block, the one
     * with the next id.
     */
    public BasicBlock toTree(MethodContext monitors, FunctionType function, AbstractCallEmitter emitter,
            Decompiler graph, ProgramData program, Image image) {
        BasicBlock2 block = new BasicBlock2(id, statements.get(0).getAddress(), graph, program);
        // The kind is read first: a translator that restores a line's operands drops its info.
        boolean endsBlock = statements.get(statements.size() - 1).getKind().endsBlock();
        emitter.emitCall(monitors, statements, block.statements, block.jumps, function, program);
        if (!endsBlock && graph.getRoot().containsBlock(id + 1)) {
            block.jumps.add(new Branch(null, id + 1));
        }
        return block;
    }

    @Override
    public void reset() {
    }

    @Override
    public void process(ControlFlowGraph graph) {
    }

    /**
     * The blocks the lines jump to, once their targets are resolved to block ids, and the next
     * block when the last line does not end the block.
     */
    @Override
    public SortedSet getDependencies() {
        SortedSet<Integer> result = new TreeSet<>();
        for (AsmLine line : statements) {
            if (line.getKind().isJump() && line.getInfo().blockIds != null) {
                for (int target : line.getBlockIds()) {
                    if (target != -1) {
                        result.add(target);
                    }
                }
            }
        }
        if (!statements.isEmpty() && !statements.get(statements.size() - 1).getKind().endsBlock()) {
            result.add(id + 1);
        }
        return result;
    }

    @Override
    public void printBody(CodeWriter writer, ControlFlowGraph graph) {
        printHeader(writer, graph.getEntryId(), graph.getExitIdIfSet());
        for (AsmLine line : statements) {
            writer.println(1, line.toString());
        }
    }

    @Override
    public void printFooter(CodeWriter writer, ControlFlowGraph graph) {
    }

    @Override
    public String toString() {
        return "L" + id + statements;
    }
}
