/*
 * Represents one block of statements in a flow graph and runs per-block dataflow passes over it:
 * copy and constant propagation driven by reaching definitions, lazy forwarding of memory stores
 * to later loads, reuse of available expressions, branch cleanup and hook expansion. The passes
 * share transient caches, and some read the caches of other blocks, so call order matters.
 * propagateCopies fills registerValuesOut and computeModifiedAddresses fills modifiedAddresses;
 * collectConstantDefs reads both from other blocks when propagateConstants runs. propagateValues
 * leaves memoryValuesOut, which mergeTerminalMaps intersects across the blocks in outgoing to form
 * memoryValuesIn. The known-flags only decide what dumpDebugInfo prints.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public final class BasicBlock2 extends AbstractSortableNode
{
	/**
	 * Used to warn when a replacement grows too complex, when an unconditional jump is followed by
	 * further jumps, and when a load's size differs from the size of the expression it reads.
	 */
	private static final Log LOG = Log.get(BasicBlock2.class);
	
	private final static boolean CHECK_DEFAULT_JUMPS = false;
	
	/**
	 * The graph containing this block
	 */
	public Decompiler graph;
	
	/**
	 * Consulted for side-effect tests (hasDeepMatch, hasShallowMatch, matchesLoose,
	 * matchesStrict), for collecting memory nodes, for range tests, and for symbols and the hook
	 * database.
	 */
	final ProgramData context;
	
	/**
	 * Whether the reachability of this block is known
	 */
	transient boolean reachableKnown;
	
	/**
	 * Controls whether dumpDebugInfo prints missingRegs and the three register maps.
	 */
	transient boolean missingRegsKnown;
	
	/**
	 * Controls whether dumpDebugInfo prints the memory maps; setMemoryKnown(false) also discards
	 * them.
	 */
	transient boolean memoryKnown;
	
	/**
	 * The addresses modified inside the current block. They are used to invalidate values known
	 * from predecessor blocks.
	 */
	transient Set modifiedAddresses;
	
	/**
	 * Stores the live-in register values which are defined in the predecessor block(s).
	 */
	transient Map allRegisterValuesIn;
	
	/**
	 * registerValuesIn is allRegisterValuesIn restricted to missingRegs. registerValuesOut maps
	 * each destination to its copied source at block end and is read by other blocks in
	 * collectConstantDefs. memoryValuesOut holds the forwarded load values left after
	 * propagateValues. memoryValuesIn is set by mergeTerminalMaps, and a null value is treated as
	 * empty.
	 */
	transient Map registerValuesIn, registerValuesOut, memoryValuesIn, memoryValuesOut;
	
	/**
	 * Filled by computeLiveOut at the start of propagateConstants; collectConstantDefs and
	 * collectMissingRegValues both filter on it.
	 */
	transient Set missingRegs;
	
	/**
	 * Printed in the debug dump only when it is nonzero.
	 */
	private int startStackOffset;
	
	public Expression2 exitValue;
	
	/**
	 * graph may be null here; hasUnresolvedJump checks for that before using it.
	 */
	public BasicBlock2(int id, CodeAddress address, @Nullable Decompiler graph, ProgramData context) {
		super(id, address);
		
		this.graph = graph;
		this.context = context;
	}

	/**
	 * Unreachable blocks print nothing at all, neither the debug header nor the details from the
	 * superclass.
	 */
	@Override protected void printDetails(CodeWriter cr, int entryBlock, int exitBlock) {
		if (isUnreachable())
			return;
		
		dumpDebugInfo(cr, entryBlock, exitBlock);
		
		super.printDetails(cr, entryBlock, exitBlock);
	}

	/**
	 * An id of -1 means that no entry or exit block is known. The blocks listed after "calls" come
	 * from incoming and those after "called" come from outgoing.
	 */
	private void dumpDebugInfo(CodeWriter cr, int entryBlock, int exitBlock) {
		cr.newline();
		
		if (entryBlock != -1 && entryBlock == id)
			cr.println(0, "// is entry block");
		
		if (exitBlock != -1 && exitBlock == id)
			cr.println(0, "// is exit block");
		
		cr.println(0, "// calls     " + incoming);
		cr.println(0, "// called    " + this.outgoing);
		
		if (this.startStackOffset != 0)
			cr.println(0, "// startStackOffset " + startStackOffset);
		
		if (this.reachableKnown)
			cr.println(0, "// reachable " + isReachable());
		
		// Modified addresses are copied and sorted with Expression2.comparator so the dump does
		// not depend on HashSet order. If the set was never computed, the dump prints "null".
		List sortedModAddrs = null;
		
		if (this.modifiedAddresses != null) {
			sortedModAddrs = new ArrayList(this.modifiedAddresses);
			sortedModAddrs.sort(Expression2.comparator);
		}
		
		cr.println(0, "// modifiedAddresses  " + sortedModAddrs);
		
		if (this.missingRegsKnown) {
			cr.println(0, "// missingRegs  " + missingRegs);
			cr.println(0, "// registerValuesIn  " + registerValuesIn);
			cr.println(0, "// registerValuesOut  " + registerValuesOut);
			cr.println(0, "// allRegisterValuesIn  " + allRegisterValuesIn);
		}
		
		if (this.memoryKnown) {
			cr.println(0, "// memoryValuesIn  " + memoryValuesIn);
			cr.println(0, "// memoryValuesOut  " + memoryValuesOut);
		}
	}
	
	/**
	 * True for deleted blocks, for blocks which are the entry of their graph and for blocks
	 * located at the address of the method
	 */
	public boolean hasUnresolvedJump() {
		// The block address is tested against the method's address, so a block located at the method
		// start counts as having an unresolved jump.
		return this.deleted || graph != null && hasSameSuccessor() || address != null && graph != null && address.equals(graph.getMethodInfo().getAddress());
	}

	/**
	 * True when the graph's entry id equals this block's id, that is, when this block is the
	 * graph's entry.
	 */
	private boolean hasSameSuccessor() {
		return this.getPredecessor().getEntryId() == this.getId();
	}

	/**
	 * validateSpecific and addFallthroughJump both treat these blocks as needing no default jump.
	 */
	public boolean isInvalid() {
		return this.dirty || endsWithReturn();
	}
	
	/**
	 * Every call in this class passes false for both flags.
	 */
	private ContextualReplacer makeReplacer(boolean enableArithmeticRules, boolean enableMemory, Map substitutionMap) {
		return new ContextualReplacer(enableArithmeticRules, enableMemory, true, new SubstitutingReplacer(substitutionMap));
	}
	
	/**
	 * Every call in this class passes true for enableArithmeticRules and false for enableMemory.
	 * The folder is handed to the SubstitutingReplacer together with the map.
	 */
	private ContextualReplacer makeReplacerWithContext(boolean enableArithmeticRules, boolean enableMemory, Map substitutionMap, BinaryFolder folder) {
		return new ContextualReplacer(enableArithmeticRules, enableMemory, true, new SubstitutingReplacer(substitutionMap, folder));
	}
	
	/**
	 * Gathers every expression held in the caches (keys and values of all five maps, modified
	 * addresses, missing registers) plus the items collected from the block, then calls resolve on
	 * each. Because a list is used, an expression found in several places is resolved once per
	 * occurrence.
	 */
	public void clearAllValues() {
		List values = new ArrayList();
		
		if (this.modifiedAddresses != null)
			for (Expression2 expr : (Set<Expression2>) this.modifiedAddresses)
				values.add(expr);
		
		if (allRegisterValuesIn != null) {
			values.addAll(allRegisterValuesIn.keySet());
			values.addAll(allRegisterValuesIn.values());
		}
		
		if (registerValuesIn != null) {
			values.addAll(registerValuesIn.keySet());
			values.addAll(registerValuesIn.values());
		}
		
		if (registerValuesOut != null) {
			values.addAll(registerValuesOut.keySet());
			values.addAll(registerValuesOut.values());
		}
		
		if (memoryValuesIn != null) {
			values.addAll(memoryValuesIn.keySet());
			values.addAll(memoryValuesIn.values());
		}

		if (memoryValuesOut != null) {
			values.addAll(memoryValuesOut.keySet());
			values.addAll(memoryValuesOut.values());
		}
		
		if (missingRegs != null)
			values.addAll(missingRegs);
		
		ItemStore items = new ItemStore();
		items.collect(this);
		
		values.addAll(items.plainItems);
		values.addAll(items.markedItems);
		
		for (Expression2 expr : (List<Expression2>) values)
			expr.resolve();
	}
	
	/**
	 * computeModifiedAddresses derives the block's written addresses from these marked items.
	 */
	public List<Expression2> getDefinitions() {
		ItemStore items = new ItemStore();
		items.collect(this);
		
		return items.markedItems;
	}
	
	/** The graph containing this block; predecessors (from GraphNode) holds block ids. */
	private FlowGraph getPredecessor() {
		return graph;
	}
	
	void setReachableKnown(boolean v) {
		this.reachableKnown = v;
	}
	
	void setMissingRegsKnown(boolean v) {
		this.missingRegsKnown = v;
	}
	
	void setMemoryKnown(boolean memoryKnown) {
		this.memoryKnown = memoryKnown;
		
		// Dropping both maps here keeps stale memory values out of propagateValues, where a null
		// memoryValuesIn counts as empty.
		if (!memoryKnown) {
			this.memoryValuesIn = null;
			this.memoryValuesOut = null;
		}
	}
	
	/**
	 * Propagates the copies accepted by the filters through the block. The values known at the end
	 * of the block are kept in {@link #registerValuesOut}
	 */
	public boolean propagateCopies(DataflowResult info, Predicate destFilter, Predicate srcFilter) {
		// The map starts empty on every call, so copies from an earlier run never leak in. Each
		// statement first has the copies known so far substituted into it. For example, after "a =
		// b", the map holds a→b, so a following "c = a" becomes "c = b".
		registerValuesOut = new HashMap();
		boolean changed = false;

		for (Stmt s : (List<Stmt>) statements) {
			if (s.replaceExprs(makeReplacer(false, false, registerValuesOut))) {
				changed = true;
			}
			
			if (!(s instanceof AssignStmt))
				continue;

			AssignStmt as = (AssignStmt) s;
			
			// Clobbered entries are dropped before the new pair is added, so the pair recorded by
			// this assignment survives its own side effects.
			if (as.getSrc().hasDeepMatch(context)) {
				this.removeClobbered(registerValuesOut);
			}
			
			if (srcFilter.test(as.getSrc()) && (as.getDest() == null || destFilter.test(as.getDest()))) {
				// A null destination is stored as a null key, which HashMap allows;
				// removeKilledEntries returns early for it.
				registerValuesOut.put(as.getDest(), as.getSrc());
				
				removeKilledEntries(registerValuesOut, info, as.getDest());
			}
		}
		
		// The non-short-circuit | makes the final whole-block replacement run even when a
		// statement has already changed.
		return changed | this.applyReplacer(makeReplacer(false, false, registerValuesOut));
	}

	/**
	 * Looks up the definition info for destReg and removes every expression in its "all" set, both
	 * as a key and wherever it occurs as a value (compared with sameAs). Nothing is removed if
	 * destReg is null, has no info, or is marked inlinable.
	 */
	private void removeKilledEntries(Map values, DataflowResult info, Register destReg) {
		if (destReg == null)
			return;
		
		VariableInformation varInfo = info.findBlockFor(destReg);
		
		if (varInfo == null || varInfo.inlinable.contains(destReg))
			return;
		
		for (Expression2 e : varInfo.all) {
			values.remove(e);
			
			for (Iterator iter = values.entrySet().iterator(); iter.hasNext(); ) {
				if (((Expression2) ((Map.Entry) iter.next()).getValue()).sameAs(e))
					iter.remove();
			}
		}
	}

	/**
	 * Called after a source with side effects; it removes each entry whose value shallow-matches
	 * the context.
	 */
	private void removeClobbered(Map values) {
		for (Iterator iter = values.entrySet().iterator(); iter.hasNext(); ) {
			if (((Expression2) ((Map.Entry) iter.next()).getValue()).hasShallowMatch(context))
				iter.remove();
		}
	}
	
	/**
	 * Returns the registers among all collected items that are not also plain items;
	 * propagateConstants stores the result in missingRegs.
	 */
	Set computeLiveOut() {
		Set liveOut = new HashSet();
		
		ItemStore items = new ItemStore();
		items.collect(this);
		
		Iterator iter = items.getAllSet().iterator();
		
		while (iter.hasNext()) {
			Object val = iter.next();
			
			if (val instanceof Register && !items.plainItems.contains(val))
				liveOut.add((Register) val);
		}
		
		return liveOut;
	}
	
	public boolean propagateConstants(DataFlowSets reach, DataflowResult info) {
		// These three steps must run in this order: missingRegs filters both collectConstantDefs
		// and collectMissingRegValues, and the last step reads allRegisterValuesIn.
		this.missingRegs = this.computeLiveOut();
		this.allRegisterValuesIn = this.collectConstantDefs(reach, info);
		this.registerValuesIn = this.collectMissingRegValues();
		
		// Works on a copy, so registerValuesIn stays a snapshot of the values at block entry.
		Map changedValues = new HashMap(registerValuesIn);
		
		assert this.isOrdered(statements);

		boolean reset = false;
		boolean changed = false;
		int stmtCount = statements.size();
		
		for (int i = 0; i < stmtCount; i++) {
			Stmt stmt = (Stmt) statements.get(i);
			
			try {
				changed |= stmt.replaceExprs(makeReplacer(false, false, changedValues));
			} catch (Exception ex) {
				// On a complexity failure, the method logs and returns at once. The remaining
				// statements, the re-sort and the final replacement pass are all skipped. Any
				// other failure is rethrown together with the statement and the map.
				if (FileUtils.causedBy(ex, ComplexityException.class)) {
					LOG.warn("Failed to replace a statement in block " + id + " because the resulting expression is too complex");
					return changed;
				}
				
				throw new RuntimeException("Failed to replace in " + stmt + " with map=" + changedValues, ex);
			}
			
			if (stmt instanceof AssignStmt) {
				AssignStmt as = (AssignStmt) stmt;
				
				// When every input of a phi resolves to one value, the phi assignment is replaced
				// by a plain assignment, and reset forces a re-sort after the loop.
				if (as.getSrc() instanceof Phi) {
					Phi pn = (Phi) as.getSrc();
					Expression2 combined = foldCallResult(info, changedValues, pn, as.getDest());
					
					if (combined != null) {
						changed = true;
						reset = true;
						statements.set(i, new AssignStmt(StmtType.NORMAL, combined, as.getDest()));
					}
				}
				
				// Killed entries are removed before clobbered ones, and both happen after
				// substitution, so the current statement still sees the old values.
				this.removeKilledEntries(changedValues, info, as.getDest());
				
				if (as.getSrc().hasDeepMatch(context))
					this.removeClobbered(changedValues);
			}
		}
		
		if (reset)
			sortInstructions();
		
		assert isOrdered(statements);
		
		return changed | this.applyReplacer(makeReplacer(false, false, changedValues));
	}

	@Nullable
	private Expression2 foldCallResult(DataflowResult info, Map changedValues, Phi target, Register currentDest) {
		Set values = new HashSet();
		
		for (Expression2 decl : (List<Expression2>) target.getChildren()) {
			Expression2 val = resolveChildValue((Register) decl, info, currentDest, target.getChildren());
			
			if (val != null)
				values.add(val);
		}
		
		// Assumes at least one child is not defined as the destination itself.
		assert !values.isEmpty();
		
		if (values.size() == 1) {
			Expression2 val = (Expression2) values.iterator().next();
			
			return val;
		}
		
		List replacedChildren = new ArrayList(target.getChildren());
		List extractedValues = new ArrayList();
		
		for (Expression2 decl : (List<Expression2>) replacedChildren) {
			if (changedValues.containsKey(decl))
				extractedValues.add(changedValues.get(decl));
		}
		
		if (extractedValues.size() == replacedChildren.size() && new HashSet(extractedValues).size() == 1)
			return (Expression2) extractedValues.get(0);
		else
			return null;
	}

	/**
	 * Returns the value defined for decl, or null if that value is the current destination
	 */
	@Nullable
	private Expression2 resolveChildValue(Register decl, DataflowResult info, Register currentDest, List list) {
		Expression2 value = info.getDefinition(decl).getValue();
		
		if (value.equals(currentDest))
			return null;
		
		return value;
	}

	/**
	 * For each register which is defined in the predecessors and which is not defined in the current block,
	 * the values which are known are contained in the {@link #allRegisterValuesIn} map. This method
	 * extracts the values which are really used in the current block
	 */
	private Map collectMissingRegValues() {
		// Every element of missingRegs must be a Register, or the cast fails; allRegisterValuesIn
		// must already be set.
		Map result = new HashMap();
		
		for (Expression2 impl : (Set<Expression2>) this.missingRegs) {
			Register undefReg = (Register) impl;
			
			Expression2 value = (Expression2) this.allRegisterValuesIn.get(undefReg);
			
			if (value != null)
				result.put(impl, value);
		}
		
		return result;
	}

	/**
	 * Keeps a reaching definition only when four conditions hold: the register is in missingRegs;
	 * the defining block recorded the register in registerValuesOut; the graph reports a non-null
	 * set of blocks between that block and this one; and no block in that set may write an address
	 * the value reads. Definitions come in sorted order, so a later accepted definition of the
	 * same register overwrites an earlier one.
	 */
	private Map collectConstantDefs(DataFlowSets reach, DataflowResult info) {
		Map<Register, Expression2> map1 = new HashMap();
		
		outer:
		for (ReachingDefinition def : (SortedSet<ReachingDefinition>) info.sortedDefinitions()) {
			Register variable = def.variable;
			
			if (!this.missingRegs.contains(variable))
				continue;
			
			BasicBlock2 pred = (BasicBlock2) this.getPredecessor().getBlock(def.getSingleDefinition().blockId);
			
			// This requires propagateCopies to have run on the defining block, since its
			// registerValuesOut must be non-null.
			if (!pred.registerValuesOut.containsKey(variable))
				continue;
			
			Set definedBlocks = this.getPredecessor().getBlocksBetween(reach, pred.id, id);
			
			if (definedBlocks == null)
				continue;
			
			// Check if any def required by this reg is modified by a later block in the path
			Set requiredAccesses = def.getValue().collectNodes(context);
			
			if (!requiredAccesses.isEmpty() && !definedBlocks.isEmpty()) {
				for (Iterator iter = definedBlocks.iterator(); iter.hasNext(); ) {
					int nr = (Integer) iter.next();
					
					BasicBlock2 remote = (BasicBlock2) this.getPredecessor().getBlock(nr);
					
					if (modifiesAnyOf(remote, requiredAccesses))
						continue outer;
				}
			}
			
			map1.put(variable, def.getValue());
		}
		
		return map1;
	}

	private boolean modifiesAnyOf(BasicBlock2 remote, Set requiredAccesses) {
		// A missing or empty set means nothing is written. A lone AllMatch counts as writing
		// everything. In all other cases the alias check decides.
		if (remote.modifiedAddresses == null || remote.modifiedAddresses.isEmpty())
			return false;
		
		if (remote.modifiedAddresses.size() == 1 && remote.modifiedAddresses.iterator().next() instanceof AllMatch)
			return true;
		
		return AliasChecker.anyMayAlias(requiredAccesses, remote.modifiedAddresses);
	}
	
	/**
	 * Writes the entries of currentValues as store statements. If accessedVar is set, only the
	 * entries which may alias it are written
	 * @param currentValues
	 * @param statementList
	 */
	private static void flushEntries(Map currentValues, List statementList, @Nullable Expression2 accessedVar) {
		// Keys are written in comparator order so the emitted stores are deterministic. When
		// accessedVar is null, every entry is written and the map ends up empty.
		if (currentValues.isEmpty())
			return;
		
		// The keys are copied because flushEntry removes entries from currentValues while the loop
		// runs.
		Set keys = new HashSet(currentValues.keySet());
		
		List l = new ArrayList(keys);
		l.sort(Expression2.comparator);
		
		for (Expression2 expr : (List<Expression2>) l) {
			if (accessedVar != null && !AliasChecker.mayAlias(accessedVar, (Expression2) expr))
				continue;
			
			flushEntry(currentValues, statementList, expr);
		}
	}

	/**
	 * Emits the pending store as an assignment with no destination and a LoadNode(address, value)
	 * source, then drops the entry so it cannot be written twice.
	 */
	private static void flushEntry(Map currentValues, List statementList, Expression2 expr) {
		assert currentValues.containsKey(expr);
		
		Expression2 targetExpr = (Expression2) currentValues.get(expr);
		
		LoadNode load = new LoadNode(expr.normalize(), targetExpr.normalize());
		load.canonicalize();
		statementList.add(new AssignStmt(StmtType.NORMAL, load, null));
		
		currentValues.remove(expr);
	}

	/**
	 * Maps the address built from each context symbol's timestamp, and each global or unknown
	 * symbol from the binary, to a DummyExpr. The replacement runs with arithmetic rules on and
	 * GlobalReadOp as folder.
	 */
	public void populateSymbols(SymbolTable symbolTable) {
		Map substitutions = new HashMap();
		
		for (TimedOrigin ts : (Set<TimedOrigin>) context.getSymbols()) {
			CodeAddress addr = AddressFactory.of(ts.getTimestamp());
			
			substitutions.put(new WrappedValue(addr), new DummyExpr());
		}
		
		SymbolFilter symbolFilter = SymbolFilter.create().withSources(SymbolSource.BINARY).withKinds(SymbolKind.GLOBAL, SymbolKind.UNKNOWN);
		
		for (Symbol sym : (Set<Symbol>) symbolTable.findAll(symbolFilter))
			substitutions.put(new WrappedValue(sym.getAddress()), new DummyExpr());
		
		replaceExprs(makeReplacerWithContext(true, false, substitutions, new GlobalReadOp(this, symbolTable)));
	}

	/**
	 * Combines the memoryValuesOut maps of the blocks in outgoing through SetUtils.commonEntries.
	 * Each of those blocks must already have run propagateValues. With no outgoing blocks the
	 * result stays null, which propagateValues treats as empty.
	 */
	public void mergeTerminalMaps(FlagSetter liveness) {
		Map result = null;
		
		for (Integer nr : (SortedSet<Integer>) outgoing) {
			BasicBlock2 remote = (BasicBlock2) liveness.getBlock(nr.intValue());
			
			assert remote.memoryValuesOut != null;
			
			if (result == null)
				result = new HashMap(remote.memoryValuesOut);
			else
				result = SetUtils.commonEntries(result, remote.memoryValuesOut);
		}
		
		this.memoryValuesIn = result;
	}
	
	public boolean propagateValues(DataflowResult info) {
		// definedValues holds stores not yet written (address→value); currentValues maps a
		// LiftExpr of an address to the value a later load of it should see. The statement list is
		// rebuilt from scratch.
		MergeRule replacer = new MergeRule(this);
		Map definedValues = new HashMap();
		Map currentValues = new HashMap(memoryValuesIn == null ? Collections.emptyMap() : memoryValuesIn);
		
		boolean changed = false;
		
		List statementList = new ArrayList();
		
		for (Stmt stmt : (List<Stmt>) statements) {
			if (stmt instanceof ReturnStmt) {
				// Pending stores are written before a return so none are lost.
				flushEntries(definedValues, statementList, null);
			}
			
			if (!(stmt instanceof AssignStmt)) {
				stmt.replaceExprs(makeReplacerWithContext(true, false, currentValues, replacer));
				statementList.add(stmt);
				continue;
			}
			
			AssignStmt as = (AssignStmt) stmt;
			
			// Pending stores that depend on the register being overwritten are written out before
			// this assignment changes it.
			this.flushKilledValues(definedValues, info, as.getDest(), statementList);
			
			// An assignment whose source is a LoadNode is a store: child 0 is the address and
			// child 1 the stored value.
			if (as.getSrc() instanceof LoadNode) {
				LoadNode load = (LoadNode) as.getSrc();
				load.canonicalize();
				
				Expression2 destExpr = load.getChild(0);
				Expression2 srcExpr = load.getChild(1);
				
				assert !srcExpr.hasDeepMatch(context);
				
				Expression2 replacedSrc = srcExpr.replace(currentValues, replacer);
				LiftExpr exp = new LiftExpr(destExpr.normalize());
				exp.setParent(srcExpr);
				
				// Addresses matching the context's range are written at once after aliasing
				// pending stores, and are not forwarded.
				if (context.matchesRange(destExpr)) {
					flushEntries(definedValues, statementList, destExpr);
					statementList.add(stmt);
					
					continue;
				}
				
				// The value is lazily written
				if (!definedValues.containsKey(destExpr))
					flushEntries(definedValues, statementList, destExpr);
				
				// The store itself is not added to the list; flushEntry emits it later. If the
				// address already has a pending store, the old value is replaced without being
				// written, so only the last store to that address is emitted.
				definedValues.put(destExpr, replacedSrc);
				currentValues.put(exp, replacedSrc);
				
			} else {
				Expression2 rhs = as.getSrc();
				
				// Only calls and MuxExpr may carry side effects here; any other source with side
				// effects throws.
				if (rhs.hasDeepMatch(context) && !(rhs instanceof ObriLiaCall)) {
					if (!(rhs instanceof MuxExpr))
						throw new IllegalArgumentException(rhs.toString());
					
					MuxExpr muxExpr = (MuxExpr) rhs;
					
					assert !muxExpr.getChild(0).hasDeepMatch(context);
				}
				
				// For each load in a leaf source that has no forwarded value, pending stores that
				// may alias its address are written first, so the load reads memory after the
				// store. The loads are sorted for a stable order.
				if (rhs.isLeaf()) {
					Expression2 replaced = rhs.normalize().replace(currentValues, replacer);
					
					List rhsValues = new ArrayList(NodeUtils.collectNodes(replaced));
					rhsValues.sort(Expression2.comparator);
					
					for (Expression2 node : (List<Expression2>) rhsValues) {
						if (!(node instanceof LiftExpr))
							continue;
						
						LiftExpr exp = (LiftExpr) node;
						
						if (currentValues.containsKey(exp))
							continue;
						
						flushEntries(definedValues, statementList, exp.getChild(0));
					}
				}
				
				boolean shouldFlush = false;
				
				// A loose-matching call writes all pending stores and then forgets the forwarded
				// values; a strict-matching call only writes them.
				if (rhs instanceof ObriLiaCall) {
					if (rhs.matchesLoose(context)) {
						this.flushEntries(definedValues, statementList, null);
						shouldFlush = true;
					} else if (rhs.matchesStrict(context)) {
						this.flushEntries(definedValues, statementList, null);
					}
				}
				
				stmt.replaceExprs(makeReplacerWithContext(true, false, currentValues, replacer));
				
				statementList.add(stmt);
				
				// The clear comes after the substitution, so the call's own operands still receive
				// forwarded values.
				if (shouldFlush) {
					currentValues.clear();
				}
			}
		}
		
		this.flushEntries(definedValues, statementList, null);
		
		// Reports a change only when the forwarded map differs from the previous run;
		// mergeTerminalMaps reads the result.
		changed = !Objects.equals(memoryValuesOut, currentValues);
		memoryValuesOut = currentValues;
		
		this.setInstructions(statementList);
		
		return changed;
	}
	
	/**
	 * Writes, in comparator order, each pending store whose address or value matches anything in
	 * the destination register's "all" set. A null register, or one without info, writes nothing.
	 */
	private void flushKilledValues(Map definedValues, DataflowResult info, Register destReg, List statementList) {
		if (destReg == null)
			return;
		
		VariableInformation varInfo = info.findBlockFor(destReg);
		
		if (varInfo == null)
			return;
		
		Set killedExpr = varInfo.all;
		
		// Write the entries which were invalidated by this assignment
		List keys = new ArrayList();
		
		for (Map.Entry entry : (Set<Map.Entry>) definedValues.entrySet()) {
			boolean modify = ((Expression2) entry.getKey()).matchesAnyIn(killedExpr) || ((Expression2) entry.getValue()).matchesAnyIn(killedExpr);
			
			if (modify)
				keys.add(entry.getKey());
		}
		
		keys.sort(Expression2.comparator);
		
		while (!keys.isEmpty()) {
			Expression2 key = (Expression2) keys.remove(0);
			
			flushEntry(definedValues, statementList, key);
		}
	}

	/**
	 * Assignments with no destination, which are stores or side effects, are never removed.
	 */
	void removeAssignments(Set definitions) {
		for (Iterator iter = statements.iterator(); iter.hasNext(); ) {
			Stmt stmt = (Stmt) iter.next();
			
			if (stmt instanceof AssignStmt) {
				AssignStmt as = (AssignStmt) stmt;
				
				if (as.getDest() != null && definitions.contains(as.getDest()))
					iter.remove();
			}
		}
	}
	
	/**
	 * Keeps the statement but drops its destination, so only the source's effects remain;
	 * verifyAssignments later requires that source to deep-match.
	 */
	void clearAssignmentTargets(Set definitions) {
		for (Stmt stmt : (List<Stmt>) statements) {
			if (stmt instanceof AssignStmt) {
				AssignStmt as = (AssignStmt) stmt;
				
				if (as.getDest() != null && definitions.contains(as.getDest()))
					as.setDest((Register) null);
			}
		}
	}

	/**
	 * Rebuilt from scratch on each call; other blocks read it through modifiesAnyOf while running
	 * collectConstantDefs.
	 */
	public void computeModifiedAddresses() {
		this.modifiedAddresses = new HashSet();
		
		for (Expression2 impl : (List<Expression2>) this.getDefinitions()) {
			impl.collectInto(this.modifiedAddresses, context);
		}
	}

	/**
	 * Value numbering inside the block: each recorded source expression maps to the register it
	 * was assigned to, so a later occurrence of the same expression can be replaced by that
	 * register. Phi sources are neither rewritten nor recorded.
	 */
	public void propagateLoads() {
		SameDepthMerge replacer = new SameDepthMerge(this);
		Map availExpressions = new HashMap();
		
		for (Stmt s : (List<Stmt>) this.statements) {
			if (s instanceof AssignStmt) {
				AssignStmt as = (AssignStmt) s;
				
				if (!(as.getSrc() instanceof Phi))
					as.setSrc(as.getSrc().replace(availExpressions, replacer));
				
				Set rhsClobbers = as.getSrc().collectOthers(context);
				
				// A source that clobbers everything empties the map. Otherwise, each entry whose
				// memory reads may alias a clobbered address, or that reads everything, is
				// removed.
				if (rhsClobbers.size() == 1 && rhsClobbers.iterator().next() instanceof AllMatch) {
					availExpressions.clear();
					
				} else if (!rhsClobbers.isEmpty()) {
					for (Iterator iter = availExpressions.entrySet().iterator(); iter.hasNext(); ) {
						Set memReads = ((Expression2) ((Map.Entry) iter.next()).getValue()).collectNodes(context);
						
						if (memReads.size() == 1 && memReads.iterator().next() instanceof AllMatch) {
							iter.remove();
							continue;
						}
						
						if (AliasChecker.anyMayAlias(rhsClobbers, memReads))
							iter.remove();
					}
				}
				
				// An expression is recorded only after pruning, and only if it has no side
				// effects, so it stays available until a later statement clobbers it.
				if (!(as.getSrc() instanceof Phi) && !as.getSrc().hasDeepMatch(context) && as.getSrc().encode(true) > 1) {
					availExpressions.put(as.getSrc(), as.getDest());
				}
			} else {
				s.replaceExprs(makeReplacerWithContext(true, false, availExpressions, replacer));
			}
		}
		
		// A final pass over the whole block with the remaining available expressions.
		applyReplacer(makeReplacerWithContext(true, false, availExpressions, replacer));
	}
	
	@Override
	public String toString() {
		String str = "Block" + id;
		
		if (this.owner != null)
			str += " Label=" + owner.toString();
		
		return str;
	}

	public void setStartStackOffset(int startStackOffset) {
		this.startStackOffset = startStackOffset;
	}

	/**
	 * The replacer is applied to the whole graph, not just to this block.
	 */
	public void addNode(AbstractCallEmitter emitter, FunctionContext fc) {
		ContextReplacer replacer = emitter.createOperand(fc);
		
		graph.applyContext(replacer);
	}

	public void addFallthroughJump(boolean isFirstContext) {
		// The fall-through target is always id + 1, so this assumes the next block id is the block
		// that physically follows.
		if (isFirstContext && !this.hasDefaultJump() && !isInvalid() && !visited && queued) {
			branches.add(new Branch(null, this.id + 1));
		}
	}

	public int getStartStackOffset() {
		return startStackOffset;
	}

	public void applyTransform(AssignmentVisitor visitor) {
		ChangeFlag flag = new ChangeFlag();
		
		for (Stmt stmt : (List<Stmt>) statements) {
			visitor.visit(flag, stmt);
		}
		
		if (flag.isChanged()) {
			this.sortInstructions();
		}
	}

	@Override public void validateSpecific() {
		if (this.isUnreachable())
			return;
		
		// A reachable, queued block must end with a default jump unless it is dirty or ends with a
		// return.
		if (!(this.isInvalid() || this.hasDefaultJump()) && queued)
			throw new RuntimeException("assertion error: The block " + this.id + " contains no default jump");
	}

	@Override public boolean isReachable() {
		return !isUnreachable();
	}

	public void simplify() {
		// Steps run in this order: reset temporaries, simplify statements, advance branches, drop
		// never-taken branches, then drop everything after an early unconditional jump. Next,
		// blocks that lost every jump are removed, hooks are expanded, temporaries are reset
		// again, and the assignments are checked.
		clearTemporaries();
		
		for (Stmt stmt : (List<Stmt>) statements)
			stmt.simplify();
		
		for (Branch in : (List<Branch>) branches)
			in.stepForward();

		ArrayList extracted = new ArrayList();
		
		extractDefaultJumps(extracted);
		splitJumps(extracted);

		removeRedundantJumps(extracted);
		
		expandMacros();
		clearTemporaries();

		verifyAssignments();
	}

	/**
	 * A destination-free assignment must have side effects, or this throws.
	 */
	private void verifyAssignments() {
		for (Stmt stmt : (List<Stmt>) statements) {
			if (!(stmt instanceof AssignStmt))
				continue;
			
			AssignStmt as = (AssignStmt) stmt;
			
			if (as.getDest() == null && !as.getSrc().hasDeepMatch(context))
				throw new RuntimeException("The assignment " + as + " is not useful since the ignored RHS contains no side effects.");
		}
	}

	private void expandMacros() {
		// Only calls whose first child is a NamedSymbol with the _obrilia_ prefix are passed on to
		// expandDeclaredCall.
		ContextualReplacer replacer = new ContextualReplacer(false, false, true, new RecursiveReplacer(expr -> {
			if (expr instanceof ObriLiaCall) {
				ObriLiaCall call = (ObriLiaCall) expr;
				
				if (call.getChild(0) instanceof NamedSymbol) {
					String funcName = ((NamedSymbol) call.getChild(0)).getName();
					
					// Only calls to names with the _obrilia_ prefix that are defined and registered
					// for this call site get expanded; every other call is left as it is.
					if (!funcName.startsWith("_obrilia_"))
						return expr;
					
					return expandDeclaredCall(funcName, call);
				}
			}
			
			return expr;
		}));
		
		replaceExprs(replacer);
	}

	/**
	 * Child 0 is the callee and is stripped before the arguments are handed to the hook. A missing
	 * hook, an unlisted call site or a null result leaves the call unchanged. Failures are
	 * rethrown with the call text.
	 */
	private Expression2 expandDeclaredCall(String funcName, ObriLiaCall call) {
		ProgramData context = this.context;
		
		if (!context.getSigDatabase().hasHook(funcName))
			return call;
		
		if (!context.getEntries(call.getCallSite()).contains(funcName))
			return call;
		
		BlockExpander functionDef = context.getSigDatabase().getHook(funcName);
		
		List args = new ArrayList(call.getChildren());
		args.remove(0);
		
		Expression2 resolvedCall;
		
		try {
			resolvedCall = functionDef.expand(args, call);
		} catch (Exception e) {
			throw new RuntimeException("Failed to expand " + ExpressionWriter.PLAIN_STYLE.toText(call) + " as " + funcName, e);
		}
		
		if (resolvedCall == null)
			return call;
		
		resolvedCall.setParent(call);
		
		return resolvedCall.copy();
	}

	/**
	 * Only targets that no remaining branch still reaches are considered, and only those with
	 * exactly one outgoing edge are removed. For example, extracted targets {4,7} with remaining
	 * {7} leave only block 4 as a candidate.
	 */
	private void removeRedundantJumps(List extracted) {
		if (extracted.isEmpty())
			return;
		
		Set remaining = new HashSet();
		
		for (Branch branch : (List<Branch>) branches)
			remaining.add(branch.getTarget());
		
		Set afterSimplification = new HashSet();
		
		for (Branch e : (List<Branch>) extracted)
			afterSimplification.add(e.getTarget());
		
		for (Integer n : (Set<Integer>) afterSimplification) {
			int num = n;
			
			if (remaining.contains(num))
				continue;
			
			if (((BasicBlock2) graph.getBlock(num)).outgoing.size() == 1)
				((BasicBlock2) graph.getBlock(num)).removeDeadVariables();
		}
	}

	/**
	 * Phis lose the block's variables first, so they do not gain void inputs. Remaining uses
	 * across the graph are then replaced by VoidValue before the block itself is removed.
	 */
	private void removeDeadVariables() {
		Set vars = this.collectVariables();
		
		Rewriter rewriter = expr -> {
			if (!(expr instanceof Phi))
				return expr;
			
			return NodeFactory.removeChildren((Phi) expr, vars);
		};
		
		ContextualReplacer replacer = new ContextualReplacer(false, true, true, rewriter);
		
		graph.applyVisitor(new StateResetVisitor(this, replacer));
		
		Map variables = new HashMap();
		
		for (Expression2 decl : (Set<Expression2>) vars)
			variables.put(decl, new VoidValue());
		
		SubstitutingReplacer substitutionReplacer = new SubstitutingReplacer(variables);
		
		graph.replaceEverywhere(new ContextualReplacer(false, true, true, new RecursiveReplacer(substitutionReplacer)));
		
		graph.removeBlock(this.getId());
	}
	
	private Set collectVariables() {
		HashSet vars = new HashSet();
		
		new SetCollector(this, false, vars).visitNode(this);
		
		return vars;
	}
	
	/**
	 * If any branch other than the last is an unconditional branch then it is
	 * a jump which is listed after other jumps, which is unexpected.
	 * 
	 * In such a case we simply remove all following branches and emit a warning.
	 * @param extracted receives the removed branches
	 */
	private void splitJumps(List extracted) {
		// An unconditional branch in the last position is left alone because of the hasNext test.
		for (Iterator iter = branches.iterator(); iter.hasNext(); ) {
			Branch b = (Branch) iter.next();
			
			if (iter.hasNext() && b.isUnconditional()) {
				LOG.warn("The jump " + b + " in block " + this.id + " got converted to a default jump after simplification and is not the last jump. Will remove all later jumps.");
				
				while (iter.hasNext()) {
					b = (Branch) iter.next();
					extracted.add(b);
					iter.remove();
				}
				
				break;
			}
		}
	}

	/**
	 * The i-- keeps the index on the element that shifted into the removed slot, so adjacent
	 * never-taken branches are all removed.
	 */
	private void extractDefaultJumps(List extracted) {
		for (int i = 0; i < branches.size(); i++) {
			Branch branch = (Branch) branches.get(i);
			
			if (branch.isNeverTaken()) {
				branches.remove(branch);
				i--;
				
				extracted.add(branch);
			}
		}
	}

	private void clearTemporaries() {
		ItemStore items = new ItemStore();
		items.collect(this);
		
		for (Expression2 expr : (Set<Expression2>) items.getTemporaries()) {
			expr.reset();
		}
	}
	
	/**
	 * Replaces a load of a LongValuedWrapper with the wrapped expression when that expression's
	 * size is null or equal to the load's size; otherwise it logs a warning and keeps the load.
	 */
	public void foldLoads() {
		Rewriter rewriter = expr -> {
			if (!(expr instanceof LiftExpr))
				return expr;
			
			LiftExpr lift = (LiftExpr) expr;
			
			if (!(lift.getChild(0) instanceof LongValuedWrapper))
				return expr;
			
			Expression2 refExpr = ((LongValuedWrapper) lift.getChild(0)).getChild(0);
			
			if (refExpr.size == null || refExpr.size == lift.size)
				return refExpr;
			
			LOG.warn("  There is a LOAD (" + lift.toString() + "): The size of the load is " + lift.size + " but the size of the accessed variable is " + refExpr.size);
			
			return expr;
		};
		
		this.replaceExprs(new ContextualReplacer(false, false, true, new RecursiveReplacer(rewriter)));
	}

	@Override
	public boolean isValid() {
		// Block 0 always counts as valid, even when unreachable.
		return id == 0 || !this.isUnreachable();
	}
}
