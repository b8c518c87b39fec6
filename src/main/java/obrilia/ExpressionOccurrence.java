package obrilia;

/**
 * A statement that writes a variable (inLhs) or reads it (inRhs).
 */
public class ExpressionOccurrence extends Occurrence {
	public final Stmt statement;
	public final int statementIndex;
	public final boolean inLhs;
	public final boolean inRhs;

	public ExpressionOccurrence(int blockId, int statementIndex, Stmt statement, boolean inLhs) {
		super(blockId);
		this.statementIndex = statementIndex;
		this.statement = statement;
		this.inLhs = inLhs;
		this.inRhs = !inLhs;
	}

	@Override
	public boolean isExpression() {
		return ReachingDefinition.isPhiUse(this);
	}

	@Override
	public boolean matches(ContextReplacer replacer) {
		return statement.replaceExprs(replacer);
	}

	@Override
	public String toString() {
		return "L" + blockId + "[" + statementIndex + "]" + (inLhs ? " def " : " use ") + statement;
	}
}
