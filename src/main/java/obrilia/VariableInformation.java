package obrilia;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One variable of SSA form: the registers that phi assignments tie together, since they must share
 * one name when SSA form is left. defined holds those the graph assigns, shared those that only flow
 * in, inlinable those defined by a constant.
 */
public class VariableInformation {
	public final Set<Register> all = new LinkedHashSet<>();
	public final Set<Register> defined = new LinkedHashSet<>();
	public final Set<Register> shared = new LinkedHashSet<>();
	public final Set<Register> inlinable = new LinkedHashSet<>();
	/** The register that stands for the whole variable. */
	public final Register variableExpr;
	private final String name;
	private int nameCount;

	VariableInformation(String name) {
		this.name = name;
		this.variableExpr = new Register(name);
	}

	/** A fresh name for one more register of this variable. */
	public String nextName() {
		return name + "_" + (++nameCount);
	}

	@Override
	public String toString() {
		return name + all;
	}
}
