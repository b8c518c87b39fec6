/*
 * Holds a node id and its successor ids; the varargs constructor gathers them into a HashSet, so
 * repeated successors count once.
 */
package obrilia;

import java.util.Set;

public class Node
{
    public final int id;
    public final Set<Integer> successors;

    public Node(int id, Set<Integer> successors)
    {
        this.id = id;
        this.successors = successors;
    }

    public Node(int id, int... successors)
    {
        this(id, FileUtils.setOf(successors));
    }
}
