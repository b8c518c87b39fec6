package obrilia;

import java.util.BitSet;
import java.util.Map;

/**
 * Holds a pair of bit sets for each graph node, keyed by node id.
 */
public class DataFlowSets
{
	private final Map forwardSets;
	private final Map backwardSets;

	public DataFlowSets(Map forwardSets, Map backwardSets)
	{
		this.forwardSets = forwardSets;
		this.backwardSets = backwardSets;
	}

	public BitSet getForwardSet(GraphNode n)
	{
		return forwardSetOf(n.id);
	}

	public BitSet getBackwardSet(GraphNode n)
	{
		return backwardSetOf(n.id);
	}

	public BitSet forwardSetOf(int id)
	{
		// Every node id asked for must have an entry; with assertions off, a missing id returns
		// null.
		assert forwardSets.containsKey(id);
		return (BitSet) forwardSets.get(id);
	}

	public BitSet backwardSetOf(int id)
	{
		assert backwardSets.containsKey(id);
		return (BitSet) backwardSets.get(id);
	}
}
