package obrilia;

/**
 * Leaf of a ConstraintGraph: the boolean variable that stands for one numbered node definition.
 */
public class NodeRef extends VariableCondition {

	public NodeRef(Variable variable) {
		super(variable);
	}
}
