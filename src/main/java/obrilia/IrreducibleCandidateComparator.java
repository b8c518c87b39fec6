/*
 * Orders IrreducibleCandidate objects ascending by member count, then fromRegion, then toRegion,
 * returning 0 only when all three match; for example a candidate with 3 members sorts before one
 * with 5, whatever their region ids.
 */
package obrilia;

import java.util.Comparator;

class IrreducibleCandidateComparator implements Comparator {
   public int compareSubsets(IrreducibleCandidate a1, IrreducibleCandidate a2) {
      if (a1.members.size() < a2.members.size()) {
         return -1;
      } else if (a1.members.size() > a2.members.size()) {
         return 1;
      } else if (a1.fromRegion < a2.fromRegion) {
         return -1;
      } else if (a1.fromRegion > a2.fromRegion) {
         return 1;
      } else if (a1.toRegion < a2.toRegion) {
         return -1;
      } else {
         return a1.toRegion > a2.toRegion ? 1 : 0;
      }
   }

   @Override
   public int compare(Object o1, Object o2) {
      return this.compareSubsets((IrreducibleCandidate)o1, (IrreducibleCandidate)o2);
   }
}
