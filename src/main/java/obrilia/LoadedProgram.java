/*
 * Holds one binary under analysis together with its database and per-function entries, and reports
 * progress on the event bus. load runs a fixed chain off the Swing thread: read the image and
 * build the program and database, build the method cache, take the graph from it, check code and
 * data and create one entry per function, then build cross references; each step reads fields set
 * by the one before. Edits such as excludes, function starts, renames and comments go to the
 * database, and most of them save it at once. Translating a function stores a result in its entry
 * and rewrites the whole output file every time.
 */
package obrilia;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import static obrilia.Severity.INFO;
import static obrilia.Severity.WARNING;
import static obrilia.OperandSizes.UNSIZED;
import static obrilia.TimeUtil.since;

public class LoadedProgram {
	private static final Log log = Log.get(LoadedProgram.class);

	/**
	 * One entry per function, keyed by the address of its symbol; rebuilt from the method cache on
	 * every load, which drops results from earlier translations.
	 */
	private final Map<CodeAddress, FunctionEntry> functionStates = new HashMap<>();
	private final EventBus eventBus;
	private final File binaryFile;
	private final File projectFile;
	private final DumpFiles options;
	private final File outputFile;
	/**
	 * Passed to the loader on every read; treatAsComFile sets it and nothing here clears it.
	 */
	private boolean forceReload;
	
	private AsmDecompiler program;
	private ProgramData database;
	/**
	 * Set after an exclude is added; the next reanalyze then deletes the final assembly before
	 * loading again.
	 */
	private boolean dirty;
	private CodeDataChecker dataProblems;
	private List<RecordBase> results;
	private MethodCacheData functions;
	private CodeDataInfo methodCache;
	private ControlFlowGraph symbolTable;

	public LoadedProgram(@Nonnull EventBus eventBus, @Nonnull File binaryFile, @Nonnull File projectFile, @Nonnull DumpFiles options) {
		this.eventBus = Objects.requireNonNull(eventBus);
		this.binaryFile = Objects.requireNonNull(binaryFile);
		this.projectFile = Objects.requireNonNull(projectFile);
		this.options = Objects.requireNonNull(options);
		// Resolved once against the working directory at construction, so later directory changes
		// do not move it.
		outputFile = new File("decompiled.c").getAbsoluteFile();
	}

	/**
	 * Each call builds a fresh translator from the current program, so load must have run first.
	 */
	private FunctionTranslator createTranslator() {
		return new FunctionTranslator(program, options);
	}
	
	/**
	 * Loads the binary.
	 */
	public void load() {
		// Every step blocks on file and analysis work and must not run on the Swing event thread.
		assert !SwingUtilities.isEventDispatchThread();
		long start = System.currentTimeMillis();
		Monitor monitor = MonitorProvider.getFactory().create("Analyzing binary", 1);
		eventBus.post(new LogEvent(INFO, "Start loading '" + binaryFile + "'"));
		eventBus.post(new ProgramLoadingEvent(this));
		readBinary();
		// The order matters: the cache needs the program, the graph comes from the cache, and the
		// checker and the cross references need both.
		createMethodCache();
		loadSymbols();
		findCodeDataProblems();
		resolveDataflow();
		// Listeners get this only after every step, including the first write of the output file,
		// has finished.
		eventBus.post(new AnalysisDoneEvent(this));
		eventBus.post(new LogEvent(INFO,"Finished loading '" + binaryFile + "' in " + since(start)));
		monitor.markClosed(true);
	}

	/**
	 * Clears the program data cache and reloads.
	 */
	public void reanalyze() {
		assert !SwingUtilities.isEventDispatchThread();
		// Only the final assembly is deleted, and only when an exclude has made the state dirty.
		if (dirty) {
			program.deleteFinalAsm();
			dirty = false;
		}
		load();
	}
	
	private void readBinary() {
		assert !SwingUtilities.isEventDispatchThread();
		Monitor monitor = MonitorProvider.getFactory().create("Reading binary", 1);
		// forceReload is read here, so treatAsComFile takes effect on the next load.
		BinaryFile image = new BinaryLoader().loadImage(binaryFile, forceReload);
		program = new AsmDecompiler(binaryFile, projectFile, options, image);
		database = program.getFunctionTable();
		monitor.markClosed(true);
	}

