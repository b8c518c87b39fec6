/*
 * Holds the immutable set of command-line options for a run, reached through the static current
 * field and its two aliases. Until parseArgs runs, current holds built-in defaults with the
 * JUnitTest command and an executable named testExec. parseArgs declares every option on an
 * OptionParser, maps the -c value to a Command, checks the executable for every command other than
 * the GUI, resolves the info file and library list, and then replaces current and both aliases
 * with one new instance. Any usage error ends the process through printUsage, which exits with
 * status 1.
 */
package obrilia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Config {
   /**
    * Used before parseArgs runs: home from defaultHome(), no info file, no libraries, every flag
    * false, output in the working directory and cache in decomp_cache.
    */
   public static Config current = new Config(defaultHome(),  new File("testExec"), null, Collections.emptyList(), false, false, false, false, false, false, false, false, false, false, false, null, Command.JUnitTest, null, new File("."), new File("decomp_cache"));
   /** The names under which the command line and the expression nodes read current. */
   public static Config options = current, INSTANCE = current;
   /**
    * The --load-libs default; loadLibraries looks up each name under home/library_signatures
    * unless a same-named file exists in the working directory.
    */
   private static final String defaultLibraries = "libc,libpthread,libstdc++";
   
   /**
    * infoFile is null in the built-in default and whenever no --info and no executable are given.
    */
   public final File home, executable, infoFile;
   /**
    * Defaults to decomp_output when set by parseArgs, but to the working directory in the built-in
    * instance.
    */
   public final File outputDir;
   public final File cacheDir;
   /**
    * Resolved File objects, in the order the names were given.
    */
   public final List libraries;
   public final boolean treatUnknownFilesAsMsDosCom;
   public final boolean printPrimitiveTypes;
   public final boolean printShortTypes;
   public final boolean printVerboseTypes;
   public final boolean printInfix;
   public final boolean typeAnalysis;
   public final boolean evalFloatOps;
   public final boolean foldConstants; // read under this name for evalFloatOps
   public final boolean verboseProgress;
   public final boolean repeatable;
   public final boolean quiet; // read under this name for repeatable
   public final boolean useFunctionNames;
   public final boolean hideAddresses;
   public final File logProfile;
   /**
    * Never null; parseArgs always picks one, falling back to FunctionPattern.
    */
   public final Command command;
   public final String functionPattern; // set only when command == Command.FunctionPattern
   /**
    * Built once from the infix, primitive and verbose flags, so it stays in step with them.
    */
   public final PrintOptions formatter;
   /**
    * Private: instances come only from the static default and from parseArgs.
    */
   private Config(File home, File executable, File infoFile, List libraries, boolean treatUnknownFilesAsMsDosCom, boolean printPrimitiveTypes, boolean printShortTypes, boolean printVerboseTypes, boolean printInfix, boolean typeAnalysis, boolean evalFloatOps, boolean verboseProgress, boolean repeatable, boolean useFunctionNames, boolean hideAddresses, File logProfile, Command command, String functionPattern, File outputDir, File cacheDir) {
      this.home = home;
      this.executable = executable;
      this.infoFile = infoFile;
      this.outputDir = outputDir;
      this.libraries = libraries;
      this.treatUnknownFilesAsMsDosCom = treatUnknownFilesAsMsDosCom;
      this.printPrimitiveTypes = printPrimitiveTypes;
      this.printShortTypes = printShortTypes;
      this.printVerboseTypes = printVerboseTypes;
      this.printInfix = printInfix;
      this.typeAnalysis = typeAnalysis;
      this.evalFloatOps = evalFloatOps;
      this.foldConstants = evalFloatOps;
      this.verboseProgress = verboseProgress;
      this.repeatable = repeatable;
      this.quiet = repeatable;
      this.useFunctionNames = useFunctionNames;
      this.hideAddresses = hideAddresses;
      this.command = command;
      this.functionPattern = functionPattern;
      this.logProfile = logProfile;
      this.cacheDir = cacheDir;
      this.formatter  = new PrintOptions(printInfix, printPrimitiveTypes, printVerboseTypes);
      
   }
   private static final String defaultOutputDirName = "decomp_output";
   private static final String defaultCacheDirName = "decomp_cache";
   /**
    * Never returns normally, because System.exit(1) ends the JVM; even --help exits with status 1.
    */
   private static void printUsage() {
      System.out.println("obrilia [options]");
      System.out.println("  -h/--help                               show this usage information");
      System.out.println("  -e/--executable <filename>              [required except if '-c gui' or no '-c' is given]");
      System.out.println("     --home <directory>                   set the obrilia home (default '" + defaultHome() + "')");
      System.out.println("     --info <filename>                    path to the info file to use (default '<exec-name>.info')");
      System.out.println("     --output-dir <directory>             path where output files are written to (default '" + defaultOutputDirName + "')");
      System.out.println("     --load-libs <names>                  specifies which libraries to load. Comma-separated list of names under OBRILIA_HOME/library_signatures/ or full filenames (default '" + defaultLibraries + "')");
      System.out.println("     --repeatable                         make the run repeatable e.g. no runtimes and date in the log");
      System.out.println("     --log-profile <filename>             undocumented");
      System.out.println();      
      System.out.println("     --treat-unknown-files-as-ms-dos-com  such binaries have no format and can not detected automatically");
      System.out.println();
      System.out.println("  -p/--print-primitive-types              suffix the expressions with a one-letter type");
      System.out.println("  -t/--print-short-types                  requires --type-analysis");
      System.out.println("  -T/--print-verbose-types                requires --type-analysis");
      System.out.println("  -i/--print-infix                        use 'normal' operators like + instead of ADD()");
      System.out.println("     --hide-addresses                     do not include addresses in the output");
      System.out.println();
      System.out.println("  -a/--type-analysis                      run the full type analysis (slow and not robust)");
      System.out.println("  -f/--eval-float-ops                     evaluate floating point operations with concrete values");
      System.out.println();      
      System.out.println("  -c/--command <command>");
      System.out.println("     <command> is one of");
      System.out.println("         gui (the default):       show the GUI");
      System.out.println("         testParser:              test the parser");
      System.out.println("         printTopMethodCache:     print the TOP-10 functions for various metrics");
      System.out.println("         printCDP:                print code data problems");
      System.out.println("         printFunctionRelation:   create dot file with global function relations (exec 'dot -Tpdf -O __03_overview' to get PDF)");
      System.out.println("");      
      System.out.println("         activeFunctions:         decompile all functions from the 'activeFunctions' section in info file");
      System.out.println("         mostFunctions:           decompile all detected functions except functions which are library related, ctor/dtor or stubs");
      System.out.println("         allFunctions:            decompile all detected functions");
      System.out.println("         activeOrMostFunctions:   like 'activeFunctions' if there are active functions otherwise like 'mostFunctions'");
      System.out.println("         <address or name>:       decompile a function which has the given address (starting with '0x') or the given name. ");
      System.out.println("                                  The binary and the user inputs are sources of names.");
      System.exit(1);

   }
   
   public static void parseArgs(String[] args) {
      OptionParser p = new OptionParser();

      // Each option handle is declared before parsing and read only after p.parse has filled it.
      FileOption homeOption = p.addFileOption().withName("home").withDefault(defaultHome());
      FileOption logProfileOption = p.addFileOption().withName("log-profile");
      FileOption infoOption = p.addFileOption().withName("info");
      FileOption outputDirOption = p.addFileOption().withName("output-dir").withDefault(new File(defaultOutputDirName));
      FileOption cacheDirOption = p.addFileOption().withName("cache-dir").withDefault(new File(defaultCacheDirName));
      FileOption executableOption = p.addFileOption().withNames('e', "executable");

      StringOption loadLibsOption = p.addStringOption().withName("load-libs").withDefault(defaultLibraries);
      
      BooleanOption treatUnknownOption = p.addBooleanOption().withName("treat-unknown-files-as-ms-dos-com");
      BooleanOption primitiveTypesOption = p.addBooleanOption().withNames('p', "print-primitive-types");
      BooleanOption shortTypesOption = p.addBooleanOption().withNames('t', "print-short-types");
      BooleanOption verboseTypesOption = p.addBooleanOption().withNames('T', "print-verbose-types");
      BooleanOption infixOption = p.addBooleanOption().withNames('i', "print-infix");
      BooleanOption typeAnalysisOption = p.addBooleanOption().withNames('a', "type-analysis");
      BooleanOption evalFloatOption = p.addBooleanOption().withNames('f', "eval-float-ops");
      BooleanOption verboseProgressOption = p.addBooleanOption().withNames('v', "verbose-progress");
      BooleanOption repeatableOption = p.addBooleanOption().withName("repeatable");
      BooleanOption hideAddressesOption = p.addBooleanOption().withName("hide-addresses");
      BooleanOption helpOption = p.addBooleanOption().withNames('h', "help");
      BooleanOption useFunctionNamesOption = p.addBooleanOption().withName("use-function-names");
      
      StringOption commandOption = p.addStringOption().withNames('c', "command").withDefault("gui");
      
      try {
         // A parse error prints its message and then exits through printUsage.
         p.parse(args);
      } catch (OptionException e) {
         System.err.println(e.getMessage());
         printUsage();
      }
      if (helpOption.getValue()) {
         printUsage();
      }
      
      File executable = executableOption.getValue();
      File home = homeOption.getValue();
      // Runs before -e is checked, so home and its resources are created even when the run later
      // exits with a usage error.
      installResources(home);
      boolean treatUnknown = treatUnknownOption.getValue();
      boolean primitiveTypes = primitiveTypesOption.getValue();
      boolean shortTypes = shortTypesOption.getValue();
      boolean verboseTypes = verboseTypesOption.getValue();
      boolean infix = infixOption.getValue();
      boolean typeAnalysis = typeAnalysisOption.getValue();
      boolean evalFloat = evalFloatOption.getValue();
      boolean verboseProgress = false; // the verbose-progress option is not evaluated
      boolean repeatable = repeatableOption.getValue();
      boolean hideAddresses = hideAddressesOption.getValue();
      boolean useFunctionNames = useFunctionNamesOption.getValue();
      File logProfile = logProfileOption.getValue();
      File infoFileArg = infoOption.getValue();
      File outputDir = outputDirOption.getValue();
      File cacheDir = cacheDirOption.getValue();
      // Throws if any listed library can't be found, which aborts argument parsing.
      List libraries = loadLibraries(home, loadLibsOption.getValue());
      String commandName = commandOption.getValue();
      Command command;
      String functionPattern = null;
      // Maps the -c value by exact, case-sensitive comparison.
      if ("testParser".equals(commandName)) {
         command = Command.TestParser;
      } else if ("printCDP".equals(commandName)) {
         command = Command.PrintCodeDataProblems;
      } else if ("methodcache".equals(commandName)) {
         command = Command.CreateMethodCache;
      } else if ("printFunctionRelation".equals(commandName)) {
         command = Command.PrintGlobalFunctionRelation;
      } else if ("printTopMethodCache".equals(commandName)) {
         command = Command.PrintTopMethodCache;
      } else if ("gui".equals(commandName)) {
         command = Command.ShowGui;
         
      
      }
      
      else if ("activeFunctions".equals(commandName)) {
         command = Command.ActiveFunctions;
      
      } else if ("mostFunctions".equals(commandName)) {
         command = Command.MostFunctions;
      
      } else if ("allFunctions".equals(commandName)) {
         command = Command.AllFunctions;
      
      } else if ("activeOrMostFunctions".equals(commandName)) {
         command = Command.ActiveOrMostFunctions;
      
      } else {
         // Any name that matches no command, including a misspelled one, lands here with the raw
         // text kept, e.g. -c main gives FunctionPattern with functionPattern main.
         command = Command.FunctionPattern;
         functionPattern = commandName;
      }
      
      // The GUI is the only command that may run without an executable; for the others -e must
      // name an existing regular file.
      if (command != Command.ShowGui) {
         if (!executableOption.isSet()) {
            System.err.println("You must specify -e");
            printUsage();
         }
         // Reached only when -e was set, because printUsage above exits otherwise.
         if (!executable.exists()) {
            System.err.println("Bad argument for -e: the path " + executable + " does not exist.");
            printUsage();
         }
         if (!executable.isFile()) {
            System.err.println("Bad argument for -e: the path " + executable + " is not a file");
            printUsage();
         }
      }
      
      // Leftover arguments are echoed to standard output but not rejected.
      String[] remainingArgs = p.getRemainingArgs();
      if (remainingArgs.length > 0) {
         System.out.println("remaining args: ");
         for (String string : remainingArgs) {
            System.out.println(string);
         }
      }
      
      File infoFile;
      // An explicit --info wins; otherwise the info file sits beside the executable with the .info
      // suffix, and without an executable there is none.
      if (infoFileArg != null) {
         infoFile = infoFileArg;
      } else {
         infoFile = executable == null ? null : FileUtils.siblingWithSuffix(executable, ".info");
      }
            
      // Replaces all three static references with one new instance; a Config obtained earlier
      // keeps its old values.
      options = INSTANCE = current = new Config(home, executable, infoFile, libraries, treatUnknown, primitiveTypes, shortTypes, verboseTypes, infix, typeAnalysis, evalFloat, verboseProgress, repeatable, useFunctionNames, hideAddresses, logProfile, command, functionPattern, outputDir, cacheDir);
   }
   /**
    * Each comma-separated name is tried first as a path relative to the working directory, then as
    * a file under home/library_signatures; e.g. the default libc,libpthread,libstdc++ resolves to
    * three signature files unless same-named files exist in the working directory. The result
    * keeps the given order.
    */
   private static List loadLibraries(File home, String librariesArg) {
      List libraries = new ArrayList();
      String[] ss = StringUtil2.split(librariesArg, ',');
      File signatureDir = new File(home, "library_signatures");
      for (String name : ss) {
         File libFile = new File(name);
         File signatureFile = new File(signatureDir, name);
         if (libFile.isFile()) {
            libraries.add(libFile);
         } else if (signatureFile.isFile()) {
            libraries.add(signatureFile);
         } else {
            // Stops at the first name found in neither place; no partial list is returned.
            throw new RuntimeException("Failed to locate the library named '" + name + "' at " + libFile + " or at " + signatureFile);
         }
      }
      return libraries;
   }
   /**
    * Creates home and its library_signatures directory, then copies each bundled signature only
    * when it is missing, so a file already there is kept as it is.
    */
   private static void installResources(File home) {
      FileUtils.mkdirs(home);
      File signatureDir = new File(home, "library_signatures");
      FileUtils.mkdirs(signatureDir);
      for (String sig : (List<String>)FileUtils.listOf("libc", "libstdc++", "libpthread")) {
         File file = new File(signatureDir, sig);
         if (!file.isFile()) {
            FileUtils.copyResource("/library_signatures/" + sig, file);
         }
      }
      // Unlike the signatures, the font is copied on every call, with no existence check.
      FileUtils.copyResource("/DroidSansMonoDotted.ttf", new File(home, "DroidSansMonoDotted.ttf"));
   }
   /**
    * Resolves to .obrilia inside the user.home system property.
    */
   private static File defaultHome() {
      String userHome = System.getProperty("user.home");
      File userDir = new File(userHome);
      return new File(userDir, ".obrilia");
   }

}
