package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Translates x86 lines, as IntelMacroTable leaves them, into statements: moves and extensions,
 * integer arithmetic with its flags (the eflags registers and the cmp_ conditions), pushes and
 * pops, jumps, calls and macro calls, and the x87 lines of the FPU rules (st0 to st7 as a stack
 * that fpush and fpop move). A write to a register also updates the registers it shares
 * bits with (al, ah, ax, eax, rax). Lines it does not model stay in the output as MissingStmt.
 */
public class X86Lifter extends AbstractCallEmitter {
	private static final Pattern TARGET_PATTERN = Pattern.compile("^0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)$");
	private static final Pattern STACK_OPERAND_PATTERN = Pattern.compile("^ss:\\[(sp|esp|rsp)(([+-])0x([0-9a-f]+))?\\]$");
	/** A global in memory: "ds:[0x8048088]". */
	private static final Pattern GLOBAL_OPERAND_PATTERN = Pattern.compile("^ds:\\[(0x[0-9a-f]+)\\]$");
	/** The lines (decoded or of the rules) that write their first operand without reading it, and those that update it. */
	private static final Set<String> WRITES_FIRST = new HashSet<>(Arrays.asList("mov", "movzx", "movsx", "movzxd", "movsxd", "narrow", "pop",
			"set", "fmov", "fst", "fstq", "fstp", "fstpq", "fstpt", "fstp9", "fist", "fistw", "fistp", "fistpw", "fistpq", "fisttp", "fbstp",
			"fnstcw", "fnstsw", "fstsw", "undef"));
	private static final Set<String> UPDATES_FIRST = new HashSet<>(Arrays.asList("add", "adc", "sub", "sbb", "and", "or", "xor", "inc", "dec",
			"neg", "not", "shl", "sal", "shr", "sar", "rol", "ror", "rcl", "rcr", "shld", "shrd", "bts", "btr", "btc", "xchg", "xadd", "cmpxchg",
			"cmov"));
	private static final RegisterType[] VIEWS = { RegisterType.Reg_1, RegisterType.Reg_High, RegisterType.Reg_2,
			RegisterType.Reg_4, RegisterType.Reg_8 };

	/** The registers that share bits with others, and the scratch registers of the macro rules. */
	private static final String[] VIEW_REGISTERS = { "al", "ah", "ax", "eax", "rax", "bl", "bh", "bx", "ebx", "rbx",
			"cl", "ch", "cx", "ecx", "rcx", "dl", "dh", "dx", "edx", "rdx", "tl", "tp", "etp", "qtp", "ul", "up", "eup",
			"qup", "vl", "vp", "evp", "qvp", "sil", "si", "esi", "rsi", "dil", "di", "edi", "rdi", "bpl", "bp", "ebp", "rbp",
			"r8b", "r8w", "r8d", "r8", "r9b", "r9w", "r9d", "r9", "r10b", "r10w", "r10d", "r10", "r11b", "r11w", "r11d", "r11",
			"r12b", "r12w", "r12d", "r12", "r13b", "r13w", "r13d", "r13", "r14b", "r14w", "r14d", "r14", "r15b", "r15w",
			"r15d", "r15" };
	private static final String[] START_REGISTERS = { "al", "ah", "ax", "eax", "rax", "bl", "bh", "bx", "ebx", "rbx",
			"cl", "ch", "cx", "ecx", "rcx", "dl", "dh", "dx", "edx", "rdx", "tl", "tp", "etp", "qtp", "ul", "up", "eup",
			"qup", "vl", "vp", "evp", "qvp", "si", "esi", "rsi", "di", "edi", "rdi", "bp",
			"ebp", "rbp", "sp", "esp", "rsp", "cs", "ds", "es", "ss", "fs", "gs", "sil", "dil", "bpl", "spl", "r8b", "r8w",
			"r8d", "r8", "r9b", "r9w", "r9d", "r9", "r10b", "r10w", "r10d", "r10", "r11b", "r11w", "r11d", "r11", "r12b",
			"r12w", "r12d", "r12", "r13b", "r13w", "r13d", "r13", "r14b", "r14w", "r14d", "r14", "r15b", "r15w", "r15d", "r15",
			"st0", "st1", "st2", "st3", "st4", "st5", "st6", "st7", "fpu_cw", "fpu_sw_c0", "fpu_sw_c1", "fpu_sw_c2", "fpu_sw_c3" };

	private final OperandSize addressSize;
	private final OperandSize wordSize;
	private final Platform platform;
	/** Variable names of the VIEW_REGISTERS that this mode has. */
	private final Set<String> viewRegisters = new HashSet<>();

	public X86Lifter(ProgramData program, SectionTable sections, BuiltinRegistry builtins, OperandSize addressSize,
			OperandSize wordSize, Platform platform) {
		super(new X86Syntax(new OperandFormatter(addressSize, wordSize)), program, sections, builtins,
				new DefaultRegisterHandler(wordSize.getBytes()));
		this.addressSize = addressSize;
		this.wordSize = wordSize;
		this.platform = platform;
		for (String name : VIEW_REGISTERS) {
			if (ctx.isRegister(name)) {
				viewRegisters.add(ctx.createRegister(name, -1).getName());
			}
		}
	}

	@Override
	public TransformationExtractor createState(Image image) {
		return new IntelMacroTable(graph, this, image, layout, new ImageBytes(addressSize, wordSize), platform);
	}

	/** Turns the function's stack operands into its arguments. */
	@Override
	public ContextReplacer createOperand(FunctionContext context) {
		return new ContextualReplacer(false, false, true, new RecursiveReplacer(new SizedOperandFactory(context)));
	}