	private void createMethodCache() {
		assert !SwingUtilities.isEventDispatchThread();
		Monitor monitor = MonitorProvider.getFactory().create("Creating method cache", 1);
		// generateMethodCache must run before the cache is read back through getLineCache.
		program.generateMethodCache();
		functions = program.getLineCache().load();
		methodCache = new CodeDataInfo(functions, program.getDisassembler());
		monitor.markClosed(true);
	}

	private void loadSymbols() {
		assert !SwingUtilities.isEventDispatchThread();
		// The field named symbolTable holds the graph of cache entries, which getGraph returns.
		symbolTable = methodCache.getEntries();
	}

	private void resolveDataflow() {
		// The lookup maps a block id to the type of its SpecEntry; a block of any other kind makes
		// the cast fail.
		CrossReferenceBuilder builder = new CrossReferenceBuilder(id -> ((SpecEntry) functions.getBlocks().get(id)).type, symbolTable, getCallTargets());
		builder.build();
		results = builder.getResults();
	}

	private void findCodeDataProblems() {
		Monitor monitor = MonitorProvider.getFactory().create("Finding code data problems", 1);
		// The last argument treats a target as resolved only when a cached block starts there.
		dataProblems = new CodeDataChecker(program.readAsmLines(),
										   program.getSymbolTable(),
										   symbolTable,
										   methodCache.getBlocks(),
										   id -> methodCache.getKnownTargets().contains(id));
		dataProblems.run();
		// Entries are created before the output is written, so the first file lists each function
		// as not yet translated.
		initFunctionStates(functions);
		writeOutput();
		monitor.markClosed(true);
	}

	private void initFunctionStates(MethodCacheData functions) {
		functionStates.clear();
		// Each cache key gets a function symbol, found or newly created, and the entry is stored
		// under that symbol's address.
		for (Map.Entry<CodeAddress, ContextHolder> e : ((Map<CodeAddress, ContextHolder>) functions.asMap()).entrySet()) {
			Symbol sym = program.getSymbolTable().findOrCreate(e.getKey(), SymbolKind.FUNCTION);
			FunctionEntry state = new FunctionEntry(sym);
			copyFunctionInfo(state, e.getValue());
			functionStates.put(sym.getAddress(), state);
		}
	}

	private void copyFunctionInfo(FunctionEntry state, ContextHolder context) {
		InsnStats info = context.options;
		state.setComplexity(info.complexity);
		// Statements count normal instructions, calls and returns but not jumps: 10 normal, 3
		// calls and 1 return give 14. The line start and end are set to -1 here.
		state.setStatementCount(info.normalCount + info.callCount() + info.returnCount);
		state.setJumpCount(info.jumpCount);
		state.setReturnCount(info.returnCount);
		state.setCallCount(info.callCount());
		state.setLineStart(-1);
		state.setLineEnd(-1);
	}

	/**
	 * The checked MarkConflictException is declared, so the panel that asks for the exclude reports it.
	 */
	@SneakyThrows
	public void addExclude(CodeAddress start, CodeAddress end) throws MarkConflictException {
		// The range takes a start and a length: start 100 and end 140 give a range of length 40
		// beginning at 100.
		Range range = new Range(start.address, end.address - start.address);
		// Every existing block is checked first, so an overlap throws before anything is stored,
		// saved or marked dirty.
		for (DataRange block : (List<DataRange>) database.getBlockList()) {
			if (range.overlaps(block.getRange())) {
				throw new MarkConflictException("The exclude (" + range + ") would overlap with " + block.getRange());
			}
		}
		if (log.isDebugEnabled()) {
		}
		database.addBlock(new DataRange(null, start, end));
		save();
		dirty = true;
	}

	/**
	 * The start is always recorded; when a name is given, a signature text holding the name and an
	 * empty parameter list is parsed and stored as a user-made entry. Both cases save.
	 */
	public void addFunctionStart(CodeAddress address, @Nullable String name) {
		database.addPointerRef(new AddressEntry2(null, address));
		if (name != null) {
			SignatureParser parser = new SignatureParser(UNSIZED);
			String str = "d4 " + name + "()";
			FunctionType type = parser.parseFunction(str, FunctionOrigin.USER_VIA_GUI);
			database.addEntry(address, new LocatedItem(null, type));
		}
		save();
	}
	
	public ProgramData getDatabase() {
		return database;
	}

	public Image getProgramInfo() {
		return program.getConfig().getImage();
	}

	public SectionTable getSectionTable() {
		return program.getSectionTable();
	}

	public Set<Relocation> getRelocations() {
		return program.getConfig().getRelocations();
	}

	public ControlFlowGraph getGraph() {
		return symbolTable;
	}
	
