/*
 * A control flow graph for regions whose createBlock goes to createRegion, which throws
 * UnsupportedOperationException, so no region is made on demand through it.
 */
package obrilia;

/**
 * Region container that never creates a region on demand.
 */
class PlaceholderRegionContainer extends ControlFlowGraph {
    final RegionGraphBuilder builder;

    PlaceholderRegionContainer(final RegionGraphBuilder builder) {
        this.builder = builder;
    }

    protected Region createRegion(final int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected GraphNode createBlock(final int id) {
        return createRegion(id);
    }
}
