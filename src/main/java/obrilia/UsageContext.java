package obrilia;

/**
 * Where an expression handed to a {@link ContextReplacer} stands in its statement or jump.
 */
public enum UsageContext {
	StatementRightHandSide,
	StatementLeftHandSide,
	JumpCondition
}