	@Override
	public void initialize() {
		// The builtins that the macro and call lines below name.
		// The string rules pass etp and eup to memcpy, 4 bytes also where pointers have 8.
		types.addBuiltin(ctx.getOperandSize() == OperandSize.Quad ? "void memcpy(d4 dest,d4 src, u4 n){fixed}"
				: "void memcpy(d1 *dest,d1 *src, u4 n){fixed}");
		types.addBuiltin("{d4 result} redirectCall(d4 funcPtr){fixed}");
		types.addBuiltin("void postNoReturnCallMarker(void){fixed}");
		// The Linux system call of "int 0x80" and "syscall": whether it returns, and its result.
		types.addBuiltin("{d4 returns} ia32_linux_32_interrupt_returns(d4 syscallNo){fixed}");
		types.addBuiltin("{d4 result} ia32_linux_32_interrupt(d4 syscallNo, d4 param1, d4 param2, d4 param3, d4 param4, d4 param5, d4 param6){fixed}");
		types.addBuiltin("{d4 returns} ia32_linux_64_interrupt_returns(d8 syscallNo){fixed}");
		types.addBuiltin("{d8 result} ia32_linux_64_interrupt(d8 syscallNo, d8 param1, d8 param2, d8 param3, d8 param4, d8 param5, d8 param6){fixed}");
		// A DOS interrupt that no entry of InterruptSignatures (the format's resources) matches.
		types.addBuiltin("void ia32_unknown_msdos_interrupt(d4 addr, d1 interrupt, d1 al, d1 ah, d2 ax){fixed}");
		// The macros of the IntelMacroTable rules, each sized as the registers its line passes:
		// B, W, L and Q name 1, 2, 4 and 8 bytes; w is the operand width (cx, vp), a the address
		// width (the scratch register of the search macros). The etp/eup/evp of the others have 4.
		final String pure = "{fixed,noMemoryRead,noMemoryWrite}";
		// This runs in the superclass constructor, before wordSize and addressSize are set.
		int w = ctx.getIntRegSize().getBytes();
		int a = ctx.getOperandSize().getBytes();
		for (int n = 1; n <= 8; n *= 2) {
			String s = suffixOf(n);
			String d = "d" + n;
			for (String op : new String[] { "rotateLeft", "rotateRight", "shiftLeft", "signedShiftRight", "unsignedShiftRight" }) {
				types.addBuiltin("{bit newC, bit newO, " + d + " newV} " + op + s + "(" + d + " v, d1 maskedCount)" + pure);
			}
			for (String op : new String[] { "rotateLeftWithExtraBit", "rotateRightWithExtraBit" }) {
				types.addBuiltin("{bit newC, bit newO, " + d + " newV} " + op + s + "(bit c, " + d + " v, d1 maskedCount)" + pure);
			}
			String state = n == 8 ? "d8" : "d4";
			types.addBuiltin("{" + state + " newState} ia32_crc32c" + s + "(" + state + " state, " + d + " input)" + pure);
			types.addBuiltin("void memfill" + s + "(d4 addr, " + d + " value, d" + w + " n){fixed}");
			for (String op : new String[] { "countEqualElements", "countDifferentElements" }) {
				for (String dir : new String[] { "", "Rev" }) {
					types.addBuiltin("{bit equal, bit less, d" + w + " elementsCompared} " + op + dir + s + "(d" + w + " s1, d" + w
							+ " s2, d" + w + " n){fixed,noMemoryWrite}");
				}
			}
			for (String op : new String[] { "indexOf", "countRepeats" }) {
				for (String dir : new String[] { "", "Rev" }) {
					types.addBuiltin("{d" + w + " result} " + op + dir + s + "(d" + a + " src, " + d + " value, d" + w + " n){fixed,noMemoryWrite}");
				}
			}
			if (n <= 4) {
				types.addBuiltin("{" + d + " result} ia32_in" + s + "(d2 port){fixed}");
				types.addBuiltin("void ia32_out" + s + "(" + d + " value, d2 port){fixed}");
				types.addBuiltin("void ia32_inArray" + s + "(d2 port, d4 dest, d4 n){fixed}");
				types.addBuiltin("void ia32_inArrayRev" + s + "(d2 port, d4 dest, d4 n){fixed}");
				types.addBuiltin("void ia32_outArray" + s + "(d2 port, d4 src, d4 n){fixed}");
				types.addBuiltin("void ia32_outArrayRev" + s + "(d2 port, d4 src, d4 n){fixed}");
			}
			if (n >= 2) {
				types.addBuiltin("{" + d + " pos} ia32_findMostSignificantBitSet" + s + "(" + d + " notZeroV)" + pure);
				types.addBuiltin("{" + d + " pos} ia32_findLeastSignificantBitSet" + s + "(" + d + " notZeroV)" + pure);
				types.addBuiltin("{bit result} isBitSet" + s + "(" + d + " value, " + d + " bitNo)" + pure);
				for (String op : new String[] { "negateBit", "clearBit", "setBit" }) {
					types.addBuiltin("{" + d + " result} " + op + s + "(" + d + " value, " + d + " bitNo)" + pure);
				}
				types.addBuiltin("{bit lastBitShiftedOut, bit newO, " + d + " newHi} shiftTwoRegsLeft" + s + "(" + d + " hi, " + d + " lo, d1 maskedCount)" + pure);
				types.addBuiltin("{bit lastBitShiftedOut, bit newO, " + d + " newLo} shiftTwoRegsRight" + s + "(" + d + " hi, " + d + " lo, d1 maskedCount)" + pure);
				types.addBuiltin("{" + d + " result} ia32_repeatSignBit" + s + "(" + d + " value)" + pure);
			}
			if (n == 2 || n == 4) {
				types.addBuiltin("void ia32_checkBounds" + s + "(" + d + " value, " + d + " lower, " + d + " upper){fixed}");
				types.addBuiltin("{" + d + " result} ia32_combineFlags" + s + "(bit o, bit d, bit i, bit s, bit z, bit a, bit p, bit c)" + pure);
				types.addBuiltin("{bit o, bit d, bit i, bit s, bit z, bit a, bit p, bit c} ia32_separateFlags" + s + "(" + d + " value)" + pure);
			}
			if (n >= 4) {
				types.addBuiltin("{" + d + " newV} ia32_extractBits" + s + "(" + d + " v, d1 start, d1 len)" + pure);
				types.addBuiltin("{" + d + " newV} ia32_extractBits2" + s + "(" + d + " v, " + d + " len)" + pure);
				types.addBuiltin("{" + d + " result} ia32_bswap" + s + "(" + d + " value)" + pure);
				types.addBuiltin("{" + d + " newV} ia32_pdep" + s + "(" + d + " v, " + d + " mask)" + pure);
				types.addBuiltin("{" + d + " newV} ia32_pext" + s + "(" + d + " v, " + d + " mask)" + pure);
				for (String op : new String[] { "RotateRight", "SignedShiftRight", "ShiftLeft", "UnsignedShiftRight" }) {
					types.addBuiltin("{" + d + " newV} ia32_plain" + op + s + "(" + d + " v, d1 maskedCount)" + pure);
				}
			}
		}
		types.addBuiltin("{d2 newV} ia32_plainUnsignedShiftRightW(d2 v, d1 maskedCount)" + pure);
		types.addBuiltin("{d1 result} ia32_combineFlagsB(bit s, bit z, bit a, bit p, bit c)" + pure);
		types.addBuiltin("{bit s, bit z, bit a, bit p, bit c} ia32_separateFlagsB(d1 value)" + pure);
		types.addBuiltin("{d4 result} setLowWordL(d4 base, d2 newValue)" + pure);
		types.addBuiltin("{d4 result} setHighWordL(d4 base, d2 newValue)" + pure);
		types.addBuiltin("{d2 result} getHighWordL(d4 base)" + pure);
		types.addBuiltin("{bit newA, bit newC, bit newS, bit newZ, bit newP, d1 newAl} ia32_daa(d1 al, bit a, bit c)" + pure);
		types.addBuiltin("{bit newA, bit newC, bit newS, bit newZ, bit newP, d1 newV} ia32_das(d1 al)" + pure);
		types.addBuiltin("void ia32_cli(void){fixed}");
		types.addBuiltin("void ia32_sti(void){fixed}");
		types.addBuiltin("{d4 res1, d4 res2, d4 res3, d4 res4} ia32_cpuid(d4 value){fixed}");
		types.addBuiltin("{d4 high, d4 low} ia32_rdtsc(void){fixed}");
		types.addBuiltin("{bit success, d" + w + " dest} ia32_lsl(d" + w + " src){fixed}");
		types.addBuiltin("{bit exchanged, d4 memValueHigh, d4 memValueLow} ia32_cmpxchg8b(d1 *addr, d4 cmpHigh, d4 cmpLow, d4 newValueHigh, d4 newValueLow){fixed}");
		types.addBuiltin("void strcpy(d1 *dest, d1 *src){fixed}");
		// The x87 rules: st0 and fpu_tmp_e hold 10-byte floats.
		for (String op : new String[] { "floatAbs", "floatCos", "floatSin", "floatTan", "floatSqrt", "floatLog2", "floatSignificand", "floatExponent" }) {
			types.addBuiltin("{f10 result} " + op + "(f10 value)" + pure);
		}
		types.addBuiltin("{f10 result} floatPower(f10 base, f10 exponent)" + pure);
		types.addBuiltin("{f10 result} floatArcTan(f10 x, f10 y)" + pure);
		types.addBuiltin("{f10 result, bit incomplete} floatFprem(f10 dividend, f10 divisor)" + pure);
		types.addBuiltin("{f10 result, bit incomplete} floatFprem1(f10 dividend, f10 divisor)" + pure);
		types.addBuiltin("{f10 result} floatRoundExtended(f10 value, d2 rc)" + pure);
		types.addBuiltin("{bit c0, bit c2, bit c3} floatExamine(f10 value)" + pure);
		types.addBuiltin("{d2 result} getFpuStatusWord(bit c0, bit c2, bit c3)" + pure);
		types.addBuiltin("void ia32_storeAsBcdInteger(f10 value, d1 *dest){fixed}");
		types.addBuiltin("{f10 result} ia32_loadBcdInteger(d1 *src){fixed}");
		for (int n = 2; n <= 8; n *= 2) {
			types.addBuiltin("{f10 result} extendedFromInt" + 8 * n + "(d" + n + " value)" + pure);
			types.addBuiltin("{d" + n + " result} extendedToInt" + 8 * n + "(f10 value, d2 rc)" + pure);
		}
		for (int n = 4; n <= 8; n *= 2) {
			types.addBuiltin("{f10 result} extendedFromFloat" + 8 * n + "(f" + n + " value)" + pure);
			types.addBuiltin("{f" + n + " result} extendedToFloat" + 8 * n + "(f10 value)" + pure);
		}
	}

