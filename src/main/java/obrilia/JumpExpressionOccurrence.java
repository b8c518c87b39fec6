package obrilia;

/**
 * A jump whose condition reads a variable.
 */
public class JumpExpressionOccurrence extends Occurrence {
	public final Branch jump;

	public JumpExpressionOccurrence(int blockId, Branch jump) {
		super(blockId);
		this.jump = jump;
	}

	@Override
	public boolean isExpression() {
		return false;
	}

	@Override
	public boolean matches(ContextReplacer replacer) {
		return jump.replaceExprs(replacer);
	}

	@Override
	public String toString() {
		return "L" + blockId + " " + jump;
	}
}
