/*
 * Prints a method's body as structured code by walking a tree of regions instead of the basic
 * blocks. emitBlocks starts printRegion at the entry region, and printRegion chooses a printer by
 * the region's class; each printer calls printRegion again for its sub-regions. The visited
 * tracker and the path stack are shared by the whole walk: each region id is recorded as it is
 * printed, and the path holds the ids of the regions being printed, for assertion messages.
 * printLoopRegion prints its loop body into a temporary buffer and swaps the output field for it,
 * so that the loop header can be chosen once the body text is known.
 */
package obrilia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Prints the code based on the region structure rather than the original basic blocks.
 * 
 */
public class RegionPrinter extends CodeGenerator {
	/**
	 * Holds the Region objects looked up by id; the inherited method field holds the basic blocks.
	 */
	private final ControlFlowGraph regions;
	/**
	 * Never reset, so a second emitBlocks on the same printer trips the duplicate-region assertion
	 * when assertions are enabled.
	 */
	private final ClassUsageTracker visited = new ClassUsageTracker();

	public RegionPrinter(ControlFlowGraph method, Symbol methodSymbol, CodeWriter output, ProgramData program,
			ControlFlowGraph regions, PrintOptions options) {
		super(method, methodSymbol, output, program.getOrCreateFunction(methodSymbol.address, false), options,
				DecompilerContext.INSTANCE.createContext());
		// output stays reassignable because printLoopRegion temporarily swaps it for a buffer
		// writer.
		this.output = output;
		this.regions = regions;
	}

	@Override
	protected void emitBlocks() {
		printRegion(1, regions.getEntryId(), false, false, new Stack<Integer>());
	}

	/**
	 * Use printRegion, but add a "// nothing" if there is nothing in it so braces don't appear empty.
	 * 
	 * @param indent Indent level.
	 * @param r Region id.
	 * @param printDetails Whether to print details before lines, e.g. for traces.
	 * @param printExits  Whether to print the exit block's jumps after the region.
	 * @param path List of regions so far, for errors.
	 * @return Number of statements printed.
	 */
	private int printRegionOrNothing(int indent, int r, boolean printDetails, boolean printExits, Stack<Integer> path) {
		int sum = printRegion(indent, r, printDetails, printExits, path);
		if (sum == 0) {
			output.println(indent, "// nothing");
		}
		return sum;
	}

	/**
	 * Print the contents of this region and, if requested, a jump after it.
	 * 
	 * @param indent Indent level.
	 * @param r Region id.
	 * @param printDetails Whether to print details before lines, e.g. for traces.
	 * @param printExits  Whether to print the exit block's jumps after the region.
	 * @param path List of regions so far, for errors.
	 * @return Number of statements printed.
	 */
	private int printRegion(int indent, int r, boolean printDetails, boolean printExits, Stack<Integer> path) {
		Region rs = (Region) regions.getBlock(r);
		// Each region must be printed at most once; the path in the message shows which regions
		// were being printed when the duplicate appeared.
		assert visited.count(rs.id) == 0 : "Region " + rs + " written multiple times. path = " + path;
		visited.record(rs.id);
		path.push(rs.id);
		int sum = 0;
		if (printDetails) {
			rs.getEntryBlock().printDetails(output, method.getEntryId(), method.getExitIdIfSet());
		}
		// Classes are tested in this order, and the first match decides the printer.
		if (rs instanceof MultiRegion) {
			sum += printSeqRegion(indent, path, (MultiRegion) rs);
		} else if (rs instanceof SwitchRegion) {
			sum += printIfRegion(indent, path, (SwitchRegion) rs);
		} else if (rs instanceof SingleBlockRegion) {
			sum += printBlockRegion(indent, (SingleBlockRegion) rs);
		} else if (rs instanceof LoopRegion2) {
			sum += printLoopRegion(indent, path, (LoopRegion2) rs);
		} else if (rs instanceof IfRegion) {
			// printWhileRegion returns nothing, so this case adds zero to the count.
			printWhileRegion(indent, path, (IfRegion) rs);
		} else if (rs instanceof LoopRegion) {
			sum += printForRegion(indent, path, (LoopRegion) rs);
		} else if (rs instanceof CompoundRegion) {
			sum += printSwitchRegion(indent, path, (CompoundRegion) rs);
		} else {
			throw new RuntimeException("Unknown region " + rs);
		}

		// Only printSwitchRegion asks for exits, so that the exit block's branches are emitted as
		// jumps after the region.
		if (printExits) {
			for (Branch b : rs.getExitBlock().branches) {
				emitJump(b, indent);
			}
		}
		// Pops the id this call pushed; the assert checks that the nested calls kept the stack
		// balanced.
		int z = path.pop();
		assert z == rs.id;
		return sum;
	}

