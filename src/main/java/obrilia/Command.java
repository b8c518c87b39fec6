package obrilia;

/**
 * Chosen by -c in Config.parseArgs. JUnitTest has no command name and appears only in the initial
 * Config.
 */
public enum Command {
   
   TestParser,
   PrintCodeDataProblems, 
   CreateMethodCache,
   PrintTopMethodCache,
   PrintGlobalFunctionRelation,
   JUnitTest,
   // these 'function' commands create the decompilation output
   ActiveFunctions,
   MostFunctions,
   AllFunctions,
   ActiveOrMostFunctions,
   FunctionPattern, // the pattern is kept in Config.functionPattern
   ShowGui;
}
