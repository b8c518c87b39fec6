/*
 * Searches a region graph for shapes a structurer can rewrite: if/else patterns, groups of
 * branches sharing join targets, loops, and subsets lying between a dominator and a postdominator.
 * Each find method scans the graph's blocks, hands each start region to a private collector and
 * returns a fresh list; only the graph is kept between calls. The loop search grows paths step by
 * step under one shared Deadline, and the subset search works on a reduced graph of root regions.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

public class RegionStructureFinder {
   static final Log logger = Log.get(RegionStructureFinder.class);
   private static final boolean debugEnabled = false;
   final ControlFlowGraph graph;

   public RegionStructureFinder(@Nonnull ControlFlowGraph graph) {
      this.graph = Objects.requireNonNull(graph);
   }

   public List findIfElseRegions() {
      List result = new ArrayList();
      Iterator iterator = this.graph.getBlocks().iterator();

      while(true) {
         Region block;
         // Skips non-root regions and regions with fewer than two outgoing edges.
         do {
            do {
               if (!iterator.hasNext()) {
                  this.log("found " + result.size() + " GeneralIfElse: " + result);
                  return result;
               }

               block = (Region)iterator.next();
            } while(block.parent != null);
         } while(block.outgoingEdges.size() < 2);

         this.collectGeneralIfElse(result, block);
      }
   }

   private void log(String msg) {
   }

   private void collectGeneralIfElse(List result, Region startRegion) {
      // Builds one linear chain per outgoing edge, then counts in how many chains each region id
      // occurs; a chain never repeats a region, so a count of two or more means at least two
      // chains reach that region, which makes it a join candidate.
      List startBranches = new ArrayList(startRegion.outgoingEdges);
      List calls = new ArrayList();
      Iterator branchIterator = startBranches.iterator();

      while(branchIterator.hasNext()) {
         Integer e = (Integer)branchIterator.next();
         calls.add(this.collectLinearChain(e));
      }

      ClassUsageTracker regionCounts = new ClassUsageTracker();
      Iterator chainIterator = calls.iterator();

      while(chainIterator.hasNext()) {
         List subBranches = (List)chainIterator.next();
         Iterator regionIterator = subBranches.iterator();

         while(regionIterator.hasNext()) {
            Region region = (Region)regionIterator.next();
            Integer regionId = region.id;
            regionCounts.record(regionId);
         }
      }

      Iterator idIterator = regionCounts.values().iterator();

      while(idIterator.hasNext()) {
         Integer value = (Integer)idIterator.next();
         int joinRegionId = value;
         // For start S with edges to A and B, chains [A, J] and [B, J] give J a count of 2, so J
         // becomes the join with branches [A] and [B].
         if (regionCounts.count(joinRegionId) >= 2) {
            Set branches = new HashSet();
            boolean hasComplicatedBranch = false;
            Iterator chains = calls.iterator();

            while(chains.hasNext()) {
               List bb = (List)chains.next();
               // A chain that begins at the join adds no branch, and a chain that never reaches
               // the join makes collectBranch return null and is left out.
               if (((Region)bb.get(0)).id != joinRegionId) {
                  IfElseBranch branch = this.collectBranch(bb, joinRegionId);
                  if (branch != null) {
                     branches.add(branch);
                     if (!branch.isSimple()) {
                        hasComplicatedBranch = true;
                     }
                  }
               }
            }

            // When the join is the start itself and every branch is simple, the start's entry is
            // asked to intercept the exit blocks of all branch regions; if interceptCallers
            // returns, the next line throws.
            if (joinRegionId == startRegion.id && !hasComplicatedBranch) {
               Set joinBlocks = new HashSet();
               Iterator branchSetIterator = branches.iterator();

               while(branchSetIterator.hasNext()) {
                  IfElseBranch br = (IfElseBranch)branchSetIterator.next();
                  Iterator branchRegionIterator = br.regions.iterator();

                  while(branchRegionIterator.hasNext()) {
                     int x = (Integer)branchRegionIterator.next();
                     Region join = (Region)this.graph.getBlock(x);
                     joinBlocks.add(join.getExitBlock().id);
                  }
               }

               startRegion.getEntry().interceptCallers(joinBlocks);
               throw new RuntimeException("Not reached");
            } else if (joinRegionId != startRegion.id) {
               result.add(new GeneralIfElse(this, startRegion.id, joinRegionId, branches));
            }
         }
      }
   }

   /**
    * Returns the region ids before the first occurrence of needle, plus those of them with more
    * than one outgoing id, or null when needle is absent.
    */
   private IfElseBranch collectBranch(List blocks, int needle) {
      List regions = new ArrayList();
      List calls = new ArrayList();
      Iterator iterator = blocks.iterator();

      while(iterator.hasNext()) {
         Region block = (Region)iterator.next();
         if (block.id == needle) {
            return new IfElseBranch(regions, calls);
         }

         regions.add(block.id);
         if (block.outgoing.size() > 1) {
            calls.add(block.id);
         }
      }

      return null;
   }

   /**
    * Grows paths from startRegion one region per step until maxLength steps have run or no path
    * can grow; with maxLength 3, expandStep runs three times and can close loops of one, two or
    * three regions. The deadline is checked after every step.
    */
   private void expandLoops(Deadline deadline, List result, int startRegion, int maxLength) {
      List candidates = new ArrayList();
      LinkedHashSet initialCandidate = new LinkedHashSet();
      initialCandidate.add(startRegion);
      candidates.add(initialCandidate);
      int finishedAt = 1;

      while(!candidates.isEmpty()) {
         candidates = this.expandStep(candidates, result);
         deadline.checkDeadline();
         if (finishedAt >= maxLength) {
            break;
         }

         ++finishedAt;
      }
   }

   /**
    * Each id in a path's last region's incoming set either closes a cycle, handed to recordLoop,
    * or yields a longer path for the next step; a path whose last region has no incoming ids is
    * dropped. LinkedHashSet keeps insertion order, so the last element is the newest region.
    */
   private List expandStep(List candidates, List result) {
      List children = new ArrayList();
      Iterator candidateIterator = candidates.iterator();

      nextCandidate:
      while(candidateIterator.hasNext()) {
         LinkedHashSet candidate = (LinkedHashSet)candidateIterator.next();
         int lastId = this.lastElement(candidate);
         Region last = (Region)this.graph.getBlock(lastId);
         if (!last.incoming.isEmpty()) {
            Iterator successorIterator = last.incoming.iterator();

            while(true) {
               while(true) {
                  if (!successorIterator.hasNext()) {
                     continue nextCandidate;
                  }

                  Integer e = (Integer)successorIterator.next();
                  int id = e;
                  if (candidate.contains(id)) {
                     this.recordLoop(candidate, id, result);
                  } else {
                     LinkedHashSet child = new LinkedHashSet(candidate);
                     child.add(id);
                     children.add(child);
                  }
               }
            }
         }
      }

      return children;
   }

   private void recordLoop(LinkedHashSet candidate, int startRegion, List result) {
      List candidateList = new ArrayList(candidate);
      int startFrom = candidateList.lastIndexOf(startRegion);
      assert startFrom != -1;

      // Only cycles returning to the path's first region are kept; since a path has no duplicates,
      // startFrom 0 makes the sublist the whole path.
      if (startFrom == 0) {
         SortedSet regionIds = new TreeSet(candidateList.subList(startFrom, candidateList.size()));
         assert !regionIds.isEmpty();
         GeneralLoop loop = new GeneralLoop(this, regionIds);
         // The same region set can be reached from each of its members; contains, through
         // GeneralLoop's equals, keeps one copy.
         if (!result.contains(loop)) {
            result.add(loop);
         }
      }
   }

   private int lastElement(Set ids) {
      assert !ids.isEmpty();

      int result = -1;

      Integer id;
      // A Set has no direct last element, so the whole set is walked; -1 only serves the assertion
      // below.
      for(Iterator iterator = ids.iterator(); iterator.hasNext(); result = id) {
         id = (Integer)iterator.next();
      }

      assert result != -1;

      return result;
   }

   public List findGeneralUnstructuredSubsets() {
      // Dominators are computed on a graph holding only root regions.
      ControlFlowGraph fakeGraph = this.buildReducedGraph();
      DominatorTree postdominators = new DominatorTree(fakeGraph);
      postdominators.compute();
      List result = new ArrayList();
      Iterator originIterator = this.graph.getBlocks().iterator();

      while(true) {
         Region origin;
         int from;
         do {
            if (!originIterator.hasNext()) {
               this.log("found " + result.size() + " GeneralUnstructredSubsets: " + result);
               return result;
            }

            origin = (Region)originIterator.next();
         } while(origin.parent != null);

         from = origin.getId();
         Iterator targetIterator = this.graph.getBlocks().iterator();

         // Every ordered pair of distinct root regions is tried, quadratic in their count; a pair
         // qualifies when from dominates to and to postdominates from, and findRegion may still
         // reject it with null.
         while (targetIterator.hasNext()) {
            Region target = (Region)targetIterator.next();
            if (target.parent == null && origin != target) {
               int to = target.getId();
               if (postdominators.getDominators(to).contains(from)
                  && postdominators.getPostDominators(from).contains(to)) {
                  Set region = postdominators.findRegion(from, to);
                  if (region != null) {
                     result.add(new IrreducibleCandidate(from, to, new TreeSet(region)));
                  }
               }
            }
         }
      }
   }

   /**
    * The same Region objects, not copies, go into a ThrowingGraph together with the original entry
    * and exit ids.
    */
   private ControlFlowGraph buildReducedGraph() {
      ControlFlowGraph fakeGraph = new ThrowingGraph(this);

      for(Iterator iterator = this.graph.getBlocks().iterator(); iterator.hasNext(); ) {
         Region source = (Region)iterator.next();
         if (source.isRoot()) {
            fakeGraph.addBlock(source);
         }
      }

      fakeGraph.setEntryId(this.graph.getEntryId());
      fakeGraph.setExitId(this.graph.getExitId());
      return fakeGraph;
   }

   public List findComplexIfElse() {
      List result = new ArrayList();
      Iterator iterator = this.graph.getBlocks().iterator();

      while(true) {
         Region block;
         do {
            do {
               if (!iterator.hasNext()) {
                  this.log("found " + result.size() + " ComplexIfElse: " + result);
                  return result;
               }

               block = (Region)iterator.next();
            } while(!block.isRoot());
         } while(block.outgoingEdges.size() < 2);

         this.collectComplexIfElse(result, block);
      }
   }

   private void collectComplexIfElse(List results, Region startRegion) {
      List startBranches = new ArrayList(startRegion.outgoingEdges);
      Map map = new HashMap();
      Iterator iterator = startBranches.iterator();

      while(iterator.hasNext()) {
         Integer e = (Integer)iterator.next();
         int ifBlockId = e;
         Region ifBlock = (Region)this.graph.getBlock(ifBlockId);
         assert ifBlock.isRoot();

         // getOutgoingEdges returns a fresh sorted copy, and sets with equal members are equal
         // keys, so successors with the same edge ids share one group.
         SortedSet endBlocks = ifBlock.getOutgoingEdges();
         if (endBlocks.size() >= 2) {
            if (!map.containsKey(endBlocks)) {
               map.put(endBlocks, new ArrayList());
            }

            ((List)map.get(endBlocks)).add(ifBlock.id);
         }
      }

      iterator = map.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         // For S with edges to A, B and C, where A and B both have edges {J, K} and C has only one
         // edge, one ComplexIfElse results for [A, B] with joins {J, K}; a group of one is
         // dropped.
         if (((List)entry.getValue()).size() > 1) {
            results.add(new ComplexIfElse(this, startRegion.id, (List)entry.getValue(), (Set)entry.getKey()));
         }
      }
   }

   /**
    * True only if the exit block of startId has a branch to the entry block of endId whose
    * condition is a FakeEdge; a plain branch to it does not count.
    */
   boolean hasEdgeToJoin(int startId, int endId) {
      BasicBlock startBlock = ((Region)this.graph.getBlock(startId)).getExitBlock();
      BasicBlock endBlock = ((Region)this.graph.getBlock(endId)).getEntryBlock();
      Iterator iterator = startBlock.branches.iterator();

      Branch branch;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         branch = (Branch)iterator.next();
      } while(branch.getTarget() != endBlock.id || !(branch.getCondition() instanceof FakeEdge));

      return true;
   }

   /**
    * Follows the single incoming id from call while a region has exactly one; a region with zero
    * or several is still included, and a repeated region ends the walk, so A whose only incoming
    * id is B, with B having two, gives [A, B].
    */
   private List collectLinearChain(int call) {
      int curRegion = call;
      List result = new ArrayList();

      while(true) {
         Region block = (Region)this.graph.getBlock(curRegion);
         assert block.isRoot();

         if (result.contains(block)) {
            break;
         }

         result.add(block);
         if (block.incoming.size() != 1) {
            break;
         }

         curRegion = (Integer)block.incoming.first();
      }

      return result;
   }

   public List findGeneralLoops(int maxDepth) {
      // One Deadline covers the searches from all start regions, and unlike the other finders this
      // one starts from every region, root or not.
      Deadline deadline = new Deadline(15, "finding loops");
      List result = new ArrayList();
      Iterator iterator = this.graph.getBlocks().iterator();

      Region block;
      while(iterator.hasNext()) {
         block = (Region)iterator.next();
         this.expandLoops(deadline, result, block.getId(), maxDepth);
      }

      this.log("found " + result.size() + " GeneralLoops: " + result);
      return result;
   }
}
