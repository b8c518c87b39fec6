/*
 * Analyzes a set of region ids that forms a loop in the finder's region graph. The constructor
 * first scans each region's edges to find which regions are entered from, or lead to, regions
 * outside the set. It then builds one loop item per region and finally derives a loop type. Item
 * building runs before classification and may add ids to regionsWithIncoming, which can turn the
 * result into MultipleEntryBlocks. buildChain walks the set from one region to give the chain
 * order kept in entryChain, and equality and hashing use only the set of ids.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A loop given by a chain of regions. It records the edges that enter and leave the chain and classifies the shape of the loop.
 * <ul>
 * <li><b>InfiniteLoop</b>: no region of the chain has an edge leaving the loop.
 * <li><b>JumpsInChain</b>: the regions cannot be walked as one chain starting at the entry region.
 * <li><b>MultipleEntryBlocks</b>: more than one region is reached from outside the loop.
 * <li><b>MultipleExitTargetsInOneBlock</b>: the loop leaves to several targets and one region jumps to more than one of them.
 * <li><b>MultipleExitTargets</b>: the loop leaves to several targets, each region to at most one of them.
 * <li><b>Linear</b>: all other loops.
 * </ul>
 */
public class GeneralLoop {
    /**
     * Region ids of the loop. As a sorted set it iterates by ascending id, so the walk order is
     * kept separately in entryChain. The set is stored as passed in.
     */
    public final SortedSet<Integer> chain;
    private LoopType loopType;
    /**
     * Regions of the chain that are reached from outside the loop.
     */
    public final SortedSet<Integer> regionsWithIncoming;
    /**
     * Chain regions that have an id outside the chain in their incoming set; analyze treats those
     * ids as exit targets of the loop.
     */
    public final SortedSet<Integer> regionsWithOutgoing;
    /**
     * Ids outside the chain that appear in the outgoing sets of chain regions, plus the marker
     * value added for the graph's entry region unless the chain holds it.
     */
    public final SortedSet<Integer> incomingSources;
    /**
     * Ids outside the chain that chain regions lead to; findExitRegion and the multiple-exit
     * checks in classify count these.
     */
    public final SortedSet<Integer> outgoingTargets;
    /**
     * The regions of the loop in chain order, starting at the entry region; null if no such chain exists.
     */
    private List<Integer> entryChain;
    /**
     * One item per chain region in walk order; null when the loop does not have exactly one entry
     * region or the walk fails.
     */
    private List<LoopItem> loopItems;
    /**
     * Stays -2 when buildLoopItems returns before choosing, is -1 when no exit region could be
     * chosen, and otherwise holds the id findExitRegion picked.
     */
    private int exitRegion = -2;
    final RegionStructureFinder finder;

    public GeneralLoop(final RegionStructureFinder finder, final SortedSet<Integer> chain) {
        this.finder = finder;
        regionsWithIncoming = new TreeSet<>();
        regionsWithOutgoing = new TreeSet<>();
        incomingSources = new TreeSet<>();
        outgoingTargets = new TreeSet<>();
        this.chain = chain;
        // All analysis happens here, so every field is set once the constructor returns.
        analyze();
    }

    private void analyze() {
        for (final int regionId : chain) {
            final Region region = (Region) finder.graph.getBlock(regionId);
            // Ids in the incoming set are used as the region's successors: each one outside the
            // chain marks an exit of the loop.
            for (final int sourceId : (SortedSet<Integer>) region.incoming) {
                if (!chain.contains(sourceId)) {
                    regionsWithOutgoing.add(region.id);
                    outgoingTargets.add(sourceId);
                }
            }
            // Copied so that adding the marker below leaves the region's own set unchanged; ids
            // here that lie outside the chain mark where the loop is entered.
            final SortedSet<Integer> outgoing = new TreeSet<>(region.outgoing);
            // the entry region of the graph also counts as reached from outside
            if (regionId == finder.graph.getEntryId()) {
                outgoing.add(9999);
            }
            for (final int targetId : outgoing) {
                if (!chain.contains(targetId)) {
                    regionsWithIncoming.add(region.id);
                    incomingSources.add(targetId);
                }
            }
        }
        // Order matters: buildLoopItems may add ids to regionsWithIncoming, and classify reads
        // that set afterwards.
        loopItems = buildLoopItems();
        loopType = classify();
    }

