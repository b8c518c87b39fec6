/*
 * Splits assembly source lines into basic blocks, then groups the blocks reachable from each
 * function start into per-function text ranges and writes both to the method cache. Pass 1
 * collects candidate block and function starts from jump and call targets and from layout, and
 * records address-space redirects. These candidates are merged with pointer refs, entry points,
 * the initial pc, function symbols and text section starts, filtered to code sections and
 * remapped. Pass 2 collects block starts in source order, and pass 3 assigns every line to a block
 * and records successor edges.
 */
package obrilia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class BlockSplitter2 {
    private static final Log LOG = Log.get(BlockSplitter2.class);
    private static final CodeAddress SENTINEL_ADDRESS = AddressFactory.of(3826L);
    private final ProgramData program;
    private final MethodCache output;
    private final CodeAddress initialPc;
    private final SymbolTable symbols;
    private final SectionTable sectionTable;
    /**
     * Read three times, once per pass; block ids, text offsets and the first-line assertion all
     * assume each get() yields the same lines in the same order.
     */
    private final Supplier lineSupplier;
    private final AbstractCallEmitter listener;
    /**
     * Used as the monitor key for passes 1 to 3; pass 4 passes the function count instead.
     */
    private final int monitorKey;

    public BlockSplitter2(ProgramData program, MethodCache output, CodeAddress initialPc, SymbolTable symbols, SectionTable sectionTable, Supplier lineSupplier, AbstractCallEmitter listener, int monitorKey) {
        this.program = program;
        this.output = output;
        this.initialPc = initialPc;
        this.symbols = symbols;
        this.sectionTable = sectionTable;
        this.lineSupplier = lineSupplier;
        this.listener = listener;
        this.monitorKey = monitorKey;
    }

    /**
     * The never-taken throw lets the IOException catch compile, since splitBlocks declares no
     * checked exception; any IOException is rethrown unchecked.
     */
    public void split() {
        try {
            if (false) {
                throw (IOException) null;
            }
            splitBlocks();
        } catch (IOException e) {
            throw new RuntimeException("Failed to split blocks", e);
        }
    }

    private void splitBlocks() {
        /*
         * Step 1: Mark all function starts we can determine
         */
        Set discoveredFunctions = new HashSet();
        Set discoveredBlocks = new HashSet();
        Set nonCodeAddresses = new HashSet();
        // Maps a plain base address to the space-qualified address of a code line whose space
        // differs from the line before it, so targets given without a space can be resolved.
        Map redirects = new TreeMap();
        // We need to track the last line for the split after a block end
        AsmLine lastLine = null;
        // Track all branch destinations
        Monitor m = MonitorProvider.getFactory().create("Pass 1", monitorKey);
        // Pass 1: one monitor tick per line, and the listener sees every parsed line.
        for (SourceLine sl : (Iterable<SourceLine>) lineSupplier.get()) {
            m.addBytes(1);
            AsmLine line = AsmLineParser.parse(sl.text);
            listener.processTask(line);
            InstructionKind kind = line.getKind();
            if (kind.isCode()) {
                if (kind.isJump() || kind.isCall()) {
                    discoveredBlocks.addAll(line.getInfo().getTargets());
                }
                if (kind.isCall()) {
                    discoveredFunctions.addAll(line.getInfo().getTargets());
                }
                // A code line that has a space different from the previous line's is recorded as a
                // redirect from its base address.
                if (lastLine != null && line.getAddress().getSpace() != IntPair.NONE && !lastLine.getAddress().getSpace().equals(line.getAddress().getSpace())) {
                    redirects.put(line.getAddress().baseAddress(), line.getAddress());
                }
                if (lastLine != null && lastLine.getKind().endsBlock()) {
                    // Line after a block-ending instruction starts a function
                    discoveredFunctions.add(line.getAddress());
                }
                if (lastLine == null || lastLine.getKind().isDataOrNonCode()) {
                    // Line after a non-code line starts a function
                    discoveredFunctions.add(line.getAddress());
                }
            } else if (lastLine == null || !lastLine.getKind().isDataOrNonCode()) {
                // A non-code line that follows a code line, or is the first line, opens a non-code
                // run that gets its own block; later non-code lines join that run.
                nonCodeAddresses.add(line.getAddress());
            }
            lastLine = line;
        }
        m.finish();
        Predicate codeStartPred = new CodeStartPredicate(sectionTable);
        Set funcs = new HashSet();
        // The sets deduplicate; the string only names where each batch came from.
        addAllTraced(funcs, program.getPointerRefs(), "allUserInput.getExtraFunctions");
        addAllTraced(funcs, program.getEntriesByAddress().keySet(), "allUserInput function related input");
        addAllTraced(funcs, Arrays.asList(initialPc), "initialPc");
        addAllTraced(funcs, functionSymbolStarts(), "function symbols");
        addAllTraced(funcs, codeSectionStarts(), "code section starts");
        addAllTraced(funcs, discoveredFunctions, "discovered functions");
        // Every function start is also a block start, along with every jump or call target seen in
        // pass 1.
        SortedSet blocks = new TreeSet();
        addAllTraced(blocks, funcs, "function starts");
        addAllTraced(blocks, discoveredBlocks, "discovered blocks");
        // Remove all functions and blocks outside the code sections
        funcs.removeIf(codeStartPred.negate());
        // Addresses with a nonzero sub part may start blocks but never functions.
        funcs.removeIf((Predicate<CodeAddress>) f -> f.sub > 0);
        blocks.removeIf(codeStartPred.negate());
        // Filtering tests the addresses before remapping; remapping replaces each redirected base
        // address with its space-qualified form, and addresses that collide collapse into one.
        funcs = remapAddresses(funcs, redirects);
        blocks = remapAddresses(blocks, redirects);

        /*
         * Step 2: Block splitting
         */
        SortedSet allBlocks = new TreeSet();
        // Non-code run starts are added unfiltered, so data regions also become blocks and the
        // blocks tile the whole text.
        allBlocks.addAll(blocks);
        allBlocks.addAll(nonCodeAddresses);
        // Filled in source order, so block ids follow text order; the fall-through edge to id + 1
        // and the id-ordered check in verifyBlocks depend on this.
        List starts = new ArrayList();
        m = MonitorProvider.getFactory().create("Pass 2 " + allBlocks.size() + " blocks", monitorKey);
        for (SourceLine sl : (Iterable<SourceLine>) lineSupplier.get()) {
            m.addBytes(1);
            AsmLine line = AsmLineParser.parse(sl.text);
            if (allBlocks.contains(line.getAddress())) {
                starts.add(line.getAddress());
            }
        }
        m.finish();
        Map blockMap = new HashMap();
        Map idToBlock = new HashMap();
        int nextId = 0;
        for (CodeAddress c : (List<CodeAddress>) starts) {
            PrimitiveBlock block = new PrimitiveBlock(nextId, c);
            blockMap.put(c, block);
            idToBlock.put(nextId, block);
            ++nextId;
        }
        // Ends as the end offset of the last line, which is the total text length passed to
        // verifyBlocks.
        long lastTextPos = -1;
        PrimitiveBlock block = null;
        m = MonitorProvider.getFactory().create("Pass 3 " + blockMap.size() + " blocks", monitorKey);
        for (SourceLine sl : (Iterable<SourceLine>) lineSupplier.get()) {
            m.addBytes(1);
            AsmLine line = AsmLineParser.parse(sl.text);
            listener.processTask(line);
            lastTextPos = sl.offset + sl.length;
            if (block == null) {
                // The first line must start the smallest block address, so source order is assumed
                // to match address order.
                assert line.getAddress().equals(allBlocks.first()) : "First asm line is '" + line + "' but the first block starts at " + allBlocks.first();
                block = (PrimitiveBlock) blockMap.get(line.getAddress());
                assert block != null;
                block.hasLines = true;
                block.textOffset = sl.offset;
            } else {
                PrimitiveBlock newBlock = (PrimitiveBlock) blockMap.get(line.getAddress());
                if (newBlock != null) {
                    assert lastLine != null;
                    // Without a block-ending instruction, control falls through into the next
                    // block, which has the next id because ids follow text order.
                    if (!lastLine.getKind().endsBlock()) {
                        block.successors.add(block.id + 1);
                    }
                    block = newBlock;
                    block.hasLines = true;
                    block.textOffset = sl.offset;
                }
            }
            // Every line, code or not, adds its length to the current block, so block extents
            // cover the text without gaps.
            block.textSize += sl.length;
            block.lines.add(line);
            // Only jumps add edges; call targets start functions and are not successors of the
            // calling block. Targets are redirected first, and targets outside code or not
            // matching a block start are logged and skipped.
            if (line.getKind().isJump()) {
                for (CodeAddress c : (List<CodeAddress>) line.getInfo().getTargets()) {
                    CodeAddress rc = resolveAddress(c, redirects);
                    if (codeStartPred.test(rc)) {
                        PrimitiveBlock dst = (PrimitiveBlock) blockMap.get(rc);
                        if (dst != null) {
                            block.successors.add(dst.id);
                        } else {
                            LOG.info("The line " + line + " jumps to " + c + " but this address isn't a known block start");
                        }
                    } else {
                        LOG.info("The line " + line + " jumps outside of the code range. Will ignore this for the block splitting.");
                    }
                }
            }
            lastLine = line;
        }
        m.finish();
        for (PrimitiveBlock b : (Collection<PrimitiveBlock>) blockMap.values()) {
            // Only checked when assertions are enabled; verifyBlocks below always runs.
            assert b.hasLines : "Did not see any lines for block starting at " + b.startAddress;
        }
        verifyBlocks(blockMap.values(), lastTextPos);

        /*
         * Step 3: Function splitting
         */
        SortedMap streams = new TreeMap();
        // Pass 4: for each function, gather the blocks reachable from its entry block.
        m = MonitorProvider.getFactory().create("Pass 4 " + funcs.size() + " funcs.", funcs.size());
        for (CodeAddress primitive : (Set<CodeAddress>) funcs) {
            m.addBytes(1);
            // Reachable ids come back ascending; moving the entry block to the front gives, for
            // example, reachable {2, 5, 7} from entry 5 the order [5, 2, 7].
            List blockIds = new ArrayList(reachableBlocks(primitive, blockMap, idToBlock));
            moveToFront(blockIds, ((PrimitiveBlock) blockMap.get(primitive)).id);
            ContextHolder ich = new ContextHolder();
            ich.extras = blockIds;
            // Collect the text ranges and line stats of all reachable blocks
            List textRanges = new ArrayList();
            for (Integer i : (List<Integer>) blockIds) {
                PrimitiveBlock b = (PrimitiveBlock) idToBlock.get(i);
                textRanges.add(new Range(b.textOffset, b.textSize));
                // Line stats of all reachable blocks are merged into one per function, then closed
                // by finish().
                ich.options.merge(b.lines);
            }
            ich.options.finish();
            ich.items = RangeMerger.mergeAdjacent(textRanges);
            streams.put(primitive, ich);
        }
        m.finish();
        // One entry per block, keyed by block id, with its start address and text range.
        SortedMap blocksCache = new TreeMap<>();
        for (PrimitiveBlock block1 : (Collection<PrimitiveBlock>) idToBlock.values()) {
            blocksCache.put(block1.id, new SpecEntry(block1.id, block1.startAddress, new Range(block1.textOffset, block1.textSize)));
        }

        /*
         * Output stream
         */
        output.write(blocksCache, streams);
    }

    /**
     * Throws unless the blocks, sorted by id, tile the text exactly from 0 to fileLength. For
     * example, blocks at offset 0 size 10 and offset 10 size 5 pass for length 15; a second block
     * at offset 12 is a gap and one at 8 an overlap. An empty collection fails at get(0).
     */
    private void verifyBlocks(Collection profileEntries, long fileLength) {
        List sortedBlocks = new ArrayList(profileEntries);
        sortedBlocks.sort(Comparator.comparing((PrimitiveBlock p) -> p.id));
        PrimitiveBlock first = (PrimitiveBlock) sortedBlocks.get(0);
        if (first.textOffset != 0) {
            throw new RuntimeException("Doesn't start at 0");
        }
        PrimitiveBlock last = (PrimitiveBlock) sortedBlocks.get(sortedBlocks.size() - 1);
        if (last.textOffset + last.textSize != fileLength) {
            long end = last.textOffset + last.textSize;
            throw new RuntimeException("The last block (" + last + ") doesn't end at " + fileLength + " but " + end + " which is " + (fileLength - end) + " bytes too early");
        }
        for (int i = 1; i < sortedBlocks.size(); ++i) {
            PrimitiveBlock previous = (PrimitiveBlock) sortedBlocks.get(i - 1);
            PrimitiveBlock next = (PrimitiveBlock) sortedBlocks.get(i);
            if (previous.textOffset + previous.textSize > next.textOffset) {
                throw new RuntimeException("Overlap between " + previous + " and " + next);
            } else if (previous.textOffset + previous.textSize < next.textOffset) {
                throw new RuntimeException("Gap between " + previous + " and " + next);
            }
        }
    }

    private void moveToFront(List ints, int value) {
        // Boxing to Integer selects remove(Object), removing the value rather than the element at
        // that index.
        boolean removed = ints.remove(Integer.valueOf(value));
        assert removed;
        ints.add(0, Integer.valueOf(value));
    }

    private SortedSet sortedCopy(SortedSet source, Comparator comparator) {
        SortedSet ss = new TreeSet(comparator);
        ss.addAll(source);
        return ss;
    }

    /**
     * A single lookup; a redirect target is not looked up again.
     */
    private CodeAddress resolveAddress(CodeAddress address, Map redirects) {
        CodeAddress d = (CodeAddress) redirects.get(address);
        if (d != null) {
            return d;
        } else {
            return address;
        }
    }

    /**
     * Applies the same lookup as resolveAddress to each address and returns them in natural order.
     */
    private SortedSet remapAddresses(Set funcs, Map redirects) {
        SortedSet newFuncs = new TreeSet();
        for (CodeAddress address : (Set<CodeAddress>) funcs) {
            CodeAddress d = (CodeAddress) redirects.get(address);
            if (d != null) {
                newFuncs.add(d);
            } else {
                newFuncs.add(address);
            }
        }
        return newFuncs;
    }

    /**
     * Adds all of adds to collection; source only labels the batch.
     */
    private void addAllTraced(Collection collection, Collection adds, String source) {
        collection.addAll(adds);
        if (SENTINEL_ADDRESS != null) {
            for (CodeAddress a : (Collection<CodeAddress>) adds) {
                if (a.address == SENTINEL_ADDRESS.address) {
                }
            }
        }
    }

    /**
     * Worklist search over successor ids that always takes the smallest pending id; the result
     * includes the start block. An id already in the result is not re-queued, and toProcess is a
     * set, so cycles and self-loops terminate.
     */
    private static SortedSet reachableBlocks(CodeAddress primitive, Map blocks, Map idMap) {
        SortedSet result = new TreeSet();
        // The following is the set of blocks that need to be processed
        SortedSet toProcess = new TreeSet();
        toProcess.add(((PrimitiveBlock) blocks.get(primitive)).id);

        while (!toProcess.isEmpty()) {
            int pulled = (Integer) toProcess.first();
            PrimitiveBlock current = (PrimitiveBlock) idMap.get(pulled);
            for (Integer successor : (SortedSet<Integer>) current.successors) {
                int successorId = successor;
                if (!result.contains(successorId)) {
                    toProcess.add(successorId);
                }
            }
            toProcess.remove(pulled);
            result.add(pulled);
        }
        return result;
    }

    /**
     * Start address of each text section, in section table order.
     */
    private List codeSectionStarts() {
        List result = new ArrayList();
        for (Section s : (List<Section>) sectionTable.getSections()) {
            if (s.isText()) {
                result.add(s.getStart());
            }
        }
        return result;
    }

    /**
     * Address of every symbol whose kind is FUNCTION.
     */
    private Set functionSymbolStarts() {
        Set result = new HashSet();
        for (Symbol sym : (Set<Symbol>) symbols.findAll(SymbolFilter.create().withKinds(SymbolKind.FUNCTION))) {
            result.add(sym.getAddress());
        }
        return result;
    }
}