	@Override
	public void emitCall(MethodContext method, List instructions, List statements, List branches,
			@Nullable FunctionType function, ProgramData program) {
		for (AsmLine line : (List<AsmLine>) instructions) {
			try {
				StmtBlock block = new StmtBlock(line.toString());
				translate(line, block, branches, program, function);
				statements.addAll(block.getStatements());
			} catch (Exception | AssertionError e) {
				throw new RuntimeException("Failed to parse line " + line, e);
			}
		}
	}

	private void translate(AsmLine line, StmtBlock block, List branches, ProgramData program,
			@Nullable FunctionType function) {
		String mnemonic = ctx.getMnemonic(line);
		// A "~" in front of the mnemonic leaves the flags alone.
		boolean flags = !line.mnemonic.startsWith("~");
		String[] ops = line.operands;
		switch (mnemonic) {
		case "mov":
			move(block, ops[0], read(ops[1], ctx.getOperandSize(line)));
			break;
		case "lea": {
			// A register narrower than the general ones ("lea etp,ds:[rsi]" of the string rules in
			// 64-bit code) takes the low bits of the address.
			int size = ctx.sizeOfRegister(ops[0]);
			Expression2 address = ctx.createOperand(ops[1], AccessMode.LEA, Math.max(size, wordSize.getBytes()));
			if (size < wordSize.getBytes()) {
				address = new TypeConversionExpr(address);
				address.setPrimitiveSize(size);
			}
			move(block, ops[0], address);
			break;
		}
		case "movzx":
		case "movsx": {
			Expression2 src = read(ops[1], ctx.getOperandSize(line));
			Expression2 wide = "movzx".equals(mnemonic) ? new ResizeExpr(src) : new ResizeNode(src);
			wide.setPrimitiveSize(ctx.sizeOfRegister(ops[0]));
			move(block, ops[0], wide);
			break;
		}
		case "narrow": {
			// "narrow dest,src,0xN" (LeaAddressSizeRule and others) keeps the bits of src from bit
			// N on, as wide as dest; the size prefix, if any, is that of src.
			int size = ctx.getOperandSize(line) > 0 ? ctx.getOperandSize(line) : ctx.sizeOfRegister(ops[1]);
			Expression2 bits = read(ops[1], size);
			if (Long.decode(ops[2]) != 0) {
				bits = binary("shr", bits, OperandParser.createConstant(Long.decode(ops[2]), size), size);
			}
			Expression2 value = new TypeConversionExpr(bits);
			value.setPrimitiveSize(ctx.sizeOfRegister(ops[0]));
			move(block, ops[0], value);
			break;
		}
		case "add":
		case "sub":
		case "and":
		case "or":
		case "xor":
			arithmetic(block, mnemonic, ops, ctx.getOperandSize(line), flags);
			break;
		case "cmp":
		case "test": {
			int size = ctx.getOperandSize(line);
			Expression2 a = read(ops[0], size);
			Expression2 b = read(ops[1], size);
			if ("cmp".equals(mnemonic)) {
				subtractFlags(block, a, b, difference(a, b, size));
			} else {
				logicFlags(block, binary("and", a, b, size), size);
			}
			break;
		}
		case "inc":
		case "dec":
			incDec(block, mnemonic, ops[0], ctx.getOperandSize(line), flags);
			break;
		case "neg": {
			int size = ctx.getOperandSize(line);
			Expression2 a = read(ops[0], size);
			Expression2 result = new NegationExpr(a);
			result.setPrimitiveSize(size);
			if (flags) {
				subtractFlags(block, OperandParser.createConstant(0, size), read(ops[0], size), result);
			}
			move(block, ops[0], result);
			break;
		}
		case "not": {
			int size = ctx.getOperandSize(line);
			Expression2 result = new UnaryExpression(read(ops[0], size));
			result.setPrimitiveSize(size);
			move(block, ops[0], result);
			break;
		}
		case "shl":
		case "sal":
		case "shr":
		case "sar":
			shift(block, mnemonic, ops, ctx.getOperandSize(line), flags);
			break;
		case "signedmult":
		case "unsignedmult":
		case "signedMult88_16":
		case "unsignedMult88_16":
			multiply(block, mnemonic.startsWith("signed"), ops);
			break;
		case "signeddiv":
		case "unsigneddiv":
		case "signedDiv_16_888":
		case "unsignedDiv_16_888":
			divide(block, mnemonic.startsWith("signed"), ops);
			break;
		case "push":
			push(block, read(ops[0], ctx.getOperandSize(line)));
			break;
		case "pop":
			pop(block, ops[0], ctx.getOperandSize(line));
			break;
		case "xchg": {
			int size = ctx.getOperandSize(line);
			Register tmp = ctx.createRegister("tmpsrc0_" + size, size);
			emitAssign(block, read(ops[0], size), tmp);
			move(block, ops[0], read(ops[1], size));
			move(block, ops[1], tmp);
			break;
		}
		case "set": {
			Expression2 bit = new BoolToBits(resolveFlagRead(ctx.getOperandName(line)));
			bit.setPrimitiveSize(1);
			move(block, ops[0], bit);
			break;
		}
		case "cmov": {
			int size = ctx.getOperandSize(line);
			Expression2 value = new MuxExpr(resolveFlagRead(ctx.getOperandName(line)), read(ops[1], size), read(ops[0], size));
			value.setPrimitiveSize(size);
			move(block, ops[0], value);
			break;
		}
		case "j":
			branches.add(new Branch(resolveFlagRead(ctx.getOperandName(line)), blockNumber(line, 0)));
			break;
		case "jmp":
			if (TARGET_PATTERN.matcher(ops[0]).matches()) {
				branches.add(new Branch(null, blockNumber(line, 0)));
			} else {
				block.add(new MissingStmt(line.getText()));
			}
			break;
		case "jmp2":
			buildSwitchCases(branches, line, ctx.createRegister(ops[0], -1));
			break;
		case "fmov":
			// A float move between the FPU registers and memory.
			writeFloat(block, ops[0], readFloat(ops[1], ctx.getOperandSize(line)));
			break;
		case "fpush":
			fpush(block, readFloat(ops[0], ctx.getOperandSize(line)));
			break;
		case "fld1":
		case "fldz": {
			Expression2 value = new FloatConstant(CompareOps.of(FloatSize.F10, "fld1".equals(mnemonic) ? 1 : 0));
			value.setFloatSize(10);
			fpush(block, value);
			break;
		}
		case "fpop":
			fpop(block);
			break;
		case "fst":
			// "fst stN": FstHandler leaves the register form, which copies st0.
			move(block, ops[0], read("st0", 10));
			break;
		case "fadd":
		case "fsub":
		case "fsubr":
		case "fmul":
		case "fdiv":
		case "fdivr":
			floatArithmetic(block, mnemonic, ops[0], ops[1]);
			break;
		case "fchs": {
			Expression2 negated = new NegateNode(read("st0", 10));
			negated.setFloatSize(10);
			move(block, "st0", negated);
			break;
		}
		case "fcom":
		case "fucom":
			// The status word's c0 (less), c3 (equal) and c2 (unordered), which fnstsw reads.
			floatCompare(block, read(ops[0], 10), read(ops[1], 10), "fpu_sw_c0", "fpu_sw_c3", "fpu_sw_c2");
			break;
		case "fcomi":
		case "fucomi":
		case "fucomip":
			// fcomi writes eflags: carry less, zero equal, parity unordered; o, s and a cleared.
			floatCompare(block, read(ops[0], 10), read(ops[1], 10), "c", "z", "p");
			emitFlagsCleared(block, "o", "s", "a");
			emitFlagsFalseExcept(block);
			if ("fucomip".equals(mnemonic)) {
				fpop(block);
			}
			break;
		case "notmodel":
			// A status bit of the FPU rules that is not modelled.
			emitFlagWrite(block, ops[0], new Unmodeled());
			break;
		case "call":
			call(block, ops[0], program);
			break;
		case "msdoslibcall": {
			// A DOS service that the interrupt rule identified, with its registers as signature.
			FunctionType service = types.findBuiltin(ops[0]);
			if (service == null) {
				block.add(new MissingStmt(line.getText()));
			} else {
				emitFunctionCall(block, service, null);
			}
			break;
		}
		case "postnoreturncallmarker":
			emitFunctionCall(block, types.getBuiltin("postNoReturnCallMarker"), null);
			break;
		case "macro":
			macro(block, line);
			break;
		case "saveflags":
			emitFlagPairsReversed(block);
			break;
		case "restoreflags":
			emitFlagPairs(block);
			break;
		case "trashflags":
			// The status flags; the direction and interrupt flags keep their values.
			emitFlagsExcept(block, "di");
			emitFlagsFalseExcept(block);
			break;
		case "setflag": {
			// "setflag c,0", "setflag d,1", "setflag c,!c" or "setflag c,!z" (FlagOpRewriter,
			// MulRule): the flag takes the bit, and the conditions are read from the flags again.
			Expression2 bit;
			if (ops[1].startsWith("!")) {
				bit = new LogicalNot(ctx.createFlag(ops[1].substring(1)));
				bit.setBitSize();
			} else {
				bit = OperandParser.boolConstant(Long.decode(ops[1]) != 0);
			}
			emitFlagWrite(block, ops[0], bit);
			emitFlagsFalseExcept(block);
			break;
		}
		case "updateszp": {
			// "updateszp r" (AndnHandler, ShiftRewriter): sign and zero of the value in r; parity is
			// not modelled, and the conditions are read from the flags again.
			int size = ctx.getOperandSize(line) > 0 ? ctx.getOperandSize(line) : ctx.sizeOfRegister(ops[0]);
			zeroSignFlags(block, read(ops[0], size), size);
			emitFlagsUnknown(block, "p");
			emitFlagsFalseExcept(block);
			break;
		}
		case "undef": {
			// "undef esi" (StrcpyRewriter), "undef eflags_af" (MulRule, ShiftRewriter) or "w.undef
			// ds:[bx]" (ShiftTwoRegsRewriter): the register, flag or memory has no known value.
			Expression2 unknown = new UndefValue();
			if (ctx.getOperandSize(line) > 0) {
				unknown.setPrimitiveSize(ctx.getOperandSize(line));
				move(block, ops[0], unknown);
				break;
			}
			Register target = ctx.createRegister(ops[0], -1);
			if (target.size == ValueType.Bit) {
				emitFlagWrite(block, ops[0], unknown);
				emitFlagsFalseExcept(block);
			} else {
				unknown.setSizeOf(target.size);
				emitAssign(block, unknown, target);
			}
			break;
		}
		case "ret":
			block.add(new ReturnStmt(buildCallResult(function)));
			break;
		case "nop":
		case "synnop":
		case "data":
		case "section":
		case "codesectionendmarker":
			break;
		default:
			block.add(new MissingStmt(line.getText()));
			break;
		}
	}

