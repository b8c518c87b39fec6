/*
 * Control flow graph whose createBlock hands each index to createEntry, which here throws a
 * RuntimeException for any index.
 */
package obrilia;

class DosInterruptResolver extends ControlFlowGraph {
    final GraphBuilder owner;

    DosInterruptResolver(GraphBuilder owner) {
        this.owner = owner;
    }

    protected Block createEntry(int index) {
        throw new RuntimeException();
    }

    @Override
    protected GraphNode createBlock(int index) {
        return createEntry(index);
    }
}
