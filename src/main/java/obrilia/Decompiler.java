package obrilia;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Decompiles one function. It holds the function's asm lines, the asm blocks split from them (the
 * root) and the statement blocks parsed from those, which are its own blocks; decompileWith runs
 * the passes over them, and after the region passes the regions give the final source.
 */
public class Decompiler extends FlowGraph {
    private final Symbol symbol;
    private final SymbolTable symbols;
    private final List lines;
    private final ProgramData program;
    private final AbstractCallEmitter emitter;
    private final DumpFiles dumpFiles;
    private final NameGenerator names;
    private final Image image;
    private final OperandSizes dataModel;
    private final SectionTable sections;
    private final BinaryFile binary;

    /** The asm blocks, set when the lines are split. */
    private ControlFlowGraph root;
    /** The regions, set by runPass. */
    private ControlFlowGraph regions;
    private DataFlowSets dataFlow;
    private CodeAddress entry;

    /** Registers the function reads before writing them, set by GuessParametersPass. */
    public Set usedSet;
    /** The function itself, for the type analysis. */
    private final LabelValue self = new LabelValue("self");
    /** The label of the local stack frame, set by LocalsRecognizer. */
    public LabelValue localLabel;
    /** Every address that some block of the function writes, set by computeModifiedAddresses. */
    public Set modifiedAddresses;

    public Decompiler(Symbol symbol, SymbolTable symbols, List lines, ProgramData program,
            AbstractCallEmitter emitter, DumpFiles dumpFiles, NameGenerator names, Image image,
            OperandSizes dataModel, Transform transform, SectionTable sections, BinaryFile binary) {
        super(symbol.getName(), symbol.getAddress(), program, transform);
        this.symbol = symbol;
        this.symbols = symbols;
        this.lines = lines;
        this.program = program;
        this.emitter = emitter;
        this.dumpFiles = dumpFiles;
        this.names = names;
        this.image = image;
        this.dataModel = dataModel;
        this.sections = sections;
        this.binary = binary;
    }

    /**
     * Runs all passes in order: from the asm lines to asm blocks, statements in SSA form, the
     * simplifications, locals, the regions transformed while still in SSA form, back out of SSA, the
     * type analysis when it is asked for, and into the final regions. Unless the progress is verbose,
     * the passes run quietly and nothing is dumped.
     */
    public void decompileWith(PassListener listener) {
        CodeAddress address = symbol.getAddress();
        List passes = new ArrayList();
        passes.add(new InitAsmFieldsPass(symbol, emitter));
        passes.add(new InitAsmLinesPass());
        passes.add(new CreateBlocksTransform(symbol));
        passes.add(new MoveRlvsPass(emitter));
        passes.add(new PrepareAsmPass(emitter, image));
        passes.add(new ParseBlocksPass(emitter, program, signature, image));
        passes.add(new NewEntryBlockTransform(emitter, binary));
        passes.add(new EnsureReturnBlockPass());
        passes.add(new MergeExitBlocksPass());
        passes.add(new UnreachableBlockRemover(true));
        passes.add(new MaxStackPass(emitter));
        passes.add(new SsaTransform());
        passes.add(new RegisterRenamer(program.getEntries(address)));
        // ISDEF asks about a register, so it is evaluated before propagation replaces registers.
        passes.add(new IsDefEvaluator());
        // Parameters are the registers that some statement reads, before propagation puts their
        // initial values in their place.
        passes.add(new GuessParametersPass(emitter, program, signature));
        passes.add(new Simplifier(false, false, program));
        passes.add(new DeferredCallPass(program));
        passes.add(new FunctionInfoPass(program));
        passes.add(new LiteralLoader(image, sections, program));
        passes.add(new NameOffsetsPass(symbols));
        passes.add(new ExecuteMarkersPass());
        passes.add(new MultToDivPass());
        passes.add(new ExtractBitsConverter());
        passes.add(new FloatIntConversionRemover());
        passes.add(new SignedCompareTransform());
        passes.add(new ModifiedAddressesPass());
        passes.add(new PropagateMemValuesPass());
        // A format string passed on the stack is a constant only once the stored values reach the loads.
        passes.add(new StringLiteralReplacer(program, image, dataModel));
        passes.add(new Simplifier2());
        passes.add(new ConstantFolder());
        // The initial register values still read are the register parameters; the last argument is
        // the function's address, for which the signature with them is stored.
        passes.add(new RegParamRecognizer(emitter, signature, program, address));
        // Folding may have cut every path to the return (a no-return call at each end): a new one.
        passes.add(new EnsureReturnBlockPass());
        passes.add(new LocalsRecognizer(emitter, signature, program, address));
        passes.add(new LocalsToRegsPass(program.getEntries(address)));
        passes.add(new SwitchDefUse());
        passes.add(new ArrayRecognizer());
        passes.add(new CfToTernary(program));
        passes.add(new PrettifyPass());
        passes.add(new RegionConstructor(true));
        passes.add(new RegionTransform(program));
        passes.add(new UndoSsaPass());
        // The variables that UndoSsaPass names are new expressions: they get their types after it.
        if (Config.current.typeAnalysis) {
            passes.add(new TypeCleanup(DecompilerContext.INSTANCE));
            passes.add(new TypeAnalysis(DecompilerContext.INSTANCE, program.getEntries(address)));
        }
        passes.add(new CompoundAssignmentTransform());
        passes.add(new ConsistencyCheckPass());
        passes.add(new DotWriterPass(false));
        passes.add(new RegionConstructor(false));
        passes.add(new FinalPass());
        new PassRunner(this, passes, !Config.current.verboseProgress).decompile("function", listener);
    }

