package obrilia;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The statements that one assembly line (or one piece of set-up code) is translated into, in order.
 * The label names what they came from.
 */
public class StmtBlock {
	@Nullable
	private final String label;
	private final List<Stmt> statements = new ArrayList<>();

	public StmtBlock(@Nullable String label) {
		this.label = label;
	}

	public void add(Stmt stmt) {
		stmt.setBlock(this);
		statements.add(stmt);
	}

	/** Moves the statements of another block to the end of this one. */
	public void appendBlock(StmtBlock other) {
		for (Stmt stmt : other.statements)
			add(stmt);
		other.statements.clear();
	}

	public List<Stmt> getStatements() {
		return statements;
	}

	@Override
	public String toString() {
		return label + " " + statements;
	}
}
