/*
 * Pairs a parsed parameter list with whether it ended in varargs.
 */
package obrilia;

class ParameterList2 {

  final ParameterList parameters;
  final boolean varargs;

  ParameterList2(ParameterList parameters, boolean varargs) {
    this.parameters = parameters;
    this.varargs = varargs;
  }
}