	public List<Issue> getIssues() {
		return dataProblems.getProblems();
	}
	
	public File getFile() {
		return binaryFile;
	}

	public File getWorkspaceFile() {
		// The workspace file sits beside the binary with ".hws" appended, so "game.exe" gives
		// "game.exe.hws".
		return new File(binaryFile.getParent(), binaryFile.getName() + ".hws");
	}

	/**
	 * The block ids of every function, keyed by the id of its entry block.
	 */
	public Map<Integer, SortedSet<Integer>> getCallTargets() {
		Map<Integer, SortedSet<Integer>> targets = new TreeMap<>();
		for (ContextHolder function : (Iterable<ContextHolder>) functions.asMap().values()) {
			// The first id of each list becomes the key and must exist; two functions with the
			// same first id leave only the later one, and the map is sorted by that id.
			targets.put((Integer) function.extras.get(0), new TreeSet<Integer>(function.extras));
		}
		return targets;
	}

	public SymbolTable getSymbolTable() {
		return program.getSymbolTable();
	}

	public SortedSet<Symbol> getFunctionSymbols() {
		SymbolTable labels = getSymbolTable();
		SortedSet<Symbol> functions = new TreeSet<>(Symbol.BY_ADDRESS);
		// The cache is reloaded on every call; each key yields a function symbol, created if
		// missing, and the set is ordered by address.
		for (CodeAddress addr : (Set<CodeAddress>) program.getLineCache().load().getFunctionKeys()) {
			functions.add(labels.findOrCreate(addr, SymbolKind.FUNCTION));
		}
		return functions;
	}

	public FunctionEntry getFunctionEntry(Symbol sym) {
		FunctionEntry state = functionStates.get(sym.getAddress());
		// Reached for any symbol whose address was not in the cache at the last load.
		if (state == null) {
			throw new RuntimeException("There is no function symbol " + sym + "; have " + functionStates.keySet());
		}
		return state;
	}

	public void setSymbolName(@Nonnull CodeAddress fun, @Nonnull String name) {
		assert fun != null;
		assert name != null;
		// These checks run only when assertions are enabled.
		assert fun.isPlain();
		database.addSymbol(new TimedOrigin(null, fun.address, new TypedName(null, name)));
	}

	public List<RecordBase> getRecords() {
		return results;
	}

	@Nullable
	public FunctionType getFunctionType(Symbol sym) {
		return database.findFunction(sym.getAddress());
	}
	
	@Nonnull
	public FunctionType requireFunction(Symbol sym) {
		FunctionType func = database.getOrCreateFunction(sym.getAddress(), false);
		assert func != null;
		return func;
	}

	/**
	 * The comment of a function is the comment of its signature entry; null when it has none.
	 */
	@Nullable
	public String getComment(Symbol sym) {
		// Only the first LocatedItem at the address counts, and its name is what is returned.
		for (Object entry : database.getEntries(sym.getAddress())) {
			if (entry instanceof LocatedItem) {
				return ((LocatedItem) entry).getName();
			}
		}
		return null;
	}

