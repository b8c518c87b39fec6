/*
 * Directed graph held as a map from node id to Node, filled once at construction; duplicate ids
 * and unknown lookups are checked only by assertions, so with them off a later node replaces an
 * earlier one and nodeById returns null.
 */
package obrilia;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Graph
{
    private final Map<Integer, Node> nodes = new HashMap<>();

    public Graph(Node... nodes)
    {
        this(FileUtils.listOf(nodes));
    }

    public Graph(List<Node> nodes)
    {
        for (Node node : nodes) {
            assert !this.nodes.containsKey(node.id);
            this.nodes.put(node.id, node);
        }
    }

    public Collection<Node> allNodes()
    {
        return nodes.values();
    }

    public Node nodeById(int nodeId)
    {
        Node result = nodes.get(nodeId);
        assert result != null;
        return result;
    }
}