    private List<LoopItem> buildLoopItems() {
        // Items are built only for a loop with exactly one entry region; otherwise loopItems stays
        // null and exitRegion keeps -2.
        if (regionsWithIncoming.size() != 1) {
            return null;
        }
        final int entry = regionsWithIncoming.first();
        // Sets the field. The local exitRegion declared inside the loop below shadows it, so the
        // field is always read as this.exitRegion.
        exitRegion = findExitRegion(outgoingTargets, entry);
        final List<LoopItem> items = new ArrayList<>();
        int current = entry;
        // Walks one region per step along its single successor inside the chain until every chain
        // region has an item, and returns null as soon as a region breaks the pattern.
        while (items.size() != chain.size()) {
            int next = -1;
            final Region region = (Region) finder.graph.getBlock(current);
            int startRegion = -1;
            int exitRegion = -1;
            boolean exitFinal = false;
            // Each successor is sorted into one of four cases: a back edge to the entry, an edge
            // to the loop's exit region, a detour through one outside region that itself leads to
            // the entry or exit, or the next chain region.
            for (final int nextId : (SortedSet<Integer>) region.incoming) {
                final boolean exitToFinal = finder.hasEdgeToJoin(region.id, nextId);
                if (nextId == entry) {
                    startRegion = nextId;
                } else if (this.exitRegion != -1 && nextId == this.exitRegion) {
                    exitRegion = nextId;
                    exitFinal = exitToFinal;
                } else if (!chain.contains(nextId)) {
                    // An outside successor is accepted only when the region getSinglePredecessor
                    // returns for it is the entry or the exit region; any other outside target
                    // makes the loop unusable as items.
                    final Region dereferenced = (Region) finder.graph.getSinglePredecessor(nextId);
                    if (dereferenced == null) {
                        RegionStructureFinder.logger
                                .warn("The region " + region + " has an edge to region " + nextId + " which should deference but doesn't.");
                        return null;
                    } else if (dereferenced.id == entry) {
                        startRegion = nextId;
                    } else if (this.exitRegion != -1 && dereferenced.id == this.exitRegion) {
                        exitRegion = nextId;
                        exitFinal = exitToFinal;
                    } else {
                        RegionStructureFinder.logger.warn(
                                "If chain has size one it should be possible to create a new block afterwards and move the other jumps to this block. See testProblemOf64BitHexdump.");
                        return null;
                    }
                } else {
                    if (next == -1) {
                        next = nextId;
                    } else {
                        // more than one successor inside the chain
                        return null;
                    }
                }
            }
            // For the last region, or when hasEdgeToJoin reported the exit edge, an exit through
            // an intermediate region shared with other regions is still accepted.
            final boolean lastItem = items.size() + 1 == chain.size();
            if (hasMultipleIncoming(current, startRegion)) {
                // The shared intermediate is recorded as an extra entry, so classify reports
                // MultipleEntryBlocks unless an earlier check applies.
                regionsWithIncoming.add(startRegion);
                return null;
            } else if (!lastItem && !exitFinal && hasMultipleIncoming(current, exitRegion)) {
                regionsWithIncoming.add(exitRegion);
                return null;
            } else {
                // An intermediate id is stored only for detours; a direct edge to the entry or to
                // the loop's exit region is stored as -1.
                items.add(new LoopItem(this, current, exitRegion != -1, exitRegion == this.exitRegion ? -1 : exitRegion,
                        startRegion != -1, startRegion == entry ? -1 : startRegion));
            }
            current = next;
        }
        return items;
    }

