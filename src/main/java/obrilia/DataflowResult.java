package obrilia;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * What LocalVariableAnalysis found: the definition and uses of each assigned register, and the
 * variables that phi assignments tie registers into.
 */
public class DataflowResult {
	private final Map<Register, ReachingDefinition> definitions;
	private final Set<VariableInformation> variables;

	DataflowResult(Map<Register, ReachingDefinition> definitions, Set<VariableInformation> variables) {
		this.definitions = definitions;
		this.variables = variables;
	}

	/** @return null when the graph never assigns the register */
	public ReachingDefinition getDefinition(Register variable) {
		ReachingDefinition def = definitions.get(variable);
		return def == null || def.definitions.isEmpty() ? null : def;
	}

	/** The registers that the graph assigns, in the order of their first definition. */
	public SortedSet<ReachingDefinition> sortedDefinitions() {
		SortedSet<ReachingDefinition> result = new TreeSet<>();
		for (ReachingDefinition def : definitions.values())
			if (!def.definitions.isEmpty())
				result.add(def);
		return result;
	}

	public Set<VariableInformation> getUses() {
		return new LinkedHashSet<>(variables);
	}

	/** @return the variable that the register belongs to, or null if no phi ties it */
	public VariableInformation findBlockFor(Register register) {
		for (VariableInformation variable : variables)
			if (variable.all.contains(register))
				return variable;
		return null;
	}
}
