package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.MyEventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Launcher for the decompiler.
 */
public final class CommandLineDriver {
  /**
   * Assigned only after file logging is attached, so that this class's messages reach the log file
   * in the output directory.
   */
  private final Log log;

  public CommandLineDriver(String... args) {
    // The checks written as assert statements, as in CoverMinimizer and the code it drives, run
    // only when assertions are enabled, so the program exits with status 1 instead of running
    // without them.
    if (!CommandLineDriver.class.desiredAssertionStatus()) {
      System.err.println("Please enable assertions");
      System.exit(1);
    }

    // Started before argument parsing, so the reported total runtime covers setup, loading and all
    // output.
    Stopwatch stw = new Stopwatch();
    // Argument parsing must come first, since file logging, the progress provider and the
    // log profile all read Config.options.
    Config.parseArgs(args);
    LogConfig.attachFileLogging(Config.options.outputDir,
                                !Config.options.quiet);
    log = Log.get(CommandLineDriver.class);
    log.info("### obrilia 2.0 Copyright 2003-2020 Sam Example");

    // The provider is a supplier, so each factory request builds a fresh console factory that
    // honours the quiet option.
    MonitorProvider.setProvider(() -> new ConsoleProgressFactory(Config.options.quiet));
    if (Config.options.logProfile != null) {
      Settings.load(Config.options.logProfile);
    }

    // All work happens inside the constructor, so constructing this object runs the whole command;
    // a failure escapes from here unwrapped, as sneakyThrow rethrows it.
    run();

    if (!Config.options.quiet) {
      log.info("Total runtime is " + stw.formatElapsed());
    }
  }

