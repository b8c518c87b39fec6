package obrilia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Driver class for disassembling a binary and decompiling its functions.
 */
public class AsmDecompiler {
    /**
     * Name of the listing copied from the last disassembly pass. readAsmLines, generateMethodCache
     * and openFinalAsm read it, and ensureAsmUpToDate checks for it.
     */
    public static final String FINAL_ASM_FILE = "asm_lines_2_final";
    private static final Log LOG = Log.get(AsmDecompiler.class);

    public static AsmDecompiler INSTANCE;

    public final File binary;
    private final DumpFiles settings;
    private final AbstractCallEmitter disassembler;
    private final Transform sharedState;
    private final ProgramData functionTable;
    private final Image imageLoader;
    private final BinaryFile config;
    private final SectionTable sectionTable;
    private final FileStore fileStore;
    /**
     * Per-function line lists built by generateMethodCache; cleared whenever the listing is
     * regenerated or deleted.
     */
    private final MethodCache lineCache;
    private final SymbolTable symbolTable;
    private final BuiltinRegistry builtins;

    /**
     * Written only on the first pass of disassembleAndWrite, holding the raw disassembler lines
     * before the flow-graph buffer processes them.
     */
    private static final String INITIAL_ASM_FILE = "asm_lines_0_initial";
    /**
     * Asm lines of the current disassembly pass; overwritten on every pass.
     */
    private static final String CURRENT_ASM_FILE = "asm_lines_1_current_after_multiline";

    /**
     * @param binary   Path to the binary
     * @param infoFile Function info file
     * @param settings Settings for the debug dump process
     * @param peBinary The loaded binary format
     */
    public AsmDecompiler(File binary, File infoFile, DumpFiles settings, BinaryFile peBinary) {
        this.binary = binary;
        this.settings = settings;
        // The store must exist before the method cache, which is built on it.
        this.fileStore = createFileStore(binary);
        this.lineCache = new MethodCache(fileStore, new InfoSerializer());
        INSTANCE = this;
        this.config = peBinary;

        LOG.info("Detected " + peBinary.getFormatName());
        this.imageLoader = peBinary.getImage();
        this.imageLoader.writeTo(fileStore.openOutput("image"));
        this.symbolTable = buildSymbolTable(peBinary.getSections());
        // The function table is loaded against the symbol table built just before, so these two
        // steps cannot be swapped.
        this.functionTable = InfoFileLoader.load(infoFile, symbolTable, peBinary.createUnwinder(), peBinary.getDataModel());
        this.sectionTable = new SectionTable(peBinary.getSegments());
        this.builtins = createBuiltins(peBinary.getDataModel());

        // The loader takes the function table, section table and builtins, so all three must be
        // ready here. Its resolver is then kept as the shared transform state.
        this.disassembler = peBinary.createLoader(functionTable, sectionTable, builtins);
        this.sharedState = disassembler.resolver;

        // Gives the function table the same registry the loader received.
        this.functionTable.setSigDatabase(builtins);

        // Validation must run after the disassembler exists, because it ends by installing the
        // disassembler's context as a filter on the function table.
        validateDataRanges();
        // This can run several disassembly passes before the constructor returns.
        ensureAsmUpToDate();
    }

    /**
     * The opaque predicate is registered before the format's resource signatures. The registry
     * asserts on duplicate names, but it stores this builtin under a prefixed name.
     */
    private BuiltinRegistry createBuiltins(OperandSizes dataModel) {
        BuiltinRegistry builtins = new BuiltinRegistry(new SignatureParser(dataModel));

        // The opaque predicate
        builtins.addBuiltin("bit opaqueTrue(){fixed}");

        builtins.addAll(config.getResources());
        return builtins;
    }

    private FileStore createFileStore(File binary) {
        return new MemoryFileSystem();
    }

