/*
 * Lifts 68k assembly lines into assignment, branch, call and return statements built from
 * expression trees. emitCall walks the instruction list and rewrites pc-relative, pre-decrement
 * and post-increment operands into explicit register updates. It then dispatches on the mnemonic
 * to build the operation and its flag writes, and appends each line's block to the output list.
 * Register writes go through emitMove, which keeps the byte, word and long views of a split
 * register consistent. processTask records each line's jump targets and local-variable uses, and
 * it is run again whenever operands are rewritten.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Translate a list of AsmStatements (coming from disassembly) into a list of statements (consisting of high level operations)
 */
public class M68kTranslator extends AbstractCallEmitter {
	private final static Log logger = Log.get(M68kTranslator.class);

	/**
	 * A level above 0 turns on debugging and a level above 1 turns on verbose output, as the two
	 * flags below derive.
	 */
	private final static int debugLevel = Settings.getInt("debuglevel_parser");
	private final static boolean debugEnabled = debugLevel > 0;
	private final static boolean debugVerbose = debugLevel > 1;

	/**
	 * Matches a whole operand that is a negative hex displacement from a6, such as "$-1c(a6)".
	 * processTask uses it to set memoryVarAllowed for calls.
	 */
	private static final Pattern frameArgPattern = Pattern.compile("\\$-[0-9a-f]+\\(a6\\)");
	/**
	 * Matches a whole operand of the form "$hex(loc)" with an optional ".digits" suffix, such as
	 * "$1a4(loc)". collectJumpTargets uses it to decide whether a branch or call target is fixed.
	 */
	private final static Pattern localOperandPattern = Pattern
	    .compile("\\$[0-9a-f]+(\\.[0-9]+)?\\(loc\\)");
	/**
	 * Finds a local reference anywhere in an operand and captures it as group 1, with optional
	 * "[n,m]" and ".n" parts. For example, "#$40(loc)" yields "$40(loc)".
	 */
	private final static Pattern localLinePattern = Pattern
	    .compile(".*(\\$[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)).*");

	/**
	 * The base call emitter gets a fresh default analyzer and register handler, together with the
	 * program, section and builtin tables passed in.
	 */
	public M68kTranslator(ProgramData program, SectionTable sections, BuiltinRegistry builtins) {
		super(new DefaultAnalyzer(), program, sections, builtins, new DefaultRegisterHandler());
	}

	/**
	 * Sets the N (negative) and Z (zero) flags based on 'result'
	 * @param resultSize size of 'result'
	 */
	private void setNzFlags(StmtBlock block, Expression2 result, int resultSize) {
		// Z reflects only this result, as needed by instructions other than the extended-precision
		// ones.
		setNzFlags(block, result, resultSize, false);
	}

	/**
	 * When zPersistent is true, Z becomes the old Z AND (result == 0). Z then stays set across a
	 * chain of extended operations only if every part was zero.
	 */
	private void setNzFlags(StmtBlock block, Expression2 result, int resultSize,
	    boolean zPersistent) {
		emitFlagWrite(block, "n", result.extractSignBit());
		// The zero constant is built at resultSize so both sides of the comparison have the same
		// width.
		IntConstant zero = OperandParser.createConstant(0, resultSize);
		Expression2 zeroCheck = new ComparisonSimplifier("==", result, zero);
		zeroCheck.setBitSize();
		if (zPersistent) {
			emitFlagWrite(block, "z", new LogicalAnd(ctx.createFlag("z"), zeroCheck));
		} else {
			emitFlagWrite(block, "z", zeroCheck);
		}
	}