	/**
	 * The entry region gets exits but no details, inner regions get both, and the exit region gets
	 * details only; the result is always 1, whatever was printed.
	 */
	private int printSwitchRegion(int indent, Stack<Integer> path, CompoundRegion rs) {
		printRegion(indent, rs.getEntryId(), false, true, path);
		for (int x : rs.getRegions()) {
			printRegion(indent, x, true, true, path);
		}
		printRegion(indent, rs.getExitId(), true, false, path);

		return 1;
	}

	private int printForRegion(int indent, Stack<Integer> path, LoopRegion rs) {
		// Only the ACTIVE state gets a counted header; other states print a placeholder for loop
		// with the state as a comment.
		if (rs.getLoopState() == LoopState.ACTIVE) {
			printForHeader(indent, path, rs);
		} else {
			// TODO: Improve this implementation
			output.println(indent, "for(...) {");
			output.println(indent + 1, "// state = " + rs.getLoopState());
			printRegionOrNothing(indent + 1, rs.getInnerLoop(), false, false, path);
			output.println(indent, "}");
		}
		return 1;
	}

	private void printWhileRegion(int indent, Stack<Integer> path, IfRegion rs) {
		SwitchRegion test = (SwitchRegion) regions.getBlock(rs.getIfRegionId());
		LoopRegion2 tail = (LoopRegion2) regions.getBlock(rs.getTailLoopId());
		// The asserts require branch 0 of the test's exit block to enter the loop and branch 1 to
		// reach the join, so branch 0's condition serves as the while condition.
		assert tail.isPostTestedLoop();

		BasicBlock testBlockTail = ((Region) regions.getBlock(test.getStartRegionId())).getExitBlock();

		assert testBlockTail.branches.size() == 2;
		assert testBlockTail.branches.get(0).getTarget() == tail.getEntry().id;
		assert testBlockTail.branches.get(1).getTarget() == ((Region) regions.getBlock(test.getJoinRegionId()))
				.getEntry().id;

		// The test's start region is printed before the while header, once.
		printRegion(indent, test.getStartRegionId(), false, false, path);
		Expression2 cond = testBlockTail.branches.get(0).getCondition();
		output.println(indent, "while(" + exprFormatter.expression(cond) + ") {");
		printLoopBody(indent, path, tail);
		output.println(indent, "}");
	}

	private int printLoopRegion(int indent, Stack<Integer> path, LoopRegion2 rs) {
		printRegion(indent, rs.getPreloopRegionId(), false, false, path);

		// Computed before the body is printed, from the loop's header condition.
		boolean hasFakeEdge = endsInFakeEdge(rs);

		// reroute output
		CodeWriter oldOutput = output;
		StringWriter sw = new StringWriter();
		PrintWriter sink = new PrintWriter(sw);
		output = new IndentedWriter(sink);

		printLoopBody(indent, path, rs);

		sink.flush();
		output = oldOutput;
		String body = sw.toString();

		// When a fake-edge loop contains only the marker call, the loop is replaced by a comment
		// and the captured body is dropped.
		if (hasFakeEdge && (body.trim().equals("(void) F_CALL(_obrilia_postNoReturnCallMarker);")
				|| body.trim().equals("(void) _obrilia_postNoReturnCallMarker();"))) {
			output.println(indent, "// not reached");
		} else {
			boolean post;
			// A fake edge is tested first, so it wins over the post-tested check that
			// endsInFakeEdge also needed.
			if (hasFakeEdge) {
				output.println(indent, "while(1) {");
				post = false;
			} else if (rs.isPreTestedLoop()) {
				BasicBlock tail = rs.getHeaderBlock();
				output.println(indent, "while(" + exprFormatter.expression(loopCondition(tail)) + ") {");
				post = false;
			} else if (rs.isPostTestedLoop()) {
				output.println(indent, "do {");
				post = true;
			} else {
				output.println(indent, "while(1) {");
				post = false;
			}

			output.write(body);

			if (post) {
				BasicBlock tail = rs.getHeaderBlock();
				// A do-while repeats while its condition holds, so fake-edge terms are removed
				// from the condition before it is printed.
				output.println(indent, "} while(" + exprFormatter.expression(compoundOperator(loopCondition(tail)))
						+ ");");
			} else {
				output.println(indent, "}");
			}
		}
		// The join region follows the loop, including the not-reached case.
		printRegion(indent, rs.getJoinRegionId(), false, false, path);
		return 1;
	}