    /**
     * Check that every data range lies inside one code section
     * and that no extra function address is in a data range.
     */
    private void validateDataRanges() {
        // Each data range's start and end must fall in the same section, and that section must be
        // a code section. These are assert statements and only run with assertions enabled.
        for (DataRange d : functionTable.getBlockList()) {
            Section startSect = sectionTable.findSectionAt(d.getRange().getStart());
            Section endSect = sectionTable.findSectionAt(d.getRange().getEnd());
            assert startSect != null : "Data range " + d + " has no section.";
            assert startSect.equals(endSect) : "Data range " + d + " goes over section borders: " + startSect + " vs " + endSect;
            assert startSect.isText() : "Data range " + d + " is not for a code section but " + startSect;
        }
        for (CodeAddress a : functionTable.getPointerRefs()) {
            assert !functionTable.hasBlock(a) : "Address " + a + " is an extra function in a data range";
        }
        this.functionTable.addFilter(disassembler.ctx.getContext());
    }

    /**
     * Start the dumping process for a function.
     */
    public @Nonnull Decompiler decompileFunction(CodeAddress startAddress, PassListener l) {
        // Reuses the function symbol at the start address, or creates one if the table has none.
        final Symbol sym = symbolTable.findOrCreate(startAddress, SymbolKind.FUNCTION);

        try {
            // getCachedLines runs inside the try, so a missing cache entry also surfaces as a
            // CacheException. Each call gets a fresh NameGenerator.
            final Decompiler dumper = new Decompiler(sym, symbolTable, getCachedLines(startAddress), functionTable, disassembler, settings, new NameGenerator(),
                    imageLoader, config.getDataModel(), sharedState, sectionTable, config
            );
            dumper.decompileWith(l);
            return dumper;
        } catch (Exception e) {
            // Any failure, including one from the pass listener, is rethrown with the start
            // address in the message.
            throw new CacheException("Failed to decompile " + startAddress + ".", e);
        }
    }

    public void disassembleAndWrite() {
        // The method cache is cleared first because it was split from an earlier listing.
        lineCache.clear();

        // collect the known block starts
        final Set<Long> jumpTargets = new HashSet<>();
        // Seeds the block starts with the entry point, every unknown reference and every pointer
        // reference. Later passes only add to this set.
        jumpTargets.add(config.getEntryPoint().address);
        for (CodeAddress l : functionTable.getUnknownRefs()) {
            jumpTargets.add(l.address);
        }
        for (CodeAddress l : functionTable.getPointerRefs()) {
            jumpTargets.add(l.address);
        }

        // repeat until no new addresses or transformations are found
        int i = 0;
        // Each pass rebuilds the data ranges and records the transformations at its start, so the
        // end of the pass can tell whether anything changed.
        while (true) {
            functionTable.clearSuppressed();
            LOG.info("disassembleAndWrite: start a new loop with " + jumpTargets.size() + " extra block starts");
            final List<Range> hexRanges = new ArrayList<>();
            for (DataRange d : functionTable.getBlockList()) {
                hexRanges.add(new Range(d.getRange()));
            }
            final List<UserInputTransform> oldTransformations = functionTable.getTransformations();

            // The current listing is reopened and overwritten on every pass. The flow-graph
            // callback closes it when it receives the null end marker.
            final BufferedOutputStream tmp = new BufferedOutputStream(fileStore.openOutput(CURRENT_ASM_FILE));
            final LineTargetCollector stats = new LineTargetCollector(jumpTargets);

            SectionGapChecker checker = new SectionGapChecker(sectionTable);

            // Lines the flow-graph buffer emits go to the current listing and the collector. The
            // gap checker sees every call, including the final null.
            final LineBuffer lineBuffer = disassembler.buildFlowGraph(imageLoader, line -> {
                if (line != null) {
                    FileUtils.writeString(line.toString() + "\n", tmp);
                    stats.collect(line);
                } else {
                    FileUtils.close(tmp);
                }
                checker.checkLine(line);
            });

            final BufferedOutputStream out;
            // Only the first pass opens the initial listing; later passes leave out as null and
            // skip that copy.
            if (i == 0) {
                // The first pass also writes out the initial lines.
                out = new BufferedOutputStream(fileStore.openOutput(INITIAL_ASM_FILE));
            } else {
                out = null;
            }
            try {
                // Raw lines are copied to the initial listing when it is open, and every line,
                // including the final null, is forwarded to the flow-graph buffer.
                runDisassembly(hexRanges, jumpTargets, line -> {
                    if (line != null && out != null) {
                        FileUtils.writeString(line.toString() + "\n", out);
                    }
                    lineBuffer.process(line);
                });
            } finally {
                // The stream is closed even if disassembly throws. i changes only on the first
                // pass, because out is null on every later one.
                if (out != null) {
                    FileUtils.close(out);
                    i = 1;
                }
            }

            final Set<CodeAddress> jtargets = stats.getJumpTargets();
            final List<UserInputTransform> ts = functionTable.getTransformations();
            // addMissingFunctions runs on every pass before the stop check, because its count is
            // part of that check.
            final int addedFunctions = addMissingFunctions(stats.getEntries());
            // Stops only when all three hold: no new jump targets, a transformation list equal to
            // the one at the pass start, and no added function. For example, a pass finding two
            // new targets records both below and loops again.
            if (jtargets.isEmpty() && ts.equals(oldTransformations) && addedFunctions == 0) {
                if (!functionTable.getSortedTransformations().isEmpty()) {
                    LOG.warn("There are transformations which were not executed: " + functionTable.getSortedTransformations());
                }
                LOG.info("disassembleAndWrite: found no new addresses and no transformation change. will stop now.");
                break;
            }
            if (!jtargets.isEmpty()) {
                LOG.info("disassembleAndWrite: found " + jtargets.size() + " new addresses");
                // Each new target goes both into the function table as an "auto added" reference
                // and into the set used by the next pass.
                for (CodeAddress l : jtargets) {
                    functionTable.addUnknownRef(new ExtraAddress("auto added", l));
                    jumpTargets.add(l.address);
                }
            }
            if (!ts.equals(oldTransformations)) {
                LOG.info("disassembleAndWrite: transformation(s) changed");
            }
            if (addedFunctions > 0) {
                LOG.info("disassembleAndWrite: found " + addedFunctions + " new called functions");
            }
        }

        // The last pass changed nothing, so its current listing becomes the final one.
        FileUtils.copy(fileStore.openInput(CURRENT_ASM_FILE), fileStore.openOutput(FINAL_ASM_FILE));
    }