    /**
     * True only for an intermediate region outside the chain, other than the exit region, whose
     * outgoing set has more than one id; that set is expected to contain current. For example, an
     * intermediate with outgoing {3, 7} reached from region 3 gives true.
     */
    private boolean hasMultipleIncoming(final int current, final int toRegion) {
        if (toRegion != -1 && !chain.contains(toRegion) && toRegion != this.exitRegion) {
            final SortedSet<Integer> regions = ((Region) finder.graph.getBlock(toRegion)).outgoing;
            assert regions.contains(current);
            if (regions.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * With one exit target, that target is the exit region. With several, the exit region is the
     * region shared as single predecessor by all targets, leaving out targets whose single
     * predecessor is the entry. Example: for targets {5, 6, 7} where 7's single predecessor is the
     * entry, bigCount drops to 2, so a region counted for both 5 and 6 is returned. A shared
     * region that is itself a target may come out one short, which the bigCount - 1 test allows.
     */
    private int findExitRegion(final SortedSet<Integer> outgoingTargets, final int entry) {
        if (outgoingTargets.isEmpty()) {
            return -1;
        }
        assert !outgoingTargets.contains(entry);
        if (outgoingTargets.size() == 1) {
            return outgoingTargets.first();
        } else {
            // look for a region that is the single predecessor of all exit targets (not counting those leading back to the entry)
            int bigCount = outgoingTargets.size();
            final ClassUsageTracker classTracker = new ClassUsageTracker();
            for (final int targetRegion : outgoingTargets) {
                final Region dereferenced = (Region) finder.graph.getSinglePredecessor(targetRegion);
                // Targets without a single predecessor are skipped but still count toward
                // bigCount, so they make a match harder.
                if (dereferenced == null) {
                    continue;
                } else if (dereferenced.id == entry) {
                    --bigCount;
                } else {
                    classTracker.record(dereferenced.id);
                }
            }
            // The first matching id in the tracker's iteration order wins; -1 means no common exit
            // region was found.
            for (final int targetRegion : (Set<Integer>) classTracker.values()) {
                final int classCount = classTracker.count(targetRegion);
                if (classCount == bigCount || classCount == bigCount - 1 && outgoingTargets.contains(targetRegion)) {
                    return targetRegion;
                }
            }
            return -1;
        }
    }

    public LoopType getLoopType() {
        return loopType;
    }

    public List<LoopItem> getLoopItems() {
        return loopItems;
    }

    public int getExitRegion() {
        return exitRegion;
    }

    /**
     * The checks are ordered: an empty regionsWithOutgoing gives InfiniteLoop even when the chain
     * walk would fail, and JumpsInChain wins over MultipleEntryBlocks. Multiple exit targets are
     * reported only for chains of more than one region.
     */
    private LoopType classify() {
        // Regions outside the chain may be marked as extra entries; the chain is walked from the
        // first entry region that belongs to the chain.
        int entry = regionsWithIncoming.first();
        for (final int regionId : regionsWithIncoming) {
            if (chain.contains(regionId)) {
                entry = regionId;
                break;
            }
        }
        // Filled before the InfiniteLoop return so that getEntryChain also has a value for
        // infinite loops.
        entryChain = buildChain(entry);
        if (regionsWithOutgoing.isEmpty()) {
            return LoopType.InfiniteLoop;
        }
        entryChain = buildChain(entry);
        if (entryChain == null) {
            return LoopType.JumpsInChain;
        }
        if (regionsWithIncoming.size() != 1) {
            return LoopType.MultipleEntryBlocks;
        }
        if (outgoingTargets.size() != 1 && chain.size() > 1) {
            if (hasRegionWithManyExits()) {
                return LoopType.MultipleExitTargetsInOneBlock;
            } else {
                return LoopType.MultipleExitTargets;
            }
        }
        return LoopType.Linear;
    }

    /**
     * True when some chain region has two or more distinct exit targets in its incoming set.
     */
    private boolean hasRegionWithManyExits() {
        for (final int regionId : chain) {
            final Set<Integer> calls = new HashSet<>();
            for (final int incomingId : (SortedSet<Integer>) ((Region) finder.graph.getBlock(regionId)).incoming) {
                if (outgoingTargets.contains(incomingId)) {
                    calls.add(incomingId);
                }
            }
            if (calls.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public List<Integer> getEntryChain() {
        return entryChain;
    }

    /**
     * Starting at start, follows the one successor each region has inside the chain, handles an
     * edge back to start separately, and returns the visit order. Returns null if a region has two
     * successors in the chain or if the last region does not lead back to start. Example: chain
     * {1, 2, 3} with edges 1 to 2, 2 to 3 and 3 to 1, walked from 1, gives [1, 2, 3].
     */
    private List<Integer> buildChain(final int start) {
        final List<Integer> result = new ArrayList<>();
        int current = start;
        while (result.size() != chain.size()) {
            assert !result.contains(current);
            result.add(current);
            int next = -1;
            final Region region = (Region) finder.graph.getBlock(current);
            boolean foundStart = false;
            for (final Iterator<Integer> node = region.incoming.iterator(); node.hasNext(); ) {
                final int p = (Integer) node.next();
                if (p == start) {
                    foundStart = true;
                } else if (chain.contains(p)) {
                    if (next == -1) {
                        next = p;
                    } else {
                        // more than one successor inside the chain
                        if (RegionStructureFinder.logger.isDebugEnabled()) {
                        }
                        return null;
                    }
                }
            }
            // A region with no other successor inside the chain is required to lead back to start.
            if (next == -1) {
                assert foundStart : "chain is " + chain + " start is " + start + " region.calls is " + region.incoming;
                next = start;
            }
            if (result.size() == chain.size() && !foundStart) {
                // the last region has to lead back to the start
                if (RegionStructureFinder.logger.isDebugEnabled()) {
                }
                return null;
            }
            current = next;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GeneralLoop{");
        sb.append("chain=").append(chain);
        sb.append(", loopType=").append(loopType);
        sb.append(", regionsWithIncoming=").append(regionsWithIncoming);
        sb.append(", regionsWithOutgoing=").append(regionsWithOutgoing);
        sb.append(", incomingSources=").append(incomingSources);
        sb.append(", outgoingTargets=").append(outgoingTargets);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final GeneralLoop that = (GeneralLoop) o;

        // Two loops with the same chain are equal whatever their finder or computed fields.
        return chain != null ? chain.equals(that.chain) : that.chain == null;
    }

    @Override
    public int hashCode() {
        return chain != null ? chain.hashCode() : 0;
    }
}