  /**
   * Each mode returns as soon as its work is done, and the steps run in dependency order: the
   * image is loaded, then the method cache is generated, then the cache is loaded, and only then
   * are functions selected. Moving a mode check past a later step would make that mode do the
   * extra work first.
   */
  private void run() {
    try {
      // The GUI branch returns before any executable is loaded, so it needs none of the file
      // options.
      if (Config.options.command == Command.ShowGui) {
        MyEventBus mainBus = new MyEventBus("mainFrame", new Logger3());
        installExceptionHandler(mainBus);

        new MainWindow(mainBus);
        return;
      }

      MethodContext taskFactory = MonitorProvider.getFactory();

      log.info("Using " + Config.options.executable + " as executable");
      File exeFile = Config.options.executable;
      DumpFiles dumpFiles = new DumpFiles(Config.options.outputDir);
      File asmFile = Config.options.infoFile;
      Command mode = Config.options.command;
      // The boolean option lets files of an unrecognised format be loaded as MS-DOS COM images.
      BinaryFile image = new BinaryLoader().loadImage(exeFile, Config.options.treatUnknownFilesAsMsDosCom);
      AsmDecompiler asmEngine = new AsmDecompiler(exeFile, asmFile, dumpFiles, image);
      FunctionTranslator functionTranslator = new FunctionTranslator(asmEngine,
                                                                     dumpFiles);

      // The parser test runs before the symbol and function tables are fetched or the method cache
      // is built, so it works on the assembly text alone.
      if (mode == Command.TestParser) {
        testParser(taskFactory, asmFile, image, asmEngine, functionTranslator);
        return;
      }

      SymbolTable symbolTable = asmEngine.getSymbolTable();
      ProgramData db = asmEngine.getFunctionTable();

      if (mode == Command.PrintGlobalFunctionRelation) {
        asmEngine.generateMethodCache();

        ProfileGraph pcg = new ProfileGraph(asmEngine);
        pcg.analyze();
        pcg.flush();
        pcg.reset();
        pcg.writeDot(dumpFiles.openWriter(3, "overview"));
        return;
      }

      // Every mode below this point reads the method cache, so it is generated here;
      // CreateMethodCache stops right after building it.
      asmEngine.generateMethodCache();
      if (mode == Command.CreateMethodCache) {
        return;
      }
      MethodCacheData cache = asmEngine.getLineCache().load();

      if (mode == Command.PrintTopMethodCache) {
        printStatistics(asmEngine, cache);
        return;
      }

      if (mode == Command.PrintCodeDataProblems) {
        CodeDataInfo data = new CodeDataInfo(cache, asmEngine.getDisassembler());
        CodeDataChecker codeDataChecker = new CodeDataChecker(asmEngine.readAsmLines(),
                                                              asmEngine.getSymbolTable(),
                                                              data.getEntries(),
                                                              data.getBlocks(),
                                                              address -> data.getKnownTargets().contains(address));
        // The checker's last argument is a predicate, so an address counts as a known target only
        // when it is contained in the cache-derived target set.
        codeDataChecker.run();

        for (Object issue : codeDataChecker.getProblems()) {
          log.info("  " + issue);
        }
        return;
      }

      Expression2.setDefaults(0, 0);
      List<CodeAddress> functions;
      // ActiveFunctions uses only the externally named functions and may end up empty, while
      // ActiveOrMostFunctions falls back to every cached function that is not a CRT symbol when
      // there are none.
      if (mode == Command.ActiveFunctions) {
        functions = new ArrayList<>(db.getExternalNames());
        if (functions.isEmpty()) {
          log.warn("WARNING: there are no active functions");
        }
      } else if (mode == Command.ActiveOrMostFunctions) {
        functions = new ArrayList<>(db.getExternalNames());
        if (functions.isEmpty()) {
          functions.addAll(nonIgnoredFunctions(asmEngine, cache));
        }
      } else if (mode == Command.MostFunctions) {
        functions = new ArrayList<>(nonIgnoredFunctions(asmEngine, cache));
      } else if (mode == Command.FunctionPattern) {
        functions = new ArrayList<>();

        // A pattern starting with 0x is parsed as one address; anything else is matched as a
        // symbol name, so it can select several functions. Either way, only addresses that start a
        // function in the cache are kept.
        if (Config.options.functionPattern.startsWith("0x")) {
          CodeAddress address = AddressFactory.parse(Config.options.functionPattern);
          if (cache.containsFunction(address)) {
            functions.add(address);
          } else {
            log.warn("There are no cached lines for address " + address +
                         ". So it is not a known function start.");
          }
        } else {
          Set<Symbol> targets = symbolTable.findAll(SymbolFilter.create()
                                                        .withName(Config.options.functionPattern));
          for (Symbol target : targets) {
            if (cache.containsFunction(target.address)) {
              functions.add(target.address);
            } else {
              log.warn("There are no cached lines for address " + target +
                           ". So it is not a known function start.");
            }
          }
        }
        log.info("Found " + functions.size() +
                     " functions while looking for functions matching '" +
                     Config.options.functionPattern + "'");
      } else if (mode == Command.AllFunctions) {
        functions = new ArrayList<>(cache.getFunctionKeys());
      } else {
        throw new RuntimeException("Unknown command " + mode);
      }

      // The line cache is cleared only after every branch that reads it has finished.
      asmEngine.clearLineCache();
      // Sorting puts the log listing, the C output and the symbol listing in ascending address
      // order.
      Collections.sort(functions);
      if (functions.isEmpty()) {
        log.warn("There are no functions to decompile.");
        return;
      }

      log.info("will decompile " + functions.size() + " functions:");
      for (int i = 0, functionsSize = functions.size(); i < functionsSize; i++) {
        CodeAddress function = functions.get(i);
        Symbol symbol = symbolTable.findSymbol(function, SymbolKind.FUNCTION);
        log.info(String.format("  [%4d/%4d] %s %s",
                               i + 1,
                               functions.size(),
                               function.getName(),
                               symbol == null ? "" : symbol.getName()));
        // The check comes after logging, so entry i = 100 is still printed and at most 101 entries
        // appear; with 250 functions, entries 1 to 101 are logged and then the omission note.
        if (i == 100) {
          log.info("  ... omitting remaining functions");
          break;
        }
      }
      // Every selected function goes into one file; a failure in one function becomes a comment
      // there, so the rest of the file is still written.
      PrintWriter out = new PrintWriter(new FileWriter(new File(Config.options.outputDir,
                                                                "all_decompiled_source_code.c")));
      try {
        // In quiet mode the header omits the version text, so repeated runs produce the same first
        // line.
        out.print("// Decompiled by obrilia" + (Config.options.quiet ? "" :
            " 2.0 (2020-12-30)") + "\n\n");
        for (CodeAddress function : functions) {
          decompileFunction(functionTranslator, asmEngine, out, function);
        }
      } finally {
        FileUtils.close(out);
      }

      // Lists only functions that have a FUNCTION symbol, one address: name pair per line, in the
      // same sorted order.
      out = new PrintWriter(new FileWriter(new File(Config.options.outputDir, "symbol_table.txt")));
      try {
        for (CodeAddress function : functions) {
          Symbol symbol = symbolTable.findSymbol(function, SymbolKind.FUNCTION);
          if (symbol != null) {
            out.printf("%s: %s\n", function, symbol.getName());
          }
        }
      } finally {
        FileUtils.close(out);
      }
    } catch (Throwable t) {
      // Any throwable, including checked IOExceptions from the writers, leaves run unwrapped. The
      // throw keyword only tells the compiler this line does not complete normally.
      throw sneakyThrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private void printStatistics(AsmDecompiler asmEngine, MethodCacheData cache) {
    // Each call below logs a top-10 table for one metric taken from the holder's options. The last
    // flag selects decreasing order when true and increasing order when false.
    Map<CodeAddress, ContextHolder> items = cache.asMap();

    printTopFunctions((Map) items, asmEngine, (o) -> o.jumpCount, "Blocks", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.complexity, "McCabe complexity", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.instructionCount, "Instructions", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.normalCount, "Normal Instrs", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.condJumpFixedCount, "Cond Jumps Fixed", true);
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.condJumpVariableCount,
                      "Cond Jumps Variable",
                      true);
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.uncondJumpFixedCount,
                      "Uncond Jumps Fixed",
                      true);
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.uncondJumpVariableCount,
                      "Uncond Jumps Variable",
                      true);
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.indexedJumpCount,
                      "Indexed Jumps Fixed",
                      true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.callFixedCount, "Calls Fixed", true);
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.callVariableCount,
                      "Calls Variable",
                      true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.returnCount, "Returns", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.nopCount, "Nops", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.unknownCount, "Unknown Instrs", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.otherCount, "Other Instrs", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.taken, "Backward Jumps", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.callTargets.size(), "Uniq called funcs", true);
    // Same metric as the previous table, but listed in increasing order to show the functions
    // calling the fewest others.
    printTopFunctions((Map) items,
                      asmEngine,
                      (o) -> o.callTargets.size(),
                      "Uniq called funcs",
                      false);
    printTopFunctions((Map) items, asmEngine, (o) -> o.calleeNames.size(), "Called by", true);
    printTopFunctions((Map) items, asmEngine, (o) -> o.calleeNames.size(), "Called by", false);

    // These counts share the denominator items.size(); with 200 cached functions and 25 making no
    // calls, the line reads 25 (which are 12.5% out of 200).
    logMatchCount(items,
                  "are not calling any other function",
                  (o) -> o.options.callTargets.isEmpty());
    logMatchCount(items, "are apparently not called at all", (o) -> o.options.calleeNames.isEmpty());

    logMatchCount(items, "have only 1 block", (o) -> o.options.jumpCount == 1);
    logMatchCount(items, "have only 1 instruction", (o) -> o.options.instructionCount == 1);
    logMatchCount(items, "have only 2 instructions", (o) -> o.options.instructionCount == 2);
  }

  private void logMatchCount(Map<CodeAddress, ContextHolder> items,
                             String message,
                             Predicate<ContextHolder> predicate) {
    long withoutCalls = items.values()
        .stream()
        .filter(predicate)
        .count();
    final int count = items.size();
    // Locale.ENGLISH fixes the decimal separator as a point, whatever the platform locale.
    log.info(String.format(Locale.ENGLISH,
                           "There are %d (which are %.1f%% out of %d) functions which %s",
                           Long.valueOf(withoutCalls),
                           Double.valueOf((double) withoutCalls * 100 / count),
                           Integer.valueOf(count),
                           message));

  }

  private void printTopFunctions(Map<CodeAddress, ContextHolder> items,
                                 AsmDecompiler asmEngine,
                                 Function<InsnStats, Integer> function,
                                 String caption,
                                 boolean reversed) {
    List<CodeAddress> functions = new ArrayList<>(items.keySet());
    // Sorts by the chosen metric, and ties are broken by the address itself, so the order is fully
    // determined.
    Comparator<CodeAddress> comparator = Comparator.comparing(e -> function.apply(items.get(e).options));
    comparator = comparator.thenComparing(Function.identity());
    // Reversing flips the tie-break as well, so within a decreasing table, equal values list
    // higher addresses first.
    if (reversed) {
      comparator = comparator.reversed();
    }
    log.info("Top 10 functions sorted by " + caption.toLowerCase() + " (" +
                 (reversed ? "decreasing" : "increasing") + ")");
    log.info(String.format("Index | %20s | %18s | Name", caption, "Address"));
    functions.sort(comparator);
    // The loop stops after ten entries, or earlier when fewer functions are cached.
    for (int i = 0; i < functions.size(); ++i) {
      if (i == 10) {
        break;
      }

      CodeAddress entry = functions.get(i);
      ContextHolder holder = items.get(entry);
      // A function without a symbol gets one named after its address, as when it is decompiled.
      String name = asmEngine.getSymbolTable().findOrCreate(entry, SymbolKind.FUNCTION).getName();
      log.info(String.format("%5d | %20d | %18s | %s",
                             i + 1,
                             function.apply(holder.options),
                             entry,
                             name));
    }
  }

  private void testParser(MethodContext methodContext,
                          File exeFile,
                          BinaryFile image,
                          AsmDecompiler input,
                          FunctionTranslator processor) {
    AbstractCallEmitter emitter = input.getDisassembler();

    emitter.setUseBlockNumbers(true);
    AnalysisState state = new AnalysisState(image.createUnwinder());
    ProgramData db = new ProgramData(exeFile, new SymbolTable(), state);

    Monitor task = MonitorProvider.getFactory().createTask("Counting lines", 1);
    // The assembly file is read twice, once to count lines so the progress task knows its total
    // and once to parse them.
    int lines = FileUtils.countLines(input.openFinalAsm());
    task.addBytes(1);
    task.finish();

    task = methodContext.createTask("parse asm " + lines + " lines", lines);

    // Each line is parsed and lowered by itself, with an empty image, so an instruction that needs
    // its neighbours or image bytes may be reported here.
    for (SourceLine line : AsmLineReader.readLines(input.openFinalAsm())) {
      task.addBytes(1);
      AsmLine asmLine = AsmLineParser.parse(line.text);

      List<Stmt> out = new ArrayList<>();
      List<String> insns = new ArrayList<>();
      // Called before every line, so the translator is prepared afresh for each single-line run.
      processor.prepare();
      try {
        List<AsmLine> inputLines = new ArrayList<>();
        inputLines.add(asmLine);
        emitter.lowerInstructions(inputLines, new Image(ByteBuffer.allocate(0)), TransformKind.SYNTAX_SUGAR);
        emitter.emitCall(MonitorProvider.getFactory(), inputLines, out, insns, null, db);
      } catch (Throwable t) {
        log.warn("Got an exeception while parsing " + asmLine, t);
      }
      for (Stmt stmt : out) {
        // A MissingStmt in the output marks a line the emitter parsed but could not turn into a
        // statement.
        if (stmt instanceof MissingStmt) {
          log.warn("Do not understand " + asmLine);
        }
      }
    }
    task.finish();
    log.info("Done. Parsed the asm lines without a problem.");
  }

  private void decompileFunction(FunctionTranslator processor,
                                 AsmDecompiler asmEngine,
                                 PrintWriter out,
                                 CodeAddress function) {
    try {
      // Flushing after each function keeps the text already produced in the file, even if a later
      // function fails or the run aborts.
      out.print(processor.translate(function, new DecompileOptions()));
      out.flush();
    } catch (Throwable t) {
      String name = asmEngine.getSymbolTable().findSymbol(function, SymbolKind.FUNCTION).getName();
      // The failure is written as a C comment in place of the function, so the combined file keeps
      // one entry per selected address.
      out.print("/* The decompilation of 0x" + function.addressHex() + " / " + name +
                    " failed: " + describeFailure(t) + " */\n\n");
      // Only with verbose progress is the full stack trace logged and also saved to a separate
      // file named after processor.describe for that function.
      if (Config.options.verboseProgress) {
        log.warn("Failed to decompile " + function + ".", t);

        String fileName = processor.describe(function);
        try {
          PrintWriter out1 = new PrintWriter(new File(Config.options.outputDir,
                                                      fileName + "%,error"));
          try {
            t.printStackTrace(out1);
          } finally {
            FileUtils.close(out1);
          }
        } catch (FileNotFoundException e) {
          // Being unable to create the trace file is turned into an unchecked exception, which
          // ends the whole run instead of skipping the function.
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * CacheException wrappers are unwrapped recursively down to the first non-cache cause. For
   * example, a CacheException wrapping an exception with message x yields x. When the message is
   * null, the throwable itself is returned, and the caller's string concatenation uses its
   * toString.
   */
  private Object describeFailure(Throwable e) {
    if (e instanceof CacheException) {
      CacheException ce = (CacheException)e;
      if (ce.getCause() != null) {
        return describeFailure(ce.getCause());
      }
    }
    return e.getMessage() == null ? e : e.getMessage();
  }

  private void installExceptionHandler(EventBus mainBus) {
    // The static event bus is set before any handler instance is installed, so handlers created
    // afterwards can reach it.
    Logger3.eventBus = mainBus;

    Thread.setDefaultUncaughtExceptionHandler(new Logger3());
    // Registers the same class by name under the sun.awt.exception.handler property, which the AWT
    // event thread reads to handle exceptions raised while dispatching events.
    System.setProperty("sun.awt.exception.handler", Logger3.class.getName());
  }

  /**
   * Starts from every function in the method cache and drops those whose FUNCTION or UNKNOWN
   * symbol the configuration marks as a CRT symbol. Addresses with no symbol are kept.
   */
  private List nonIgnoredFunctions(AsmDecompiler asmEngine, MethodCacheData cache) {
    List<CodeAddress> candidates = new ArrayList<>(cache.getFunctionKeys());
    SymbolTable db = asmEngine.getSymbolTable();
    Iterator<CodeAddress> it = candidates.iterator();
    while (it.hasNext()) {
      CodeAddress function = it.next();
      Symbol symbol = db.findSymbol(function, SymbolKind.FUNCTION, SymbolKind.UNKNOWN);
      if (symbol != null && asmEngine.getConfig().isCrtSymbol(symbol.getName())) {
        it.remove();
      }
    }
    return candidates;
  }

  // rethrows any throwable, checked ones included, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At the call site T is inferred as RuntimeException, and the cast is erased at run time, so a
    // checked throwable passes through without a throws clause and without a cast failure.
    throw (T) thrown;
  }
}