	private Expression2 read(String operand, int size) {
		return ctx.createOperand(operand, AccessMode.READ, size);
	}

	/** Writes value to the operand text: a register or memory. */
	private void move(StmtBlock block, String operand, Expression2 value) {
		emitAssign(block, value, ctx.createOperand(operand, AccessMode.WRITE, value.size.getSize()));
	}

	/**
	 * A register takes the value and passes it on to the registers it shares bits with; no
	 * destination keeps the value as a statement; memory gets a store.
	 */
	@Override
	protected void emitAssign(StmtBlock block, Expression2 value, @Nullable Expression2 dest) {
		if (dest == null || dest instanceof Register) {
			block.add(new AssignStmt(StmtType.NORMAL, value, (Register) dest));
			if (dest != null && viewRegisters.contains(((Register) dest).getName())) {
				updateViews(block, (Register) dest);
			}
		} else if (dest instanceof MarkedNode) {
			block.add(new AssignStmt(StmtType.NORMAL, emitRegisterLoad(value, (MarkedNode) dest), null));
		} else {
			throw new RuntimeException("Can not write to " + dest);
		}
	}

	/**
	 * After a write to reg, each register sharing bits with it gets its new value: a narrower one
	 * (al, ah) the matching bits, a wider one its other bits kept and these replaced. A 32-bit
	 * write clears the upper half of the 64-bit register.
	 */
	private void updateViews(StmtBlock block, Register reg) {
		RegisterType own = regTypeOf(reg);
		if (own == null) {
			return;
		}
		int size = own.getSize();
		for (RegisterType type : VIEWS) {
			if (type == own || (size == 1 && type.getSize() == 1)) {
				continue;
			}
			Register view = ctx.registerForType(reg, type);
			if (view == null) {
				continue;
			}
			Expression2 value;
			if (type.getSize() < size || type == RegisterType.Reg_High) {
				Expression2 bits = reg;
				if (type == RegisterType.Reg_High) {
					bits = binary("shr", reg, OperandParser.createConstant(8, size), size);
				}
				value = new TypeConversionExpr(bits);
				value.setPrimitiveSize(type.getSize());
			} else if (own == RegisterType.Reg_4 && type == RegisterType.Reg_8) {
				value = new ZeroExtendExpr(reg);
				value.setPrimitiveSize(8);
			} else {
				int wide = type.getSize();
				int shift = own == RegisterType.Reg_High ? 8 : 0;
				Expression2 part = new ZeroExtendExpr(reg);
				part.setPrimitiveSize(wide);
				if (shift != 0) {
					part = binary("shl", part, OperandParser.createConstant(shift, wide), wide);
				}
				long mask = ((1L << (8 * size)) - 1) << shift;
				Expression2 kept = binary("and", ctx.registerForType(reg, type), OperandParser.createConstant(~mask, wide), wide);
				value = binary("or", kept, part, wide);
			}
			block.add(new AssignStmt(StmtType.NORMAL, value, view));
		}
	}