	/**
	 * Replaces the signature entry of the function by one with the comment, and saves.
	 */
	public void setComment(Symbol sym, String comment) {
		// The function is fetched before the loop and is used only when no signature entry exists
		// at the address.
		FunctionType function = requireFunction(sym);
		List<ProgramEntry> entries = database.getEntries(sym.getAddress());
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) instanceof LocatedItem) {
				// The first signature entry is swapped for one with the new comment and the same
				// location, then saved, and the method returns there.
				entries.set(i, new LocatedItem(comment, ((LocatedItem) entries.get(i)).getLocation()));
				save();
				return;
			}
		}
		// A signature found only by name has no entry at the address yet.
		database.addEntry(sym.getAddress(), new LocatedItem(comment, function));
		save();
	}

	public void setFunctionType(Symbol sym, FunctionType newFunction) {
		// The symbol is replaced only when the name changes, by a user-sourced function symbol at
		// the same address; this method posts SymbolsChangedEvent but does not call save.
		if (!sym.getName().equals(newFunction.getName())) {
			getSymbolTable().removeSymbol(sym);
			getSymbolTable().addSymbol(new Symbol(sym.getAddress(), newFunction.getName(), SymbolKind.FUNCTION, SymbolSource.USER));
		}
		database.setFunction(sym.getAddress(), newFunction);
		eventBus.post(new SymbolsChangedEvent(sym, newFunction));
	}


	public void renameFunction(Symbol sym, String newName) {
		database.renameFunction(sym.getAddress(), newName);
		save();
	}

	/**
	 * Writes the database out and logs the project path on the bus.
	 */
	private void save() {
		database.forceSave();
		eventBus.post(new LogEvent(INFO, "Saved '" + projectFile + "'"));
	}

	public String getFunctionName(Symbol sym) {
		return database.getFunctionName(sym.getAddress());
	}

	public boolean hasKnownFormat() {
		// Asks a new loader whether it can read the file; no state is changed.
		return new BinaryLoader().canLoad(binaryFile);
	}

	public void treatAsComFile() {
		// Only sets the flag; the next load or reanalyze uses it.
		forceReload = true;
	}

	public void decompile(Set<Symbol> syms) {
		// The monitor has one step per function, and its title names either one function or the
		// count.
		Monitor progress = MonitorProvider
				.getFactory()
				.create("Decompiling " + (syms.size() == 1 ? "one function" : syms.size() + " functions"),
						syms.size());
		for (Symbol sym : syms) {
			// Functions are handled one at a time, and each rewrites the whole output file.
			decompileFunction(sym);
			progress.addBytes(1);
		}
		progress.finish();
	}

	private void decompileFunction(Symbol funSym) {
		// A fresh result each time, so an earlier result for the same function is replaced, not
		// merged.
		DecompileResult state = new DecompileResult();
		long start = System.currentTimeMillis();
		List<AsmLine> funcLines = program.getLineCache().load().getFunctionLines(funSym.getAddress());
		assert funcLines != null;
		// The line count is set before translation, so it is kept even when translation fails.
		state.setAsmLineCount(funcLines.size());
		try {
			FunctionStatsCollector collector = new FunctionStatsCollector(this, state);
			FunctionTranslator translator = createTranslator();
			// The collector fills the result while the passes run.
			translator.translate(funSym.getAddress(), collector);
			eventBus.post(new LogEvent(INFO,"Finished decompiling '" + funSym.getName() + "' at " + funSym.getAddress() + " in "
			                                + since(start)));
		} catch (Throwable e) {
			state.setError(e);
			eventBus.post(new LogEvent(WARNING, "Decompiling of '" + funSym.getName() + "' at " + funSym.getAddress()
			                                          + " failed after " + since(start) + ": " + e.getMessage()));
		}
		// Assumes the symbol's address has an entry created at load.
		functionStates.get(funSym.getAddress()).setResult(state);
		eventBus.post(new FunctionSelectedEvent(funSym));
		eventBus.post(new AddressSelectedEvent(funSym.getAddress()));
		writeOutput();
	}

	/**
	 * Functions are written in address order. One with no result gets a not-yet note; one whose
	 * result lacks the final graph gets a failure note with the error message, or the error itself
	 * when the message is null; any other is rendered with all three print flags off.
	 */
	private void writeOutput() {
		long start = System.currentTimeMillis();
		Set<CodeAddress> funcIds = new TreeSet<>(functionStates.keySet());
		PrintWriter out;
		try {
			out = new PrintWriter(new FileWriter(outputFile));
		} catch (IOException e) {
			// A failure to open the file is rethrown unchecked, which ends the caller's step.
			throw new RuntimeException("Failed to open " + outputFile, e);
		}
		try {
			// The version suffix is left out when Config.current.repeatable is set.
			out.print("// Decompiled by obrilia" + (Config.current.repeatable ? "" : " 2.0 (2020-12-30)") + "\n\n");
			for (CodeAddress funId : funcIds) {
				FunctionEntry functionState = functionStates.get(funId);
				DecompileResult result = functionState.getResult();
				Symbol sym = program.getSymbolTable().findOrCreate(funId, SymbolKind.FUNCTION);
				String name = sym.getName();
				if (result == null) {
					out.print("/* The function 0x" + funId.addressHex() + " / " + name + " is not yet decompiled */" + "\n\n");
					continue;
				}
				if (result.getRawGraph() == null) {
					Throwable error = result.getError();
					out.print("/* The decompilation of 0x" + funId.addressHex() + " / " + name + " failed: "
						+ (error.getMessage() == null ? error : error.getMessage())
						+ " */" + "\n\n");
					continue;
				}
				out.print(result.getFunction().render(new PrintOptions(false, false, false)));
			}
		} finally {
			// The writer is closed even when rendering throws.
			FileUtils.close(out);
		}
		eventBus.post(new LogEvent(INFO,"Wrote " + outputFile + " in " + since(start)));
	}

}