    /**
     * Adds an AddressEntry for each entry address not already among the type references and
     * returns that count; an empty set returns zero. The table is flushed once at the end, if
     * dirty.
     */
    private int addMissingFunctions(Set<CodeAddress> jumpTargets) {
        Set<CodeAddress> typeRefSet = functionTable.getTypeRefs();
        int added = 0;
        for (CodeAddress e : jumpTargets) {
            if (!typeRefSet.contains(e)) {
                functionTable.addTypeRef(new AddressEntry(null, e));
                added++;
            }
        }
        functionTable.flushIfDirty();
        return added;
    }

    private void runDisassembly(List<Range> hexRanges, Set<Long> jumpTargets, Consumer<AsmLine> output) {
        // Splits the sections' text ranges using the given data ranges before disassembling.
        List<Range> ranges = Range.splitAll(sectionTable.getTextRanges(), new RangeIndex(hexRanges));

        final Disassembler disAsm = new Disassembler(
                config.createProgramInfo(),
                ranges, jumpTargets, disassembler);
        // Pseudo lines for non-code sections and data ranges are task-processed like real lines.
        // They are then merged into the output by address order, so the consumer sees one ordered
        // stream.
        List<AsmLine> pseudoLines = new ArrayList<>();
        pseudoLines.addAll(buildSectionLines());
        pseudoLines.addAll(buildDataRangeLines());
        disassembler.processTasks(pseudoLines);
        MergingConsumer combined = new MergingConsumer(output, pseudoLines, Comparator.comparing(AsmLine::getAddress));
        // The disassembler signals the end with null. Label verification runs at that point,
        // before the null is forwarded through the merger.
        disAsm.disassemble(MonitorProvider.getFactory(), (Consumer<AsmLine>) p -> {
            if (p == null) {
                // end of the lines
                disAsm.verifyLabels(functionTable);
            } else {
                disassembler.processTask(p);
            }
            combined.accept(p);
        });
    }

    /**
     * Generates virtual lines for data ranges. These lines make verifications easier.
     */
    private List<AsmLine> buildDataRangeLines() {
        List<AsmLine> dataRangeLines = new ArrayList<>();

        for (DataRange d : functionTable.getBlockList()) {
            // Builds text in the parser's form, for example start+16 data by_binary, so the parsed
            // line has mnemonic data, operand by_binary and the range's byte count as size.
            AsmLine main = AsmLineParser.parse(String.format("%s+%d data by_binary", d.getStart(), d.getRange().getCount()));
            dataRangeLines.add(main);
        }
        return dataRangeLines;
    }