	private int printIfRegion(int indent, Stack<Integer> path, SwitchRegion rs) {
		printRegion(indent, rs.getStartRegionId(), false, false, path);
		int condBb =
				((Region) regions.getBlock(rs.getStartRegionId())).getExit().getBlockId();
		BasicBlock condBb2 = (BasicBlock) method.getBlock(condBb);
		// Opaque mode applies when there are two branches and the first tests _obrilia_opaqueTrue;
		// then no if line or braces are printed, and yd of -1 cancels the extra indent.
		boolean modeOpaque = condBb2.branches.size() == 2 && typeComment(condBb2.branches.get(0).getCondition());

		int yd = modeOpaque ? -1 : 0;
		int jiriSize = condBb2.branches.size();
		for (int i = 0; i < jiriSize; i++) {
			boolean doIt;
			int ji = rs.getJumpIndexToRegionId()[i];
			Branch jr = condBb2.branches.get(i);
			// A branch to the join region must be the last one and prints nothing, so with
			// branches c1→A, c2→B, join the output is if(c1) {A} else if(c2) {B}.
			if (ji == rs.getJoinRegionId()) {
				assert i == condBb2.branches.size() - 1;
				doIt = false;
			} else {
				if (i == 0) {
					if (!modeOpaque) {
						output.println(indent, "if(" + exprFormatter.expression(jr.getCondition()) + ") {");
					}
					doIt = true;
				} else {
					// A branch with no condition falls through, so it becomes the plain else.
					if (jr.getCondition() == null) { // TODO: check jumps to join too
						output.println(indent, "} else {");
						doIt = true;
					} else {
						output.println(indent, "} else if(" + exprFormatter.expression(jr.getCondition()) + ") {");
						doIt = true;
					}
				}
			}
			if (doIt) {
				printRegionOrNothing(indent + 1 + yd, rs.getJumpIndexToRegionId()[i], false, false, path);
			}
		}
		if (!modeOpaque) {
			output.println(indent, "}");
		}
		printRegion(indent, rs.getJoinRegionId(), false, false, path);
		return 1;
	}

	private int printSeqRegion(int indent, Stack<Integer> path, MultiRegion rs) {
		int sum = 0;
		for (int r : rs.getRegionIds()) {
			sum += printRegion(indent, r, false, false, path);
		}
		return sum;
	}

	private boolean typeComment(Expression2 cod) {
		// True only for a call whose first child is the symbol _obrilia_opaqueTrue.
		if (cod instanceof ObriLiaCall) {
			ObriLiaCall css = (ObriLiaCall) cod;
			return css.getChild(0) instanceof NamedSymbol
					&& ((NamedSymbol) css.getChild(0)).getName().equals("_obrilia_opaqueTrue");
		}
		return false;
	}

	private boolean endsInFakeEdge(LoopRegion2 rs) {
		// Only post-tested loops qualify, and only when their condition is directly the negation
		// of a FakeEdge.
		if (rs.isPostTestedLoop()) {
			Expression2 condition = loopCondition(rs.getHeaderBlock());
			if (condition instanceof LogicalNot && ((LogicalNot) condition).getChild(0) instanceof FakeEdge) {
				return true;
			}
		}
		return false;
	}

	private Expression2 loopCondition(BasicBlock tail) {
		// Branch 0 of the header block is taken as the back edge; a saved condition is used if
		// present, otherwise the negation of the branch condition is built and copied.
		Branch backEdgeBranch = tail.branches.get(0);
		Expression2 res = backEdgeBranch.getSavedCondition();
		if (res != null) {
			return res;
		}
		return new LogicalNot(backEdgeBranch.getCondition()).copy();
	}

	@Override
	protected void checkLabels() {
	}

	private Expression2 compoundOperator(Expression2 loopCondExpr) {
		Expression2 loopCondExprFixed;
		// Conditions not judged sameAs a FakeEdge pass through unchanged; the others must be a
		// LogicalAnd.
		if (!loopCondExpr.sameAs(new FakeEdge())) {
			loopCondExprFixed = loopCondExpr;
		} else {
			if (loopCondExpr instanceof LogicalAnd) {
				LogicalAnd loopCondAnd = (LogicalAnd) loopCondExpr;
				List<Expression2> goodTerms = new ArrayList<>();
				// Drops each negated FakeEdge term: And(!Fake, i<n) becomes i<n, and with two
				// terms left a new LogicalAnd is built.
				for (Expression2 term : loopCondAnd) {
					if (!(term instanceof LogicalNot && ((LogicalNot) term).getChild(0) instanceof FakeEdge)) {
						goodTerms.add(term);
					}
				}
				assert goodTerms.size() < loopCondAnd.childCount();
				if (goodTerms.size() == 1) {
					loopCondExprFixed = goodTerms.get(0);
				} else {
					loopCondExprFixed = new LogicalAnd(goodTerms);
				}
			} else {
				throw new RuntimeException("Expected BoolAndExp in " + loopCondExpr);
			}
		}
		return loopCondExprFixed;
	}