	/**
	 * Convert instruction list to high-level statements
	 */
	@Override
	public void emitCall(MethodContext method, List instructions, List statements,
	    List argumentInfos, FunctionType functionType, ProgramData programDatabase) {

		// The monitor is sized by instruction count and advanced by one per translated line.
		final Monitor parseMonitor = method.startMonitor("parsing", instructions.size());

		for (AsmLine asmLine : (List<AsmLine>) instructions) {
			// Any exception or failed assertion on a line is rethrown with that line in the
			// message, so one bad line aborts the whole method.
			try {

				if (debugEnabled) {
				}
				// Each line gets its own block. Its statements reach the output list only after
				// the whole line has been handled.
				final StmtBlock block = new StmtBlock(asmLine.toString());
				String mnemonic = ctx.getMnemonic(asmLine);
				int operandSize = ctx.getOperandSize(asmLine);
				// A mnemonic starting with "~" suppresses flag statements. btst, tst, undefflags
				// and macro assert that flags are wanted.
				boolean emitFlags = !asmLine.mnemonic.startsWith("~");
				final String origLine = asmLine.getText();
				// The operand text is copied before the expansions below rewrite asmLine.operands
				// in place, so it can be restored afterwards.
				final String[] operands = asmLine.operands.clone();
				// The pc assignment comes first, then the pre-decrement statements, so the
				// instruction's own statements see the updated register.
				emitPcRelative(block, asmLine);
				expandPreDecrement(asmLine, operandSize, block);
				expandPostIncrement(asmLine, operandSize, block);
				// maxSize is the width the result is written at. It is widened to 4 only for a
				// two-operand line whose second operand is immediate. For example, a .w line with
				// an immediate second operand has operandSize 2 and maxSize 4.
				int maxSize = operandSize;
				if (operandSize != 4 && asmLine.operands.length == 2
				    && ctx.isImmediate(asmLine.operands[1])) {
					if (debugVerbose) {
					}
					maxSize = 4;
				}
				if ("move".equals(mnemonic) || "lea".equals(mnemonic)) {
					assert asmLine.operands.length == 2 : asmLine.operands.length + " "
					    + Arrays.asList(asmLine.operands);
					boolean lea = "lea".equals(mnemonic);
					// lea reads the source as an address (LEA mode), not as the memory contents at
					// that address.
					Expression2 src = ctx.createOperand(asmLine.operands[0], lea ? AccessMode.LEA
					    : AccessMode.READ, operandSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[1], AccessMode.WRITE,
					    operandSize);
					// When source and destination are the same expression, no resize and no move
					// are emitted, but the flags are still computed from the value.
					if (!src.equals(dest)) {
						if (maxSize == operandSize) {
							src.setPrimitiveSize(operandSize);
						} else {
							// The source is sized at operandSize first and then wrapped in a
							// ResizeNode that presents it at maxSize. The label ties the node back
							// to the asm line.
							src.setPrimitiveSize(operandSize);
							src = new ResizeNode(src);
							src.setPrimitiveSize(maxSize);
							src.setLabel(null, asmLine.toString());
						}
					}
					// The raw mnemonic is tested here, including any size suffix such as
					// "movea.l", not the normalized one.
					if (asmLine.mnemonic.startsWith("movea") || asmLine.mnemonic.startsWith("lea")) {
						// don't change CPU flags
					} else {
						if (emitFlags) {
							// A flag-setting move clears V and C, takes N and Z from the moved
							// value, and records the value against zero as tst does.
							emitFlagsCleared(block, "v", "c");
							setNzFlags(block, src, operandSize);
							emitFlagsFrom(block, src, OperandParser.createConstant(0, operandSize), "",
							    new String[0]);
						}
					}
					if (!src.equals(dest)) {
						emitMove(block, src, dest, ValueType.ofIntSize(maxSize));
					}
				} else if ("movec".equals(mnemonic)) {
					assert asmLine.operands.length == 2 : asmLine.operands.length + " "
					    + Arrays.asList(asmLine.operands);
					Expression2 src = ctx
					    .createOperand(asmLine.operands[0], AccessMode.READ, operandSize);
					Expression2 dest = ctx
					    .createOperand(asmLine.operands[1], AccessMode.WRITE, operandSize);
					src.setPrimitiveSize(operandSize);
					// movec always writes a 4-byte value, whatever operandSize says.
					emitMove(block, src, dest, ValueType.Int4);
				} else if ("lsl".equals(mnemonic) || "lsr".equals(mnemonic)
				    || "asl".equals(mnemonic) || "asr".equals(mnemonic)
				    || "rol".equals(mnemonic) || "ror".equals(mnemonic)
				    || "roxl".equals(mnemonic) || "roxr".equals(mnemonic) || "add".equals(mnemonic)
				    || "sub".equals(mnemonic) || "addx".equals(mnemonic) || "subx".equals(mnemonic)
				    || "eor".equals(mnemonic) || "and".equals(mnemonic) || "or".equals(mnemonic)) {
					// Following the 68k operand order, operand 1 is both the left-hand source and
					// the destination, and operand 0 is the second source.
					assert asmLine.operands.length == 2;
					Expression2 src = ctx.createOperand(asmLine.operands[1], AccessMode.READ, maxSize);
					Expression2 srcPostOp = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    operandSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[1], AccessMode.WRITE,
					    maxSize);
					// Only the second source is widened when the result is wider than the operand
					// size. The destination-side source is read directly at maxSize.
					if (maxSize == operandSize) {
						src.setPrimitiveSize(operandSize);
					} else {
						srcPostOp.setPrimitiveSize(operandSize);
						srcPostOp = new ResizeNode(srcPostOp);
						srcPostOp.setPrimitiveSize(maxSize);
						srcPostOp.setLabel(null, asmLine.toString());
					}
					// tmpsrc0 snapshots the destination's old value. The result move below
					// overwrites the destination before the flag statements are emitted, and those
					// statements need the value from before.
					Expression2 srcOrig = ctx.createRegister("tmpsrc0", maxSize);
					srcOrig.addEqualTrait(src);
					emitMove(block, src, srcOrig, ValueType.ofIntSize(maxSize));
					// Registers keep the size they were created with. Constants and memory
					// operands are set to the result width.
					if (!(srcPostOp instanceof Register)) {
						srcPostOp.setPrimitiveSize(maxSize);
					}
					if ("lsr".equals(mnemonic)) {
						// shift count is taken modulo 64
						IntConstant shiftBase = OperandParser.createConstant(64, operandSize);
						srcPostOp = new AddExpr(srcPostOp, shiftBase);
						srcPostOp.setPrimitiveSize(operandSize);
						srcPostOp.setUnsigned();
					}
					// tmpsrc1 snapshots the second source at whatever width it now has, including
					// the lsr adjustment above. The flag code reads this copy.
					Expression2 srcPostOpOrig = ctx.createRegister("tmpsrc1",
					    srcPostOp.size.getSize());
					srcPostOpOrig.addEqualTrait(srcPostOp);
					emitAssign(block, srcPostOp, srcPostOpOrig);
					// Only the destination's signedness is set here. makeBinaryOp sets the
					// signedness of the shift nodes themselves.
					if ("lsr".equals(mnemonic)) {
						dest.setUnsigned();
					} else if ("asr".equals(mnemonic)) {
						dest.setSigned();
					}
					// The result is built from the live operand trees, not from the tmp copies.
					// The copies serve only the flag expressions.
					Expression2 result = makeBinaryOp(mnemonic, operandSize, maxSize, src, srcPostOp);
					result.setPrimitiveSize(maxSize);
					emitMove(block, result, dest, ValueType.ofIntSize(maxSize));
					if (emitFlags) {
						emitShiftFlags(asmLine, block, mnemonic, operandSize, srcOrig, srcPostOpOrig,
						    result);
					}
				} else if ("bra".equals(mnemonic) || "jmp".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// An unconditional branch has a null condition. The target's block number
					// comes from operand 0.
					argumentInfos.add(new Branch(null, blockNumber(asmLine, 0)));
				} else if ("jmp2".equals(mnemonic)) {
					Expression2 address = ctx.createRegister(asmLine.operands[0], 2);
					// Operand 0 is read as a 2-byte index register. processTask records operands 1
					// onward as this jump's fixed targets.
					buildSwitchCases(argumentInfos, asmLine, address);
				} else if ("b".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// The condition-code name on the mnemonic is turned into a flag expression,
					// which becomes the branch condition.
					Expression2 targetPC = resolveFlagRead(ctx.getOperandName(asmLine));
					argumentInfos.add(new Branch(targetPC, blockNumber(asmLine, 0)));
				} else if ("s".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					final String cc = ctx.getOperandName(asmLine);
					// st and sf store the constant 0xff or 0 without reading any flag. The other
					// conditions select 0xff or 0 through a mux on the flag expression.
					if ("f".equals(cc) || "t".equals(cc)) {
						Expression2 dest = ctx.createOperand(asmLine.operands[0], AccessMode.WRITE, 1);
						emitMove(block, OperandParser.createConstant("t".equals(cc) ? 0xff : 0, 1), dest, ValueType.Int1);
					} else {
						Expression2 cond = resolveFlagRead(cc);
						Expression2 dest = ctx.createOperand(asmLine.operands[0], AccessMode.WRITE, 1);
						IntConstant val1 = OperandParser.createConstant(0xff, 1);
						IntConstant val0 = OperandParser.createConstant(0x00, 1);
						Expression2 condExpr = new MuxExpr(cond, val1, val0);
						emitMove(block, condExpr, dest, ValueType.Int1);
					}
				} else if ("libcall".equals(mnemonic)) {
					Expression2 libCall = CpuRegistry.resolveLibcall(asmLine.operands[1], true);
					// The resolved library call is emitted as a statement with no target, so only
					// its side effects remain.
					emitAssign(block, libCall, null);
				} else if ("cmp".equals(mnemonic)) {
					assert asmLine.operands.length == 2;
					// cmp computes operand 1 minus operand 0 and writes no destination. Only the
					// flags record the result.
					Expression2 src0Postresize = ctx.createOperand(asmLine.operands[1],
					    AccessMode.READ, maxSize);
					Expression2 src1Postresize = ctx.createOperand(asmLine.operands[0],
					    AccessMode.READ, operandSize);
					Expression2 src0 = src0Postresize;
					Expression2 src1 = src1Postresize;
					if (maxSize == operandSize) {
						src0.setPrimitiveSize(operandSize);
					} else {
						src1.setPrimitiveSize(operandSize);
						src1 = new ResizeNode(src1);
						src1.setPrimitiveSize(maxSize);
						src1.setLabel(null, asmLine.toString());
					}
					if (!(src1 instanceof Register))
						src1.setPrimitiveSize(maxSize);
					// Subtraction is built as a sum with a negated second operand. The equal trait
					// links the negation to the sum.
					Expression2 src1b = new NegationExpr(src1);
					src1b.setPrimitiveSize(maxSize);
					Expression2 result = new SumOperation(src0, src1b);
					result.setPrimitiveSize(maxSize);
					src1b.addEqualTrait(result);
					if (emitFlags) {
						// setX is false because cmp leaves X unchanged, unlike sub.
						emitSubFlags(block, operandSize, src0, src1, result, false, false);
						emitFlagsFrom(block, src0, src1, "", new String[0]);
					}
				} else if ("btst".equals(mnemonic)) {
					// btst.b #0x4,(0xf,a2,d0*$1)
					Expression2 idx = null;
					// This test has no effect, because idx is always set by the branch that
					// follows.
					if (ctx.isRegister(asmLine.operands[0])) {
						idx = null;
					}
					// For a register operand, the bit number is ANDed with 31, so bit #35 selects
					// bit 3. For any other operand, the width is forced to one byte and the mask
					// is 127.
					if (ctx.isRegister(asmLine.operands[1])) {
						assert operandSize == 4;
						idx = OperandParser.createConstant(31, operandSize);
					} else {
						operandSize = 1;
						idx = OperandParser.createConstant(127, operandSize);
					}
					Expression2 src0 = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    operandSize);
					Expression2 src1 = ctx.createOperand(asmLine.operands[1], AccessMode.READ,
					    operandSize);
					Expression2 src0masked = BitwiseAnd.simplifiedAnd(src0, idx);
					src0masked.setPrimitiveSize(operandSize);
					Expression2 result = new BitCompareOp(src0masked, src1);
					result.setBitSize();
					assert emitFlags;
					emitFlagWrite(block, "z", result);
					// Only Z is written from the bit test, before emitFlagsFalseExcept is called.
					emitFlagsFalseExcept(block);
				} else if ("tst".equals(mnemonic)) {
					Expression2 src = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    operandSize);
					Expression2 src0 = OperandParser.createConstant(0, operandSize);
					assert emitFlags;
					// tst produces only flags: V and C are cleared, N and Z come from the value,
					// and the value is recorded against zero.
					emitFlagsCleared(block, "v", "c");
					setNzFlags(block, src, operandSize);
					emitFlagsFrom(block, src, src0, "", new String[0]);
				} else if ("nop".equals(mnemonic) || "synnop".equals(mnemonic)
				    || "data".equals(mnemonic) || "section".equals(mnemonic)) {
					// do nothing
				} else if ("saveflags".equals(mnemonic)) {
					emitFlagPairsReversed(block);
				} else if ("restoreflags".equals(mnemonic)) {
					emitFlagPairs(block);
				} else if ("reflect".equals(mnemonic)) {
					// do nothing
				} else if ("undefflags".equals(mnemonic)) {
					assert emitFlags;
					// undefflags marks all five condition flags unknown.
					emitFlagsUnknown(block, "x", "n", "z", "v", "c");
					emitFlagsFalseExcept(block);
				} else if ("bsr".equals(mnemonic) || "jsr".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					String name = asmLine.operands[0];
					// A "$hex(loc)" target is a direct call. For example, "$1f4(loc)" is parsed as
					// "0x1f4", and the function at that address is looked up or created.
					if (name.endsWith("(loc)")) {
						name = name.replace("(loc)", "");
						assert name.startsWith("$");
						CodeAddress addr = AddressFactory.parse("0x" + name.substring(1));
						emitFunctionCall(block, programDatabase.getOrCreateFunction(addr, false), addr);
					} else {
						// Any other target is an indirect call. It goes through
						// _obrilia_redirectCall, and the value is assigned to the result register.
						Expression2 funcpointer = ctx.createOperand(name, AccessMode.READ, 4);
						Register resultTarget = ctx.createRegister(ctx.resultName(),
						    ctx.resultSize());
						ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_redirectCall"),
						    funcpointer);
						block.add(new AssignStmt(StmtType.NORMAL, call, resultTarget));
					}
				} else if ("push".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					Expression2 value = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    operandSize);
					// a7 is taken in LEA mode, so the store goes to the address held in the stack
					// pointer.
					Expression2 sp = ctx.createUnsizedOperand("a7", AccessMode.LEA);
					sp.setPrimitiveSize(operandSize);
					LoadNode load = new LoadNode(sp, value);
					load.normalize();
					// The stack adjustment is emitted before the store, matching the 68k
					// pre-decrement of the stack pointer on a push.
					emitStackAdjust(block, -operandSize);
					emitAssign(block, (Expression2) load, (Expression2) null);
				} else if ("pop".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// A pop reads the word at the stack top before the stack adjustment is
					// emitted.
					Expression2 value = ctx.createOperand("(a7)", AccessMode.READ, operandSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[0], AccessMode.WRITE,
					    operandSize);
					// Only register destinations are accepted. Any other destination raises an
					// exception, which the surrounding catch wraps with the line.
					if (!(dest instanceof Register)) {
						throw new IllegalArgumentException();
					}
					emitAssign(block, value, dest);
					emitStackAdjust(block, operandSize);
				} else if ("popd".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// The operand must parse to an IntConstant, otherwise the cast fails. popd #8
					// adjusts the stack by +8, while rlvs #8 below adjusts it by -8.
					IntConstant value = (IntConstant) ctx.createOperand(asmLine.operands[0],
					    AccessMode.READ, operandSize);
					DecompilerContext.INSTANCE.checkConstant(value);
					emitStackAdjust(block, (int) value.getSignedValue());
				} else if ("rlvs".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					IntConstant value = (IntConstant) ctx.createOperand(asmLine.operands[0],
					    AccessMode.READ, operandSize);
					DecompilerContext.INSTANCE.checkConstant(value);
					emitStackAdjust(block, (int) -value.getSignedValue());
				} else if ("rts".equals(mnemonic) || "rte".equals(mnemonic)) {
					// rts and rte both return the value built for this function's type.
					Expression2 func = buildCallResult(functionType);
					ReturnStmt returnStmt = new ReturnStmt(func);
					block.add(returnStmt);
				} else if ("dc".equals(mnemonic) || "ds".equals(mnemonic)) {
				} else if ("neg".equals(mnemonic) || "negx".equals(mnemonic)
				    || "not".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// The single operand is both read and written.
					Expression2 src = ctx
					    .createOperand(asmLine.operands[0], AccessMode.READ, operandSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[0], AccessMode.WRITE,
					    operandSize);
					src.setPrimitiveSize(operandSize);
					Expression2 result;
					if ("neg".equals(mnemonic)) {
						result = new NegationExpr(src);
					} else if ("negx".equals(mnemonic)) {
						// negx is built as 0 + (-src) + (-X), where X is a 0/1 value, so a pending
						// borrow is subtracted along with the operand.
						IntConstant zero = OperandParser.createConstant(0, operandSize);
						Expression2 negexpr = new NegationExpr(src);
						negexpr.setPrimitiveSize(maxSize);
						Expression2 binvert = new BoolToBits(ctx.createFlag("x"));
						binvert.setPrimitiveSize(maxSize);
						Expression2 negnot = new NegationExpr(binvert);
						negnot.setPrimitiveSize(maxSize);
						result = new SumOperation(zero, negexpr, negnot);
						result.setPrimitiveSize(maxSize);
						negexpr.addEqualTrait(result);
					} else if ("not".equals(mnemonic)) {
						result = new UnaryExpression(src);
					} else {
						throw new RuntimeException("assertion error");
					}
					result.setPrimitiveSize(operandSize);
					if (emitFlags) {
						if ("neg".equals(mnemonic) || "negx".equals(mnemonic)) {
							// Z persists for negx, so a multi-part negation keeps Z set only while
							// every part is zero.
							setNzFlags(block, result, operandSize, "negx".equals(mnemonic));
							IntConstant zero = OperandParser.createConstant(0, operandSize);
							// X and C are both set when the result is nonzero.
							emitFlagsFrom(block, new ComparisonSimplifier("!=", result, zero),
									new String[]{"x", "c"});
							// V is set when both src and result have the sign bit set. For
							// example, neg.b of 0x80 gives 0x80, which sets V.
							Expression2 src0sign = src.extractSignBit();
							Expression2 resultSign = result.extractSignBit();
							LogicalAnd andexpr = new LogicalAnd(src0sign, resultSign);
							andexpr.setBitSize();
							emitFlagWrite(block, "v", andexpr);
						} else if ("not".equals(mnemonic)) {
							emitFlagsCleared(block, "v", "c");
							setNzFlags(block, result, operandSize);
						} else {
							throw new RuntimeException("assertion error");
						}
						emitFlagsFalseExcept(block);
					}
					// maxSize is widened only for two-operand lines, so for these one-operand
					// instructions it always equals operandSize.
					assert operandSize == maxSize;
					emitMove(block, result, dest, ValueType.ofIntSize(maxSize));
				} else if ("ext".equals(mnemonic)) {
					assert asmLine.operands.length == 1;
					// The source is half the destination width: ext.w reads a byte and ext.l reads
					// a word. Both pieces are marked signed so the resize sign-extends.
					int sizeBefore = operandSize / 2;
					int sizeAfter = operandSize;
					Expression2 src32pre = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    sizeBefore);
					Expression2 dest = ctx.createOperand(asmLine.operands[0], AccessMode.WRITE,
					    sizeAfter);
					src32pre.setPrimitiveSize(sizeBefore);
					src32pre.setSigned();
					Expression2 src32 = new ResizeNode(src32pre);
					src32.setPrimitiveSize(sizeAfter);
					src32.setSigned();
					src32.setLabel(null, asmLine.toString());

					if (emitFlags) {
						emitFlagsCleared(block, "v", "c");

						setNzFlags(block, src32, operandSize);
						emitFlagsFalseExcept(block);
					}

					assert sizeAfter == maxSize;
					emitMove(block, src32, dest, ValueType.ofIntSize(maxSize));
				} else if ("divs".equals(mnemonic) || "divu".equals(mnemonic)) {
					assert asmLine.operands.length == 2;
					boolean divs = "divs".equals(mnemonic);
					int smallSize = 2;
					// The dividend is the full 4-byte operand 1. The divisor is the 2-byte operand
					// 0, widened to 4 bytes with ResizeNode for divs and ResizeExpr for divu.
					Expression2 dividend = ctx.createOperand(asmLine.operands[1], AccessMode.READ, 4);
					Expression2 divisorShort = ctx.createOperand(asmLine.operands[0],
					    AccessMode.READ, smallSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[1], AccessMode.WRITE, 4);

					Expression2 divisor = divs ? new ResizeNode(divisorShort) : new ResizeExpr(
					    divisorShort);
					divisor.setPrimitiveSize(4);

					Expression2 quotient = divs ? new RemainderNode(dividend, divisor)
					    : new MulExpr(dividend, divisor);
					quotient.setPrimitiveSize(4);

					Expression2 remainder = divs ? new SubNode(dividend, divisor) : new AddExpr(
					    dividend, divisor);
					remainder.setPrimitiveSize(4);

					// Both results are cut to 2 bytes and joined by Concat into the 4-byte value
					// written back to operand 1.
					Expression2 quotientShort = new TypeConversionExpr(quotient);
					quotientShort.setPrimitiveSize(2);
					Expression2 remainderShort = new TypeConversionExpr(remainder);
					remainderShort.setPrimitiveSize(2);
					Expression2 dest2 = new Concat(remainderShort, quotientShort);
					dest2.setPrimitiveSize(4);

					// Signedness is set on the shared nodes after the tree is built, so it applies
					// to the operands used inside the combined expression.
					if ("divu".equals(mnemonic)) {
						dividend.setUnsigned();
						divisor.setUnsigned();
						quotientShort.setUnsigned();
						remainderShort.setUnsigned();
					} else if ("divs".equals(mnemonic)) {
						dividend.setSigned();
						divisor.setSigned();
						quotientShort.setSigned();
						remainderShort.setSigned();
					} else {
						throw new RuntimeException("assertion error");
					}
					if (emitFlags) {
						// Division clears C and leaves N, Z and V unknown.
						emitFlagsCleared(block, "c");

						emitFlagsUnknown(block, "n", "z", "v");
						emitFlagsFalseExcept(block);
					}

					emitMove(block, dest2, dest, ValueType.Int4);
				} else if ("muls".equals(mnemonic) || "mulu".equals(mnemonic)) {
					assert asmLine.operands.length == 2;
					int normalSize = 4;
					int smallSize = 2;

					Expression2 multiplicand0 = ctx.createOperand(asmLine.operands[0], AccessMode.READ,
					    normalSize);
					multiplicand0.setPrimitiveSize(normalSize);
					Expression2 multiplicand1Post = ctx.createOperand(asmLine.operands[1],
					    AccessMode.READ, normalSize);
					multiplicand1Post.setPrimitiveSize(normalSize);
					// Each 4-byte operand is cut to 2 bytes and widened back to 4 bytes, so only
					// the low words take part. The widening uses ResizeNode for muls and
					// ResizeExpr for mulu.
					Expression2 multiplicand0short = new TypeConversionExpr(multiplicand0);
					multiplicand0short.setPrimitiveSize(smallSize);
					Expression2 multiplicand1short = new TypeConversionExpr(multiplicand1Post);
					multiplicand1short.setPrimitiveSize(smallSize);

					boolean resize = "muls".equals(mnemonic);
					Expression2 multiplicand0full = resize ? new ResizeNode(multiplicand0short)
					    : new ResizeExpr(multiplicand0short);
					Expression2 multiplicand1full = resize ? new ResizeNode(multiplicand1short)
					    : new ResizeExpr(multiplicand1short);
					multiplicand0full.setPrimitiveSize(normalSize);
					multiplicand1full.setPrimitiveSize(normalSize);
					Expression2 dest = ctx.createOperand(asmLine.operands[1], AccessMode.WRITE,
					    normalSize);
					dest.setPrimitiveSize(normalSize);
					Expression2 multiplicandResult = "muls".equals(mnemonic) ? new DivNode(
					    multiplicand0full, multiplicand1full) : new ShiftExpr(multiplicand0full,
					    multiplicand1full);
					multiplicandResult.setPrimitiveSize(normalSize);
					// Signedness follows the mnemonic on every node, including the destination.
					if ("muls".equals(mnemonic)) {
						multiplicand0short.setSigned();
						multiplicand1short.setSigned();
						multiplicand0full.setSigned();
						multiplicand1full.setSigned();
						multiplicandResult.setSigned();
						dest.setSigned();
					} else {
						multiplicand0short.setUnsigned();
						multiplicand1short.setUnsigned();
						multiplicand0full.setUnsigned();
						multiplicand1full.setUnsigned();
						multiplicandResult.setUnsigned();
						dest.setUnsigned();
					}

					// Multiplication clears C and leaves N, Z and V unknown.
					if (emitFlags) {
						emitFlagsCleared(block, "c");

						emitFlagsUnknown(block, "n", "z", "v");
						emitFlagsFalseExcept(block);
					}

					emitMove(block, multiplicandResult, dest, ValueType.Int4);
				} else if ("macro".equals(mnemonic)) {
					// Operands before the one starting with "_" are arguments, and operands after
					// it are results. For example, "d0", "_strlen", "d1" gives arguments [d0], the
					// builtin "strlen" and results [d1].
					List<String> argArray = new ArrayList<>();
					String macroName = null;
					List<String> resultArray = new ArrayList<>();
					for (String operand : asmLine.operands) {
						if (operand.startsWith("_")) { // macro name
							// A second "_" operand fails this assertion.
							assert macroName == null;
							macroName = operand;
						} else if (macroName == null) { // argument
							argArray.add(operand);
						} else { // macro result
							resultArray.add(operand);
						}
					}
					assert macroName != null : "Bad synatx in " + asmLine;

					final String macroSimpleName = macroName.substring(1);
					// The builtin is found by the name without its leading underscore, matching
					// the names registered in initialize.
					emitCallWithArgs(block, types.getBuiltin(macroSimpleName), resultArray, argArray);
					assert emitFlags;
				} else if ("unknown".equals(mnemonic)) {
					// An unknown instruction becomes a MissingStmt carrying the original text.
					block.add(new MissingStmt(origLine));
				} else {
					// An unrecognized mnemonic also yields a MissingStmt, but it fails the
					// assertion when assertions are on.
					block.add(new MissingStmt(origLine));
					assert false : "unknown command " + asmLine;
				}
				// This restores the operand text that the address-mode expansions rewrote, so
				// later passes see the line as it was, with its info for these operands.
				asmLine.setOperands(operands);
				// The expansions recomputed the line's info for the rewritten operands. Running
				// processTask again makes the info match the restored text.
				processTask(asmLine);
				parseMonitor.addBytes(1);
				// Only a fully translated line contributes statements. Lines before a failing one
				// stay in the list.
				statements.addAll(block.getStatements());
			} catch (Exception | AssertionError e) {
				throw new RuntimeException("Failed to parse line " + asmLine, e);
			}
		}
		parseMonitor.finish();
	}

	private void emitPcRelative(StmtBlock block, AsmLine asmLine) {
		// Any line whose text contains "pc" first gets the pc register set to the line's own
		// address, so pc-relative operands evaluate against it.
		if (asmLine.getText().contains("pc")) {
			Register regpc = ctx.createRegister("pc", 4);
			WrappedValue addr = new WrappedValue(asmLine.getAddress());
			LongValuedWrapper addrE = new LongValuedWrapper(addr);
			addrE.setDefaultSize();
			block.add(new AssignStmt(StmtType.NORMAL, addrE, regpc));
		}
	}

	/**
	 * Despite its name, this method emits the flags for every two-operand arithmetic, logic, shift
	 * and rotate instruction. src0 and src1 are the snapshot copies taken before the result was
	 * written.
	 */
	private void emitShiftFlags(AsmLine asmLine, StmtBlock block, String mnemonic, int operandSize,
	    Expression2 src0, Expression2 src1, Expression2 result) {
		// The raw mnemonics adda and suba change no flags.
		if (asmLine.mnemonic.startsWith("adda") || asmLine.mnemonic.startsWith("suba")) {
			// don't set any flag
		} else if (asmLine.mnemonic.startsWith("and") || asmLine.mnemonic.startsWith("eor")
		    || asmLine.mnemonic.startsWith("or")) {
			// Logical operations clear V and C and take N and Z from the result.
			emitFlagsCleared(block, "v", "c");
			setNzFlags(block, result, operandSize);
			emitFlagsFalseExcept(block);
		} else if ("add".equals(mnemonic) || "addx".equals(mnemonic)) {
			// addx passes zPersistent, so Z accumulates across extended additions.
			emitAddFlags(block, operandSize, src0, src1, result, "addx".equals(mnemonic));
			emitFlagsFalseExcept(block);
		} else if ("sub".equals(mnemonic) || "subx".equals(mnemonic)) {
			// sub and subx also set X from the borrow. Only subx keeps Z persistent.
			emitSubFlags(block, operandSize, src0, src1, result, true, "subx".equals(mnemonic));
			emitFlagsFrom(block, src0, src1, "", new String[0]);
		} else if ("lsl".equals(mnemonic) || "asl".equals(mnemonic)) {
			Expression2 shiftCount = src1;
			Expression2 shifted = src0;
			IntConstant zero = OperandParser.createConstant(0, operandSize);
			// bits is the operand width in bits, for example 16 for a word.
			IntConstant bits = OperandParser.createConstant(operandSize * 8L, operandSize);

			Expression2 cond = new ComparisonSimplifier(CondCode.UNSIGNED_LESS_EQUAL, shiftCount, bits);
			cond.setBitSize();

			Expression2 bitIndex = new SliceExpr(bits, shiftCount);
			bitIndex.setPrimitiveSize(operandSize);
			Expression2 subbit = new BitCompareOp(bitIndex, shifted);
			subbit.setBitSize();
			LogicalAnd nocond = new LogicalAnd(cond, subbit);
			Expression2 countZero = new ComparisonSimplifier("==", shiftCount, zero);
			countZero.setBitSize();
			LogicalNot countNonzero = new LogicalNot(countZero);
			countNonzero.setBitSize();
			Expression2 keepX = new LogicalAnd(countZero, ctx.createFlag("x"));
			keepX.setBitSize();
			// carry is false when the count is 0. X then keeps its old value through keepX;
			// otherwise X equals carry. V is marked unknown for both lsl and asl.
			Expression2 carry = new LogicalAnd(countNonzero, nocond);
			carry.setBitSize();
			emitFlagWrite(block, "x", new LogicalOr(keepX, carry));
			emitFlagWrite(block, "c", carry);

			setNzFlags(block, result, operandSize);
			emitFlagsUnknown(block, "v");
			emitFlagsFalseExcept(block);
		} else if ("lsr".equals(mnemonic) || "asr".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			boolean signed = "asr".equals(mnemonic);
			Expression2 shiftCount = src1;
			Expression2 shifted = src0;
			IntConstant zero = OperandParser.createConstant(0, operandSize);
			IntConstant bits = OperandParser.createConstant(operandSize * 8L, operandSize);
			IntConstant minusOne = OperandParser.createConstant(-1, operandSize);

			// This is the shift count minus one, used as the index of the bit tested on the
			// shifted value.
			SumOperation bitsSub1 = new SumOperation(shiftCount, minusOne);
			bitsSub1.setPrimitiveSize(operandSize);

			Expression2 cond = new ComparisonSimplifier(CondCode.UNSIGNED_LESS_EQUAL, shiftCount, bits);
			cond.setBitSize();

			SameSizeNary nocond;
			// For asr, a count beyond the width still yields a carry whenever the count is
			// nonzero. For lsr, the carry also requires count <= bits.
			if (signed) {
				Expression2 subbit = new BitCompareOp(bitsSub1, shifted);
				subbit.setBitSize();
				Expression2 invcond = new LogicalNot(cond);
				invcond.setBitSize();
				nocond = new LogicalOr(invcond, subbit);
			} else {
				Expression2 subbit = new BitCompareOp(bitsSub1, shifted);
				subbit.setBitSize();
				nocond = new LogicalAnd(cond, subbit);
			}
			Expression2 countZero = new ComparisonSimplifier("==", shiftCount, zero);
			countZero.setBitSize();
			LogicalNot countNonzero = new LogicalNot(countZero);
			countNonzero.setBitSize();
			// As for left shifts, a zero count keeps the old X and leaves C false.
			LogicalAnd keepX = new LogicalAnd(countZero, ctx.createFlag("x"));
			LogicalAnd carry = new LogicalAnd(countNonzero, nocond);
			emitFlagWrite(block, "x", new LogicalOr(keepX, carry));
			emitFlagWrite(block, "c", carry);

			setNzFlags(block, result, operandSize);
			emitFlagsUnknown(block, "v");
			emitFlagsFalseExcept(block);
		} else if ("rol".equals(mnemonic) || "ror".equals(mnemonic) || "roxl".equals(mnemonic)
		    || "roxr".equals(mnemonic)) {
			// Rotates mark every condition flag unknown.
			emitFlagsUnknown(block, "x", "n", "z", "v", "c");
			emitFlagsFalseExcept(block);
		}
	}

	/**
	 * Every mnemonic routed to emitCall's two-operand branch has a case here. src0 is the
	 * destination-side value and src1 is the second operand.
	 */
	private Expression2 makeBinaryOp(String mnemonic, int operandSize, int maxSize, Expression2 src0,
	    Expression2 src1) {
		Expression2 result;
		if ("add".equals(mnemonic)) {
			result = new SumOperation(src0, src1);
		} else if ("addx".equals(mnemonic)) {
			// addx adds X as a 0/1 value sized to the result width.
			Expression2 xflag = new BoolToBits(ctx.createFlag("x"));
			xflag.setPrimitiveSize(maxSize);
			result = new SumOperation(src0, src1, xflag);
		} else if ("sub".equals(mnemonic)) {
			// sub is src0 + (-src1). The equal trait ties the negation to the sum, as in cmp.
			Expression2 src1b = new NegationExpr(src1);
			src1b.setPrimitiveSize(maxSize);
			result = new SumOperation(src0, src1b);
			result.setPrimitiveSize(maxSize);
			src1b.addEqualTrait(result);
		} else if ("subx".equals(mnemonic)) {
			// subx is src0 + (-src1) + (-X), so a pending borrow is also subtracted.
			Expression2 src1b = new NegationExpr(src1);
			src1b.setPrimitiveSize(maxSize);
			Expression2 xflag = new BoolToBits(ctx.createFlag("x"));
			xflag.setPrimitiveSize(maxSize);
			xflag = new NegationExpr(xflag);
			xflag.setPrimitiveSize(maxSize);
			result = new SumOperation(src0, src1b, xflag);
			result.setPrimitiveSize(maxSize);
			src1b.addEqualTrait(result);
		} else if ("eor".equals(mnemonic)) {
			result = new OrExpr(src0, src1);
		} else if ("or".equals(mnemonic)) {
			result = OrNode.of(src0, src1);
		} else if ("and".equals(mnemonic)) {
			result = BitwiseAnd.simplifiedAnd(src0, src1);
		} else if ("lsl".equals(mnemonic) || "asl".equals(mnemonic)) {
			result = new TruncateNode(src0, src1);
		} else if ("lsr".equals(mnemonic)) {
			// The left operand is marked unsigned, so the right shift brings in zeros.
			src0.setUnsigned();
			result = new RotateExpr(src0, src1);
			result.setPrimitiveSize(operandSize);
			result.setUnsigned();
		} else if ("asr".equals(mnemonic)) {
			result = new ArithShiftRight(src0, src1);
			// For asr, both operands and the result are marked signed.
			src0.setSigned();
			src1.setSigned();
			result.setPrimitiveSize(operandSize);
			result.setSigned();
		} else if ("ror".equals(mnemonic)) {
			result = new AndNode(src0, src1);
		} else if ("rol".equals(mnemonic)) {
			result = new XorNode2(src0, src1);
		} else if ("roxr".equals(mnemonic)) {
			result = new ShrNode(src0, src1);
		} else if ("roxl".equals(mnemonic)) {
			result = new ShlNode(src0, src1);
		} else {
			// This is reached only by a mnemonic outside the list handled above.
			throw new RuntimeException();
		}
		return result;
	}

	private void emitAddFlags(StmtBlock block, int operandSize, Expression2 src0, Expression2 src1,
	    Expression2 result, boolean zPersistent) {
		// The extended-add form keeps Z persistent. C and X both receive the same expression.
		setNzFlags(block, result, operandSize, zPersistent);
		emitFlagWrite(block, "v", emitTest(src0, src1));
		emitFlagsFrom(block, emitBorrowCheck(src0, src1), new String[]{"c", "x"});
	}

	private void emitSubFlags(StmtBlock block, int operandSize, Expression2 src0, Expression2 src1,
	    Expression2 result, boolean setX, boolean zPersistent) {
		// C and, when requested, X receive the same unsigned comparison of src0 against src1. cmp
		// passes setX false so X is left alone.
		setNzFlags(block, result, operandSize, zPersistent);
		emitFlagWrite(block, "v", emitOverflow(src0, src1));
		emitFlagWrite(block, "c", emitUnsignedLess(src0, src1));
		if (setX) {
			emitFlagWrite(block, "x", emitUnsignedLess(src0, src1));
		}
	}

	@Override
	protected void emitAssign(StmtBlock block, Expression2 source, @Nullable Expression2 target) {
		// Both sides must already carry a primitive size, and the two sizes must be the very same
		// object. A null target is allowed and produces a statement with no destination.
		assert source.size != null : "The src has no primitive type set: " + source;
		if (target != null) {
			assert target.size != null : "The dest has no primitive type set: " + target;
			assert source.size == target.size : "The src and dest have different primitive types: src="
			    + source + " dest=" + target;
		}
		emitMove(block, source, target, source.size);
	}

	@Override
	public void processBlock(AsmLine line, int pushSize) {
		// Only operands that mention a7 are rewritten. The pattern accepts an optional "$" with hex
		// digits before "(a7)", a missing offset counting as 0, and pushSize is added to that offset. For example "$4(a7)"
		// with pushSize 8 becomes "$c(a7)".
		if (!line.getText().contains("a7")) {
			return;
		}

		for (int i = 0 ; i < line.operands.length; i++) {
			final String operand = line.operands[i];
			if (operand.contains("a7")) {
				// The operand must be exactly "(a7)" or "$hex(a7)". Forms such as "(a7,d0)" fail
				// the assertion. Output is lowercase hex, so "(a7)" with pushSize 4 becomes
				// "$4(a7)".
				Pattern stackPattern = Pattern.compile("^(?:\\$([0-9a-f]+))?\\(a7\\)$");
				Matcher matcher = stackPattern.matcher(operand);
				boolean matched = matcher.matches();
				assert matched : line;

				int pushOffset = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1), 16);
				pushOffset += pushSize;
				line.operands[i] = String.format("$%x(a7)", pushOffset);
			}
		}
	}

	private void emitMove(StmtBlock block, Expression2 src, @Nullable Expression2 dest, ValueType valueType) {
		if (debugEnabled) {
		}
		// The source is forced to the move's width, whatever size it had before.
		src.setSizeOf(valueType);
		// A null destination produces a statement with no target. Register destinations are
		// written directly.
		if (dest == null || dest instanceof Register) {
			Register destReg = (Register) dest;
			if (dest != null) {
				dest.setSizeOf(valueType);
				block.add(new AssignStmt(StmtType.NORMAL, src, destReg));
				// A full-width register accepts only 4-byte writes.
				if (ctx.isFullWidth(destReg)) {
					assert valueType == ValueType.Int4;
				} else if (ctx.isSplitRegister(destReg)) {
					if (valueType == ValueType.Int1) {
						emitByteMerge(block, destReg, 1, 2);
						emitByteMerge(block, destReg, 1, 4);
					} else if (valueType == ValueType.Int2) {
						emitByteExtract(block, destReg, 2, 1);
						emitByteMerge(block, destReg, 2, 4);
					} else if (valueType == ValueType.Int4) {
						emitByteExtract(block, destReg, 4, 2);
						emitByteExtract(block, destReg, 4, 1);
					} else {
						throw new RuntimeException("assertion error");
					}
				}
			} else {
				block.add(new AssignStmt(StmtType.NORMAL, src, null));
			}
		} else if (dest instanceof MarkedNode) {
			// Memory destinations have their address checked and are then written through a LoadNode store.
			MarkedNode memLoc = (MarkedNode) dest;
			DecompilerContext.INSTANCE.checkMemoryExpr(memLoc);
			LoadNode store = emitRegisterLoad(src, memLoc);
			block.add(new AssignStmt(StmtType.NORMAL, store, null));
		} else {
			// Only null, a register or a MarkedNode are valid destinations.
			assert false : dest + " = " + src;
		}
	}

	/**
	 * Writes the truncated fromSize-byte view of destReg to its toSize-byte view
	 */
	private void emitByteExtract(StmtBlock block, Register destReg, int fromSize, int toSize) {
		// For example, after a 4-byte write of 0x12345678, extracting to 2 bytes stores 0x5678
		// into the word view.
		Register fromSlice = ctx.byteSlice(destReg, fromSize);
		Expression2 bytesFrom = new TypeConversionExpr(fromSlice);
		bytesFrom.setPrimitiveSize(toSize);
		Register toSlice = ctx.byteSlice(destReg, toSize);
		block.add(new AssignStmt(StmtType.NORMAL, bytesFrom, toSlice));
	}

	/**
	 * The new toSize view is the old view ANDed with a mask that clears its low fromSize bytes,
	 * ORed with the zero-extended written slice. For example, a byte 0xab written into a word view
	 * holding 0x1234 gives (0x1234 & 0xff00) | 0x00ab = 0x12ab.
	 */
	private void emitByteMerge(StmtBlock block, Register destReg, int fromSize, int toSize) {
		Register fromSlice = ctx.byteSlice(destReg, fromSize);
		Register destOrig = ctx.byteSlice(destReg, toSize);
		Register destNew = ctx.byteSlice(destReg, toSize);
		Expression2 keep = BitwiseAnd.simplifiedAnd(destOrig, makeMaskConstant(toSize, fromSize, toSize));
		keep.setPrimitiveSize(toSize);
		Expression2 copy = new ZeroExtendExpr(fromSlice);
		copy.setPrimitiveSize(toSize);
		Expression2 result = OrNode.of(keep, copy);
		result.setPrimitiveSize(toSize);
		block.add(new AssignStmt(StmtType.NORMAL, result, destNew));
	}

	/**
	 * Replaces "(aN)+" operands by a copy of the original register and appends the increments
	 * after the instruction's statements
	 */
	private void expandPostIncrement(AsmLine asmLine, int operandSize, StmtBlock block) {
		// Address registers are copied and incremented at the context's address width, not at the
		// operand width.
		int addressSize = ctx.getOperandSize().getBytes();
		List incremented = new ArrayList<>();
		boolean changed = false;
		String[] originalOperands = null;
		StmtBlock increments = new StmtBlock(null);
		for (int i = 0; i < asmLine.operands.length; i++) {
			String operand = asmLine.operands[i];
			if (operand.endsWith("+")) {
				if (originalOperands == null) {
					originalOperands = Arrays.copyOf(asmLine.operands, asmLine.operands.length);
				}
				assert operand.startsWith("(");
				assert operand.endsWith(")+");
				// "(a0)+" yields the register name "a0".
				String reg = operand.substring(1, operand.length() - 2);
				// Copies are named aorig0 and aorig1 in the order they are found.
				String origName = "aorig" + incremented.size();
				Register origReg = ctx.createRegister(origName, addressSize);
				Register addrReg = ctx.createRegister(reg, addressSize);
				// The copy of the address register is emitted into the line's block immediately.
				emitMove(block, addrReg, origReg, ValueType.ofIntSize(addressSize));
				// The step is the access width, so a .w access through (a0)+ adds 2 to a0.
				IntConstant step = OperandParser.createStdConst((long) operandSize);
				SumOperation increment = new SumOperation(addrReg, step);
				increment.setDefaultSize();
				emitMove(increments, increment, addrReg, ValueType.ofIntSize(addressSize));
				incremented.add(reg);
				// The operand now names the saved copy, so the access uses the pre-increment
				// address wherever the increment statements are placed.
				asmLine.operands[i] = '(' + origName + ')';
				changed = true;
			}
		}
		if (changed) {
			// At most two operands can be post-increments. The cleared info is then rebuilt for
			// the rewritten operands.
			assert incremented.size() <= 2;
			asmLine.clearInfo();
			processTask(asmLine);
			block.appendBlock(increments);
		}
	}

	/**
	 * Replaces "-(aN)" operands by "(aN)" after emitting the decrement of the register
	 */
	private void expandPreDecrement(AsmLine asmLine, int operandSize, StmtBlock block) {
		int addressSize = ctx.getOperandSize().getBytes();
		boolean changed = false;
		for (int i = 0; i < asmLine.operands.length; i++) {
			String operand = asmLine.operands[i];
			if (operand.startsWith("-(")) {
				assert operand.startsWith("-(");
				assert operand.endsWith(")");
				// "-(a7)" yields the register name "a7". The step equals the access width, for
				// example 4 for a .l access.
				String reg = operand.substring(2, operand.length() - 1);
				IntConstant step = OperandParser.createStdConst((long) operandSize);
				SliceExpr decremented = new SliceExpr(ctx.createRegister(reg, addressSize), step);
				decremented.setDefaultSize();
				// The register is updated before any of the instruction's statements, so the
				// rewritten "(a7)" operand reads the decremented address.
				emitMove(block, decremented, ctx.createRegister(reg, addressSize),
				    ValueType.ofIntSize(addressSize));
				asmLine.operands[i] = '(' + reg + ')';
				changed = true;
			}
		}
		// Info is rebuilt only if some operand was rewritten.
		if (changed) {
			asmLine.clearInfo();
			processTask(asmLine);
		}
	}

	@Override
	public TransformationExtractor createState(Image input) {
		// The optimizer receives this translator together with the shared graph and layout.
		return new M68kOptimizer(graph, this, input, layout);
	}

	@Override
	public ArgSlot allocateArg(int index, ValueType type) {
		Register sp = ctx.createRegister("a7", 4);
		// Argument slot i lies at a7 + 4*i, so index 2 is at a7+8. Each slot is 4 bytes wide and
		// the argument type must fit in it.
		IntConstant offset = OperandParser.createConstant(4L * index, 4);
		SumOperation address = new SumOperation(sp, offset);
		address.setPrimitiveSize(4);
		LiftExpr slot = new LiftExpr(address);
		assert type.getSize() <= 4;
		slot.setPrimitiveSize(4);
		return new ArgSlot(slot, 1);
	}

	@Override
	public Register newTemp() {
		// The a7 register is returned at 4-byte width.
		return ctx.createRegister("a7", 4);
	}

	@Override
	public ContextReplacer createOperand(FunctionContext signature) {
		// The signature's class info is set to 4 bytes before it is wrapped in the convention
		// source and replacers.
		signature.getClassInfo().setPrimitiveSize(4);
		M68kConventionSource source = new M68kConventionSource(signature);
		return new ContextualReplacer(false, false, true, new RecursiveReplacer(source));
	}

	@Override
	public void processTask(AsmLine asmLine) {
		String mnemonic = ctx.getMnemonic(asmLine);

		List useOperands = null;
		boolean memoryVarAllowed = false;
		InstructionKind kind;
		// There is one slot per operand. Slots that are not fixed targets stay null.
		CodeAddress[] jumpTargets = new CodeAddress[asmLine.operands.length];

		if ("bra".equals(mnemonic) || "jmp".equals(mnemonic)) {
			assert asmLine.operands.length == 1 : asmLine;
			// If the operand was a "$hex(loc)" target, the jump is fixed; otherwise it goes
			// through a register or memory and is variable.
			int done = collectJumpTargets(0, 1, jumpTargets, asmLine);
			assert done == 0 || done == 1;
			kind = done == 0 ? InstructionKind.UncondJumpVariable : InstructionKind.UncondJumpFixed;
		} else if ("jmp2".equals(mnemonic)) {
			// The targets of jmp2 start at operand 1, and every one of them must be a fixed local
			// address.
			int done = collectJumpTargets(1, asmLine.operands.length - 1, jumpTargets, asmLine);
			assert done == asmLine.operands.length - 1;
			kind = InstructionKind.IndexedJumpFixed;
		} else if ("b".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			int done = collectJumpTargets(0, 1, jumpTargets, asmLine);
			assert done == 0 || done == 1;
			kind = done == 0 ? InstructionKind.CondJumpVariable : InstructionKind.CondJumpFixed;
		} else if ("db".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			// For db, operand 0 is not a target; only operand 1 is examined.
			int done = collectJumpTargets(1, 1, jumpTargets, asmLine);
			assert done == 0 || done == 1;
			kind = done == 0 ? InstructionKind.CondJumpVariable : InstructionKind.CondJumpFixed;
		} else if ("jsr".equals(mnemonic) || "bsr".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			int done = collectJumpTargets(0, 1, jumpTargets, asmLine);
			assert done == 0 || done == 1;
			kind = done == 0 ? InstructionKind.CallVariable : InstructionKind.CallFixed;
			// memoryVarAllowed is true only when the call target is exactly a negative a6
			// displacement.
			memoryVarAllowed = frameArgPattern.matcher(asmLine.operands[0]).matches();
		} else if ("rte".equals(mnemonic) || "rts".equals(mnemonic) || "rtr".equals(mnemonic)) {
			kind = InstructionKind.Return;
		} else if ("nop".equals(mnemonic) || "synnop".equals(mnemonic)) {
			kind = InstructionKind.Nop;
		} else if ("reflect".equals(mnemonic)) {
			kind = InstructionKind.Reflect;
		} else if ("unknown".equals(mnemonic)) {
			kind = InstructionKind.Unknown;
		} else if ("data".equals(mnemonic)) {
			kind = InstructionKind.Data;
		} else if ("section".equals(mnemonic)) {
			kind = InstructionKind.NonCodeSection;
		} else {
			// Only instructions of the Normal kind record variable uses. Control-flow kinds carry
			// null.
			useOperands = collectVariableUses(asmLine);
			kind = InstructionKind.Normal;
		}

		TargetInfo targets = new TargetInfo(kind, jumpTargets, useOperands, memoryVarAllowed);
		asmLine.setInfo(targets);
	}

	/**
	 * Returns how many operands in the range are "$hex(loc)" targets. Each parsed address is
	 * stored at its own operand index. For example, "$1a4(loc)" is parsed from "1a4".
	 */
	private int collectJumpTargets(int firstOperand, int operandCount, CodeAddress[] jumpTargets,
	    AsmLine asmLine) {
		assert operandCount > 0;
		int successCount = 0;
		for (int ii = firstOperand; ii < firstOperand + operandCount; ii++) {
			String operand = asmLine.operands[ii];
			Matcher matcher = localOperandPattern.matcher(operand);
			if (matcher.matches()) {
				operand = operand.replace("(loc)", "").substring(1);
				jumpTargets[ii] = AddressFactory.parse(operand);
				successCount++;
			}
		}
		return successCount;
	}

	private List collectVariableUses(AsmLine asmLine) {
		final String mnemonic = ctx.getMnemonic(asmLine);

		// The operand indices are sorted into read, written and address-taken roles. Mnemonics not
		// listed here, such as libcall or macro, record no uses.
		List<Integer> readOps = new ArrayList<>();
		List<Integer> writeOps = new ArrayList<>();
		List<Integer> addressOps = new ArrayList<>();

		if ("move".equals(mnemonic) || "movec".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			readOps.add(0);
			writeOps.add(1);
		} else if ("lea".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			addressOps.add(0);
			writeOps.add(1);
		} else if ("lsl".equals(mnemonic) || "lsr".equals(mnemonic) || "asl".equals(mnemonic)
		    || "asr".equals(mnemonic) || "rol".equals(mnemonic) || "ror".equals(mnemonic)
		    || "roxl".equals(mnemonic) || "roxr".equals(mnemonic) || "add".equals(mnemonic)
		    || "sub".equals(mnemonic) || "addx".equals(mnemonic) || "subx".equals(mnemonic)
		    || "eor".equals(mnemonic) || "and".equals(mnemonic) || "or".equals(mnemonic)) {
			assert asmLine.operands.length == 2 : asmLine;
			// The destination of a two-operand arithmetic instruction is both read and written, so
			// it appears twice.
			readOps.add(0);
			readOps.add(1);
			writeOps.add(1);
		} else if ("s".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			writeOps.add(0);
		} else if ("cmp".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			readOps.add(0);
			readOps.add(1);
		} else if ("btst".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			readOps.add(0);
			readOps.add(1);
		} else if ("tst".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			readOps.add(0);
		} else if ("push".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			readOps.add(0);
		} else if ("pop".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			writeOps.add(0);
		} else if ("neg".equals(mnemonic) || "negx".equals(mnemonic) || "not".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			readOps.add(0);
			writeOps.add(0);
		} else if ("ext".equals(mnemonic)) {
			assert asmLine.operands.length == 1;
			readOps.add(0);
			writeOps.add(0);
		} else if ("divs".equals(mnemonic) || "divu".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			readOps.add(0);
			readOps.add(1);
			writeOps.add(1);
		} else if ("muls".equals(mnemonic) || "mulu".equals(mnemonic)) {
			assert asmLine.operands.length == 2;
			readOps.add(0);
			readOps.add(1);
			writeOps.add(1);
		}

		List useVarNames = new ArrayList<>();
		// Entries are added in a fixed order: all reads first, then writes, then address-taken
		// uses.
		addVariableUses(useVarNames, AccessKind.READ, readOps, asmLine);
		addVariableUses(useVarNames, AccessKind.WRITE, writeOps, asmLine);
		addVariableUses(useVarNames, AccessKind.ADDRESS_TAKEN, addressOps, asmLine);

		return useVarNames;
	}

	private void addVariableUses(List useVarNames, AccessKind accessKind,
	    List<Integer> opNumbers, AsmLine asmLine) {
		for (int opnum : opNumbers) {
			String operand = asmLine.operands[opnum];
			Matcher matcher = localLinePattern.matcher(operand);
			// Operands without a local reference are skipped.
			if (matcher.matches()) {
				String localNameMatch = matcher.group(1);
				AccessKind effectiveKind = accessKind;
				// An immediate such as "#$40(loc)" takes the local's address rather than reading
				// it. It is valid only in read position.
				if (operand.startsWith("#")) {
					assert accessKind == AccessKind.READ;
					effectiveKind = AccessKind.ADDRESS_TAKEN;
				} else {
					// Apart from immediates, the operand must consist solely of the local
					// reference.
					assert operand.equals(localNameMatch);
				}
				// The reference's hex offset is recovered by stripping "(loc)" and the "$", so
				// "$40(loc)" becomes "40".
				String displacementOffset = localNameMatch.replace("(loc)", "").substring(1);
				CodeAddress jumpTarget = AddressFactory.parse(displacementOffset);
				useVarNames.add(new RefEntry(jumpTarget, effectiveKind));
			}
		}
	}

	@Override
	public Collection collectOutput() {
		List statements = new ArrayList<>();
		// Each new entry is inserted at index 0, so the final order is reversed. sp comes first,
		// then a6 down to a0, then d7 long, word and byte, ending with d0 byte: 32 statements in
		// all.
		for (int ii = 0; ii < 8; ii++) {
			statements.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("d" + ii + "b"), ctx
			    .createRegister("d" + ii, 1)));
			statements.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("d" + ii + "w"), ctx
			    .createRegister("d" + ii, 2)));
			statements.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("d" + ii + "l"), ctx
			    .createRegister("d" + ii, 4)));
		}
		for (int ii = 0; ii < 7; ii++) {
			statements.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("a" + ii + "l"), ctx
			    .createRegister("a" + ii, 4)));
		}
		// a7 is initialized under the name "sp" instead of an "a7l" value.
		statements.add(0, new AssignStmt(StmtType.NORMAL, new InitialValue("sp"),
		    ctx.createRegister("a7", 4)));
		return statements;
	}

	@Override
	public void emitFlagAssign(StmtBlock block, Expression2 src, Register dest) {
		// Flag writes go through emitAssign, so a source and a flag register of different sizes
		// fail its assertions.
		emitAssign(block, src, (Expression2) dest);
	}

	@Override
	public void initialize() {
		// These signatures are the builtins that the macro branch in emitCall looks up by name.
		final BuiltinRegistry d = types;
		d.addBuiltin("void deferredLibraryCall(d4 addr, d4 base){fixed}");
		d.addBuiltin("void memcpy(d1 *dest,d1 *src, u4 n){fixed}");
		d.addBuiltin("void strcpy(d1 *dest, d1* src){fixed}");
		d.addBuiltin("d1 *strcat(d1 *dest, d1* src){fixed}");
		d.addBuiltin("{u4 len} strlen(d1 *s){fixed,noMemoryWrite}");
		d.addBuiltin("{d4 result} redirectCall(d4 funcPtr){fixed}");
	}

	/** Mask keeping the bytes of a register view above its lower keepLowerBytes bytes */
	public static IntConstant makeMaskConstant(int bytesize, int keepLowerBytes, int maskSizeInBytes) {
		// Only three combinations are accepted, and every other combination throws. (4, 2) gives
		// ...ffff0000, (4, 1) gives ...ffffff00 and (2, 1) gives 0xff00, each then created at
		// maskSizeInBytes.
		long val;
		if (keepLowerBytes == 2) {
			if (bytesize != 4) {
				throw new RuntimeException();
			}
			val = 0xffffffffffff0000L;
		} else if (keepLowerBytes == 1) {
			if (bytesize == 4) {
				val = 0xffffffffffffff00L;
			} else if (bytesize == 2) {
				val = 0xff00;
			} else {
				throw new RuntimeException();
			}
		} else {
			throw new RuntimeException();
		}
		return OperandParser.createConstant(val, maskSizeInBytes);
	}

}
