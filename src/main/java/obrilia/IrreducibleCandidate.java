package obrilia;

import java.util.SortedSet;

/**
 * Regions that no structured form covers: fromRegion and toRegion bound them, members are the ids
 * of the regions between the two.
 */
public class IrreducibleCandidate {
   public final int fromRegion;
   public final int toRegion;
   public final SortedSet members;

   public IrreducibleCandidate(int fromRegion, int toRegion, SortedSet members) {
      this.fromRegion = fromRegion;
      this.toRegion = toRegion;
      this.members = members;
   }

   @Override
   public String toString() {
      return "IrreducibleCandidate{from=" + fromRegion + ", to=" + toRegion + ", members=" + members + '}';
   }
}
