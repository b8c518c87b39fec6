package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * The definitions and uses of one register over a graph, in the order the analysis met them. In
 * SSA form a register has a single definition.
 */
public class ReachingDefinition implements Comparable {
	public final Register variable;
	/** Whether a return statement returns the register itself. */
	public boolean used;
	/** Position of the first definition among all definitions of the graph; orders the definitions. */
	int order;
	final List<ExpressionOccurrence> definitions = new ArrayList<>();
	final List<Occurrence> uses = new ArrayList<>();
	final List<Occurrence> references = new ArrayList<>();

	ReachingDefinition(Register variable) {
		this.variable = variable;
	}

	public ExpressionOccurrence getSingleDefinition() {
		if (definitions.size() != 1)
			throw new IllegalStateException(variable + " has " + definitions.size() + " definitions: " + definitions);
		return definitions.get(0);
	}

	/** The source of the single definition. */
	public Expression2 getValue() {
		return ((AssignStmt) getSingleDefinition().statement).getSrc();
	}

	public boolean isPhi() {
		return getValue() instanceof Phi;
	}

	public List<Occurrence> getUses() {
		return uses;
	}

	/** Definitions and uses together; a fresh list that the caller may change. */
	public List<Occurrence> allReferences() {
		return new ArrayList<>(references);
	}

	public int countPhiUses() {
		int count = 0;
		for (Occurrence use : uses)
			if (isPhiUse(use))
				count++;
		return count;
	}

	public int countNonPhiUses() {
		return uses.size() - countPhiUses();
	}

	static boolean isPhiUse(Occurrence use) {
		return use instanceof ExpressionOccurrence && ((ExpressionOccurrence) use).statement instanceof AssignStmt
				&& ((AssignStmt) ((ExpressionOccurrence) use).statement).getSrc() instanceof Phi;
	}

	@Override
	public int compareTo(Object o) {
		return Integer.compare(order, ((ReachingDefinition) o).order);
	}

	@Override
	public String toString() {
		return variable + " defined at " + definitions + " used at " + uses;
	}
}
