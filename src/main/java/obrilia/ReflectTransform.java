/*
 * Asks PatternFinder for reflecting edges and removes the source block of the first edge that does
 * not start at the entry block. Every jump in the graph that targets that source is first
 * redirected to the edge's destination. Each run makes at most one change and reports whether it
 * made one.
 */
package obrilia;

import java.util.List;

public class ReflectTransform extends BaseTransform {

    private final ProgramData graph;

    public ReflectTransform(ProgramData graph) {
        this.graph = graph;
    }

    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        PatternFinder finder = new PatternFinder(cfg, graph);
        List<ReflectEdge> edges = finder.findReflectingBlocks();

        for (ReflectEdge edge : edges) {
            // The entry block is never removed, so edges starting there are skipped.
            if (edge.from != cfg.getEntryId()) {
              log("reflect from L" + edge.from + " to L" + edge.to);
              
                redirectEdges(cfg, edge.from, edge.to);
                cfg.removeBlockById(edge.from);

                return true;
            }
        }

        return false;
    }


    public void redirectEdges(ControlFlowGraph<? extends BasicBlock> cfg, int from, int to) {
        for (BasicBlock bb : (List<BasicBlock>) cfg.getBlocks()) {
          BlockHelper.redirectJumps(from, to, bb);
        }
    }
}