    @Override
    protected GraphNode createBlock(int id) {
        // A block made by a pass has no instruction of its own; it sits at a sub address of the
        // function, apart from the blocks of the real instructions.
        return new BasicBlock2(id, symbol.getAddress().withSub(id + 1), this, program);
    }

    @Override
    public List<BasicBlock2> getBlocks() {
        return (List<BasicBlock2>) super.getBlocks();
    }

    @Override
    public BasicBlock2 getBlock(int id) {
        return (BasicBlock2) super.getBlock(id);
    }

    @Override
    public BasicBlock2 getEntryBlock() {
        return getBlock(getEntryId());
    }

    public BasicBlock2 getEntry() {
        return getEntryBlock();
    }

    public BasicBlock2 getBlockAt(int id) {
        return getBlock(id);
    }

    /**
     * The block that the block with this id falls into, when it has only that one successor;
     * otherwise null.
     */
    public @Nullable BasicBlock2 getBlockById(int id) {
        BasicBlock2 block = getBlock(id);
        if (block.jumps.size() != 1) {
            return null;
        }
        return getBlock(((Branch) block.jumps.get(0)).getTarget());
    }

    public void removeBlock(int id) {
        removeBlockById(id);
    }

    public Symbol getMethodInfo() {
        return symbol;
    }

    public ProgramData getProgram() {
        return program;
    }

    public List getLines() {
        return lines;
    }

    public ControlFlowGraph getRoot() {
        return root;
    }

    public void setRoot(ControlFlowGraph root) {
        this.root = root;
    }

    /**
     * Takes a block parsed from an asm block; the one parsed from the root's entry becomes the
     * entry.
     */
    public void setResult(BasicBlock block) {
        addBlock(block);
        if (root != null && block.id == root.getEntryId()) {
            setEntryId(block.id);
        }
    }

    /**
     * The function itself, as the type analysis sees it: it points to the function's signature,
     * which the typed output declares last, before the body.
     */
    public Expression2 getResult() {
        return self;
    }

    public LabelValue getLabel() {
        return localLabel;
    }

    public void setEntry(CodeAddress entry) {
        this.entry = entry;
    }

    /**
     * The id of the entry block. (setEntry holds the address of the first line.)
     */
    public int getEntryAddress() {
        return getEntryId();
    }

    public void setEntryBlock(GraphNode block) {
        setEntryId(block.id);
    }

    public void setEntryLabel(int id) {
        setEntryId(id);
    }

    /**
     * A new block for passes that put a block before the entry.
     */
    public BasicBlock2 getOutputBlock() {
        return (BasicBlock2) newBlock();
    }

    /**
     * The label a new entry block jumps to: the current entry.
     */
    public int newLabel() {
        return getEntryId();
    }

    /**
     * The file's register values at program start hold only in the function that the program
     * starts with; the other functions keep their registers unknown.
     */
    public void addInitialValues(AbstractCallEmitter source, BasicBlock2 entryBlock, BinaryFile file) {
        addInitialStatements(source, entryBlock, file);
        if (!symbol.getAddress().equals(file.getEntryPoint())) {
            entryBlock.statements.removeAll(file.findReferences(source.getContext()));
        }
    }

    public Register newPhi() {
        return newValue();
    }

    /**
     * The registers whose value at the entry the info file gives.
     */
    public Set getKnownRegisters() {
        Set result = new HashSet();
        for (AddressFilter filter : (List<AddressFilter>) program.getFiltersFor(symbol.getAddress())) {
            result.add(emitter.getContext().registerFor(filter.getRegisterName(), -1));
        }
        return result;
    }

    // =======================================================================
    //
    // Passes
    //
    // =======================================================================

    public void applyReplacer(ContextReplacer replacer) {
        replaceExprs(replacer);
    }

    public void applyVisitor(ContextReplacer replacer) {
        replaceExprs(replacer);
    }

    /**
     * Runs the visitor over the statements of every block.
     */
    public void applyVisitor(AssignmentVisitor visitor) {
        for (BasicBlock2 block : getBlocks()) {
            block.applyTransform(visitor);
        }
    }

    public void applyContext(ContextReplacer replacer) {
        replaceExprs(replacer);
    }

    public void replaceEverywhere(ContextReplacer replacer) {
        replaceExprs(replacer);
    }

