package obrilia;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class MultiRegion extends Region {
    final List regionIds;

    /**
     * @param successors   the regions that this region can route to.
     * @param graph        The graph this region belongs to.
     * @param codeSource   The code structure this region represents.
     * @param calledRegion the ids of the regions joined in this region
     */
    public MultiRegion(final SortedSet successors, final ControlFlowGraph graph, final ControlFlowGraph codeSource, final int... calledRegion) {
        super(successors, graph, codeSource);
        this.regionIds = FileUtils.listOf(calledRegion);
    }

    @Override
    public SingleBlockRegion getEntry() {
        // The entry comes from the first joined region and the exit from the last, so regionIds
        // must not be empty.
        return ((Region) regionGraph.getBlock(((Integer) regionIds.get(0)).intValue())).getEntry();
    }

    @Override
    public SingleBlockRegion getExit() {
        return ((Region) regionGraph.getBlock(((Integer) regionIds.get(regionIds.size() - 1)).intValue())).getExit();
    }

    @Override
    protected String describeFields() {
        return "regionIds=" + regionIds;
    }

    /**
     * Incomplete when any joined region is incomplete.
     */
    @Override
    public boolean isIncomplete() {
        for (final Iterator region = regionIds.iterator(); region.hasNext(); ) {
            final int id = ((Integer) region.next()).intValue();
            final Region actualRegion = (Region) regionGraph.getBlock(id);
            if (actualRegion.isIncomplete()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsRegion(final int regionId) {
        for (final Iterator it = regionIds.iterator(); it.hasNext(); ) {
            final int id = ((Integer) it.next()).intValue();
            final Region actualRegion = (Region) regionGraph.getBlock(id);
            if (actualRegion.containsRegion(regionId)) {
                return true;
            }
        }
        return false;
    }

    public List<Integer> getRegionIds() {
        return regionIds;
    }
}
