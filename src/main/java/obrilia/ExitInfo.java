package obrilia;

import java.util.List;
import java.util.Map;

/**
 * One exit of a loop with several exits: the region it leads to, its selector index, the variables
 * live there and the temporary name each of them is carried in.
 */
class ExitInfo {
   final int exitTarget;
   final Region exportedRegion;
   final List<Register> exitVars;
   final int index;
   final Map<Expression2, String> tempVarMap;

   ExitInfo(int exitTarget, Region exportedRegion, List<Register> exitVars, int index, Map<Expression2, String> tempVarMap) {
      this.exitTarget = exitTarget;
      this.exportedRegion = exportedRegion;
      this.exitVars = exitVars;
      this.index = index;
      this.tempVarMap = tempVarMap;
   }
}