	@Nullable
	private RegisterType regTypeOf(Register reg) {
		for (RegisterType type : VIEWS) {
			Register same = ctx.registerForType(reg, type);
			if (same != null && same.getName().equals(reg.getName())) {
				return type;
			}
		}
		return null;
	}

	private Expression2 binary(String op, Expression2 a, Expression2 b, int size) {
		Expression2 result;
		switch (op) {
		case "add":
			result = new SumOperation(a, b);
			break;
		case "sub":
			result = new SliceExpr(a, b);
			break;
		case "and":
			result = new BitwiseAnd(java.util.Arrays.asList(a, b));
			break;
		case "or":
			result = OrNode.of(a, b);
			break;
		case "xor":
			result = new OrExpr(a, b);
			break;
		case "shl":
			result = new TruncateNode(a, b);
			break;
		case "shr":
			result = new RotateExpr(a, b);
			break;
		case "sar":
			result = new ArithShiftRight(a, b);
			break;
		default:
			throw new RuntimeException(op);
		}
		result.setPrimitiveSize(size);
		return result;
	}

	private Expression2 difference(Expression2 a, Expression2 b, int size) {
		return binary("sub", a, b, size);
	}

	private void arithmetic(StmtBlock block, String mnemonic, String[] ops, int size, boolean flags) {
		Expression2 a = read(ops[0], size);
		Expression2 b = read(ops[1], size);
		Expression2 result = binary(mnemonic, a, b, size);
		if (flags) {
			// The flags are computed from copies of the inputs, because the destination is
			// written first; the copies are the temporaries of their size (tmpsrc0_4).
			Register a0 = ctx.createRegister("tmpsrc0_" + size, size);
			Register b0 = ctx.createRegister("tmpsrc1_" + size, size);
			emitAssign(block, read(ops[0], size), a0);
			emitAssign(block, read(ops[1], size), b0);
			move(block, ops[0], result);
			Expression2 result0 = read(ops[0], size);
			if ("add".equals(mnemonic)) {
				addFlags(block, a0, b0, result0, size);
			} else if ("sub".equals(mnemonic)) {
				subtractFlags(block, a0, b0, result0);
			} else {
				logicFlags(block, result0, size);
			}
		} else {
			move(block, ops[0], result);
		}
	}

