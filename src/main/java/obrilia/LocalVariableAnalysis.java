package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds, over all blocks of a graph, where each register is assigned and read, and which registers
 * phi assignments tie into one variable.
 */
public class LocalVariableAnalysis {
	private final ControlFlowGraph graph;
	private final Map<Register, ReachingDefinition> refs = new LinkedHashMap<>();
	private final List<AssignStmt> phis = new ArrayList<>();
	private int definitionCount;

	public LocalVariableAnalysis(ControlFlowGraph graph) {
		this.graph = graph;
	}

	public DataflowResult analyze() {
		refs.clear();
		phis.clear();
		definitionCount = 0;
		new Collector().visitPage(graph);
		return new DataflowResult(refs, buildVariables());
	}

	private ReachingDefinition refsOf(Register register) {
		ReachingDefinition def = refs.get(register);
		if (def == null) {
			def = new ReachingDefinition(register);
			refs.put(register, def);
		}
		return def;
	}

	private void addDefinition(Register register, ExpressionOccurrence occurrence) {
		ReachingDefinition def = refsOf(register);
		// The first definition fixes the register's place among the definitions.
		if (def.definitions.isEmpty())
			def.order = definitionCount++;
		def.definitions.add(occurrence);
		def.references.add(occurrence);
	}

	private void addUse(Register register, Occurrence occurrence, boolean byReturn) {
		ReachingDefinition def = refsOf(register);
		def.uses.add(occurrence);
		def.references.add(occurrence);
		if (byReturn)
			def.used = true;
	}

	/**
	 * Registers tied by phi assignments (the destination and every argument) form one variable.
	 */
	private Set<VariableInformation> buildVariables() {
		Map<Register, Register> parent = new HashMap<>();
		for (AssignStmt phi : phis) {
			Register dest = (Register) phi.getDest();
			for (Expression2 arg : ((Phi) phi.getSrc()).getArgs())
				if (arg instanceof Register)
					union(parent, dest, (Register) arg);
		}
		Map<Register, VariableInformation> byRoot = new LinkedHashMap<>();
		Set<VariableInformation> variables = new LinkedHashSet<>();
		for (Register register : refs.keySet()) {
			if (!parent.containsKey(register))
				continue;
			Register root = find(parent, register);
			VariableInformation variable = byRoot.get(root);
			if (variable == null) {
				variable = new VariableInformation("v" + VariableNames.name(byRoot.size()));
				byRoot.put(root, variable);
				variables.add(variable);
			}
			ReachingDefinition def = refs.get(register);
			variable.all.add(register);
			if (def.definitions.isEmpty())
				variable.shared.add(register);
			else
				variable.defined.add(register);
			// Defined by a constant: its reads may take the value wherever the variable is assigned
			// again, and no phi takes it for an argument (a copied register would be tied in).
			if (def.definitions.size() == 1 && def.getValue() instanceof IntConstant)
				variable.inlinable.add(register);
		}
		return variables;
	}

	private static Register find(Map<Register, Register> parent, Register register) {
		Register root = register;
		while (parent.get(root) != root)
			root = parent.get(root);
		return root;
	}

	private static void union(Map<Register, Register> parent, Register a, Register b) {
		parent.putIfAbsent(a, a);
		parent.putIfAbsent(b, b);
		parent.put(find(parent, a), find(parent, b));
	}

	private static void collectRegisters(Expression2 expr, Set<Register> into) {
		if (expr instanceof Register)
			into.add((Register) expr);
		if (expr instanceof CompositeExpression) {
			CompositeExpression composite = (CompositeExpression) expr;
			for (int i = 0; i < composite.childCount(); i++)
				collectRegisters(composite.getChild(i), into);
		}
	}

	/** Walks the statements, then the jumps, of every block in graph order. */
	private class Collector extends ElementVisitor {
		private int blockId;
		private int statementIndex;
		private Stmt statement;
		private Branch jump;

		Collector() {
			super(false);
		}

		@Override
		public void visitNode(BasicBlock node) {
			blockId = node.id;
			statementIndex = 0;
			super.visitNode(node);
		}

		@Override
		public void visitElement(Stmt element) {
			statement = element;
			jump = null;
			if (element instanceof AssignStmt && ((AssignStmt) element).getSrc() instanceof Phi
					&& ((AssignStmt) element).getDest() instanceof Register)
				phis.add((AssignStmt) element);
			super.visitElement(element);
			statementIndex++;
		}

		@Override
		public void visitAnnotation(Branch annotation) {
			statement = null;
			jump = annotation;
			super.visitAnnotation(annotation);
		}

		@Override
		public void visitDrawable(Expression2 expr, boolean read) {
			Set<Register> registers = new LinkedHashSet<>();
			collectRegisters(expr, registers);
			for (Register register : registers) {
				if (jump != null)
					addUse(register, new JumpExpressionOccurrence(blockId, jump), false);
				else if (read)
					addUse(register, new ExpressionOccurrence(blockId, statementIndex, statement, false), statement instanceof ReturnStmt && expr.equals(register));
				else
					addDefinition(register, new ExpressionOccurrence(blockId, statementIndex, statement, true));
			}
		}
	}
}
