package obrilia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class FlowGraph extends FlagSetter implements Replaceable,
		Comparable {
	private static final Log logger = Log.get(FlowGraph.class);
	private final String name;
	public SortedSet<BasicBlock2> exitBlocks;
	public final SortedSet<BasicBlock2> includedBlocks;
	public final List<CallEdge> usages;
	public final List<LibCallEdge> libraryCalls;
	final Register valueNamer;
	int valueCounter;
	public FunctionType signature;

	public LabelValue owner;
	private final ProgramData lookup;
	// the stack layout
	private StackLayout stackInfo;
	// the stack frame size
	private int frameSize;

	protected FlowGraph(String name, CodeAddress address, ProgramData lookup,
			Transform transform) {
		super();
		this.valueNamer = new Register("pp");
		this.exitBlocks = new TreeSet<BasicBlock2>();
		this.includedBlocks = new TreeSet<BasicBlock2>();
		this.usages = new ArrayList<CallEdge>();
		this.libraryCalls = new ArrayList<LibCallEdge>();
		this.name = name;
		this.lookup = lookup;

		if (name != null) {
			this.signature = lookup.getOrCreateFunction(address, false);
			assert signature != null : "No signature given";

			// The signature is created or looked up for the address, then passed through the
			// transform; a null name leaves the signature null, and printTo then prints a
			// placeholder header.
			this.signature = transform.transform(signature, 0);
		}
	}

	/** The blocks of a flow graph are BasicBlock2s. */
	@Override
	public List<BasicBlock2> getBlocks() {
		return super.getBlocks();
	}

	@Override
	public BasicBlock2 getBlock(int id) {
		return (BasicBlock2) super.getBlock(id);
	}

	public void runAnalysis() {
		CallEdgeBuilder builder = new CallEdgeBuilder(this);
		builder.computeEdges();
	}

	public void printTo(PrintWriter writer, CodeGenerator codeGen) {
		writer.println("\n/****************************************************************/\n");
		if (signature != null) {
			DeclarationWriter dw = new DeclarationWriter(new IndentedWriter(writer),
					DecompilerContext.INSTANCE.getContext());
			dw.emitPrologue(owner == null ? null
					: DecompilerContext.INSTANCE.getContext().typeOf(owner), signature, this);
		} else {
			writer.println("??? " + this + "(???)");
			writer.println("{");
		}
		writer.println("// entry block     " + getEntryBlock());
		writer.println("// exit blocks     " + exitBlocks);
		writer.println("// included blocks " + includedBlocks);
		// stackInfo must be set through setStackInfo before printing, or this line throws
		// NullPointerException.
		writer.println("// maximumStackUsage  " + stackInfo.maximumStackUsage);
		writer.println("// saved regs      " + stackInfo.savedRegisters + " = "
				+ stackInfo.savedRegistersSizeInBytes + " bytes");
		writer.println("// usages          " + usages);
		writer.println("// library calls   " + libraryCalls);
		for (BasicBlock2 block : getBlocks())
			if (!block.isUnreachable())
				codeGen.emitBlock(block, 1);
		writer.println("}");
		writer.println();

		if (signature != null)
			writer.println("/***** END OF " + signature.getName() + " ******/");
	}

	@Override
	public String toString() {
		return name;
	}

	// =======================================================================
	//
	// Preprocess
	//
	// =======================================================================

	public int compareFlow(FlowGraph o) {
		// Ordering between flow graphs is not supported; compareTo, and so any sorted collection
		// of FlowGraph, throws here.
		throw new RuntimeException();
	}

	/**
	 * Add the initial statements of the entry block: parameter setup and
	 * stack pointer initialization.
	 */
	public void addInitialStatements(AbstractCallEmitter emitter,
			BasicBlock2 entryBlock, BinaryFile file) {
		// The order of these additions fixes the statement order in the entry block: collected
		// output, entry code, reference registers, filter copies, register parameters, then the
		// stack pointer last.
		entryBlock.statements.addAll(emitter.collectOutput());
		entryBlock.statements.addAll(emitter.buildEntryCode());
		// add registers used for reference parameters
		entryBlock.statements.addAll(file.findReferences(emitter.getContext()));
		// add copies for filters
		addParameterCopies(emitter, entryBlock);
		// we have a signature
		if (signature != null) {
			// add reads of the register parameters
			addParameterValues(emitter, entryBlock, signature);
		}
		// add initialization of the stack pointer
		addStackPointer(emitter, entryBlock);
	}

	private void addStackPointer(AbstractCallEmitter emitter,
			BasicBlock2 entryBlock) {
		StmtBlock stmts = new StmtBlock("stack-pointer");
		Register value1 = emitter.newTemp();
		InitStackPointer sp = new InitStackPointer();
		sp.setValue(value1);
		emitter.emitStackPointer(stmts, sp, value1);
		entryBlock.statements.addAll(stmts.getStatements());
	}

	private void addParameterValues(AbstractCallEmitter emitter,
			BasicBlock2 entryBlock, FunctionType signature) {
		ParameterList parameterList = signature.getParameters();

		// emit a block with all register parameters and assign to corresponding variable
		StmtBlock parBlock = new StmtBlock("parameter-values");
		for (int i = 0; i < parameterList.size(); i++) {
			Parameter parameter = parameterList.get(i);
			Location location = parameter.getLocation();
			if (location.getKind() == LocationKind.REGISTER) {
				Argument arg = new Argument(i, parameter.getName());
				// Register parameters must have a known positive size, since the size is passed on
				// to the argument emitted for the register.
				int size = parameter.getType().sizeOf(null);
				assert size > 0 : "Can not determine the size of " + parameter.getType();
				arg.setSize(size);
				emitter.emitArgument(parBlock, arg, emitter.getContext()
						.registerFor(parameter, null));
			}
		}
		entryBlock.statements.addAll(parBlock.getStatements());
	}

	private void addParameterCopies(AbstractCallEmitter emitter,
			BasicBlock2 entryBlock) {
		List<AddressFilter> parameters = lookup.getFiltersFor(entryBlock.address);
		for (AddressFilter filter : parameters) {
			// a variable holding the parameter value
			Register register = emitter.getContext().registerFor(filter.getRegisterName(), -1);
			Expression2 parSrc;
			// An enabled filter gives the parameter the wrapped code address built from its index;
			// otherwise the index is parsed as an operand for the register.
			if (filter.isEnabled()) {
				CodeAddress codeAddress = AddressFactory.of(filter.getIndex());
				WrappedValue value = new WrappedValue(codeAddress);
				parSrc = new LongValuedWrapper(value);
				parSrc.setDefaultSize();
			} else {
				parSrc = OperandParser.createValue(filter.getIndex(), register);
			}
			entryBlock.statements
					.add(new AssignStmt(StmtType.NORMAL, parSrc, register));
		}
	}

	public Register newValue() {
		// The counter is incremented before use, so the first value gets number 1.
		valueCounter++;
		return new Register(valueNamer, valueCounter);
	}

	// =======================================================================
	//
	// Optimize
	//
	// =======================================================================

	public void optimize(DataFlowSets flows) {
		// Each pass recomputes def-use from scratch, because every rewrite below invalidates the
		// previous result; the loop ends only when the unreachable-block step finds no PHI-uses to
		// rewrite.
		while (true) {
			DataflowResult result = computeDefUse();

			// Find definitions which are never used (in any context)
			Set defs = findUnusedDefs(result);
			if (!defs.isEmpty()) {
				// remove the assignments
				for (BasicBlock2 block : getBlocks()) {
					block.removeAssignments(defs);
				}
				// other analysis must restart
				continue;
			}

			// Find unused definitions whose value has a deep match in the lookup
			defs = findUsedDefs(result);
			if (!defs.isEmpty()) {
				for (BasicBlock2 block : getBlocks()) {
					block.clearAssignmentTargets(defs);
				}
				continue;
			}

			// Replace definitions used only once
			Map<Expression2, Expression2> replacements = replaceSingleUse(result);
			if (!replacements.isEmpty()) {
				// remove the definitions, we have now replaced them
				for (BasicBlock2 block : getBlocks()) {
					// The definitions are dropped before the substitution runs, so the replacer
					// sees only the remaining uses.
					block.removeAssignments(replacements.keySet());
				}
				// replace the expressions
				ContextReplacer replacer = new ContextualReplacer(true, true, true,
						new SubstitutingReplacer(replacements));
				replaceExprs(replacer);
				continue;
			}

			// Merge Phi-functions whose other inputs all come from those
			// Phi-functions
			replacements = findCommonValues(result);
			if (!replacements.isEmpty()) {
				// remove the useless definitions
				for (BasicBlock2 block : getBlocks()) {
					block.removeAssignments(replacements.keySet());
				}
				// replace the expressions
				ContextReplacer replacer = new ContextualReplacer(true, true, true,
						new SubstitutingReplacer(replacements));
				replaceExprs(replacer);
				continue;
			}

			// Remove chains of Phi-functions which are only used by Phi-functions
			replacements = substituteCopies(result);
			if (!replacements.isEmpty()) {
				// remove the useless definitions
				for (BasicBlock2 block : getBlocks()) {
					block.removeAssignments(replacements.keySet());
				}
				// replace the expressions
				ContextReplacer replacer = new ContextualReplacer(true, true, true,
						new SubstitutingReplacer(replacements));
				replaceExprs(replacer);
				continue;
			}

			// Remove every statement in the form d = load(x, lift(x))
			List<Stmt> selfAssignments = findSelfAssignments();
			if (!selfAssignments.isEmpty()) {
				for (BasicBlock2 block : getBlocks()) {
					Iterator<Stmt> iterator = block.statements.iterator();
					while (iterator.hasNext()) {
						if (selfAssignments.contains(iterator.next()))
							iterator.remove();
					}
				}
				continue;
			}

			// clear unreachable blocks
			Set<Integer> unreachable = unreachableBlocks(flows);
			replacements = mapUnreachableUses(result, unreachable);
			if (replacements.isEmpty())
				break;
			ContextReplacer replacer = new ContextualReplacer(true, true, true,
					new SubstitutingReplacer(replacements));
			// The PHI-uses are rewritten before the blocks are emptied, so no surviving PHI still
			// names a register whose definition is removed.
			replaceExprs(replacer);

			for (Integer integer : unreachable) {
				BasicBlock2 block = getBlock(integer);
				block.statements.clear();
			}
		}
	}

	/**
	 * Map to replace PHI-uses of definitions in unreachable blocks
	 * 
	 * @param result
	 * @param unreachable
	 * @return a map from PHI-functions to copies without the unreachable
	 *         definitions
	 */
	private Map mapUnreachableUses(DataflowResult result, Set unreachable) {
		// Raw maps are used, keyed by the Phi expression itself and holding the copy that lacks
		// the unreachable operands.
		Map map = new HashMap();
		Set<Register> set = new HashSet();
		Set<Phi> phis = new HashSet();
		SortedSet<ReachingDefinition> variables = result.sortedDefinitions();
		for (ReachingDefinition reachingDefinition : variables) {
			// find every PHI-use of a defined variable in an unreachable block
			if (unreachable.contains(reachingDefinition.getSingleDefinition().blockId)) {
				System.out.println("The definition of " + reachingDefinition.variable
						+ " is in unreachable block L"
						+ reachingDefinition.getSingleDefinition().blockId);
				List<Occurrence> uses = new ArrayList();
				for (Occurrence occurrence : reachingDefinition.getUses()) {
					if (!unreachable.contains(occurrence.blockId))
						uses.add(occurrence);
				}
				if (uses.size() > 0) {
					for (Occurrence occurrence : uses) {
						// Each such use is expected to be a PHI source of an AssignStmt; the cast
						// fails with ClassCastException for any other kind of use.
						assert occurrence.isExpression();
						set.add(reachingDefinition.variable);
						AssignStmt assignStmt = (AssignStmt) ((ExpressionOccurrence) occurrence).statement;
						Expression2 source = assignStmt.getSrc();
						phis.add((Phi) source);
					}
				}
			}
		}
		for (Phi phi : phis) {
			// All collected registers are removed from every collected PHI at once, so a PHI that
			// names two unreachable definitions loses both.
			Expression2 expr = NodeFactory.removeChildren(phi, set);
			expr.setParent(phi);
			map.put(phi, expr);
		}
		return map;
	}

	/**
	 * Find out which blocks which are not visited from the entry-block.
	 * 
	 * @param flows
	 * @return a Set with the ids of the unreachable blocks
	 */
	private Set unreachableBlocks(DataFlowSets flows) {
		// The entry block is added by hand, because the forward set of the entry id need not
		// contain the entry itself.
		SortedSet set = SetUtils.toTreeSet(flows.forwardSetOf(getEntryId()));
		set.add(getEntryId());
		Set<Integer> unreachable = new HashSet();
		for (BasicBlock2 block : getBlocks()) {
			if (!set.contains(block.id))
				unreachable.add(block.id);
		}
		return unreachable;
	}

	/**
	 * d = load(x, lift(x)), where x does not match the lookup range
	 *
	 * @return the statements which contain self-assignments with load
	 */
	public List<Stmt> findSelfAssignments() {
		List<Stmt> tobeRemoved = new ArrayList();
		for (BasicBlock2 block : getBlocks()) {
			for (Stmt statement : block.statements) {
				if (statement instanceof AssignStmt) {
					AssignStmt assign = (AssignStmt) statement;
					if (assign.getSrc() instanceof LoadNode) {
						LoadNode load = (LoadNode) assign.getSrc();
						Expression2 expr1 = load.getChild(0);
						Expression2 expr2 = load.getChild(1);
						if ((expr2 instanceof LiftExpr)) {
							LiftExpr lift = (LiftExpr) expr2;
							Expression2 expr3 = lift.getChild(0);
							if ((expr3.equals(expr1)) && (!lookup.matchesRange(expr3)))
								tobeRemoved.add(statement);
						}
					}
				}
			}
		}
		return tobeRemoved;
	}

	public DataflowResult computeDefUse() {
		LocalVariableAnalysis analysis = new LocalVariableAnalysis(this);
		return analysis.analyze();
	}

	/**
	 * Find PHI-functions where only one value is used, and the resulting value is
	 * only used in PHI-functions.
	 * 
	 * @param result
	 *            the result of the data flow analysis
	 * @return a map with substitutions for LocalValues for VoidValue
	 */
	private Map substituteCopies(DataflowResult result) {
		Map repl = new HashMap();
		// examine every definitions
		for (VariableInformation variable : result.getUses()) {
			// Only the first expression of each VariableInformation is examined, because the break
			// at the end of the loop body leaves after one iteration.
			for (Expression2 expr : variable.all) {
				Set<Register> valueSet = collectSourceValues(result, variable,
						(Register) expr);
				if (valueSet.isEmpty())
					continue;
				// remove the phi-uses for each of valueSet
				for (Register value : valueSet) {
					// A register already mapped was handled through an earlier start register, so
					// its uses are not stripped twice.
					if (repl.containsKey(value))
						continue;
					repl.put(value, new VoidValue());
					ReachingDefinition reachingDefinition = result.getDefinition(value);
					for (Occurrence occurrence : reachingDefinition.getUses()) {
						if (!occurrence.isExpression()) {
							assert false;
							continue;
						}
						AssignStmt assignStmt = (AssignStmt) ((ExpressionOccurrence) occurrence).statement;
						Phi source = (Phi) assignStmt.getSrc();
						// The latest rewrite of a PHI is looked up first, so several removals on
						// the same PHI build on each other instead of the last one winning.
						Expression2 targetExpr = (Expression2) repl.getOrDefault(source,
								source);
						if (targetExpr instanceof Phi) {
							Phi phi = (Phi) targetExpr;
							Expression2 removeChildren = NodeFactory.removeChildren(phi,
									new ArrayList(Arrays.asList(value)));
							removeChildren.setParent(source);
							repl.put(source, removeChildren);
						} else {
							// When an earlier step already reduced this PHI to a non-PHI, that
							// value must be the register being removed, and the whole PHI becomes
							// a VoidValue.
							assert targetExpr.equals(value);
							repl.put(source, new VoidValue());
						}
					}
				}
				// stop looking into the uses of this variable
				break;
			}
		}
		return repl;
	}

	/**
	 * Collect the registers reachable from the start register through
	 * PHI-uses
	 * 
	 * @param result
	 *            the result of the data flow analysis
	 * @param variable
	 *            all uses at this basic block
	 * @param reg
	 *            the start register for the search
	 * @return a set of registers to remove from their usages, or an empty set if
	 *         one of them is not a PHI-function or has other uses
	 */
	private Set<Register> collectSourceValues(DataflowResult result,
			VariableInformation variable, Register reg) {
		Set<Register> values = new HashSet();
		Set<Register> tobeVisited = new HashSet();
		tobeVisited.add(reg);
		// This is a worklist search over PHI destinations; it gives up with an empty set as soon
		// as any register in the chain is not a PHI or has a non-PHI use. The values set stops
		// cycles between PHIs from looping forever.
		while (!tobeVisited.isEmpty()) {
			Register currentOne = tobeVisited.iterator().next();
			tobeVisited.remove(currentOne);
			values.add(currentOne);
			ReachingDefinition currentDef = result.getDefinition(currentOne);
			if (!currentDef.isPhi())
				return Collections.emptySet();
			if (currentDef.countNonPhiUses() > 0)
				return Collections.emptySet();
			for (Occurrence use : currentDef.getUses()) {
				// Every use is cast to an ExpressionOccurrence; that holds because countNonPhiUses
				// was zero just above.
				AssignStmt assignStatement = (AssignStmt) ((ExpressionOccurrence) use).statement;
				Register destination = assignStatement.getDest();
				if (!values.contains(destination))
					tobeVisited.add(destination);
			}
		}
		return values;
	}

	/**
	 * Find and remove redundant definitions which are only used once in the phi
	 * function
	 * 
	 * @param result
	 * @return a Map with substitutions from phi functions to phi functions where
	 *         single-use children are nulled
	 */
	private Map replaceSingleUse(DataflowResult result) {
		Map updates = new HashMap();
		SortedSet<ReachingDefinition> defs = result.sortedDefinitions();
		for (ReachingDefinition reachingDefinition : defs) {
			// Only a PHI with no PHI-uses and exactly one ordinary use qualifies.
			if ((reachingDefinition.isPhi()) && (reachingDefinition.countPhiUses() == 0)
					&& (reachingDefinition.countNonPhiUses() == 1)) {
				Phi phi = (Phi) reachingDefinition.getValue();
				Set phiRemover = new HashSet();
				for (Expression2 expr : phi.getChildren()) {
					// A VoidValue operand at this stage means an earlier rewrite left the PHI in
					// an inconsistent state, so the pass stops with an exception.
					if ((expr instanceof VoidValue)) {
						throw new RuntimeException("bad " + reachingDefinition + " "
								+ phi);
					}

					ReachingDefinition source = result.getDefinition((Register) expr);
					assert (source != null);
					// remove it if it is only used once, in a PHI-use
					if ((source.getValue().sameAs(reachingDefinition.variable))
							&& (source.countNonPhiUses() == 0)
							&& (source.countPhiUses() == 1)) {
						updates.put(expr, new VoidValue());
						phiRemover.add(expr);
					}
				}

				if (!phiRemover.isEmpty()) {
					Expression2 removeChildren = NodeFactory.removeChildren(phi, phiRemover);
					removeChildren.setParent(phi);
					// the phi function has children to remove
					updates.put(phi, removeChildren);
				}
			}
		}
		return updates;
	}

	private Map findCommonValues(DataflowResult result) {
		Map updates = new HashMap();
		SortedSet<ReachingDefinition> defs = result.sortedDefinitions();
		for (ReachingDefinition reachingDefinition : defs) {
			Set necessarySources = new HashSet();
			Set otherSources = new HashSet();
			// All PHIs that use this definition are gathered: otherSources holds their
			// destinations, and necessarySources holds every operand of those PHIs.
			for (Occurrence occurrence : reachingDefinition.getUses()) {
				if (occurrence.isExpression()) {
					ExpressionOccurrence expressionOccurrence = (ExpressionOccurrence) occurrence;
					AssignStmt assignStmt = (AssignStmt) expressionOccurrence.statement;
					Phi phi = (Phi) assignStmt.getSrc();
					otherSources.add(assignStmt.getDest());
					necessarySources.addAll(phi.getChildren());
				}
			}
			if (necessarySources.isEmpty())
				continue;
			// The definition itself is an operand of each PHI that uses it, so it must be present;
			// the remaining operands are the other inputs.
			boolean removed = necessarySources.remove(reachingDefinition.variable);
			assert removed;

			boolean ok = true;
			for (Object necessarySource : necessarySources) {
				ReachingDefinition stepSource = result.getDefinition((Register) necessarySource);
				// The merge applies only if every other input is defined as one of those PHI
				// destinations, so the group of PHIs can carry no value except this definition.
				if (!otherSources.contains(stepSource.getValue())) {
					ok = false;
					break;
				}
			}
			if (!ok)
				continue;
			// Both the PHI destinations and their other inputs are replaced by the single defining
			// variable.
			for (Object otherSource : otherSources) {
				updates.put(otherSource, reachingDefinition.variable);
			}
			for (Object necessarySource : necessarySources) {
				updates.put(necessarySource, reachingDefinition.variable);
			}
		}
		return updates;
	}

	private Set findUnusedDefs(DataflowResult result) {
		Set defs = new HashSet();
		SortedSet<ReachingDefinition> reachingDefinitions = result.sortedDefinitions();
		for (ReachingDefinition reachingDefinition : reachingDefinitions) {
			// both phi and other uses are zero
			int countPhiUses = reachingDefinition.countPhiUses();
			int countNonPhiUses = reachingDefinition.countNonPhiUses();
			// A definition with no uses of any kind is removed only when its value has no deep
			// match in the lookup; those that match are handled by findUsedDefs.
			if ((countPhiUses == 0) && (countNonPhiUses == 0)
					&& (!reachingDefinition.getValue().hasDeepMatch(this.lookup)))
				defs.add(reachingDefinition.variable);
		}
		return defs;
	}

	private Set findUsedDefs(DataflowResult result) {
		Set defs = new HashSet();
		SortedSet<ReachingDefinition> reachingDefinitions = result.sortedDefinitions();
		for (ReachingDefinition reachingDefinition : reachingDefinitions) {
			int ph = reachingDefinition.countPhiUses();
			int non = reachingDefinition.countNonPhiUses();
			if ((ph == 0) && (non == 0)
					&& (reachingDefinition.getValue().hasDeepMatch(this.lookup)))
				defs.add(reachingDefinition.variable);
		}
		return defs;
	}

	@Override
	public boolean replaceExprs(ContextReplacer replacer) {
		boolean changed = false;
		for (BasicBlock2 block : getBlocks())
			if (block.replaceExprs(replacer))
				changed = true;
		return changed;
	}

	// =======================================================================
	//
	// Postprocess
	//
	// =======================================================================

	public void finishBlocks() {
		for (BasicBlock2 block : getBlocks()) {
			// A block that an earlier block's simplify removed is not simplified.
			if (containsBlock(block.id))
				block.simplify();
		}
	}

	public Expression2 getReturnValue() {
		for (BasicBlock2 block : getBlocks()) {
			// The first block that reports isInvalid is taken as the return block, and its last
			// statement must be a ReturnStmt, otherwise the cast fails.
			if (block.isInvalid()) {
				Stmt statement = block.statements.get(block.statements.size() - 1);
				ReturnStmt returnStmt = (ReturnStmt) statement;
				return returnStmt.getExpr();
			}
		}
		// When no such block exists, the assertion fails with assertions on; with assertions off,
		// null is returned.
		assert false : "no return statement";
		return null;
	}

	// =======================================================================
	//
	// Dot graph
	//
	// =======================================================================

	public void writeDot(PrintWriter writer, boolean fullView) {
		writer.println("digraph prof {\n" + "#size=\"8.3,11.7!\"; ratio = fill;\n"
				+ "#arrowsize = 140;\n" + "node [shape = \"box\"];\n");
		for (BasicBlock2 block : getBlocks()) {
			if (!block.isUnreachable()) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				try {
					if (fullView) {
						CodeGenerator generator = new CodeGenerator(this, null,
								new IndentedWriter(printWriter), null, Config.current.formatter,
								DecompilerContext.INSTANCE.getContext());
						generator.emitBlockWith(block, 1, false, false);
					} else if (block.statements.isEmpty()) {
						printWriter.println("empty");
					} else {
						printWriter.println(block.statements.size() + " statements");
						Set methodCalls = new TreeSet();
						for (Expression2 expression : block.getDefinitions()) {
							if (expression instanceof ObriLiaCall) {
								ObriLiaCall call = (ObriLiaCall) expression;
								Expression2 target = call.getChild(0);
								if ((target instanceof NamedSymbol)) {
									NamedSymbol namedAddress = (NamedSymbol) target;
									methodCalls.add(namedAddress.getName());
								} else {
									methodCalls.add("unknown");
								}
							}
						}
						if (!methodCalls.isEmpty())
							printWriter.println("calls " + methodCalls);
						if (block.endsWithReturn())
							printWriter.println("RETURN");
					}
				} finally {
					FileUtils.close(printWriter);
				}
				// The block text is placed inside a Graphviz HTML-like label, so &, < and > are
				// escaped, the ampersand first so the other entities are not escaped twice, and
				// newlines become left-aligned line breaks.
				String label = stringWriter.getBuffer().toString()
						.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;").replace("\n", "<br align=\"left\"/>");
				writer.format("\"B%d\" [label = <L%d<br/>%s>];\n", block.getId(),
						block.getId(), label);
			}
		}
		for (BasicBlock2 block : getBlocks()) {
			if (!block.isUnreachable()) {
				for (Branch branch : block.branches) {
					if (branch.getCondition() == null) {
						writer.format("\tB%d -> B%d\n", block.getId(), branch.getTarget());
					} else {
						ExpressionWriter expressionWriter = new ExpressionWriter(
								Config.current.formatter);
						String label = expressionWriter.toText(branch.getCondition());
						writer.format("\tB%d -> B%d [label=\"%s\"]\n", block.getId(),
								branch.getTarget(), label);
					}
				}
			}
		}
		writer.println("}");
		// The writer passed in is closed here, so the caller cannot write to it after this call.
		writer.close();
	}

	// =======================================================================
	//
	// Getters and setters
	//
	// =======================================================================

	public List getSavedRegisters() {
		return this.stackInfo.savedRegisters;
	}

	public void setStackInfo(StackLayout value) {
		this.stackInfo = value;
	}

	public StackLayout getStackInfo() {
		return this.stackInfo;
	}

	public int getFrameSize() {
		return this.frameSize;
	}

	public void setFrameSize(int value) {
		this.frameSize = value;
	}

	@Override
	public int compareTo(Object o) {
		return compareFlow((FlowGraph) o);
	}
}