	private void incDec(StmtBlock block, String mnemonic, String operand, int size, boolean flags) {
		IntConstant one = OperandParser.createConstant(1, size);
		Expression2 result = binary("inc".equals(mnemonic) ? "add" : "sub", read(operand, size), one, size);
		move(block, operand, result);
		if (flags) {
			// inc and dec leave the carry flag as it was.
			Expression2 result0 = read(operand, size);
			zeroSignFlags(block, result0, size);
			emitFlagWrite(block, "o", "inc".equals(mnemonic)
					? emitTest(binary("sub", result0, one, size), one) : emitOverflow(binary("add", result0, one, size), one));
			emitFlagsUnknown(block, "p", "a");
			emitCompareFlagsExcept(block, result0, OperandParser.createConstant(0, size), "cpo");
		}
	}

	private void shift(StmtBlock block, String mnemonic, String[] ops, int size, boolean flags) {
		Expression2 count = read(ops[1], ctx.isRegister(ops[1]) ? ctx.sizeOfRegister(ops[1]) : size);
		if (count.size.getSize() != size) {
			count = new ResizeExpr(count);
			count.setPrimitiveSize(size);
		}
		String op = "sal".equals(mnemonic) ? "shl" : mnemonic;
		move(block, ops[0], binary(op, read(ops[0], size), count, size));
		if (flags) {
			Expression2 result0 = read(ops[0], size);
			zeroSignFlags(block, result0, size);
			emitFlagsUnknown(block, "c", "o", "p", "a");
			emitFlagsFrom(block, result0, OperandParser.createConstant(0, size), "cop");
		}
	}

	/**
	 * "unsignedMult224 a,b,r" (MulRule) puts the full product of a and b into r; with two
	 * results, "signedMult448 a,b,hi,lo", its upper and lower halves. The flags come from the
	 * lines after it.
	 */
	private void multiply(StmtBlock block, boolean signed, String[] ops) {
		int wide = ops.length == 3 ? ctx.sizeOfRegister(ops[2]) : 2 * ctx.sizeOfRegister(ops[3]);
		if (ops.length == 3) {
			move(block, ops[2], product(signed, ops, wide));
		} else {
			Register low = ctx.createRegister("tmpsrc0_" + wide / 2, wide / 2);
			emitAssign(block, half(product(signed, ops, wide), wide, false), low);
			move(block, ops[2], half(product(signed, ops, wide), wide, true));
			move(block, ops[3], low);
		}
	}

	private Expression2 product(boolean signed, String[] ops, int wide) {
		Expression2 a = extend(signed, read(ops[0], wide / 2), wide);
		Expression2 b = extend(signed, read(ops[1], wide / 2), wide);
		Expression2 product = signed ? new DivNode(a, b) : new ShiftExpr(a, b);
		product.setPrimitiveSize(wide);
		return product;
	}

	/**
	 * "unsignedDiv4222 n,d,q,r" (DivRule) divides n by d into the quotient q and the remainder
	 * r; "signedDiv8444 hi,lo,d,q,r" takes the dividend as its two halves.
	 */
	private void divide(StmtBlock block, boolean signed, String[] ops) {
		int size = ctx.sizeOfRegister(ops[ops.length - 1]);
		Register remainder = ctx.createRegister("tmpsrc0_" + size, size);
		emitAssign(block, half(division(signed, false, ops, 2 * size), 2 * size, false), remainder);
		move(block, ops[ops.length - 2], half(division(signed, true, ops, 2 * size), 2 * size, false));
		move(block, ops[ops.length - 1], remainder);
	}

	private Expression2 division(boolean signed, boolean quotient, String[] ops, int wide) {
		Expression2 dividend;
		if (ops.length == 4) {
			dividend = read(ops[0], wide);
		} else {
			Expression2 high = binary("shl", extend(false, read(ops[0], wide / 2), wide),
					OperandParser.createConstant(8 * wide / 2, wide), wide);
			dividend = binary("or", high, extend(false, read(ops[1], wide / 2), wide), wide);
		}
		Expression2 divisor = extend(signed, read(ops[ops.length - 3], wide / 2), wide);
		Expression2 result;
		if (quotient) {
			result = signed ? new RemainderNode(dividend, divisor) : new MulExpr(dividend, divisor);
		} else {
			result = signed ? new SubNode(dividend, divisor) : new AddExpr(dividend, divisor);
		}
		result.setPrimitiveSize(wide);
		return result;
	}

	/** value sign- or zero-extended to size bytes. */
	private Expression2 extend(boolean signed, Expression2 value, int size) {
		Expression2 wide = signed ? new ResizeNode(value) : new ResizeExpr(value);
		wide.setPrimitiveSize(size);
		return wide;
	}

	/** The upper or lower half of a value of size bytes. */
	private Expression2 half(Expression2 value, int size, boolean upper) {
		Expression2 bits = upper ? binary("shr", value, OperandParser.createConstant(8 * size / 2, size), size) : value;
		Expression2 half = new TypeConversionExpr(bits);
		half.setPrimitiveSize(size / 2);
		return half;
	}

