/*
 * Lists the simple cycles of a directed Graph by depth-first search from every node. The stack
 * holds the current path, and each successor already on it closes a cycle made of the path from
 * that successor onward. Each cycle is rotated to start at its smallest id, and is added only if
 * the result does not already contain an equal Cycle.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class CycleFinder
{
    private final Graph graph;

    public CycleFinder(Graph graph)
    {
        this.graph = graph;
    }

    public List<Cycle> findCycles()
    {
        List<Cycle> result = new ArrayList<>();
        Stack<Integer> stack = new Stack<>();
        for (Node node : graph.allNodes()) {
            stack.push(node.id);
            collectCycles(result, stack);
            stack.pop();
        }
        return result;
    }

    private void collectCycles(List<Cycle> result, Stack<Integer> nodeIds)
    {
        int curNodeId = nodeIds.peek();
        Node node = graph.nodeById(curNodeId);
        for (int successorId : node.successors) {
            if (nodeIds.contains(successorId)) {
                recordCycle(result, nodeIds, successorId);
            }
            else {
                nodeIds.push(successorId);
                collectCycles(result, nodeIds);
                nodeIds.pop();
            }
        }
    }

    /**
     * Example: path [1, 4, 3, 6] with successor 4 gives [4, 3, 6], rotated to [3, 6, 4].
     */
    private void recordCycle(List<Cycle> result, Stack<Integer> nodeIds, int successorId)
    {
        List<Integer> cycleNodes = new ArrayList<>();
        for (int i = nodeIds.indexOf(successorId); i < nodeIds.size(); i++) {
            cycleNodes.add(nodeIds.get(i));
        }
        // rotate so the cycle starts at its smallest node id
        int smallest = Collections.min(cycleNodes);
        while (cycleNodes.get(0) != smallest) {
            cycleNodes.add(cycleNodes.remove(0));
        }
        Cycle cycle = new Cycle(cycleNodes);
        if (!result.contains(cycle)) {
            result.add(cycle);
        }
    }
}
