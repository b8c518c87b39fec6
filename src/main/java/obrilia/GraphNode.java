package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A node of a ControlFlowGraph: a block or a region, known by its id. incoming holds the ids of the
 * nodes this one passes control to ("calls"), outgoing the ids of the nodes that pass control to
 * it ("called"). Nodes sort by id unless a subclass orders them otherwise.
 */
public abstract class GraphNode implements Comparable {
	public final int id;
	public final SortedSet<Integer> incoming = new TreeSet<>();
	public final SortedSet<Integer> outgoing = new TreeSet<>();
	/** The same two sets under the other names that callers read them by. */
	public final SortedSet<Integer> successors = incoming, incomingEdges = incoming;
	public final SortedSet<Integer> callers = outgoing, predecessors = outgoing, incomingSources = outgoing;

	protected GraphNode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Checks the node's invariants before its edges are used. */
	public abstract void reset();

	/** Runs once the edges of every node in the graph are known. */
	public abstract void process(ControlFlowGraph graph);

	/** The ids of the nodes this one passes control to. */
	public abstract SortedSet getDependencies();

	public abstract void printBody(CodeWriter writer, ControlFlowGraph graph);

	public abstract void printFooter(CodeWriter writer, ControlFlowGraph graph);

	/** Prints the label that jumps to this node name. */
	public void printHeader(CodeWriter writer, int entryId, int exitId) {
		writer.println(0, "L" + id + ":");
	}

	/** Prints what a trace shows before the node's lines; here only its header. */
	protected void printDetails(CodeWriter writer, int entryId, int exitId) {
		printHeader(writer, entryId, exitId);
	}

	public boolean isUnreachable() {
		return false;
	}

	public boolean isReachable() {
		return !isUnreachable();
	}

	/** Whether the node may start a graph. */
	public boolean isValid() {
		return !isUnreachable();
	}

	public int compare(GraphNode that) {
		return Integer.compare(id, that.id);
	}

	@Override
	public int compareTo(Object that) {
		return compare((GraphNode) that);
	}
}