	private void zeroSignFlags(StmtBlock block, Expression2 result, int size) {
		Expression2 zero = OperandParser.createConstant(0, size);
		Expression2 isZero = new ComparisonSimplifier("==", result, zero);
		isZero.setBitSize();
		emitFlagWrite(block, "z", isZero);
		Expression2 negative = new ComparisonSimplifier("s<", result, OperandParser.createConstant(0, size));
		negative.setBitSize();
		emitFlagWrite(block, "s", negative);
	}

	private void addFlags(StmtBlock block, Expression2 a, Expression2 b, Expression2 result, int size) {
		zeroSignFlags(block, result, size);
		emitFlagWrite(block, "c", emitBorrowCheck(a, b));
		emitFlagWrite(block, "o", emitTest(a, b));
		emitFlagsUnknown(block, "p", "a");
		emitFlagsFalseExcept(block);
	}

	/**
	 * The flags of a - b, also kept as the cmp_ conditions between a and b. Parity is no
	 * comparison of the two, so its conditions become undefined.
	 */
	private void subtractFlags(StmtBlock block, Expression2 a, Expression2 b, Expression2 result) {
		int size = result.size.getSize();
		zeroSignFlags(block, result, size);
		emitFlagWrite(block, "c", emitUnsignedLess(a, b));
		emitFlagWrite(block, "o", emitOverflow(a, b));
		emitFlagsUnknown(block, "p", "a");
		emitFlagsFrom(block, a, b, "p");
	}

	/** and, or, xor and test clear carry and overflow, so the conditions compare the result with 0. */
	private void logicFlags(StmtBlock block, Expression2 result, int size) {
		zeroSignFlags(block, result, size);
		emitFlagsCleared(block, "c", "o");
		emitFlagsUnknown(block, "p", "a");
		emitFlagsFrom(block, result, OperandParser.createConstant(0, size), "p");
	}

	private Register stackPointer() {
		switch (wordSize) {
		case Word:
			return ctx.createRegister("sp", -1);
		case Quad:
			return ctx.createRegister("rsp", -1);
		default:
			return ctx.createRegister("esp", -1);
		}
	}

	/**
	 * The address of the stack pointer plus offset, through ss as the stack operands of the lines
	 * give it ("ss:[esp+0x4]"), so that a push, a pop and a call's arguments meet them.
	 */
	private Expression2 stackAddress(int offset) {
		String sp = ctx.registerNameOf(stackPointer());
		return ctx.createOperand("ss:[" + sp + "+0x" + Integer.toHexString(offset) + "]", AccessMode.LEA, addressSize.getBytes());
	}

	private void push(StmtBlock block, Expression2 value) {
		int size = value.size.getSize();
		emitStackAdjust(block, -size);
		LoadNode store = new LoadNode(stackAddress(0), value);
		store.setVoidSize();
		block.add(new AssignStmt(StmtType.NORMAL, store, null));
	}

	private void pop(StmtBlock block, String operand, int size) {
		Expression2 top = new LiftExpr(stackAddress(0));
		top.setPrimitiveSize(size);
		move(block, operand, top);
		emitStackAdjust(block, size);
	}

	/** A float operand: a float register, or memory holding a float of size bytes. */
	private Expression2 readFloat(String operand, int size) {
		if (ctx.isRegister(operand)) {
			return read(operand, size);
		}
		Expression2 load = new LiftExpr(ctx.createComplex2(operand, AccessMode.READ, addressSize.getBytes(), NumberType.INT));
		load.setFloatSize(size);
		return load;
	}

	private void writeFloat(StmtBlock block, String operand, Expression2 value) {
		if (ctx.isRegister(operand)) {
			move(block, operand, value);
			return;
		}
		Expression2 address = ctx.createComplex2(operand, AccessMode.WRITE, addressSize.getBytes(), NumberType.INT);
		Expression2 store = new MarkedNode(java.util.Collections.singletonList(address));
		store.setFloatSize(value.size.getSize());
		emitAssign(block, value, store);
	}

	/** "fpush v": st6 moves to st7 (its old value is lost), st5 to st6 and so on, and st0 takes v. */
	private void fpush(StmtBlock block, Expression2 value) {
		for (int i = 7; i > 0; i--) {
			move(block, "st" + i, read("st" + (i - 1), 10));
		}
		move(block, "st0", value);
	}

	/** "fpop": st1 moves to st0, st2 to st1 and so on, and st7 is empty. */
	private void fpop(StmtBlock block) {
		for (int i = 0; i < 7; i++) {
			move(block, "st" + i, read("st" + (i + 1), 10));
		}
		Expression2 empty = new UndefValue();
		empty.setFloatSize(10);
		move(block, "st7", empty);
	}

	/** "fsub dest,src" (FpuArithRule) is dest = dest - src; the r forms take src - dest. */
	private void floatArithmetic(StmtBlock block, String mnemonic, String dest, String src) {
		Expression2 a = read(dest, 10);
		Expression2 b = read(src, 10);
		if (mnemonic.endsWith("r")) {
			Expression2 swap = a;
			a = b;
			b = swap;
		}
		Expression2 result;
		if (mnemonic.startsWith("fadd")) {
			result = new AnyOf(a, b);
		} else if (mnemonic.startsWith("fsub")) {
			result = new MulNode(a, b);
		} else if (mnemonic.startsWith("fmul")) {
			result = new XorNode(a, b);
		} else {
			result = new AddNode(a, b);
		}
		result.setFloatSize(10);
		move(block, dest, result);
	}

	/** The bits less and equal of a float comparison of a with b; unordered (a NaN) is not modelled. */
	private void floatCompare(StmtBlock block, Expression2 a, Expression2 b, String less, String equal, String unordered) {
		emitFlagWrite(block, less, new CompareNode(CmpOp.LESS, a, b));
		emitFlagWrite(block, equal, new CompareNode(CmpOp.EQUAL, a, b));
		emitFlagWrite(block, unordered, new Unmodeled());
	}

