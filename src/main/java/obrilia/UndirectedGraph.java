/*
 * Undirected graph over integer ids stored as symmetric adjacency sets: addEdge records each edge
 * both ways and rejects self-loops, which the search assertions rely on. areConnected walks
 * outward from u until it sees v. findPath reruns a depth-limited search with a growing limit, so
 * its first result has the fewest nodes; it returns null once a round makes no more calls than the
 * one before.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public class UndirectedGraph
{
    private final Map<Integer, Set<Integer>> adjacency = new HashMap<>();

    public void addEdge(int u, int v)
    {
        if (u == v) {
            throw new RuntimeException("Can not add a looping edging for node " + u + ".");
        }
        addArc(u, v);
        addArc(v, u);
    }

    private void addArc(int fromU, int toV)
    {
        if (!adjacency.containsKey(fromU)) {
            adjacency.put(fromU, new HashSet<>());
        }
        Set<Integer> successors = adjacency.get(fromU);
        successors.add(toV);
    }

    public boolean areConnected(int u, int v)
    {
        if (u == v) {
            throw new RuntimeException("areConnected must be called with different nodes.");
        }
        Set<Integer> alreadyVisited = new HashSet<>();
        Set<Integer> willVisitNext = new HashSet<>(Arrays.asList(u));
        while (!willVisitNext.isEmpty()) {
            int current = willVisitNext.iterator().next();
            willVisitNext.remove(current);
            alreadyVisited.add(current);
            // Ids with no edges have no adjacency entry, so such a u reaches nothing and the
            // result is false.
            if (adjacency.containsKey(current)) {
                Set<Integer> successors = adjacency.get(current);
                assert !successors.contains(current);
                for (int successor : successors) {
                    if (successor == v) {
                        return true;
                    }
                    else if (!alreadyVisited.contains(successor)) {
                        willVisitNext.add(successor);
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    public List<Integer> findPath(int u, int v)
    {
        if (u == v) {
            throw new RuntimeException("getPath must be called with different nodes.");
        }
        // -1 never equals a real call count, so the first round cannot end the search.
        int lastTraversed = -1;
        for (int lengthLimit = 1; ; lengthLimit += 1) {
            Stack<Integer> openNodes = new Stack<>();
            openNodes.push(u);
            AtomicInteger traversed = new AtomicInteger();
            List<Integer> result = searchPath(u, v, openNodes, lengthLimit, traversed);
            if (result != null) {
                return result;
            }
            // A u without edges makes one call per round, so the second round returns null.
            if (traversed.get() == lastTraversed) {
                return null;
            }
            lastTraversed = traversed.get();
        }
    }

    /**
     * lengthLimit counts nodes still allowed and is checked before the target test, so a path of k
     * nodes is found only at limit k. With edges 1-2 and 2-3, limits 1 and 2 fail and limit 3
     * returns [1, 2, 3].
     */
    @Nullable
    private List<Integer> searchPath(int u, int v, Stack<Integer> openNodes, int lengthLimit, AtomicInteger traversed)
    {
        traversed.incrementAndGet();
        if (lengthLimit == 0) {
            return null;
        }
        if (u == v) {
            return new ArrayList<>(openNodes);
        }
        if (!adjacency.containsKey(u)) {
            return null;
        }
        Set<Integer> successors = adjacency.get(u);
        assert !successors.contains(u);
        for (int successor : successors) {
            // Skipping nodes already on the path keeps paths simple and the recursion finite.
            if (!openNodes.contains(successor)) {
                openNodes.push(successor);
                List<Integer> result = searchPath(successor, v, openNodes, lengthLimit - 1, traversed);
                if (result != null) {
                    return result;
                }
                openNodes.pop();
            }
        }
        return null;
    }
}
