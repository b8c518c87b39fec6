/*
 * Holds one match from RegionStructureFinder.collectComplexIfElse: a start region, the if regions
 * it branches to that share exactly the same outgoing edge set, and that shared set as the join
 * region ids. The list and set are stored as passed, not copied.
 */
package obrilia;

import java.util.List;
import java.util.Set;

public class ComplexIfElse {
   public final int startRegion;
   public final List ifBlockRegionIds;
   public final Set joinRegionIds;
   final RegionStructureFinder owner;

   public ComplexIfElse(RegionStructureFinder owner, int startRegion, List ifBlockRegionIds, Set joinRegionIds) {
      this.owner = owner;
      this.startRegion = startRegion;
      this.ifBlockRegionIds = ifBlockRegionIds;
      this.joinRegionIds = joinRegionIds;
   }

   @Override
   public String toString() {
      return "ComplexIfElse{startRegion="
         + this.startRegion
         + ", ifBlockRegionIds="
         + this.ifBlockRegionIds
         + ", joinRegionIds="
         + this.joinRegionIds
         + '}';
   }
}
