/*
 * Builds a tree of structured regions (loops, switch-style if/else, sequences, compound regions)
 * over a basic-block control flow graph, then analyses the loop regions it found to derive counted
 * loop variables. structure() runs constructRegions and then examineForLoops under one shared
 * Deadline. constructRegions rebuilds a region graph from the blocks and applies one recognition
 * step at a time until a single top-level region remains. Many steps rewrite the blocks and then
 * throw DecodeException, and the callers catch it and rebuild every region from the changed
 * blocks. The block graph and the region graph are shared mutable state, and their edges are
 * recomputed after each change. In SSA mode, auxiliary variables are numbered register versions
 * merged by Phi assignments; otherwise each is one plain register assigned in several places.
 */
package obrilia;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RegionStructurer {
	private static final Log log;
	private static final boolean debugLoops = false;
	private static final boolean debugRegions = false;
	/**
	 * The basic-block graph. Every transformation edits it in place, and the region graph is
	 * always rebuilt from it.
	 */
	private final ControlFlowGraph blocks;
	/**
	 * Supplies a fresh name for each auxiliary register created here, such as complex-if modes,
	 * loop-exit variants, break temporaries and loop counters.
	 */
	final NameGenerator variables;
	/**
	 * Chooses SSA handling: versioned registers joined by Phi, and the active loop analysis.
	 * Otherwise a single register is used, with the passive analysis; only then is block
	 * duplication tried.
	 */
	private final boolean ssaMode;
	private final boolean verbose;
	private final ProgramData context;
	/**
	 * Null until the first build in constructRegions. It is replaced on every rebuild, so region
	 * ids and Region objects held across a rebuild refer to a discarded graph.
	 */
	ControlFlowGraph regions;
	/**
	 * Counts recognizeOnce calls; it is used only in step log text.
	 */
	private int recognizeCalls;
	private int spareCounter;

	public RegionStructurer(ControlFlowGraph blocks, NameGenerator variables, boolean ssaMode, boolean verbose, ProgramData context) {
		this.blocks = blocks;
		this.variables = variables;
		this.ssaMode = ssaMode;
		this.verbose = verbose;
		this.context = context;
	}

	/**
	 * Any failure in either phase dumps both graphs to standard output and is rethrown as a
	 * runtime exception. The dumps let the state at the failure be inspected.
	 */
	public void structure() {
		try {
			// The same deadline object is checked inside the loops of both phases, so the limit
			// covers the whole run.
			Deadline dl = new Deadline(15, "RegionConstructor.execute()");
			this.constructRegions(dl);
			this.examineForLoops(dl);
		} catch (Throwable ex) {
			log.error("Caught an Exception while trying to construct regions. Will dump blocks and regions (if available).", ex);
			this.blocks.dump(System.out, "Final blocks");
			// The regions may still be null if the failure happened before RegionGraphBuilder
			// built them for the first time.
			if (this.regions == null) {
				System.out.println("no region container set");
			} else {
				this.regions.dump(System.out, "Final regions");
			}

			throw FileUtils.asRuntime(ex);
		}
	}

	/**
	 * Makes up to 20 attempts. Each attempt recomputes block edges and builds a fresh dominator
	 * tree, because the previous attempt may have changed the blocks. When a loop analysis changes
	 * blocks, it throws DecodeException; the regions are then rebuilt and every loop is examined
	 * again from the start. After 20 rebuilds the method gives up.
	 */
	private void examineForLoops(Deadline dl) {
		int count = 0;

		while (count < 20) {
			dl.checkDeadline();
			this.cleanUpBlocks();
			DominatorTree dom = new DominatorTree(this.blocks);
			dom.compute();

			try {
				// This iterates over all regions, not only the top-level ones, so nested
				// LoopRegions are analysed as well.
				Iterator it = this.regions.getBlocks().iterator();

				while (it.hasNext()) {
					Region region = (Region) it.next();
					if (region instanceof LoopRegion) {
						this.analyseForLoop((LoopRegion) region, dom);
					}
				}

				// An attempt succeeds only when every LoopRegion was analysed without any block
				// change.
				return;
			} catch (DecodeException ex) {
				// the blocks were changed, so the regions have to be rebuilt
				this.constructRegions(dl);
				++count;
			}
		}

		throw new RuntimeException("Failed to examine for loops.");
	}

	/**
	 * Negates the first branch condition of the inner loop's header and expects simplification to
	 * give a ComparisonSimplifier whose operands are children 0 and 2. One operand must be an
	 * IntConstant (the bound). A loop is analysed further only when the other operand is a
	 * Register. For example, a header that branches on i >= 10 negates to a comparison of i with
	 * 10, which gives the constant 10 and the expression i.
	 */
	private void analyseForLoop(LoopRegion loop, DominatorTree dom) throws DecodeException {
		LoopRegion2 lr2 = (LoopRegion2) this.regions.getBlock(loop.getInnerLoop());
		BasicBlock header = lr2.findBlock(true);
		Branch branch = (Branch) header.branches.get(0);
		Expression2 cond = branch.getCondition();
		LogicalNot nc = new LogicalNot(cond);
		ComparisonSimplifier ss = (ComparisonSimplifier) nc.simplify();
		Expression2 a = ss.getChild(0);
		Expression2 b = ss.getChild(2);
		Expression2 expr;
		IntConstant constant;
		if (a instanceof IntConstant) {
			constant = (IntConstant) a;
			expr = b;
		} else {
			// If neither operand is a constant, the loop cannot be counted and the whole analysis
			// fails here.
			if (!(b instanceof IntConstant)) {
				throw new RuntimeException();
			}

			expr = a;
			constant = (IntConstant) b;
		}

		if (expr instanceof Register) {
			Register reg = (Register) expr;
			// Reaching definitions are recomputed for each loop, because an earlier loop in the
			// same pass may have moved statements.
			DataflowResult df = (new LocalVariableAnalysis(this.blocks)).analyze();
			if (this.ssaMode) {
				this.checkActiveLoop(loop, dom, lr2, ss, constant, reg, df);
			} else {
				this.checkPassiveLoop(loop, dom, lr2, ss, constant, reg, df);
			}
		}
	}

	/**
	 * Non-SSA counting. Every reference of the register is sorted into zero initialisations,
	 * updates of the form reg plus a constant, other writes, reads and jumps. Any disqualifying
	 * pattern only sets a PASSIVE state on the loop and returns. Otherwise the update must lie on
	 * the loop's main path and every read must come before it. The init is then moved into the
	 * pre-loop block and the update into the update block.
	 */
	private void checkPassiveLoop(LoopRegion loop, DominatorTree dom, LoopRegion2 lr2, ComparisonSimplifier ss, IntConstant constant, Register reg, DataflowResult df) {
		List<Occurrence> references = df.getDefinition(reg).allReferences();
		ExpressionOccurrence initAssignment = null;
		ExpressionOccurrence updateAssignment = null;
		JumpExpressionOccurrence jumpRef = null;
		List<Occurrence> readRefs = new ArrayList();
		Iterator it = references.iterator();

		while (it.hasNext()) {
			Occurrence ref = (Occurrence) it.next();
			if (ref instanceof ExpressionOccurrence) {
				ExpressionOccurrence occ = (ExpressionOccurrence) ref;
				if (occ.inLhs) {
					AssignStmt assign = (AssignStmt) occ.statement;
					// A constant initial value other than zero rejects the loop. A zero value is
					// kept as the single initialisation.
					if (assign.getSrc() instanceof IntConstant) {
						if (!((IntConstant) assign.getSrc()).isZero()) {
							loop.setLoopState(LoopState.PASSIVE_INITIAL_NOT_ZERO);
							return;
						}

						assert initAssignment == null;

						initAssignment = occ;
						continue;
					}

					// For a sum, the register must be one of the two operands. If it is not, the
					// write is skipped without setting any state, and the loop can still qualify.
					if (assign.getSrc() instanceof SumOperation) {
						SumOperation op = (SumOperation) assign.getSrc();
						assert op.getChildren().size() == 2;

						List<Expression2> updates = new ArrayList(op.getChildren());
						// List.remove(Object) removes the operand equal to the register, which
						// leaves the step constant at index 0.
						if (updates.remove(reg)) {
							IntConstant update = (IntConstant) updates.get(0);
							assert update.isPositive();

							assert updateAssignment == null;

							updateAssignment = occ;
						}

						continue;
					}

					loop.setLoopState(LoopState.PASSIVE_MULTIPLE_ASSIGNMENTS);
					return;
				}

				// Occurrences not on the left-hand side are reads. All of them are checked against
				// the update later.
				readRefs.add(ref);
				continue;
			}

			// Any occurrence that is not an ExpressionOccurrence is treated as a jump. A second
			// one rejects the loop.
			if (jumpRef != null) {
				loop.setLoopState(LoopState.PASSIVE_USED_IN_MULTIPLE_JUMPS);
				return;
			}

			jumpRef = (JumpExpressionOccurrence) ref;
		}

		assert initAssignment != null : "Failed to find initial assignment of " + reg + " in " + references;
		assert updateAssignment != null : "Failed to find update assignment of " + reg + " in " + references;

		if (!this.checkLoopUseOrder(updateAssignment, lr2.getHiddenStartRegionId(), lr2.getRepeatId(), dom)) {
			loop.setLoopState(LoopState.PASSIVE_UPDATE_NOT_IN_MAINFLOW);
			return;
		}

		if (!this.checkUsesInLoop(readRefs, updateAssignment, dom)) {
			loop.setLoopState(LoopState.PASSIVE_USE_OUTSIDE_LOOP);
			return;
		}

		// The bound is read unsigned. A < condition iterates bound times from zero, and <=
		// iterates one more: with i = 0 and i < 10 the count is 10, and with i <= 10 it is 11.
		long loopCount = constant.getUnsignedValue();
		if (ss.condCode().isLessEqual()) {
			++loopCount;
		} else {
			assert ss.condCode().isLess();
		}

		assert loopCount > 0L;

		this.moveAssignmentToBlock(initAssignment, lr2.getPreloopRegionId());
		this.moveAssignmentToBlock(updateAssignment, lr2.getUpdateRegionId());
		// Without SSA, one register serves as the initial, before-update and after-update value,
		// so it is passed three times.
		loop.setLoopVariables(loopCount, reg, reg, reg);
	}

	/**
	 * SSA counting. Finds the Phi that merges the initial constant and the updated value, and
	 * splits it with analyseLoopCondition into a triplet. It checks that no other uses remain,
	 * requires the update to be the Phi value plus a constant, and computes the trip count when
	 * both the init and the update lie on the main path. Each rejection sets a PASSIVE state on
	 * the loop and returns.
	 */
	private void checkActiveLoop(LoopRegion loop, DominatorTree dom, LoopRegion2 lr2, ComparisonSimplifier ss, IntConstant constant, Register reg, DataflowResult df) throws DecodeException {
		ReachingDefinition def = df.getDefinition(reg);
		List<Occurrence> references = def.allReferences();
		boolean postTested = ((LoopRegion2) this.regions.getBlock(loop.getInnerLoop())).isPostTestedLoop();
		ExpressionOccurrence initAssignment;
		if (postTested) {
			// For a post-tested loop, the register is read by the Phi, so the Phi is looked for
			// among the register's readers. Exactly one such Phi is accepted.
			List<ExpressionOccurrence> initAssignments = this.collectPhiAssignments(references);
			if (initAssignments.isEmpty()) {
				loop.setLoopState(LoopState.PASSIVE_MULTIPLE_NO_STATEMENT);
				return;
			}

			if (initAssignments.size() > 1) {
				loop.setLoopState(LoopState.PASSIVE_MULTIPLE_PHI_STATEMENTS);
				return;
			}

			initAssignment = initAssignments.get(0);
		} else {
			// For a head-tested loop, the register is itself the Phi's destination, so its single
			// definition must be a special statement.
			initAssignment = def.getSingleDefinition();
			assert initAssignment.statement.isSpecial();
		}

		// A Phi with more than two incoming values cannot be split into an initial value and an
		// updated value.
		if (((CompositeExpression) ((AssignStmt) initAssignment.statement).getSrc()).childCount() > 2) {
			loop.setLoopState(LoopState.PASSIVE_EXTRA_PHI_INCOMINGS);
			return;
		}

		BlockTriplet triplet = this.analyseLoopCondition(df, initAssignment);
		if (triplet == null) {
			loop.setLoopState(LoopState.PASSIVE_NON_CONSTANT_INITIAL);
			return;
		}

		this.retargetLoopVariables(triplet);
		// The header jump is looked for among the users of the updated value in a post-tested
		// loop, and among the users of the Phi value otherwise.
		List<Occurrence> jumpsInLoopStart = postTested ? triplet.thirdSuccessors : triplet.secondSuccessors;
		this.verifyLoopHeaderJump(lr2, jumpsInLoopStart);
		Expression2 firstVal = ((AssignStmt) triplet.firstPredecessors.statement).getSrc();
		assert firstVal instanceof IntConstant;

		// Two-input Phis that combine the first and third values are also accounted for, in both
		// lists. After this the constant-initialised value must have no uses left.
		Iterator it = this.collectLoopAssignments(reg, triplet.firstBlock, triplet.thirdBlock, triplet.firstSuccessors).iterator();

		while (it.hasNext()) {
			Occurrence occurrence = (Occurrence) it.next();
			this.removeFromList(occurrence, triplet.firstSuccessors);
			this.removeFromList(occurrence, triplet.thirdSuccessors);
		}

		assert triplet.firstSuccessors.isEmpty();

		// The defining occurrence of the third value holds the update. Its source must be a sum in
		// which one operand is the second (Phi) value.
		Expression2 updateAssign = ((AssignStmt) triplet.thirdPredecessors.statement).getSrc();
		if (!(updateAssign instanceof SumOperation)) {
			loop.setLoopState(LoopState.PASSIVE_NON_ADD_UPDATE);
			return;
		}

		SumOperation sumOp = (SumOperation) updateAssign;
		assert sumOp.getChildren().contains(triplet.secondBlock);

		List<Expression2> operands = new ArrayList(sumOp.getChildren());
		boolean removed = operands.remove(triplet.secondBlock);
		assert removed;

		assert operands.size() == 1;

		Expression2 other = operands.get(0);
		if (!(other instanceof IntConstant)) {
			loop.setLoopState(LoopState.PASSIVE_NON_CONSTANT_UPDATE);
			return;
		}

		int repeatId = lr2.getRepeatId();
		boolean initInMainFlow = this.checkLoopUseOrder(initAssignment, lr2.getHiddenStartRegionId(), repeatId, dom);
		boolean updateInMainFlow = this.checkLoopUseOrder(triplet.thirdPredecessors, lr2.getHiddenStartRegionId(), repeatId, dom);
		if (initInMainFlow && updateInMainFlow) {
			assert this.hasSingleJump(jumpsInLoopStart) : "Not exactly one jump during the loop activation in " + jumpsInLoopStart;

			// The start value, the step and the bound are all read signed.
			long start = ((IntConstant) firstVal).getSignedValue();
			long step = ((IntConstant) other).getSignedValue();
			long end = constant.getSignedValue();
			// For a positive step, end becomes the last value that satisfies the condition. For
			// example, < 10 gives 9, and <= 10 gives 11 - 1 = 10. With start 0, step 3 and <= 10,
			// the count is 10 / 3 + 1 = 4 (0, 3, 6, 9). A non-positive step requires a "more"
			// condition and leaves end unchanged.
			if (step > 0L) {
				if (ss.condCode().isLessEqual()) {
					++end;
				} else {
					assert ss.condCode().isLess() : ss;
				}

				--end;
			} else if (!ss.condCode().isMore()) {
				throw new RuntimeException("Failed to activate SSA loop because loop condition " + ss + " is not in the form 'a<b'.");
			}

			// Iterations from start to the adjusted end: start 0, step 2, condition "<10" gives
			// end 9, floor(9/2)=4, plus one for a head-tested loop gives 5. Post-tested loops use
			// the rounded-up quotient.
			long loopCount = postTested ? this.ceilDivide(end - start, step) : (end - start) / step + 1;
			assert loopCount > 0L;

			// For a post-tested loop the count is computed, but the loop is only marked with a
			// state and no variables are set.
			if (postTested) {
				loop.setLoopState(LoopState.PASSIVE_TAILCONTROLLED_SSA_UPDATE_PROBLEM);
				return;
			}

			// A loop counting from 0 in steps of 1 already holds the iteration index, so its
			// registers are reused. Any other loop gets three new counting registers that run from
			// 0 to loopCount.
			if (start == 0L && step == 1L) {
				this.activateLoopVariable(loop, lr2, loopCount, triplet, reg);
			} else {
				this.createLoopVariables(loop, lr2, loopCount, triplet);
			}

			return;
		}

		// This is reached when either the init or the update lies off the path from the hidden
		// loop start to the repeat region.
		loop.setLoopState(LoopState.PASSIVE_UPDATE_NOT_IN_MAINFLOW);
	}

	/**
	 * Consists only of assertions: among the given occurrences, exactly one jump must sit in the
	 * loop's header block.
	 */
	private void verifyLoopHeaderJump(LoopRegion2 lr2, List<Occurrence> successors) {
		int headerId = lr2.findBlock(true).id;
		JumpExpressionOccurrence headerJump = null;
		Iterator it = successors.iterator();

		while (it.hasNext()) {
			Occurrence occ = (Occurrence) it.next();
			if (occ instanceof JumpExpressionOccurrence) {
				JumpExpressionOccurrence jump = (JumpExpressionOccurrence) occ;
				if (jump.blockId == headerId) {
					assert headerJump == null;

					headerJump = jump;
				}
			}
		}

		assert headerJump != null;
	}

	/**
	 * Removes the known uses from the triplet's successor lists, so that only unexpected uses
	 * remain: each value's defining occurrence from its own list, the Phi definition from the
	 * first and third lists, and the update's definition from the second list. Each removal
	 * asserts that the element was present.
	 */
	private void retargetLoopVariables(BlockTriplet triplet) {
		this.removeFromList(triplet.firstPredecessors, triplet.firstSuccessors);
		this.removeFromList(triplet.secondPredecessors, triplet.secondSuccessors);
		this.removeFromList(triplet.thirdPredecessors, triplet.thirdSuccessors);

		this.removeFromList(triplet.secondPredecessors, triplet.firstSuccessors);
		this.removeFromList(triplet.secondPredecessors, triplet.thirdSuccessors);

		this.removeFromList(triplet.thirdPredecessors, triplet.secondSuccessors);
	}

	/**
	 * Moves the three defining assignments into the pre-loop, hidden loop-start and update blocks.
	 * It then rewrites every remaining use of the third value as the second value plus one, so
	 * those uses read the Phi value. If the loop register is the third value, a jump is also
	 * restructured and DecodeException forces a rebuild; otherwise the loop variables are
	 * recorded.
	 */
	private void activateLoopVariable(LoopRegion loop, LoopRegion2 lr2, long loopCount, BlockTriplet triplet, Register reg) throws DecodeException {
		this.moveAssignmentToBlock(triplet.firstPredecessors, lr2.getPreloopRegionId());
		this.moveAssignmentToBlock(triplet.secondPredecessors, lr2.getHiddenLoopStartId());
		this.moveAssignmentToBlock(triplet.thirdPredecessors, lr2.getUpdateRegionId());
		IntConstant one = OperandParser.createConstantLike(1L, triplet.thirdBlock);
		one.addEqualTrait((Expression2) triplet.thirdBlock);
		SumOperation sum = new SumOperation(triplet.secondBlock, one);
		sum.addEqualTrait(triplet.thirdBlock);
		Map<Expression2, Expression2> substitutions = new HashMap();
		substitutions.put(triplet.thirdBlock, sum);
		ContextualReplacer contextual = new ContextualReplacer(false, false, true, new SubstitutingReplacer(substitutions));
		Iterator it = triplet.thirdSuccessors.iterator();

		while (it.hasNext()) {
			Occurrence occurrence = (Occurrence) it.next();
			boolean modified = occurrence.matches(contextual);
			// Each remaining use must contain the third value, so the substitution has to change
			// every one of them.
			assert modified;
		}

		// In this case the header's single jump and the first branch of the block that tests the
		// updated value are moved into a new block. The header then jumps to that new block, and
		// the testing block keeps only its second branch. The blocks change, so regions must be
		// rebuilt.
		if (reg.equals(triplet.thirdBlock)) {
			LoopRegion2 inner = (LoopRegion2) this.regions.getBlock(loop.getInnerLoop());
			BasicBlock headerBlock = ((Region) this.regions.getBlock(inner.getVisibleLoopStartId())).getExitBlock();

			assert headerBlock.branches.size() == 1;

			JumpExpressionOccurrence loopExit = this.findSingleJump(triplet.thirdSuccessors);
			BasicBlock newHeader = (BasicBlock) this.blocks.getBlock(loopExit.blockId);

			assert newHeader.branches.size() == 2;

			BasicBlock newHeader0 = this.newBlock("activate loop variable");
			newHeader0.branches.add(newHeader.branches.remove(0));
			newHeader0.branches.add(headerBlock.branches.remove(0));
			headerBlock.branches.add(new Branch(null, newHeader0.id));
			throw new DecodeException("Moved jump to loop body start");
		}

		loop.setLoopVariables(loopCount, triplet.firstBlock, triplet.secondBlock, triplet.thirdBlock);
	}

	/**
	 * Returns the only JumpExpressionOccurrence in the list. Other kinds of occurrence are
	 * ignored, and there must be exactly one jump.
	 */
	private JumpExpressionOccurrence findSingleJump(List<Occurrence> occurrences) {
		JumpExpressionOccurrence result = null;
		Iterator it = occurrences.iterator();

		while (it.hasNext()) {
			Occurrence occ = (Occurrence) it.next();
			if (occ instanceof JumpExpressionOccurrence) {
				JumpExpressionOccurrence jump = (JumpExpressionOccurrence) occ;
				assert result == null;

				result = jump;
			}
		}

		assert result != null;

		return result;
	}

	/**
	 * Removes the statement by equality from its current block and appends it to the block of the
	 * given region. The target region must be a SingleBlockRegion.
	 */
	private void moveAssignmentToBlock(ExpressionOccurrence assignment, int preloopRegionId) {
		BasicBlock block = (BasicBlock) this.blocks.getBlock(assignment.blockId);
		boolean removed = block.statements.remove(assignment.statement);
		assert removed;

		this.addStatementToBlock(assignment.statement, preloopRegionId);
	}

	private boolean hasSingleJump(List<Occurrence> jumpRefs) {
		int count = 0;
		Iterator it = jumpRefs.iterator();

		while (it.hasNext()) {
			Occurrence ref = (Occurrence) it.next();
			if (ref instanceof JumpExpressionOccurrence) {
				++count;
			}
		}

		return count == 1;
	}

	/**
	 * Rounds the quotient up when there is a remainder. For positive operands, 9 / 2 gives 4
	 * remainder 1, so the result is 5; 8 / 2 stays 4.
	 */
	private long ceilDivide(long a, long b) {
		long result = a / b;
		if (a % b != 0L) {
			++result;
		}

		return result;
	}

	/**
	 * Introduces a fresh counter of the same width as the loop values: initial = 0 in the pre-loop
	 * block, before = Phi(initial, after) at the hidden loop start, and after = before + 1 in the
	 * update block. The header's first branch is replaced by the signed test before >= loopCount.
	 * With loopCount 5, before takes the values 0 to 4, and the test holds first when before
	 * reaches 5.
	 */
	private void createLoopVariables(LoopRegion loop, LoopRegion2 lr2, long loopCount, BlockTriplet triplet) {
		// The width comes from the first value, and the other two are asserted to match it.
		int bs = triplet.firstBlock.size.getSize();

		assert bs == triplet.secondBlock.size.getSize();

		assert bs == triplet.thirdBlock.size.getSize();

		Register initialVariable = new Register(this.variables.nextName(VariableNames2.LOOP_VARIABLE_INITIAL_VALUE));
		initialVariable.setPrimitiveSize(bs);
		Register beforeVariable = new Register(this.variables.nextName(VariableNames2.LOOP_VARIABLE_BEFORE_UPDATE_VALUE));
		beforeVariable.setPrimitiveSize(bs);
		Register afterVariable = new Register(this.variables.nextName(VariableNames2.LOOP_VARIABLE_AFTER_UPDATE_VALUE));
		afterVariable.setPrimitiveSize(bs);
		IntConstant zero = OperandParser.createConstant(0L, bs);
		IntConstant one = OperandParser.createConstant(1L, bs);
		IntConstant limit = OperandParser.createConstant(loopCount, bs);
		Phi phi = new Phi(initialVariable, afterVariable);
		phi.setPrimitiveSize(bs);
		SumOperation sum = new SumOperation(beforeVariable, one);
		sum.setPrimitiveSize(bs);
		ComparisonSimplifier cs = new ComparisonSimplifier(CondCode.SIGNED_MORE_EQUAL, beforeVariable, limit);
		this.addStatementToBlock(new AssignStmt(StmtType.NORMAL, zero, initialVariable), lr2.getPreloopRegionId());
		this.addStatementToBlock(new AssignStmt(StmtType.NORMAL, phi, beforeVariable), lr2.getHiddenLoopStartId());
		this.addStatementToBlock(new AssignStmt(StmtType.NORMAL, sum, afterVariable), lr2.getUpdateRegionId());
		BasicBlock loopHeaderBlock = lr2.getHeaderBlock();
		Branch branch = (Branch) loopHeaderBlock.branches.get(0);
		branch.setCondition(cs);
		loop.setLoopVariables(loopCount, initialVariable, beforeVariable, afterVariable);
	}

	/**
	 * Appends the statement at the end of the only block of the given SingleBlockRegion. The
	 * parameter holds any such region id, not only the pre-loop one.
	 */
	private void addStatementToBlock(Stmt statement, int preloopRegionId) {
		SingleBlockRegion r0 = (SingleBlockRegion) this.regions.getBlock(preloopRegionId);
		BasicBlock block = (BasicBlock) this.blocks.getBlock(r0.getBlockId());
		block.statements.add(statement);
	}

	/**
	 * Keeps the occurrences whose statement assigns a two-input Phi that contains both a and b, in
	 * either order. Occurrences of any other shape are ignored.
	 */
	private List<Occurrence> collectLoopAssignments(Expression2 expr, Expression2 a, Expression2 b, List<Occurrence> refs) {
		List<Occurrence> result = new ArrayList();
		Iterator it = refs.iterator();

		while (it.hasNext()) {
			Occurrence ref = (Occurrence) it.next();
			if (ref instanceof ExpressionOccurrence) {
				ExpressionOccurrence occ = (ExpressionOccurrence) ref;
				if (occ.statement instanceof AssignStmt) {
					AssignStmt assign = (AssignStmt) occ.statement;
					if (assign.getSrc() instanceof Phi) {
						Phi phi = (Phi) assign.getSrc();
						if (phi.getChildren().size() == 2 && phi.getChildren().contains(a) && phi.getChildren().contains(b)) {
							result.add(ref);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes the first element equal to the item. The assertion fails if no such element exists.
	 */
	private void removeFromList(Occurrence item, List<Occurrence> list) {
		boolean removed = list.remove(item);
		assert removed : "Failed to find " + item + " in " + list;
	}

	/**
	 * Collects the reads that happen inside an assignment whose source is a Phi, which identifies
	 * the Phis consuming a register.
	 */
	private List<ExpressionOccurrence> collectPhiAssignments(List<Occurrence> references) {
		List<ExpressionOccurrence> result = new ArrayList();
		Iterator it = references.iterator();

		while (it.hasNext()) {
			Occurrence occurrence = (Occurrence) it.next();
			if (occurrence instanceof ExpressionOccurrence) {
				ExpressionOccurrence occ = (ExpressionOccurrence) occurrence;
				if (occ.inRhs && occ.statement instanceof AssignStmt && ((AssignStmt) occ.statement).getSrc() instanceof Phi) {
					result.add(occ);
				}
			}
		}

		return result;
	}

	/**
	 * All reads must pass checkUseBefore. An empty list passes.
	 */
	private boolean checkUsesInLoop(List<Occurrence> readRefs, ExpressionOccurrence update, DominatorTree dom) {
		Iterator it = readRefs.iterator();

		while (it.hasNext()) {
			Occurrence ref = (Occurrence) it.next();
			if (!this.checkUseBefore(ref, update, dom)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * In the update's own block, the use must not come after the update statement; an equal index,
	 * such as the read inside i = i + 1, passes. In any other block, the use's block must be among
	 * the blocks that DominatorTree reports as post-dominated by the update's block.
	 */
	private boolean checkUseBefore(Occurrence occ, ExpressionOccurrence def, DominatorTree dom) {
		if (occ.blockId == def.blockId) {
			assert occ instanceof ExpressionOccurrence;

			ExpressionOccurrence eocc = (ExpressionOccurrence) occ;
			if (eocc.statementIndex > def.statementIndex) {
				log.warn("Use of " + eocc + " is not before " + def);
				return false;
			}
		} else if (!dom.getPostDominated(def.blockId).contains(occ.blockId)) {
			log.warn("Use of " + occ + " is not before " + def);
			return false;
		}

		return true;
	}

	private boolean checkLoopUseOrder(Occurrence update, int start, int end, DominatorTree dom) {
		return this.isBlockOrdered(start, end, dom, update.blockId);
	}

	/**
	 * Region ids are translated to blocks: the start region's entry block and the end region's
	 * exit block. The block is tested with DominatorTree.isOnDominatorPath between those two.
	 */
	private boolean isBlockOrdered(int start, int end, DominatorTree dom, int blockId) {
		Region startRegion = (Region) this.regions.getBlock(start);
		Region endRegion = (Region) this.regions.getBlock(end);
		return dom.isOnDominatorPath(startRegion.getEntryBlock().id, blockId, endRegion.getExitBlock().id);
	}

	/**
	 * Initial cleanup happens once: a single entry, block edges and a jump-merging simplification.
	 * The outer loop rebuilds the region graph from the blocks. The inner loop applies one
	 * recognition step at a time. A DecodeException from a step means the blocks changed, so the
	 * current regions are discarded and the outer loop rebuilds them.
	 */
	private void constructRegions(Deadline dl) {
		this.ensureSingleEntry();
		this.cleanUpBlocks();
		this.runBlockCleanup();
		// The size is measured after the initial cleanup. The assertion limits scale with it: with
		// 10 blocks, a rebuild may take up to 150 steps, the total must stay below 400, the blocks
		// must stay below 200, and there may be at most 30 rebuilds.
		int originalSize = this.blocks.getBlocks().size();
		int innerLoops = 0;
		int outerLoops = 0;
		boolean done = false;

		while (!done) {
			this.mergeLinearBlocks();
			this.regions = (new RegionGraphBuilder(this.blocks)).build();
			this.runCleanupPass();
			int innerLoops2 = 0;

			try {
				// recognizeOnce either returns true or throws, so this loop ends normally only
				// when at most one top-level region is left.
				while (this.topLevelRegions().size() > 1 && this.recognizeOnce()) {
					this.runCleanupPass();
					++innerLoops2;
					++innerLoops;
					assert innerLoops2 <= Math.max(40, 15 * originalSize) : "Too many inner loops in RegionConstructor";

					assert this.blocks.getBlocks().size() < 20 * originalSize : "Too many blocks initial=" + originalSize + " now=" + this.blocks.getBlocks().size();

					assert innerLoops < Math.max(40, 40 * originalSize) : "Too many inner loops " + innerLoops + " outer=" + outerLoops + " inner=" + innerLoops2 + ".";

					dl.checkDeadline();
				}

				assert this.topLevelRegions().size() == 1;

				done = true;
			} catch (DecodeException ex) {
				this.logNote("got an BlocksChangedException:" + ex.getMessage());
				this.cleanUpBlocks();
			}

			++outerLoops;
			assert outerLoops <= Math.max(30, 2 * originalSize) : "Too many outer loops in RegionConstructor";
		}
	}

	/**
	 * For each empty block with one branch, walks the chain returned by getSoleChainPredecessor
	 * while those blocks are empty. A chain of more than three blocks is shortened. For a chain of
	 * five entries, the first block now jumps to entry 3, entries 1 and 2 are removed, and entries
	 * 3 and 4 stay. Iteration restarts after each change, because removing blocks invalidates the
	 * iterator.
	 */
	private void mergeLinearBlocks() {
		boolean repeat;
		do {
			repeat = false;
			Iterator it = this.blocks.getBlocks().iterator();

			while (it.hasNext()) {
				BasicBlock block = (BasicBlock) it.next();
				if (block.statements.isEmpty() && block.branches.size() == 1) {
					List<BasicBlock> regionEntries = new ArrayList();
					BasicBlock entry = block;

					while (true) {
						regionEntries.add(entry);
						BasicBlock pred = (BasicBlock) this.blocks.getSoleChainPredecessor(entry.id);
						if (pred == null || !pred.statements.isEmpty()) {
							break;
						}

						entry = pred;
					}

					// a chain of empty blocks: jump directly to its second last block
					if (regionEntries.size() > 3) {
						BasicBlock secondLast = regionEntries.get(regionEntries.size() - 2);
						block.branches.clear();
						block.branches.add(new Branch(null, secondLast.id));

						for (int i = 1; i < regionEntries.size() - 2; ++i) {
							this.blocks.removeBlockById(regionEntries.get(i).id);
						}

						this.cleanUpBlocks();
						repeat = true;
						break;
					}
				}
			}
		} while (repeat);
	}

	/**
	 * Exactly one block may be an entry; its id is passed to setEntryId.
	 */
	private void ensureSingleEntry() {
		int singleEntryId = -1;
		Iterator it = this.blocks.getBlocks().iterator();

		while (it.hasNext()) {
			BasicBlock block = (BasicBlock) it.next();
			if (block.isEntry()) {
				assert singleEntryId == -1;

				singleEntryId = block.id;
			}
		}

		// If no block is marked as an entry, the assertion fails.
		assert singleEntryId != -1;

		this.blocks.setEntryId(singleEntryId);
	}

	/**
	 * Computed fresh on each call from the parent links, so it always reflects the regions wrapped
	 * so far.
	 */
	private List<Region> topLevelRegions() {
		List<Region> result = new ArrayList();
		Iterator it = this.regions.getBlocks().iterator();

		while (it.hasNext()) {
			Region region = (Region) it.next();
			if (region.parent == null) {
				result.add(region);
			}
		}

		return result;
	}

	/**
	 * Runs one FlowSimplifier pass with jump merging and empty-block removal over the block graph.
	 */
	private void runBlockCleanup() {
		FlowSimplifier fs = new FlowSimplifier(this.blocks);
		JumpMergeTransform t = new JumpMergeTransform(this.context);
		fs.simplify(t, new EmptyBlockRemover(false));
	}

	/**
	 * Tries the strategies in a fixed priority, and the first that applies wins. Each returns true
	 * after creating one region, or throws DecodeException after changing blocks. Loops are tried
	 * first with multi-exit merging disabled, and again with it enabled after the if/else steps.
	 * If nothing applies, the structuring fails with a RuntimeException.
	 */
	private boolean recognizeOnce() throws DecodeException {
		++this.recognizeCalls;
		this.logStep("### recognizeOnce " + this.recognizeCalls);
		if (this.composeHeadControlledLoop()) {
			return true;
		}
		if (this.createForLoop()) {
			return true;
		}
		if (this.recognizeRegionsOnce(true)) {
			return true;
		}
		if (this.structureGeneralIfElse()) {
			return true;
		}
		if (this.structureComplexIfElse()) {
			return true;
		}
		if (this.recognizeRegionsOnce(false)) {
			return true;
		}
		if (this.recognizeSequences()) {
			return true;
		}
		if (this.createSequenceRegion()) {
			return true;
		}
		if (!this.ssaMode && this.handleDuplicateBlocks()) {
			return true;
		}
		if (this.constructBranchRegion()) {
			return true;
		}
		if (this.createUnstructuredRegion()) {
			return true;
		}
		throw new RuntimeException("There are some regions which could not be merged. Maybe a loop which has no break?");
	}

	/**
	 * Handles several if-regions that all jump to the same several joins. A new join block
	 * dispatches on a mode register: mode == i goes to join i, and the last join is unconditional.
	 * Each if-region exit jump j passes through a redirect block that sets the mode to j. For
	 * example, with 2 if-regions and 3 joins, the Phi has 6 versions and the main value is version
	 * 6; the second if-region's jump 2 assigns version 5 := 2.
	 */
	private boolean structureComplexIfElse() throws DecodeException {
		List candidates = (new RegionStructureFinder(this.regions)).findComplexIfElse();
		if (candidates.isEmpty()) {
			return false;
		}

		ComplexIfElse target = (ComplexIfElse) candidates.get(0);
		this.logStep("Working on " + target);
		Map<Integer, Integer> joinToAux = new HashMap();
		List<Integer> joinRegions = new ArrayList(target.joinRegionIds);
		List<Integer> joinEntryBlockIds = new ArrayList();
		Register auxComplexIf0 = new Register(this.variables.nextName(VariableNames2.COMPLEX_IF_ELSE_MODE));
		auxComplexIf0.setPrimitiveSize(4);
		BasicBlock joinReg = this.newBlock("complex-if-else: new join region");
		Register main;
		if (this.ssaMode) {
			List<Register> versions = new ArrayList();

			// There is one version for each (if-region, join) pair, because each redirect block
			// writes its own version.
			for (int i = 0; i < target.ifBlockRegionIds.size() * target.joinRegionIds.size(); ++i) {
				Register v = new Register(auxComplexIf0, i);
				v.setPrimitiveSize(4);
				versions.add(v);
			}

			Phi phi = new Phi(versions);
			phi.setPrimitiveSize(4);
			main = new Register(auxComplexIf0, versions.size());
			joinReg.statements.add(new AssignStmt(StmtType.NORMAL, phi, main));
		} else {
			main = auxComplexIf0;
		}

		for (int i = 0; i < joinRegions.size(); ++i) {
			int joinRegionId = joinRegions.get(i);
			joinToAux.put(joinRegionId, i);
			int joinBlockId = ((Region) this.regions.getBlock(joinRegionId)).getEntryBlock().id;
			joinEntryBlockIds.add(joinBlockId);
			ComparisonSimplifier cs;
			// The last join needs no test, because it is the fall-through of the dispatch.
			if (i == joinRegions.size() - 1) {
				cs = null;
			} else {
				IntConstant constant = OperandParser.createConstant(i, 4);
				cs = new ComparisonSimplifier("==", main, constant);
			}

			joinReg.branches.add(new Branch(cs, joinBlockId));
		}

		int version = 0;
		Iterator it = target.ifBlockRegionIds.iterator();

		while (it.hasNext()) {
			int ifRegionId = (Integer) it.next();
			BasicBlock region0 = ((Region) this.regions.getBlock(ifRegionId)).getExitBlock();

			assert region0.branches.size() == target.joinRegionIds.size();

			assert region0.predecessors.equals(new TreeSet(joinEntryBlockIds)) : region0.predecessors + " vs " + new TreeSet(joinEntryBlockIds);

			// The exit block's jumps are first put into join order, so that jump j matches mode
			// value j in the dispatch.
			this.redirectJumpsToOrder(region0, joinEntryBlockIds);

			for (int j = 0; j < joinEntryBlockIds.size(); ++j) {
				BasicBlock redirect = this.newBlock("redirect block");
				Register dest;
				if (this.ssaMode) {
					dest = new Register(auxComplexIf0, version);
					++version;
					dest.setPrimitiveSize(4);
				} else {
					dest = auxComplexIf0;
				}

				IntConstant cj = OperandParser.createConstant(j, 4);
				redirect.statements.add(new AssignStmt(StmtType.NORMAL, cj, dest));
				redirect.branches.add(new Branch(null, joinReg.id));
				((Branch) region0.branches.get(j)).setTarget(redirect.id);
			}
		}

		// The blocks were changed, so the regions are rebuilt through the exception.
		throw new DecodeException("Added blocks for complex if-else");
	}

	/**
	 * Fixes positions from the last one down to the first. Each target's jump is found and moved
	 * to its position, and it must currently sit at a lower index because the higher positions are
	 * already fixed. The final loop asserts that jump i now targets orderedTargetIds[i].
	 */
	private void redirectJumpsToOrder(BasicBlock jumpBlock, List<Integer> orderedTargetIds) {
		for (int i = orderedTargetIds.size() - 1; i >= 0; --i) {
			int index = this.indexOfJumpTo(jumpBlock, orderedTargetIds.get(i));
			if (i != index) {
				assert index < i;

				SingleBlockRegion.moveJumpOrThrow(jumpBlock, index, i);
			}
		}

		for (int i = 0; i < orderedTargetIds.size(); ++i) {
			int blockId = orderedTargetIds.get(i);

			assert ((Branch) jumpBlock.branches.get(i)).getTarget() == blockId;
		}
	}

	/**
	 * Returns -1 when no jump goes to the target. More than one jump to the same target fails the
	 * assertion.
	 */
	private int indexOfJumpTo(BasicBlock block, int target) {
		int index = -1;

		for (int i = 0; i < block.branches.size(); ++i) {
			Branch jump = (Branch) block.branches.get(i);
			if (jump.getTarget() == target) {
				assert index == -1 : "Multiple calls to " + target + " in " + block;

				index = i;
			}
		}

		return index;
	}

	/**
	 * Flushes both standard streams first and builds the whole text in memory, so the dump is
	 * printed in one piece. Each top-level region is printed with its descendants.
	 */
	private void dumpGraph(PrintStream out, ControlFlowGraph container, String msg) {
		System.out.flush();
		System.err.flush();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		try {
			pw.println(">> Dumping a container of " + container.getBlocks().size() + " blocks.");
			pw.println(">> msg=" + msg);
			pw.println(">> entry block is " + container.getEntryId() + "; exit block is " + container.getExitBlock());
			Iterator it = container.getBlocks().iterator();

			while (it.hasNext()) {
				Region toplevel = (Region) it.next();
				if (toplevel.parent == null) {
					this.dumpRegionTree(pw, container, toplevel, 0);
				}
			}

			pw.println(">> end");
		} finally {
			FileUtils.close(pw);
		}

		out.print(sw.toString());
		out.flush();
	}

	/**
	 * Finds children by scanning all regions for this parent, so each level costs one pass over
	 * the graph. Indentation is two spaces per level on top of a base of two spaces.
	 */
	private void dumpRegionTree(PrintWriter out, ControlFlowGraph container, Region parent, int indent) {
		out.print("  ");

		for (int i = 0; i < indent; ++i) {
			out.print("  ");
		}

		out.println(parent);
		Iterator it = container.getBlocks().iterator();

		while (it.hasNext()) {
			Region c = (Region) it.next();
			if (c.parent == parent) {
				this.dumpRegionTree(out, container, c, indent + 1);
			}
		}
	}

	/**
	 * Used only when no general loops remain. It takes the first if/else that is not fully
	 * structured and picks one region per branch: the first region with extra incoming edges in
	 * the first such branch, and the first region in every other branch, plus the join region when
	 * it is among the calls. These are handed to the irreducibility fixer. The method never
	 * returns normally; it ends with an exception from the fixer or with the throw below.
	 */
	private boolean constructBranchRegion() {
		RegionStructureFinder structureFinder = new RegionStructureFinder(this.regions);
		if (!structureFinder.findGeneralLoops(10).isEmpty()) {
			return false;
		}

		List ifElseRegions = structureFinder.findIfElseRegions();
		if (ifElseRegions.isEmpty()) {
			return false;
		}

		List patches = new ArrayList();
		GeneralIfElse c = (GeneralIfElse) ifElseRegions.get(0);
		assert !c.isFullyStructured();

		Set<Integer> extractList = new HashSet();
		if (c.isJoinInCalls()) {
			extractList.add(c.joinRegionId);
		}

		IfElseBranch r1 = null;
		Iterator it = c.branches.iterator();

		while (it.hasNext()) {
			IfElseBranch b = (IfElseBranch) it.next();
			if (!b.regionsWithExtraIncoming.isEmpty() && r1 == null) {
				extractList.add((Integer) b.regionsWithExtraIncoming.get(0));
				r1 = b;
				continue;
			}

			extractList.add((Integer) b.regions.get(0));
		}

		this.filterExitVariables(extractList, (Integer) r1.regionsWithExtraIncoming.get(0), patches);
		throw new RuntimeException("Unreached");
	}

	/**
	 * Numbers the regions by their position in a list copy of the set. Each incoming source other
	 * than exitId is registered with IrreducibleFixer as a pending call to that region under that
	 * index, and the fixer is then run on the list.
	 */
	private void filterExitVariables(Set<Integer> branchesList, int exitId, List patches) {
		List<Integer> branchesList2 = new ArrayList(branchesList);
		IrreducibleFixer irreducibleFixer = new IrreducibleFixer(this);

		for (int key = 0; key < branchesList2.size(); ++key) {
			int value = branchesList2.get(key);
			Region region = (Region) this.regions.getBlock(value);
			Iterator it = region.incomingSources.iterator();

			while (it.hasNext()) {
				int inCall = (Integer) it.next();
				if (inCall != exitId) {
					irreducibleFixer.addPendingCall(inCall, value, key);
				}
			}
		}

		irreducibleFixer.fixIrreducible(branchesList2, patches);
		throw new RuntimeException("Unreached");
	}

	/**
	 * Builds a dispatch block on a one-byte register named by key. In SSA mode, the register's
	 * version arraySize is defined as a Phi of versions 0 to arraySize-1. Branch i tests == i and
	 * goes to the entry of target region i; the last target is unconditional. For example, three
	 * targets give == 0, == 1, then an unconditional jump.
	 */
	BasicBlock createJumpControlBlock(String key, int arraySize, List<Integer> targetRegions) {
		BasicBlock jumpControlBlock = this.newBlock("jump control block");
		Register dest;
		if (this.ssaMode) {
			Register auxArray0x = new Register(key);
			dest = new Register(auxArray0x, arraySize);
			dest.setPrimitiveSize(1);
			List<Register> versions = new ArrayList();

			for (int i = 0; i < arraySize; ++i) {
				Register version = new Register(auxArray0x, i);
				version.setPrimitiveSize(1);
				versions.add(version);
			}

			Phi phi = new Phi(versions);
			jumpControlBlock.statements.add(new AssignStmt(StmtType.NORMAL, phi, dest));
		} else {
			dest = new Register(key);
			dest.setPrimitiveSize(1);
		}

		for (int i = 0; i < targetRegions.size() - 1; ++i) {
			Region target = (Region) this.regions.getBlock(targetRegions.get(i));
			IntConstant value = OperandParser.createConstant((long) i, 1);
			Expression2 condition = new ComparisonSimplifier(CondCode.EQUAL, dest, value);
			condition.setBitSize();
			jumpControlBlock.branches.add(new Branch(condition, target.getEntryBlock().id));
		}

		Region region = (Region) this.regions.getBlock(targetRegions.get(targetRegions.size() - 1));
		jumpControlBlock.branches.add(new Branch(null, region.getEntryBlock().id));
		return jumpControlBlock;
	}

	/**
	 * Builds a block that writes index into the one-byte register named by key (in SSA mode, its
	 * version arraySize) and then jumps unconditionally to trueBlock.
	 */
	BasicBlock createVariableSettingBlock(String key, int arraySize, int index, int trueBlock) {
		BasicBlock settingBlock = this.newBlock("variable setting block");
		IntConstant c = OperandParser.createConstant((long) index, 1);
		Register dest;
		if (this.ssaMode) {
			Register base = new Register(key);
			dest = new Register(base, arraySize);
		} else {
			dest = new Register(key);
		}

		dest.setPrimitiveSize(1);
		settingBlock.statements.add(new AssignStmt(StmtType.NORMAL, c, dest));
		settingBlock.branches.add(new Branch(null, trueBlock));
		return settingBlock;
	}

	/**
	 * Collects the branch-call regions of all unstructured if/else candidates. Those that are
	 * top-level single-block regions become candidates for BlockDuplicator. A change to the blocks
	 * forces a rebuild through DecodeException; otherwise the method reports that nothing applied.
	 */
	private boolean handleDuplicateBlocks() throws DecodeException {
		List ifElseRegions = (new RegionStructureFinder(this.regions)).findIfElseRegions();
		if (!ifElseRegions.isEmpty()) {
			List<Integer> duplicateRegionIds = new ArrayList();
			Iterator it = ifElseRegions.iterator();

			while (it.hasNext()) {
				GeneralIfElse ifElse = (GeneralIfElse) it.next();
				assert !ifElse.isFullyStructured() : ifElse;

				duplicateRegionIds.addAll(ifElse.getBranchCallRegions());
			}

			List<Integer> candidateBlocks = new ArrayList();

			for (Region r : this.topLevelRegions()) {
				if (duplicateRegionIds.contains(r.id) && r instanceof SingleBlockRegion) {
					candidateBlocks.add(((SingleBlockRegion) r).getBlockId());
				}
			}

			if (new BlockDuplicator(1, 2, candidateBlocks, this.context).run(this.blocks)) {
				throw new DecodeException("Duplicate a block");
			}
		}

		return false;
	}

	/**
	 * Takes the best irreducible candidate according to IrreducibleCandidateComparator. It wraps
	 * the from region, the to region and all members in one CompoundRegion. The new region's
	 * outgoing edges are the to region's edges, minus any that point inside the group.
	 */
	private boolean createUnstructuredRegion() {
		List candidates = (new RegionStructureFinder(this.regions)).findGeneralUnstructuredSubsets();
		Collections.sort(candidates, new IrreducibleCandidateComparator());
		if (candidates.isEmpty()) {
			return false;
		}

		IrreducibleCandidate candidate = (IrreducibleCandidate) candidates.get(0);
		Region firstEntry = (Region) this.regions.getBlock(candidate.fromRegion);
		Region secondEntry = (Region) this.regions.getBlock(candidate.toRegion);
		SortedSet outgoingEdges = secondEntry.getOutgoingEdges();
		Set<Region> children = new HashSet();
		children.add(firstEntry);
		children.add(secondEntry);
		Iterator it = candidate.members.iterator();

		while (it.hasNext()) {
			int childId = (Integer) it.next();
			children.add((Region) this.regions.getBlock(childId));
			outgoingEdges.remove(childId);
		}

		outgoingEdges.remove(firstEntry.getId());
		outgoingEdges.remove(secondEntry.getId());
		CompoundRegion newRegion = new CompoundRegion(new TreeSet(), this.regions, this.blocks, candidate.fromRegion, candidate.toRegion, new TreeSet(candidate.members));
		this.createRedirectRegionsFor(newRegion, children);
		newRegion.resetEdges(outgoingEdges);
		this.logNote("Created an unstructed region: " + newRegion);
		return true;
	}

	/**
	 * Merges both child groups into one set, so a duplicated region is attached only once, and
	 * makes them children of the region.
	 */
	private void createRedirectRegionsFor(Region region, Collection<Region> children, Region... moreChildren) {
		Set<Region> c2 = new HashSet(children);
		c2.addAll(Arrays.asList(moreChildren));
		this.setChildRegions(region, c2);
	}

	/**
	 * Looks for a guard in front of a do-while loop. The start block of a top-level SwitchRegion
	 * has two branches; the second goes to the join and the first to a post-tested LoopRegion2.
	 * The match succeeds when the guard condition equals the simplified negation of the loop
	 * header's first condition. The switch is then wrapped in an IfRegion that keeps the switch's
	 * outgoing edges.
	 */
	private boolean composeHeadControlledLoop() {
		for (Region region : this.topLevelRegions()) {
			if (region instanceof SwitchRegion) {
				SwitchRegion s = (SwitchRegion) region;
				Region entry = (Region) this.regions.getBlock(s.getStartRegionId());
				BasicBlock headerOfLoop = (BasicBlock) this.blocks.getBlock(entry.getExit().getBlockId());
				if (headerOfLoop.branches.size() == 2 && s.getJumpIndexToRegionId()[1] == s.getJoinRegionId()) {
					Region memberEntryRegion = (Region) this.regions.getBlock(s.getJumpIndexToRegionId()[0]);
					if (memberEntryRegion instanceof LoopRegion2) {
						LoopRegion2 member = (LoopRegion2) memberEntryRegion;
						if (member.isPostTestedLoop()) {
							BasicBlock memberEntry = member.getHeaderBlock();

							assert memberEntry.branches.size() == 2;

							Expression2 condition = ((Branch) headerOfLoop.branches.get(0)).getCondition();
							if (condition.equals(new LogicalNot(((Branch) memberEntry.branches.get(0)).getCondition()).simplify())) {
								SortedSet exitStatic = s.getOutgoingEdges();
								IfRegion ifRegion = new IfRegion(new TreeSet(), this.regions, this.blocks, s.id, member.id);
								this.setChildRegionsWith(ifRegion, s);
								ifRegion.resetEdges(exitStatic);
								this.logNote("Created a composed head controlled loop: " + ifRegion);
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Wraps the first top-level post-tested or self-tested LoopRegion2 whose header condition is
	 * an ordering comparison with a constant on either side. The wrapper is a LoopRegion, the type
	 * that examineForLoops analyses for counters, and it takes the inner loop's outgoing edges.
	 */
	private boolean createForLoop() {
		for (Region region : this.topLevelRegions()) {
			if (region instanceof LoopRegion2) {
				LoopRegion2 loop = (LoopRegion2) region;
				if (!loop.isPostTestedLoop() && !loop.isSelfTestedLoop()) {
					continue;
				}

				Expression2 cond0 = ((Branch) loop.findBlock(true).branches.get(0)).getCondition();
				if (!(cond0 instanceof ComparisonSimplifier)) {
					continue;
				}

				ComparisonSimplifier cs = (ComparisonSimplifier) cond0;
				if (!cs.condCode().isOrdering()) {
					continue;
				}

				Expression2 a = cs.getChild(0);
				Expression2 b = cs.getChild(2);
				if (!(a instanceof IntConstant) && !(b instanceof IntConstant)) {
					continue;
				}

				LoopRegion forLoop = new LoopRegion(loop.getOutgoingEdges(), this.regions, this.blocks, loop.id);
				this.setChildRegionsWith(forLoop, loop);
				this.logNote("Created a for loop: " + forLoop);
				return true;
			}
		}

		return false;
	}

	/**
	 * Sorts the found loops with the smallest first and drops any that are subsumed by a larger
	 * infinite loop. It then acts on the first applicable one: an infinite loop gets a fake exit
	 * edge, an ordinary loop becomes a loop region, and, when regionContainsBreak is false, a loop
	 * with several exit targets gets its exits merged. It returns false when none applies.
	 */
	private boolean recognizeRegionsOnce(boolean regionContainsBreak) throws DecodeException {
		List<GeneralLoop> infoList = (new RegionStructureFinder(this.regions)).findGeneralLoops(10);
		if (infoList.isEmpty()) {
			return false;
		}

		Collections.sort(infoList, regionPriorityComparator());

		for (GeneralLoop info : this.filterSubsumed(infoList)) {
			this.logStep("try to work on " + info);
			if (info.getLoopType() == LoopType.InfiniteLoop && info.getLoopItems() != null) {
				// addFakeEdgeForInfiniteLoop always ends by throwing DecodeException, so the line
				// after this check is not reached.
				if (!this.addFakeEdgeForInfiniteLoop(info)) {
					continue;
				}

				throw new RuntimeException("Unreached");
			}

			if (info.getLoopItems() == null && info.getExitRegion() == -1 && info.getLoopType() == LoopType.Linear) {
				assert info.chain.size() == 1;

				Region r = (Region) this.regions.getBlock((Integer) info.chain.first());
				r.getExit().addJump(r.getEntryBlock().id);
				throw new RuntimeException("Unreached");
			}

			// JumpsInChain loops are not turned into regions here, and may fall through to the
			// exit-merging case.
			if (info.getLoopItems() != null && info.getLoopType() != LoopType.JumpsInChain) {
				this.createLoopRegion(info);
				return true;
			}

			if (regionContainsBreak || info.getLoopType() != LoopType.MultipleExitTargets) {
				continue;
			}

			this.mergeMultipleExits(info);
			throw new RuntimeException("Unreached");
		}

		return false;
	}

	/**
	 * Orders loops by chain size, then puts Linear before every other type, then compares the
	 * chain text so that ties are resolved in a stable way. For example, of two chains of size 2,
	 * the Linear one comes before the InfiniteLoop one.
	 */
	private static Comparator<GeneralLoop> regionPriorityComparator() {
		return Comparator.comparing((GeneralLoop loop) -> loop.chain.size())
				.thenComparing(loop -> priorityOf(loop.getLoopType()))
				.thenComparing(loop -> String.valueOf(loop.chain));
	}

	/**
	 * Only Linear has a higher priority; all listed types share 10. Any other loop type fails
	 * here.
	 */
	private static int priorityOf(LoopType loopType) {
		switch (loopType) {
			case Linear:
				return 0;
			case InfiniteLoop:
				return 10;
			case JumpsInChain:
				return 10;
			case MultipleEntryBlocks:
				return 10;
			case MultipleExitTargetsInOneBlock:
				return 10;
			case MultipleExitTargets:
				return 10;
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Relies on the list being sorted by ascending chain size, which the assertion checks. A loop
	 * is dropped when any later, larger loop subsumes it.
	 */
	private List<GeneralLoop> filterSubsumed(List<GeneralLoop> infoList) {
		List<GeneralLoop> result = new ArrayList();

		for (int i = 0; i < infoList.size(); ++i) {
			GeneralLoop loop = infoList.get(i);
			boolean subsumed = false;

			for (int i2 = i + 1; i2 < infoList.size(); ++i2) {
				GeneralLoop other = infoList.get(i2);
				assert loop.chain.size() <= other.chain.size();

				if (this.isSubsumedBy(loop, other)) {
					subsumed = true;
					break;
				}
			}

			if (!subsumed) {
				result.add(loop);
			}
		}

		return result;
	}

	/**
	 * The other loop must be infinite, its chain must contain this loop's chain and outgoing
	 * targets, and both must have the same regions with incoming edges.
	 */
	private boolean isSubsumedBy(GeneralLoop loop, GeneralLoop other) {
		return other.chain.containsAll(loop.chain) && loop.regionsWithIncoming.equals(other.regionsWithIncoming) && other.chain.containsAll(loop.outgoingTargets) && other.getLoopType() == LoopType.InfiniteLoop;
	}

	/**
	 * Gives an infinite loop an exit. A FakeEdge branch is added from the exit block of the first
	 * loop item's region to the exit block of the graph's exit region. If that block holds more
	 * than one statement, its final return is first moved to a new block, so the edge lands on the
	 * return alone. The change always forces a rebuild.
	 */
	private boolean addFakeEdgeForInfiniteLoop(GeneralLoop info) throws DecodeException {
		Region r0 = (Region) this.regions.getExitBlock();
		BasicBlock jumpsAfterLoop = r0.getExitBlock();
		int regionId = ((LoopItem) info.getLoopItems().get(0)).mainRegion;
		BasicBlock newJumpBlock = ((Region) this.regions.getBlock(regionId)).getExitBlock();
		this.logStep("Add fake edge because of infinite loop from region " + regionId + " to region " + r0.id);
		int newTarget = jumpsAfterLoop.id;
		if (jumpsAfterLoop.statements.size() > 1) {
			this.logStep("Will add a new block to move return statement to a separate block");
			Stmt lastStatement = (Stmt) jumpsAfterLoop.statements.get(jumpsAfterLoop.statements.size() - 1);

			assert lastStatement instanceof ReturnStmt;

			assert jumpsAfterLoop.branches.isEmpty();

			BasicBlock blockToMove = this.newBlock("fake-edge related: new block for return statement");
			blockToMove.statements.add(lastStatement);
			jumpsAfterLoop.branches.add(new Branch(null, blockToMove.id));
			jumpsAfterLoop.statements.remove(jumpsAfterLoop.statements.size() - 1);
			newTarget = blockToMove.id;
		}

		assert newJumpBlock.branches.size() >= 1;

		// Several branches are moved into a new block, so the loop block ends up with exactly the
		// fake edge and one unconditional jump. For example, [c → A, B] becomes [fake → return, →
		// jumpsBlock], and jumpsBlock holds [c → A, B].
		if (newJumpBlock.branches.size() > 1) {
			BasicBlock jumpsBlock = this.newBlock("fake-edge related: new block with jumps");
			jumpsBlock.branches.addAll(newJumpBlock.branches);
			newJumpBlock.branches.clear();
			newJumpBlock.branches.add(new Branch(null, jumpsBlock.id));
		}

		assert newJumpBlock.branches.size() == 1;

		// The fake edge is inserted at index 0, ahead of the real jump.
		newJumpBlock.branches.add(0, new Branch(new FakeEdge(), newTarget));
		this.logNote("Added fake edge in block " + newJumpBlock.id + " to block " + newTarget);
		throw new DecodeException("Added fake edge for infinite loop " + info);
	}

	/**
	 * In the exit block of beforeRegion, exactly one jump whose target resolves to afterRegion's
	 * entry block is retargeted to finalId, and the change is recorded. Finding zero or several
	 * such jumps is an error.
	 */
	void patchJump(Region beforeRegion, Region afterRegion, int finalId, String msg, List<PatchRecord> patches) {
		int afterRegionFirstId = afterRegion.getEntry().getBlockId();
		BasicBlock block = (BasicBlock) this.blocks.getBlock(beforeRegion.getExit().getBlockId());
		int count = 0;
		Iterator it = block.branches.iterator();

		while (it.hasNext()) {
			Branch j = (Branch) it.next();
			if (this.resolveJumpTarget(block, patches, j.getTarget()) == afterRegionFirstId) {
				this.logStep("  patching in block " + block.id + " the jump from " + afterRegionFirstId + " to " + finalId + " msg=" + msg);
				j.setTarget(finalId);
				patches.add(new PatchRecord(beforeRegion.id, block.id, afterRegionFirstId, finalId));
				++count;
			}
		}

		if (count != 1) {
			throw new RuntimeException("Found " + count + " jumps but expected one jump to block " + afterRegionFirstId + " (in region " + afterRegion.id + ") in the jumps" + " of block " + block.id + " (exit block of region " + beforeRegion.id + "). " + "Jumps are " + block.branches);
		}
	}

	// a jump that was already patched still counts as a jump to its original target
	private int resolveJumpTarget(BasicBlock block, List<PatchRecord> patches, int target) {
		for (PatchRecord pi : patches) {
			if (pi.blockId == block.id && pi.patchedTarget == target) {
				return pi.originalTarget;
			}
		}

		return target;
	}

	private void patchJumpsToRegion(Region beforeRegion, Region afterRegion, Region finalRegion, String msg, List<PatchRecord> patches) {
		this.patchJump(beforeRegion, afterRegion, finalRegion.getEntry().getBlockId(), msg, patches);
	}

	/**
	 * Creates a block whose only branch is an unconditional jump to afterRegion's entry block. It
	 * is wrapped as a SingleBlockRegion whose outgoing edges are {afterRegion.id} and is left
	 * without a parent for the caller to attach. Block edges are recomputed because a block was
	 * added.
	 */
	private SingleBlockRegion createRedirectRegion(Region afterRegion, String msg) {
		int top = afterRegion.getEntry().getBlockId();
		BasicBlock b = this.newBlock(msg + " which will jump to block " + top + " in region " + afterRegion.id);
		b.branches.add(new Branch(null, top));
		this.cleanUpBlocks();
		return new SingleBlockRegion(FileUtils.sortedSetOf(new int[]{afterRegion.id}), this.regions, this.blocks, b.id);
	}

	/**
	 * Gives a loop with several exit targets a single exit block that dispatches on a variant
	 * register. Each loop region that jumps to a target is redirected through a block that sets
	 * the variant and copies the exit variables into temporaries. For example, exits to regions 7
	 * and 9 get indices 0 and 1; the exit block tests variant == 0 for region 7 and jumps
	 * unconditionally to region 9.
	 */
	private void mergeMultipleExits(GeneralLoop info) throws DecodeException {
		List<ExitInfo> exitInfo = new ArrayList();
		DataflowResult df = (new LocalVariableAnalysis(this.blocks)).analyze();
		int index = 0;

		// The TreeSet assigns the indices in ascending order of region id, so the dispatch order
		// is deterministic.
		for (Iterator it = (new TreeSet(info.outgoingTargets)).iterator(); it.hasNext(); ++index) {
			int exitTarget = (Integer) it.next();
			Region exportedRegion = (Region) this.regions.getBlock(exitTarget);
			// The exit variables are the registers read in the target's entry block whose single
			// definition lies inside the loop chain.
			Set<Register> exported = this.collectExitVariables(df, this.collectRegisters(exportedRegion.getEntry().getBlock()), info);
			List<Register> exitVars = new ArrayList(exported);
			// Sorting fixes the order in which temporaries are named and in which Phis are
			// inserted.
			exitVars.sort(Expression2.comparator);
			Map<Expression2, String> extraAuxVars = new HashMap();

			for (Register variable : exitVars) {
				extraAuxVars.put(variable, this.variables.nextName(VariableNames2.BREAK_BLOCK_TMP_VAR));
			}

			exitInfo.add(new ExitInfo(exitTarget, exportedRegion, exitVars, index, extraAuxVars));
		}

		Register auxBreak0x = new Register(this.variables.nextName(VariableNames2.LOOP_EXIT_VARIANT));
		auxBreak0x.setPrimitiveSize(4);
		BasicBlock newExitBlock = this.newBlock("new exit block");
		Register auxBreak0;
		if (this.ssaMode) {
			List<Register> auxVarVersions = new ArrayList();

			for (int i = 0; i < exitInfo.size(); ++i) {
				Register v = new Register(auxBreak0x, i);
				v.setPrimitiveSize(4);
				auxVarVersions.add(v);
			}

			Phi phi = new Phi(auxVarVersions);
			phi.setPrimitiveSize(4);
			auxBreak0 = new Register(auxBreak0x, auxVarVersions.size());
			newExitBlock.statements.add(new AssignStmt(StmtType.NORMAL, phi, auxBreak0));
		} else {
			auxBreak0 = auxBreak0x;
		}

		for (ExitInfo exit : exitInfo) {
			int target = exit.exportedRegion.getEntry().getBlockId();
			ComparisonSimplifier cond;
			if (exit.index == exitInfo.size() - 1) {
				cond = null;
			} else {
				IntConstant c = OperandParser.createConstant((long) exit.index, 4);
				cond = new ComparisonSimplifier("==", auxBreak0, c);
			}

			newExitBlock.branches.add(new Branch(cond, target));
		}

		// in the exported regions the exit variables are replaced by a phi of their versions
		for (ExitInfo exit : exitInfo) {
			// In SSA terms, tmp version 0 = Phi(tmp1, tmp2). The redirect blocks define tmp2, and
			// tmp1 gets an UndefValue definition below.
			Iterator it = exit.exitVars.iterator();

			while (it.hasNext()) {
				Register variable = (Register) it.next();
				Register tmp = new Register((String) exit.tempVarMap.get(variable));
				Register tmp0 = new Register(tmp, 0);
				Register tmp1 = new Register(tmp, 1);
				Register tmp2 = new Register(tmp, 2);
				tmp0.addEqualTrait((Expression2) variable);
				tmp1.addEqualTrait((Expression2) variable);
				tmp2.addEqualTrait((Expression2) variable);
				Phi phi = new Phi(tmp1, tmp2);
				BasicBlock exportedBlock = exit.exportedRegion.getEntry().getBlock();
				// Each expression equal to the exit variable is replaced by tmp0, recursively,
				// throughout the exported block.
				Rewriter mapper = expr -> {
					if (expr.equals(variable)) {
						return tmp0;
					}
					return expr;
				};
				exportedBlock.replaceExprs(new ContextualReplacer(false, false, false, new RecursiveReplacer(mapper)));
				// The Phi is inserted at index 0, so it precedes every rewritten use in the block.
				exportedBlock.statements.add(0, new AssignStmt(StmtType.NORMAL, phi, tmp0));
			}
		}

		for (ExitInfo exit : exitInfo) {
			Iterator it = exit.tempVarMap.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Register tmp = new Register((String) entry.getValue());
				Register tmp0 = new Register(tmp, 0);
				Register tmp1 = new Register(tmp, 1);
				Register tmp2 = new Register(tmp, 2);
				tmp0.addEqualTrait((Expression2) entry.getKey());
				tmp1.addEqualTrait((Expression2) entry.getKey());
				// An UndefValue assignment to tmp1 is appended to the entry block of the graph's
				// entry region.
				tmp2.addEqualTrait((Expression2) entry.getKey());
				((Region) this.getRegions().getEntryBlock()).getEntryBlock().statements.add(new AssignStmt(StmtType.NORMAL, new UndefValue(), tmp1));
			}
		}

		Iterator chainIt = info.chain.iterator();

		while (chainIt.hasNext()) {
			int regionId = (Integer) chainIt.next();
			Region region = (Region) this.regions.getBlock(regionId);

			for (ExitInfo exit : exitInfo) {
				int target = exit.exportedRegion.getEntry().getBlockId();
				// A target in the exit block's predecessors set is treated as a jump from this
				// region to that exit. The jump is replaced by one to a new redirect block.
				if (region.getExitBlock().predecessors.contains(target)) {
					BasicBlock redirect = this.newBlock("redirect block");
					Register dest;
					if (this.ssaMode) {
						dest = new Register(auxBreak0x, exit.index);
						dest.setPrimitiveSize(4);
					} else {
						dest = auxBreak0x;
					}

					IntConstant value = OperandParser.createConstant((long) exit.index, 4);
					redirect.statements.add(new AssignStmt(StmtType.NORMAL, value, dest));
					redirect.branches.add(new Branch(null, newExitBlock.id));
					Iterator varIt = exit.exitVars.iterator();

					while (varIt.hasNext()) {
						Register variable = (Register) varIt.next();
						Register tmp = new Register((String) exit.tempVarMap.get(variable));
						Register tmp2 = new Register(tmp, 2);
						// Each redirect block copies the variable's current value into tmp version
						// 2 before jumping to the shared exit block.
						redirect.statements.add(new AssignStmt(StmtType.NORMAL, variable, tmp2));
					}

					int redirectId = redirect.id;
					region.getExit().replaceJumpTarget(target, redirectId);
				}
			}
		}

		this.logNote("Merged multiple exits of " + info);
		throw new DecodeException("Merged multiple exits of " + info);
	}

	private Set<Register> collectExitVariables(DataflowResult df, Set<Register> variables, GeneralLoop info) {
		Set<Register> result = new HashSet();

		for (Register exportedVar : variables) {
			if (this.isVariableUsedInRegion(df.getDefinition(exportedVar), info)) {
				result.add(exportedVar);
			}
		}

		return result;
	}

	/**
	 * Checks where the variable is defined, not where it is used. It is true when the single
	 * definition's block lies inside any region of the loop chain, and it requires a single
	 * definition.
	 */
	private boolean isVariableUsedInRegion(ReachingDefinition def, GeneralLoop info) {
		int fromBlockId = def.getSingleDefinition().blockId;
		Iterator it = info.chain.iterator();

		while (it.hasNext()) {
			int id = (Integer) it.next();
			if (((Region) this.regions.getBlock(id)).containsRegion(fromBlockId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps only the Register instances among the registers that ItemStore finds in the block.
	 */
	private Set<Register> collectRegisters(BasicBlock block) {
		ItemStore items = new ItemStore();
		items.collect(block);
		Set<Register> result = new HashSet();
		Iterator it = items.findRegisters().iterator();

		while (it.hasNext()) {
			Expression2 expr = (Expression2) it.next();
			if (expr instanceof Register) {
				result.add((Register) expr);
			}
		}

		return result;
	}

	/**
	 * Builds a LoopRegion2 from a found loop. The exit jumps are normalised first, which may force
	 * a rebuild. Then a chain of redirect blocks is created: pre loop → loop start2 → loop start1
	 * → first item, and update → repeat → loop start2. Entries into the loop are patched to the
	 * pre-loop block, breaks to the join block in front of the exit region, and continues and the
	 * back edge to the update block.
	 */
	private void createLoopRegion(GeneralLoop info) throws DecodeException {
		List<LoopItem> loopItems = info.getLoopItems();
		int firstHeaderId = (Integer) info.getEntryChain().get(0);

		assert firstHeaderId == loopItems.get(0).mainRegion;

		this.linkLoopItems(loopItems);
		this.splitLoopJumps(loopItems);
		List<PatchRecord> patches = new ArrayList();
		List<LoopItemFlow> loopItems2 = this.buildLoopItems(info, loopItems, firstHeaderId);
		Set<Region> addedRegions = this.collectLoopRegions(info);
		Region firstLoopItem = (Region) this.regions.getBlock(loopItems2.get(0).mainRegion);
		SingleBlockRegion r1 = this.createRedirectRegion(firstLoopItem, "convert to loop: 'loop start1'");
		SingleBlockRegion r2 = this.createRedirectRegion(r1, "convert to loop: 'loop start2'");
		SingleBlockRegion r3 = this.createRedirectRegion(r2, "convert to loop: 'pre loop'");
		Iterator it = info.incomingSources.iterator();

		while (it.hasNext()) {
			int sourceRegionId = (Integer) it.next();
			// Incoming sources with id 9999 are not patched.
			if (sourceRegionId != 9999) {
				this.patchJumpsToRegion((Region) this.regions.getBlock(sourceRegionId), firstLoopItem, r3, "incoming sources", patches);
			}
		}

		SingleBlockRegion r4 = this.createRedirectRegion(r2, "convert to loop: 'repeat'");
		SingleBlockRegion r5 = this.createRedirectRegion(r4, "convert to loop: 'update'");
		int exitRegionId = info.getExitRegion();
		SingleBlockRegion r8;
		int exportedRegionId;
		SortedSet exportedRegionCalls;
		// A loop without an exit region has no join block and no outgoing edges.
		if (exitRegionId == -1) {
			r8 = null;
			exportedRegionId = -1;
			exportedRegionCalls = new TreeSet();
		} else {
			Region exitReg = (Region) this.regions.getBlock(exitRegionId);
			r8 = this.createRedirectRegion(exitReg, "convert to loop: join");
			this.patchBreaks(loopItems2, exitReg, r8, patches);
			exportedRegionId = r8.getId();
			exportedRegionCalls = FileUtils.sortedSetOf(new int[]{exitReg.getId()});
		}

		this.patchContinues(loopItems2, (Region) this.regions.getBlock(firstHeaderId), r5, patches);
		LoopRegion2 loopRegion = new LoopRegion2(new TreeSet(), this.regions, this.blocks, loopItems2, r3.id, r2.id, r1.id, r5.id, r4.id, exportedRegionId);
		Set<Region> children1 = new HashSet(addedRegions);
		children1.addAll(Arrays.asList(r3, r2, r1, r5, r4));
		if (r8 != null) {
			children1.add(r8);
		}

		this.createRedirectRegionsFor(loopRegion, children1);
		loopRegion.resetEdges(exportedRegionCalls);
		// Block edges are recomputed, because the redirect blocks and the patched jumps changed
		// the block graph.
		this.cleanUpBlocks();
		this.logNote("Created a loop region: " + loopRegion + " for " + info);
	}

	/**
	 * Classifies each item as a break, a continue or a plain flow to the next item. Break items
	 * record their break region, and all others record their continue region, as the extra region.
	 * The last item of a tail-controlled loop that breaks without a break region of its own has
	 * its two jumps moved into a new block marked as tail-loop jumps, which forces a rebuild.
	 */
	private List<LoopItemFlow> buildLoopItems(GeneralLoop info, List<LoopItem> loopItems, int firstHeaderId) throws DecodeException {
		List<LoopItemFlow> loopItems2 = new ArrayList();
		int size = loopItems.size();

		for (int i = 0; i < size; ++i) {
			LoopItem loopItem = loopItems.get(i);
			Region current = (Region) this.regions.getBlock(loopItem.mainRegion);
			BasicBlock block = current.getExitBlock();
			boolean lastIndex = i == loopItems.size() - 1;
			// The next item wraps around, so the last item is compared with item 0, the loop
			// header.
			FlowKind type = this.classifyLoopItemFlow(info, firstHeaderId, block, loopItem, loopItems.get((i + 1) % loopItems.size()), lastIndex);
			if (lastIndex && type == FlowKind.WITH_BREAK && loopItem.breakRegion == -1) {
				assert block.branches.size() == 2;

				assert current.successors.contains(firstHeaderId);

				if (current.isTailControlled()) {
					BasicBlock tailJumps = this.newBlock("jumps of tail loop");
					tailJumps.branches.addAll(block.branches);
					tailJumps.setTailLoopJumps(true);
					block.branches.clear();
					block.branches.add(new Branch(null, tailJumps.id));
					throw new DecodeException("Extracted jumps of last loop item of tail controlled loop into new block " + tailJumps.id);
				}
			}

			loopItems2.add(new LoopItemFlow(loopItem.mainRegion, type, type == FlowKind.WITH_BREAK ? loopItem.breakRegion : loopItem.continueRegion));
		}

		return loopItems2;
	}

	/**
	 * Collects the main region of every item, plus its break or continue region when present and
	 * set.
	 */
	private Set<Region> collectLoopRegions(GeneralLoop info) {
		Set<Region> addedRegions = new HashSet();
		Iterator it = info.getLoopItems().iterator();

		while (it.hasNext()) {
			LoopItem loopItem = (LoopItem) it.next();
			addedRegions.add((Region) this.regions.getBlock(loopItem.mainRegion));
			if (loopItem.hasBreak && loopItem.breakRegion != -1) {
				addedRegions.add((Region) this.regions.getBlock(loopItem.breakRegion));
			}

			if (loopItem.hasContinue && loopItem.continueRegion != -1) {
				addedRegions.add((Region) this.regions.getBlock(loopItem.continueRegion));
			}
		}

		return addedRegions;
	}

	/**
	 * The jump to the loop exit is patched in the item's extra region when it has one, and
	 * otherwise in its main region.
	 */
	private void patchBreaks(List<LoopItemFlow> loopItems, Region loopExit, SingleBlockRegion afterLoopRegion, List<PatchRecord> patches) {
		for (LoopItemFlow loopItem : loopItems) {
			if (loopItem.type == FlowKind.WITH_BREAK) {
				Region breakSource = (Region) this.regions.getBlock(loopItem.extraRegion == -1 ? loopItem.mainRegion : loopItem.extraRegion);
				this.patchJumpsToRegion(breakSource, loopExit, afterLoopRegion, "breaks", patches);
			}
		}
	}

	/**
	 * Continue jumps go from their source to the repeat region. The last item's back edge to the
	 * header is always patched as well. A one-item loop must have no extra region.
	 */
	private void patchContinues(List<LoopItemFlow> loopItems, Region headerRegion, Region repeatRegion, List<PatchRecord> patches) {
		assert !loopItems.isEmpty();

		if (loopItems.size() == 1 && loopItems.get(0).extraRegion != -1) {
			throw new RuntimeException("patchContinuesOfLoopItemsTo: expected no extra region");
		}

		for (LoopItemFlow loopItem : loopItems) {
			if (loopItem.type == FlowKind.WITH_CONTINUE) {
				Region continueSource = (Region) this.regions.getBlock(loopItem.extraRegion == -1 ? loopItem.mainRegion : loopItem.extraRegion);
				this.patchJumpsToRegion(continueSource, headerRegion, repeatRegion, "continues", patches);
			}
		}

		LoopItemFlow lastItem = loopItems.get(loopItems.size() - 1);
		Region lastLoopItem = (Region) this.regions.getBlock(lastItem.mainRegion);
		this.patchJumpsToRegion(lastLoopItem, headerRegion, repeatRegion, "continues", patches);
	}

	/**
	 * Repeats the move until it reports no change. Because at most one jump may target the next
	 * item, the second call always ends it.
	 */
	private void linkLoopItems(List<LoopItem> loopItems) {
		int size = loopItems.size();

		for (int i = 0; i < size; ++i) {
			LoopItem loopItem = loopItems.get(i);
			BasicBlock block = ((Region) this.regions.getBlock(loopItem.mainRegion)).getExitBlock();
			LoopItem next = loopItems.get((i + 1) % loopItems.size());

			while (this.moveLoopJumpToEnd(block, next)) {
			}
		}
	}

	/**
	 * Checks that a jump targets the next item's entry block exactly when its target lies in the
	 * next item's top-level region. Jumps into the middle of the next item, or two jumps to its
	 * entry, are rejected. Such a jump is then moved to the last position if it is not there
	 * already.
	 */
	private boolean moveLoopJumpToEnd(BasicBlock block, LoopItem nextLoopItem) {
		BasicBlock nextEntryBlock = ((Region) this.regions.getBlock(nextLoopItem.mainRegion)).getEntryBlock();
		int n = 0;

		for (int i = 0; i < block.branches.size(); ++i) {
			Branch b = (Branch) block.branches.get(i);
			boolean a1 = nextEntryBlock.id == b.getTarget();
			if (a1) {
				++n;
			}

			int topLevelRegionId = this.regionOfBlock(b.getTarget()).id;
			boolean a2 = nextLoopItem.mainRegion == topLevelRegionId;
			if (a1 != a2) {
				throw new RuntimeException("The jump " + b + " in block " + block.id + ": mainRegion=" + nextLoopItem.mainRegion + " , entryRegion=" + ((Region) this.regions.getBlock(nextLoopItem.mainRegion)).getEntry().id + ", entryBlock=" + ((Region) this.regions.getBlock(nextLoopItem.mainRegion)).getEntryBlock().id + ", getTopLevelRegionContainingBlock=" + topLevelRegionId + ": var1=" + a1 + " var2=" + a2);
			}
		}

		if (n > 1) {
			throw new RuntimeException();
		}

		for (int i = 0; i < block.branches.size(); ++i) {
			Branch b = (Branch) block.branches.get(i);
			boolean last = i == block.branches.size() - 1;
			if (nextEntryBlock.id == b.getTarget() && !last) {
				SingleBlockRegion.moveJumpOrThrow(block, i, block.branches.size() - 1);
				return true;
			}
		}

		return false;
	}

	/**
	 * An exit block with more than two branches keeps its first branch and chains the rest through
	 * new blocks, so no block keeps more than two. Order is preserved: [a, b, c, d] becomes block:
	 * a, → n1; n1: b, → n2; n2: c, d.
	 */
	private void splitLoopJumps(List<LoopItem> loopItems) throws DecodeException {
		boolean changed = false;

		for (LoopItem loopItem : loopItems) {
			BasicBlock block = ((Region) this.regions.getBlock(loopItem.mainRegion)).getExitBlock();
			if (block.branches.size() > 2) {
				List<Branch> branches = new ArrayList<>(block.branches);
				block.branches.clear();
				BasicBlock z = block;

				// chain the jumps so that each block has at most two of them
				while (branches.size() > 2) {
					z.branches.add(branches.remove(0));
					BasicBlock newBlock = this.newBlock("split jumps");
					z.branches.add(new Branch(null, newBlock.id));
					z = newBlock;
				}

				assert branches.size() == 2;

				z.branches.addAll(branches);
				changed = true;
			}
		}

		if (changed) {
			throw new DecodeException("Split jumps of loop into separate blocks");
		}
	}

	/**
	 * The last branch must go to the next item, or to the header for the last item. With two
	 * branches, the first decides the kind: it is a break when it targets the item's break region
	 * (the loop exit by default), and a continue when it targets the continue region (the header
	 * by default). A single branch is plain flow.
	 */
	private FlowKind classifyLoopItemFlow(GeneralLoop info, int firstHeaderId, BasicBlock exit, LoopItem current, LoopItem next, boolean last) {
		assert exit.branches.size() == 1 || exit.branches.size() == 2;

		int lastTargetRegionId = this.regionOfBlock(((Branch) exit.branches.get(exit.branches.size() - 1)).getTarget()).id;
		if (last) {
			assert lastTargetRegionId == firstHeaderId : "Last jump of block " + exit.id + " does not go to the loop start";
		} else {
			assert lastTargetRegionId == next.mainRegion : "Last jump of block " + exit.id + " does not go to next loop item";
		}

		if (exit.branches.size() == 2) {
			int breakRegion = current.breakRegion == -1 ? info.getExitRegion() : current.breakRegion;
			int continueRegion = current.continueRegion == -1 ? firstHeaderId : current.continueRegion;
			Branch firstBranch = (Branch) exit.branches.get(0);
			int firstTargetRegionId = this.regionOfBlock(firstBranch.getTarget()).id;
			if (current.hasBreak && firstTargetRegionId == breakRegion) {
				return FlowKind.WITH_BREAK;
			}

			if (current.hasContinue && firstTargetRegionId == continueRegion) {
				return FlowKind.WITH_CONTINUE;
			}

			assert false : "Unknown case for non last jump " + firstBranch + " in block " + exit.id + " in " + info + " loopItem = " + current + " target region = " + firstTargetRegionId;
		}

		return FlowKind.NORMAL_FLOW_TO_NEXT;
	}

	/**
	 * Scans every region for the SingleBlockRegion holding the block, where a later match replaces
	 * an earlier one, and then follows parent links up to the top-level region. Each call costs
	 * one pass over all regions.
	 */
	private Region regionOfBlock(int blockId) {
		Region result = null;
		Iterator it = this.regions.getBlocks().iterator();

		while (it.hasNext()) {
			Region region = (Region) it.next();
			if (region instanceof SingleBlockRegion) {
				SingleBlockRegion r = (SingleBlockRegion) region;
				if (r.getBlockId() == blockId) {
					result = r;
				}
			}
		}

		assert result != null : "Did not found a block with id " + blockId;

		while (result.parent != null) {
			result = result.parent;
		}

		return result;
	}

	/**
	 * Takes the first fully structured if/else. The start region's exit jumps must be movable down
	 * to the branch and join entries; if not, the method reports no change. The join's entry then
	 * intercepts the callers from the branch exit blocks, plus the start block when the join is
	 * called directly. A SwitchRegion is built with an exit mapping and keeps the join's outgoing
	 * edges.
	 */
	private boolean structureGeneralIfElse() {
		List ifElseRegions = (new RegionStructureFinder(this.regions)).findIfElseRegions();
		List<GeneralIfElse> candidates = new ArrayList();
		Iterator it = ifElseRegions.iterator();

		while (it.hasNext()) {
			GeneralIfElse c = (GeneralIfElse) it.next();
			if (c.isFullyStructured()) {
				candidates.add(c);
			}
		}

		if (candidates.isEmpty()) {
			return false;
		}

		GeneralIfElse target = candidates.get(0);
		this.logStep("Working on " + target);
		Region startRegion = (Region) this.regions.getBlock(target.startRegionId);
		Region joinRegion = (Region) this.regions.getBlock(target.joinRegionId);
		Set<Integer> branchCalls = this.toParentIds(target.getBranchRegionIds());
		if (!startRegion.getExit().tryMoveJumpsDown(branchCalls, this.parentRegionId(target.joinRegionId), target.isJoinInCalls())) {
			return false;
		}

		Set<Integer> joinCalls = this.toBlockIds(target.getBranchRegionIds());
		if (target.isJoinInCalls()) {
			joinCalls.add(this.toBlockId(target.startRegionId));
		}

		joinRegion.getEntry().interceptCallers(joinCalls);
		int[] exitMapping = this.buildExitMapping(target);
		SortedSet exit = joinRegion.getOutgoingEdges();
		SwitchRegion switchRegion = new SwitchRegion(startRegion.getOutgoingEdges(), this.regions, this.blocks, target.startRegionId, target.joinRegionId, exitMapping);
		Set<Region> children = new HashSet();
		Iterator idIt = target.getAllRegionIds().iterator();

		while (idIt.hasNext()) {
			int regionId = (Integer) idIt.next();
			children.add((Region) this.regions.getBlock(regionId));
		}

		this.createRedirectRegionsFor(switchRegion, children);
		// If the join's edges point back at the start region, they now point at the new switch, so
		// a loop around the if/else stays visible.
		this.replaceRegionInSet(exit, switchRegion, target.startRegionId);
		this.logNote("constructed " + switchRegion + " for " + target);
		return true;
	}

	private void replaceRegionInSet(SortedSet set, Region region, int regionId) {
		if (set.contains(regionId)) {
			set.remove(regionId);
			set.add(region.id);
		}

		region.resetEdges(set);
	}

	/**
	 * For each branch of the start block, in order, stores the id of the region whose entry block
	 * that branch targets. Branch regions and the join are keyed by entry block id. For example,
	 * start jumps [entry of B, entry of J] give [B, J].
	 */
	private int[] buildExitMapping(GeneralIfElse target) {
		assert target.isFullyStructured();

		Map<Integer, Integer> targetBlock2Call = new HashMap();
		Iterator it = target.branches.iterator();

		while (it.hasNext()) {
			IfElseBranch b = (IfElseBranch) it.next();
			assert b.regions.size() == 1;

			Integer call = (Integer) b.regions.get(0);
			targetBlock2Call.put(this.parentRegionId(call), call);
		}

		targetBlock2Call.put(this.parentRegionId(target.joinRegionId), target.joinRegionId);
		BasicBlock start = (BasicBlock) this.blocks.getBlock(this.toBlockId(target.startRegionId));
		int[] exitMapping = new int[start.branches.size()];

		for (int i = 0; i < start.branches.size(); ++i) {
			exitMapping[i] = targetBlock2Call.get(((Branch) start.branches.get(i)).getTarget());
		}

		return exitMapping;
	}

	/**
	 * Maps a region to its exit block id.
	 */
	private int toBlockId(int regionId) {
		return ((Region) this.regions.getBlock(regionId)).getExitBlock().id;
	}

	private Set<Integer> toParentIds(Set<Integer> branchRegionIds) {
		Set<Integer> result = new HashSet();

		for (Integer regionId : branchRegionIds) {
			result.add(this.parentRegionId(regionId));
		}

		return result;
	}

	private Set<Integer> toBlockIds(Set<Integer> branchRegionIds) {
		Set<Integer> result = new HashSet();

		for (Integer regionId : branchRegionIds) {
			result.add(this.toBlockId(regionId));
		}

		return result;
	}

	/**
	 * Despite its name, this returns the region's entry block id.
	 */
	private int parentRegionId(int regionId) {
		return ((Region) this.regions.getBlock(regionId)).getEntry().getBlockId();
	}

	private void logStep(String message) {
	}

	private void logNote(String message) {
	}

	/**
	 * Grows existing sequences: for each top-level MultiRegion, prepending is tried before
	 * appending.
	 */
	private boolean recognizeSequences() {
		for (Region region : this.topLevelRegions()) {
			if (region instanceof MultiRegion) {
				MultiRegion multi = (MultiRegion) region;
				if (this.prependRegionToSequence(multi)) {
					return true;
				}

				if (this.appendRegionToSequence(multi)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The region returned by getSoleChainPredecessor is appended at the end. The sequence takes
	 * that region's outgoing edges, and any edge to the sequence itself becomes a self edge.
	 */
	private boolean appendRegionToSequence(MultiRegion multi) {
		Region next = (Region) this.regions.getSoleChainPredecessor(multi.id);
		if (next != null) {
			assert next.parent == null;

			this.logNote("append " + next.id + " to " + multi);
			SortedSet calls = next.getOutgoingEdges();
			this.setChildRegionsWith(multi, next);
			multi.regionIds.add(next.id);
			this.replaceRegionInSet(calls, multi, multi.id);
			return true;
		}

		return false;
	}

	/**
	 * A single caller with a single successor is added at the front. The sequence keeps its own
	 * outgoing edges.
	 */
	private boolean prependRegionToSequence(MultiRegion multi) {
		if (multi.incomingSources.size() == 1) {
			Region prev = (Region) this.regions.getBlock((Integer) multi.incomingSources.first());

			assert prev.parent == null;

			if (prev.successors.size() == 1) {
				this.logNote("prepend region " + prev.id + " to sequence region " + multi);
				SortedSet calls = multi.getOutgoingEdges();
				this.setChildRegionsWith(multi, prev);
				multi.regionIds.add(0, prev.id);
				multi.resetEdges(calls);
				return true;
			}
		}

		return false;
	}

	/**
	 * Ranks each top-level region that has a chain partner. The rank is 1 when the region has one
	 * incoming source and its partner has one successor, and 2 otherwise. Only the lowest-ranked
	 * region is used; it and its partner form a new MultiRegion that takes the partner's outgoing
	 * edges.
	 */
	private boolean createSequenceRegion() {
		Map<Region, Integer> regionRankings = new HashMap();

		for (Region region : this.topLevelRegions()) {
			Region next = (Region) this.regions.getSoleChainPredecessor(region.id);
			if (next != null) {
				int ranking;
				if (region.incomingSources.size() == 1 && next.successors.size() == 1) {
					ranking = 1;
				} else {
					ranking = 2;
				}

				regionRankings.put(region, ranking);
			}
		}

		List<Region> candidates = new ArrayList(regionRankings.keySet());
		candidates.sort(Comparator.comparing(regionRankings::get));
		if (!candidates.isEmpty()) {
			Iterator<Region> it = candidates.iterator();
			if (it.hasNext()) {
				Region region0 = it.next();
				Region region1 = (Region) this.regions.getSoleChainPredecessor(region0.id);

				assert region1 != null;

				assert region1.parent == null;

				SortedSet calls = region1.getOutgoingEdges();
				MultiRegion multi = new MultiRegion(region1.getOutgoingEdges(), this.regions, this.blocks, region0.id, region1.id);
				this.setChildRegionsWith(multi, region0, region1);
				this.replaceRegionInSet(calls, multi, region0.id);
				this.logNote("create sequence from region " + region0.id + " and " + region1.id + ": " + multi);
				return true;
			}
		}

		return false;
	}

	/**
	 * Works in three passes: parent links and children, then the edges of top-level regions, then
	 * the graph's entry and exit ids. The children already have a parent when edges are rewritten,
	 * so they are no longer top-level and only outside callers are redirected to the new parent. A
	 * child that already has a parent fails the assertion.
	 */
	private void setChildRegions(Region region, Collection<Region> toAdd) {
		for (Region childRegion : toAdd) {
			assert childRegion.parent == null : "The region " + childRegion + " has already parent and so can't be a child of " + region;

			childRegion.parent = region;
			region.extraItems.add(childRegion);
		}

		for (Region childRegion : toAdd) {
			this.replaceRegionIdInParents(childRegion.id, region.id);
		}

		for (Region childRegion : toAdd) {
			if (this.regions.getEntryId() == childRegion.id) {
				this.regions.setEntryId(region.id);
			}

			if (this.regions.getExitId() == childRegion.id) {
				this.regions.setExitId(region.id);
			}
		}
	}

	/**
	 * Collects the varargs into a set, so a region passed twice is added only once.
	 */
	private void setChildRegionsWith(Region region, Region... toAdd) {
		Set<Region> c2 = new HashSet();
		c2.addAll(Arrays.asList(toAdd));
		this.setChildRegions(region, c2);
	}

	/**
	 * Only top-level regions are rewritten, which turns calls into a wrapped child into calls to
	 * its new parent.
	 */
	private void replaceRegionIdInParents(int oldId, int newId) {
		for (Region region : this.topLevelRegions()) {
			if (region.outgoingEdges.contains(oldId)) {
				this.logStep("update the outgoing edges of region " + region.id + ": replace the call to " + oldId + " with a call to " + newId);
				region.outgoingEdges.remove(oldId);
				region.outgoingEdges.add(newId);
			}
		}
	}

	/**
	 * Recomputes the block graph's call edges. It must run after any block change, before edges or
	 * dominators are read.
	 */
	private void cleanUpBlocks() {
		new CallEdgeBuilder(this.blocks).computeEdges();
	}

	/**
	 * Recomputes the region edges and then checks the invariants. The last check asserts that
	 * every block can be mapped to a region.
	 */
	private void runCleanupPass() {
		new CallEdgeBuilder(this.regions).computeEdges();
		this.updateBlockIndices2();
		this.updateBlockIndices();
	}

	// every block must belong to a region
	private void updateBlockIndices() {
		Iterator it = this.blocks.getBlocks().iterator();

		while (it.hasNext()) {
			BasicBlock block = (BasicBlock) it.next();
			this.regionOfBlock(block.id);
		}
	}

	/**
	 * Top-level regions may call only top-level regions, and each top-level region other than the
	 * entry must have an incoming source. The parent and child structure is then checked
	 * recursively.
	 */
	private void updateBlockIndices2() {
		if (this.verbose) {
			this.blocks.dump(System.out, "After one step");
			this.regions.dump(System.out, "After one step");
		}

		for (Region region : this.topLevelRegions()) {
			Iterator calls = region.outgoingEdges.iterator();

			while (calls.hasNext()) {
				int call = (Integer) calls.next();
				Region called = (Region) this.regions.getBlock(call);
				if (called.parent != null) {
					throw new RuntimeException("The region " + region.id + " calls the included region " + called.id);
				}
			}

			if (region.incomingSources.isEmpty() && region.id != this.regions.getEntryId()) {
				throw new RuntimeException("The region " + region.id + " is not called. region=" + region);
			}
		}

		Iterator it = this.regions.getBlocks().iterator();

		while (it.hasNext()) {
			this.validateChildRegion((Region) it.next());
		}
	}

	/**
	 * Each child's parent link must point back to this parent, and this parent's outgoing edges
	 * must not name one of its own children. The check then recurses depth-first.
	 */
	private void validateChildRegion(Region parent) {
		Set<Integer> regionIds = new HashSet();
		Iterator it = parent.extraItems.iterator();

		while (it.hasNext()) {
			Region region = (Region) it.next();

			assert region.parent == parent;

			regionIds.add(region.id);
		}

		it = parent.extraItems.iterator();

		while (it.hasNext()) {
			Region region = (Region) it.next();
			Iterator calls = parent.outgoingEdges.iterator();

			while (calls.hasNext()) {
				int call = (Integer) calls.next();
				if (regionIds.contains(call)) {
					throw new IllegalStateException("The region " + region.id + " calls the region " + call + " which is not a child" + " of region " + parent.id);
				}
			}
		}

		it = parent.extraItems.iterator();

		while (it.hasNext()) {
			this.validateChildRegion((Region) it.next());
		}
	}

	public ControlFlowGraph getRegions() {
		return this.regions;
	}

	/**
	 * Splits a two-input Phi. Exactly one input must be defined by an integer constant; otherwise,
	 * with both or neither constant, the result is null. The triplet is built from the constant
	 * input, the Phi destination and the other input. For example, x2 = Phi(x0, x3) with x0 = 0
	 * gives (x0, x2, x3).
	 */
	public BlockTriplet analyseLoopCondition(DataflowResult df, ExpressionOccurrence initialAssignment) {
		Register dest = (Register) ((AssignStmt) initialAssignment.statement).getDest();
		Phi phi = (Phi) ((AssignStmt) initialAssignment.statement).getSrc();
		assert phi.getChildren().size() == 2;

		Register var0 = (Register) phi.getChildren().get(0);
		Register var1 = (Register) phi.getChildren().get(1);
		boolean con1 = this.isConstantAssignment(var1, df);
		boolean con0 = this.isConstantAssignment(var0, df);
		if (con0 == con1) {
			return null;
		}

		Register var;
		Register varL;
		if (con0) {
			var = var0;
			varL = var1;
		} else {
			var = var1;
			varL = var0;
		}

		return new BlockTriplet(var, dest, varL, df);
	}

	/**
	 * Requires the register to have a single definition that is an assignment; only then is its
	 * source tested for an integer constant.
	 */
	private boolean isConstantAssignment(Register reg0, DataflowResult result) {
		return ((AssignStmt) result.getDefinition(reg0).getSingleDefinition().statement).getSrc() instanceof IntConstant;
	}

	/**
	 * Allocates a new block from the block graph. The message argument is not used.
	 */
	private BasicBlock newBlock(String msg) {
		return (BasicBlock) this.blocks.newBlock();
	}

	static {
		log = Log.get(RegionStructurer.class);
	}
}
