package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The cached blocks as CodeDataChecker needs them: a graph of the blocks with their lines, the
 * predecessor ids of every block, and the block starts, which are the targets a jump may have.
 * The edges are found as BlockSplitter2 found them: a block falls through into the next id unless
 * its last line ends the block, and a jump leads to the block that starts at its target. The
 * targets of every line are resolved to the ids of the blocks starting there (-1 for none).
 */
public class CodeDataInfo {
    private final ControlFlowGraph entries = new ControlFlowGraph() {
        @Override
        protected GraphNode createBlock(int id) {
            throw new UnsupportedOperationException();
        }
    };
    private final Map<Integer, SortedSet<Integer>> predecessors = new TreeMap<>();
    private final Set<CodeAddress> knownTargets = new HashSet<>();

    public CodeDataInfo(MethodCacheData cache, AbstractCallEmitter disassembler) {
        Map<CodeAddress, Integer> idByStart = new HashMap<>();
        for (SpecEntry spec : (Iterable<SpecEntry>) cache.getBlocks().values()) {
            idByStart.put(spec.type, spec.index);
            knownTargets.add(spec.type);
            predecessors.put(spec.index, new TreeSet<>());
        }
        for (SpecEntry spec : (Iterable<SpecEntry>) cache.getBlocks().values()) {
            List<AsmLine> lines = cache.getBlockLines(spec.index);
            disassembler.processTasks(lines);
            Block block = new Block(spec.index);
            for (AsmLine line : lines) {
                line.resolveTargets(target -> idByStart.getOrDefault(target, -1));
                block.addStatement(line);
                if (line.getKind().isJump()) {
                    for (CodeAddress target : line.getTargets()) {
                        Integer targetId = idByStart.get(target);
                        if (targetId != null) {
                            predecessors.get(targetId).add(spec.index);
                        }
                    }
                }
            }
            block.analyze();
            entries.addBlock(block);
            AsmLine last = lines.get(lines.size() - 1);
            if (!last.getKind().endsBlock() && predecessors.containsKey(spec.index + 1)) {
                predecessors.get(spec.index + 1).add(spec.index);
            }
        }
    }

    public ControlFlowGraph getEntries() {
        return entries;
    }

    public Map<Integer, SortedSet<Integer>> getBlocks() {
        return predecessors;
    }

    public Set<CodeAddress> getKnownTargets() {
        return knownTargets;
    }
}