    /**
     * Simplifies the blocks (jumps whose condition became constant are folded), rebuilds the edges
     * between them, drops the blocks that no longer are reached, and collects the exit blocks:
     * the ids of the blocks that end with a return, as MergeExitBlocksPass reads them. A single
     * one is the exit block.
     */
    public void refresh() {
        finishBlocks();
        runAnalysis();
        exitBlocks.clear();
        for (BasicBlock2 block : getBlocks()) {
            if (block.callers.isEmpty() && block.id != getEntryId()) {
                removeBlock(block);
            } else if (block.endsWithReturn()) {
                ((Set) exitBlocks).add(block.id);
                if (exitBlocks.size() == 1) {
                    setExitId(block.id);
                }
            }
        }
    }

    /**
     * Rebuilds the edges between the blocks, which the def-use analysis follows, then computes it.
     */
    @Override
    public DataflowResult computeDefUse() {
        refresh();
        return super.computeDefUse();
    }

    /**
     * Drops what the last pass made stale: the reachability sets.
     */
    public void finishPass() {
        dataFlow = null;
        clearPairCache();
    }

    public void finish() {
        refresh();
        finishPass();
    }

    public void simplify() {
        finishBlocks();
    }

    public void simplifyBlocks() {
        finishBlocks();
    }

    public DataFlowSets getDataFlow() {
        if (dataFlow == null) {
            dataFlow = computeDataFlow();
        }
        return dataFlow;
    }

    /**
     * The passes' name for optimize: drops unused definitions and copies with the data flow given,
     * which is stale afterwards.
     */
    public void setDataFlow(DataFlowSets dataFlow) {
        optimize(dataFlow);
        finishPass();
    }

    public void setStackLayout(StackLayout layout) {
        setStackInfo(layout);
    }

    /**
     * Computes the start offset of each block and the frame size into the stack layout; returns
     * the frame size, the lowest offset reached, which is never positive.
     */
    public int computeStackUsage() {
        new StackOffsetAnalysis(this, getStackInfo()).computeStackOffsets();
        return getFrameSize();
    }

    public int getFrameDepth() {
        return getFrameSize();
    }

    /**
     * Collects the addresses that the blocks modify, once each block has computed its own.
     */
    public void computeModifiedAddresses() {
        Set modified = new HashSet();
        for (BasicBlock2 block : getBlocks()) {
            if (block.modifiedAddresses != null) {
                modified.addAll(block.modifiedAddresses);
            }
        }
        modifiedAddresses = modified;
    }

    /**
     * Builds the regions of the blocks; keepRegions keeps the blocks as they are (SSA form)
     * instead of duplicating shared ones.
     */
    public void runPass(boolean keepRegions) {
        RegionStructurer structurer = new RegionStructurer(this, names, keepRegions,
                Config.current.verboseProgress, program);
        structurer.structure();
        regions = structurer.getRegions();
    }

    public ControlFlowGraph getFinalPass() {
        return regions;
    }

    // =======================================================================
    //
    // Output
    //
    // =======================================================================

    /**
     * The source of the function: from the regions once they are built, else block by block.
     */
    public String render(PrintOptions options) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        try {
            CodeWriter out = new IndentedWriter(writer);
            if (regions != null) {
                new RegionPrinter(this, symbol, out, program, regions, options).generate();
            } else {
                new CodeGenerator(this, symbol, out, signature, options,
                        DecompilerContext.INSTANCE.createContext()).generate();
            }
        } finally {
            FileUtils.close(writer);
        }
        return text.toString();
    }

    public String toSource(PrintOptions options) {
        return render(options);
    }

    public void setDependencyDump(boolean enabled) {
        setFirstFlag(enabled);
    }

    public void setLoadDump(boolean enabled) {
        setSecondFlag(enabled);
    }

    public void setStoreDump(boolean enabled) {
        setThirdFlag(enabled);
    }

    /** Dumps the asm lines. */
    public void writeStatementsToFile(int passIndex, String name) {
        PrintStream out = openDump(passIndex, name);
        try {
            for (Object line : lines) {
                out.println(line);
            }
        } finally {
            out.close();
        }
    }

    /** Dumps the asm blocks. */
    public void writeBlocksToFile(int passIndex, String name) {
        PrintStream out = openDump(passIndex, name);
        try {
            root.dump(out, name);
        } finally {
            out.close();
        }
    }

    /** Dumps the statement blocks. */
    public void writeToFile(int passIndex, String name) {
        PrintStream out = openDump(passIndex, name);
        try {
            dump(out, name);
        } finally {
            out.close();
        }
    }

    /** Dumps the blocks as a dot graph, with all statements when fullView is set. */
    public void writeToFileWithFlag(int passIndex, boolean fullView, String extension) {
        writeDot(new PrintWriter(openDump(passIndex, "cfg." + extension)), fullView);
    }

    /** Dumps the regions and the source made from them. */
    public void writeResultToFile(int passIndex, String name) {
        PrintStream out = openDump(passIndex, name);
        try {
            if (regions != null) {
                regions.dump(out, name);
            }
            out.print(render(Config.current.formatter));
        } finally {
            out.close();
        }
    }

    private PrintStream openDump(int passIndex, String name) {
        try {
            return new PrintStream(dumpFiles.fileFor(passIndex, name));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Can not write the dump " + name, e);
        }
    }
}
