/*
 * Describes an if/else found by RegionStructureFinder: a start region, a join region and a set of
 * IfElseBranch objects, each listing the region ids on one path between them. The constructor
 * keeps a copy of the start region's incoming ids, and the query methods fold over the branches to
 * say whether all are simple and which region ids they cover.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class GeneralIfElse {
   public final int startRegionId;
   public final int joinRegionId;
   public final Set branches;
   private final List calls;
   final RegionStructureFinder owner;

   public GeneralIfElse(RegionStructureFinder owner, int startRegionId, int joinRegionId, Set branches) {
      this.owner = owner;
      this.startRegionId = startRegionId;
      this.joinRegionId = joinRegionId;
      this.branches = branches;
      // At least one branch and a join distinct from the start are required; both checks run only
      // with assertions enabled.
      assert !branches.isEmpty();

      assert startRegionId != joinRegionId;
      // A start id of -42 skips the graph lookup, so calls stays null.
      if (startRegionId == -42) {
         this.calls = null;
      } else {
         // When the join id is not among these copied ids, at least two branches are required.
         this.calls = new ArrayList(((Region)owner.graph.getBlock(startRegionId)).incoming);
         if (!this.isJoinInCalls()) {
            assert branches.size() >= 2 : this;
         }
      }
   }

   public boolean isFullyStructured() {
      Iterator iterator = this.branches.iterator();

      while(iterator.hasNext()) {
         IfElseBranch branch = (IfElseBranch)iterator.next();
         if (!branch.isSimple()) {
            return false;
         }
      }

      return true;
   }

   public boolean isJoinInCalls() {
      return this.calls.contains(this.joinRegionId);
   }

   /**
    * A set union, so a region on several branches, or equal to the start or join, appears once.
    */
   public Set getAllRegionIds() {
      Set collected = new HashSet();
      collected.add(this.startRegionId);
      collected.add(this.joinRegionId);
      Iterator iterator = this.branches.iterator();

      while(iterator.hasNext()) {
         IfElseBranch branch = (IfElseBranch)iterator.next();
         collected.addAll(branch.regions);
      }

      return collected;
   }

   @Override
   public String toString() {
      return "GeneralIfElse{startRegionId="
         + this.startRegionId
         + ", joinRegionId="
         + this.joinRegionId
         + ", branches="
         + this.branches
         + ", calls="
         + this.calls
         + '}';
   }

   public Set getBranchCallRegions() {
      Set regions = new HashSet();
      Iterator iterator = this.branches.iterator();

      while(iterator.hasNext()) {
         IfElseBranch r = (IfElseBranch)iterator.next();
         regions.addAll(r.regionsWithExtraIncoming);
      }

      return regions;
   }

   public Set getBranchRegionIds() {
      Set regions = new HashSet();
      Iterator iterator = this.branches.iterator();

      while(iterator.hasNext()) {
         IfElseBranch r = (IfElseBranch)iterator.next();
         // Valid only once every branch is simple; the assertion checks this when enabled.
         assert r.isSimple();
         regions.addAll(r.regions);
      }

      return regions;
   }
}