	private int printBlockRegion(int indent, SingleBlockRegion rs) {
		BasicBlock bb = (BasicBlock) method.getBlock(rs.getBlockId());
		emitBlockWith(bb, indent, false, false);
		// The instruction count stands in for statements, so a block with no instructions counts
		// as empty for "// nothing".
		return bb.instructions.size();
	}

	private int printJumps(int indent, Stack<Integer> path, List<LoopItemFlow> jumps) {
		int sum = 0;
		for (LoopItemFlow jump : jumps) {
			sum += printRegion(indent, jump.mainRegion, false, false, path);
			// Only break and continue jumps test their main region's exit block, which must have
			// two branches; branch 0 holds the exit condition.
			if (jump.type == FlowKind.WITH_BREAK || jump.type == FlowKind.WITH_CONTINUE) {
				BasicBlock bb = ((Region) regions.getBlock(jump.mainRegion)).getExitBlock();
				assert bb.branches.size() == 2;
				Expression2 cond = bb.branches.get(0).getCondition();
				// A fake-edge condition marks an implicit exit: no if is printed, and it must be a
				// break.
				if (cond.sameAs(new FakeEdge())) {
					assert jump.type == FlowKind.WITH_BREAK;
					assert cond instanceof FakeEdge
							|| (cond instanceof LogicalAnd || cond instanceof LogicalOr) &&
									(((SameSizeNary) cond).getChild(0) instanceof FakeEdge
											|| ((SameSizeNary) cond).getChild(1) instanceof FakeEdge) :
											"Bad condition with fake edge " + cond;
					// implicit control flow
				} else {
					output.println(indent, "if(" + exprFormatter.expression(cond) + ") {");
					// An extraRegion of -1 means no code runs before the break or continue.
					if (jump.extraRegion != -1) {
						printRegionOrNothing(indent + 1, jump.extraRegion, false, false, path);
					}
					output.println(indent + 1, jump.type == FlowKind.WITH_BREAK ? "break;" : "continue;");
					output.println(indent, "}");
					// Each printed if counts as one statement.
					sum++;
				}
			}
		}
		return sum;
	}

	private void printForHeader(int indent, Stack<Integer> path, LoopRegion rs) {
		// counter variable name
		String varName = exprFormatter.expression(rs.getCurrentExp());

		// determine initial counter expression, e.g. 0
		String loopCounterInitExp = varName + " = 0";

		// determine loop termination condition
		String loopCond = varName + " < " + rs.getLoopCount();

		// determine counter increment expression
		String loopCounterIncrExp = varName + "++";

		output.println(indent, "for(" + loopCounterInitExp + "; " + loopCond + "; " + loopCounterIncrExp + ") {");

		// The body is the visible start plus the trimmed jumps; the hidden start and update
		// regions that printLoopBody prints are not printed here.
		int sum = 0;
		LoopRegion2 loop = (LoopRegion2) regions.getBlock(rs.getInnerLoop());
		sum += printRegion(indent + 1, loop.getVisibleLoopStartId(), false, false, path);
		sum += printJumps(indent + 1, path, loop.getTrimmedBodyRegions());
		if (sum == 0) {
			output.println(indent + 1, "// nothing");
		}
		output.println(indent, "}");
	}

	/**
	 * Prints the hidden start, the visible start, the jumps and then the update region, in that
	 * order, all one level deeper than the loop line.
	 */
	private void printLoopBody(int indent, Stack<Integer> path, LoopRegion2 rs) {
		int sum = 0;
		sum += printRegion(indent + 1, rs.getHiddenLoopStartId(), false, false, path);
		sum += printRegion(indent + 1, rs.getVisibleLoopStartId(), false, false, path);
		sum += printJumps(indent + 1, path, rs.getTrimmedBodyRegions());
		sum += printRegion(indent + 1, rs.getUpdateRegionId(), false, false, path);
		if (sum == 0) {
			output.println(indent + 1, "// nothing");
		}
	}
}