    /**
     * Generates virtual lines for sections. These lines make verifications easier.
     */
    private List<AsmLine> buildSectionLines() {
        List<AsmLine> theLines = new ArrayList<>();
        for (Section section : sectionTable.getSections()) {
            // Only non-code sections with a non-zero size get a line. The parser and AsmLine
            // reject size zero for an address whose sub is 0.
            if (!section.isText() && section.getSize() > 0) {
                AsmLine main = AsmLineParser.parse(String.format("%s+%d section", section.getStart(), section.getSize()));
                theLines.add(main);
            }
        }
        return theLines;
    }

    private List<AsmLine> cachedLines;

    public List<AsmLine> readAsmLines() {
        // The final listing is parsed only once and then kept until clearLineCache.
        if (cachedLines == null) {
            cachedLines = new ArrayList<>();
            LOG.info("reading all asm lines ...");
            InputStream is = fileStore.openInput(FINAL_ASM_FILE);
            cachedLines = AsmLines.readLines(new MonitoredInputStream("Reading all asm lines", is));
            LOG.info("... read " + cachedLines.size() + " asm lines");
        }

        // Task processing and the contiguity check run on every call, whether or not the lines
        // were cached.
        disassembler.processTasks(cachedLines);

        // check the lines
        AsmLines.verifyContiguous(cachedLines, sectionTable, false);
        return cachedLines;
    }

    public void clearLineCache() {
        this.cachedLines = null;
    }

    public ProgramData getFunctionTable() {
        assert functionTable != null;
        return functionTable;
    }

    public void deleteFinalAsm() {
        fileStore.delete(FINAL_ASM_FILE);
        // The method cache is cleared too, because it was split from the deleted listing.
        lineCache.clear();
    }

    public AbstractCallEmitter getDisassembler() {
        return disassembler;
    }

    public BinaryFile getConfig() {
        return config;
    }

    private void ensureAsmUpToDate() {
        assert binary.isFile() : "Can't find binary " + binary;
        if (!fileStore.exists(FINAL_ASM_FILE) || binary.lastModified() > fileStore.length(FINAL_ASM_FILE)) {
            disassembleAndWrite();
        } else {
            LOG.info("asm for binary is up-to date");
        }
    }

    private List<AsmLine> getCachedLines(CodeAddress address) {
        // A null list means the address was never split out of the listing, and that throws. Each
        // line is run through the disassembler's task processing before being returned.
        List<AsmLine> cached = lineCache.load().getFunctionLines(address);
        if (cached == null) {
            throw new RuntimeException("No lines cached for " + address);
        }
        for (AsmLine l : cached) {
            disassembler.processTask(l);
        }
        return cached;
    }

    public void generateMethodCache() {
        // Splitting runs only when the method cache is absent. The final listing is read once to
        // count lines, and the supplier opens a new stream on it each time it is called.
        if (getLineCache().isAbsent()) {
            Monitor m = MonitorProvider.getFactory().createMonitor("Counting lines", 1);
            int totalLines = FileUtils.countLines(fileStore.openInput(FINAL_ASM_FILE));
            m.addBytes(1);
            m.finish();
            Supplier lineSupplier = () -> AsmLineReader.readLines(fileStore.openInput(FINAL_ASM_FILE));
            new BlockSplitter2(getFunctionTable(), getLineCache(), getConfig().getEntryPoint(),
                    getSymbolTable(), getSectionTable(), lineSupplier, disassembler, totalLines).split();

        } else {
            LOG.info("method cache is up-to date");
        }
    }

    private SymbolTable buildSymbolTable(List<Symbol> symbols) {
        // Adds the symbols to a new table in list order.
        SymbolTable map = new SymbolTable();
        for (final Symbol e : symbols) {
            map.addSymbol(e);
        }
        return map;
    }

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }

    public MethodCache getLineCache() {
        assert lineCache != null;
        return lineCache;
    }

    public SectionTable getSectionTable() {
        return sectionTable;
    }

    public InputStream openFinalAsm() {
        return fileStore.openInput(FINAL_ASM_FILE);
    }
}