	private void call(StmtBlock block, String target, ProgramData program) {
		if (TARGET_PATTERN.matcher(target).matches()) {
			CodeAddress address = AddressFactory.parse(target.replace("(loc)", ""));
			emitFunctionCall(block, program.getOrCreateFunction(address, false), address);
		} else {
			Expression2 pointer = read(target, wordSize.getBytes());
			Register result = ctx.createRegister(ctx.resultName(), ctx.resultSize());
			ObriLiaCall call = new ObriLiaCall(new NamedSymbol("_obrilia_redirectCall"), pointer);
			block.add(new AssignStmt(StmtType.NORMAL, call, result));
		}
	}

	/**
	 * "macro result=eax,_name,param=value,..." calls the builtin name: the bindings before the
	 * name take its results, the ones after give its parameters.
	 */
	private void macro(StmtBlock block, AsmLine line) {
		List<String> results = new ArrayList<>();
		List<String> arguments = new ArrayList<>();
		String name = null;
		for (String operand : line.operands) {
			if (operand.startsWith("_")) {
				assert name == null : line;
				name = operand.substring(1);
			} else if (name == null) {
				results.add(operand);
			} else {
				arguments.add(operand);
			}
		}
		assert name != null : "Bad syntax in " + line;
		FunctionType builtin = types.findBuiltin("_obrilia_" + name);
		if (builtin == null) {
			block.add(new MissingStmt(line.getText()));
		} else {
			emitCallWithArgs(block, builtin, arguments, results);
		}
	}

	@Override
	public void processTask(AsmLine line) {
		String mnemonic = ctx.getMnemonic(line);
		CodeAddress[] targets = new CodeAddress[line.operands.length];
		List uses = null;
		InstructionKind kind;
		switch (mnemonic) {
		case "j":
			kind = collectTargets(0, 1, targets, line) == 1 ? InstructionKind.CondJumpFixed : InstructionKind.CondJumpVariable;
			break;
		case "jmp":
			kind = collectTargets(0, 1, targets, line) == 1 ? InstructionKind.UncondJumpFixed : InstructionKind.UncondJumpVariable;
			break;
		case "jmp2":
			collectTargets(1, line.operands.length - 1, targets, line);
			kind = InstructionKind.IndexedJumpFixed;
			break;
		case "call":
			kind = collectTargets(0, 1, targets, line) == 1 ? InstructionKind.CallFixed : InstructionKind.CallVariable;
			break;
		case "ret":
			kind = InstructionKind.Return;
			break;
		case "nop":
		case "synnop":
			kind = InstructionKind.Nop;
			break;
		case "unknown":
		case "invalid":
			kind = InstructionKind.Unknown;
			break;
		case "data":
			kind = InstructionKind.Data;
			break;
		case "section":
			kind = InstructionKind.NonCodeSection;
			break;
		default:
			kind = InstructionKind.Normal;
			// Only normal lines record their global memory uses, which the global references list.
			uses = memoryUses(mnemonic, line);
			break;
		}
		line.setInfo(new TargetInfo(kind, targets, uses));
	}

	private int collectTargets(int first, int count, CodeAddress[] targets, AsmLine line) {
		int found = 0;
		for (int i = first; i < first + count; i++) {
			if (TARGET_PATTERN.matcher(line.operands[i]).matches()) {
				targets[i] = AddressFactory.parse(line.operands[i].replace("(loc)", ""));
				found++;
			}
		}
		return found;
	}

	/** The reads, writes and taken addresses of the globals that the operands of a line name. */
	private List memoryUses(String mnemonic, AsmLine line) {
		List<RefEntry> uses = new ArrayList<>();
		for (int i = 0; i < line.operands.length; i++) {
			Matcher m = GLOBAL_OPERAND_PATTERN.matcher(line.operands[i]);
			if (m.matches()) {
				CodeAddress address = AddressFactory.parse(m.group(1));
				if ("lea".equals(mnemonic)) {
					uses.add(new RefEntry(address, AccessKind.ADDRESS_TAKEN));
					continue;
				}
				// The first operand is the destination; xchg writes both.
				boolean first = i == 0 || "xchg".equals(mnemonic);
				if (!first || !WRITES_FIRST.contains(mnemonic)) {
					uses.add(new RefEntry(address, AccessKind.READ));
				}
				if (first && (WRITES_FIRST.contains(mnemonic) || UPDATES_FIRST.contains(mnemonic))) {
					uses.add(new RefEntry(address, AccessKind.WRITE));
				}
			}
		}
		return uses;
	}

	/**
	 * Moves the stack operands of a line by pushSize bytes, for lines that come before the rlvs
	 * that released them: "ss:[esp+0x4]" with 8 becomes "ss:[esp+0xc]".
	 */
	@Override
	public void processBlock(AsmLine line, int pushSize) {
		String[] operands = line.operands.clone();
		boolean changed = false;
		for (int i = 0; i < operands.length; i++) {
			Matcher m = STACK_OPERAND_PATTERN.matcher(operands[i]);
			if (m.matches()) {
				long offset = m.group(2) == null ? 0 : Long.parseLong(m.group(4), 16);
				if ("-".equals(m.group(3))) {
					offset = -offset;
				}
				offset += pushSize;
				operands[i] = "ss:[" + m.group(1) + (offset < 0 ? "-0x" + Long.toHexString(-offset) : "+0x" + Long.toHexString(offset)) + "]";
				changed = true;
			}
		}
		if (changed) {
			line.setOperands(operands);
		}
	}

	/** The registers hold unknown values when a function starts. */
	@Override
	public Collection collectOutput() {
		List<AssignStmt> result = new ArrayList<>();
		for (String name : START_REGISTERS) {
			if (ctx.isRegister(name)) {
				result.add(new AssignStmt(StmtType.NORMAL, new InitialValue(name), ctx.createRegister(name, -1)));
			}
		}
		return result;
	}

	@Override
	public void emitFlagAssign(StmtBlock block, Expression2 value, Register destination) {
		emitAssign(block, value, destination);
	}

	/** Stack argument slot offset of a call, counted in stack words from the stack pointer. */
	@Override
	public ArgSlot allocateArg(int stackOffset, ValueType type) {
		int unit = wordSize.getBytes();
		LiftExpr value = new LiftExpr(stackAddress(unit * stackOffset));
		value.setSizeOf(type);
		return new ArgSlot(value, (type.getSize() + unit - 1) / unit);
	}

	/** The stack pointer, which stack adjustments and arguments are counted from. */
	@Override
	public Register newTemp() {
		return stackPointer();
	}
}
