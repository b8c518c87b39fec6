package obrilia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nullable;

/**
 * The assembly syntax of one architecture: it turns the operand text of an AsmLine into
 * expressions (registers, flags, constants, memory accesses), reduces mnemonics to their base
 * command and holds the condition codes built from the flags. A subclass such as X86Syntax gives
 * the register set and the forms of the operands; the static factories build constants of a
 * given width for every pass.
 */
public abstract class OperandParser {

	/** Address width of the architecture. */
	protected final OperandSize mode;
	/** Width of a general register, the default operand width. */
	protected final OperandSize defaultMode;

	/** Mnemonic prefixes that take a condition-code suffix, such as "set" and "cmov". */
	protected String[] registerNamesArray = new String[0];
	/** Mnemonics that are only a prefix and a condition code, such as "j". */
	protected String[] numberNames = new String[0];
	/** Condition-code name to its OpDescriptor, in the order createConditions gives them. */
	protected final Map conditionCodes = new LinkedHashMap();

	protected OperandParser(OperandSize mode, OperandSize defaultMode) {
		this.mode = mode;
		this.defaultMode = defaultMode;
	}

	// ---- constants ----

	public static IntConstant createConstant(long value, int size) {
		IntConstant c = new IntConstant(BitVector.ofWidthLong(size, value));
		c.setPrimitiveSize(size);
		return c;
	}

	public static IntConstant createConstant(BigInteger value, int size) {
		IntConstant c = new IntConstant(BitVector.ofWidthBig(size, value));
		c.setPrimitiveSize(size);
		return c;
	}

	/**
	 * A constant of the same size as like; like must be an integer or a bit.
	 */
	public static IntConstant constant(long value, Expression2 like) {
		IntConstant c = new IntConstant(BitVector.fromExprLong(like, value));
		c.setSizeOf(like.size);
		return c;
	}

	public static IntConstant createConstant(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant constant(long value, int size) {
		return createConstant(value, size);
	}

	/** A constant at the program's default integer size. */
	public static IntConstant createStdConst(long value) {
		IntConstant c = new IntConstant(value);
		c.setDefaultSize();
		return c;
	}

	public static Expression2 boolConstant(boolean value) {
		BooleanConstant c = new BooleanConstant(value);
		c.setBitSize();
		return c;
	}

	public static Expression2 constantOf(boolean value) {
		return boolConstant(value);
	}

	public static IntConstant constantOf(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant constantLike(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant constantLike(BitVector value, Expression2 like) {
		IntConstant c = new IntConstant(value);
		c.setSizeOf(like.size);
		return c;
	}

	public static IntConstant createConstantLike(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant makeConstant(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant createValue(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant intConstant(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant intConstant(long value, int size) {
		return createConstant(value, size);
	}

	public static IntConstant longConstant(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant longConstant(long value, int size) {
		return createConstant(value, size);
	}

	public static IntConstant of(long value, Expression2 like) {
		return constant(value, like);
	}

	public static IntConstant of(long value, int size) {
		return createConstant(value, size);
	}

	public static IntConstant createNumber(long value, int size) {
		return createConstant(value, size);
	}

	public static IntConstant createNumber(BigInteger value, int size) {
		return createConstant(value, size);
	}

	/** The value a register slice of size bytes holds, such as a register's value at start. */
	public static IntConstant slice(long value, int size) {
		return createConstant(value, size);
	}

	public static IntConstant zeroOfWidth(int size) {
		return createConstant(0, size);
	}

	// ---- what a subclass gives ----

	protected abstract Collection createConditions();

	protected abstract String normalizeMnemonic(String mnemonic);

	protected abstract int operandSize(AsmLine line);

	public abstract IntConstant createImmediate(String s, int size);

	public abstract FloatConstant createTarget(String target, int size);

	protected abstract Expression2 createSegmentPair(String s, int size);

	protected abstract WrappedValue createGlobal2(String s, int size);

	protected abstract OperandType classifyOperand(String s);

	protected abstract List unsupportedOperands(String s);

	public abstract int getRegisterSize(String regName);

	public abstract boolean isStackPointer(Expression2 reg);

	/** Prefix of the flag registers, "eflags" gives eflags_zf for the flag z. */
	protected abstract String getFlagPrefix();

	public abstract int getAddressBits();

	public abstract int getStackBits();

	public abstract int getWordBits();

	public abstract boolean acceptsRegister(Register reg);

	public abstract boolean isKnownRegister(String regName);

	public abstract Expression2 parseRegister(String s);

	public abstract List sortRegisters(Set regs);

	public abstract Expression2 parseOperand(String s, int size);

	/** The register of that name; size -1 takes the register's own size. */
	public abstract Register createRegister2(String name, int size);

	public abstract String formatOperand(ReturnRegister role, int size);

	public abstract Register resizeRegister(Register r, int size);

	@Nullable
	public abstract Register registerForType(Register r, RegisterType type);

	protected abstract Expression2 createComplex2(String s, AccessMode accessMode, int size, NumberType nt);

	public abstract boolean validateRegister(Register r);

	public abstract String registerNameForSize(int size);

	public abstract String registerNameOf(Register r);

	protected abstract boolean isSpecialRegister(String name);

	protected abstract SortedMap getSortedFlags();

	/** The FlagEntry list of the architecture. */
	protected abstract Collection getFlagEntries();

	// ---- mnemonics ----

	public String getMnemonic(AsmLine line) {
		return normalizeMnemonic(line.mnemonic);
	}

	/**
	 * The condition code of a conditional mnemonic: what follows its base command, "nz" for
	 * "jnz" and "ne" for "bne.w"; "" for a mnemonic without one.
	 */
	public String getOperandName(AsmLine line) {
		String base = getMnemonic(line);
		String m = line.mnemonic.toLowerCase().replaceAll("/[a-z0-9]+ ", "").replaceAll("^~", "").trim();
		m = m.replaceAll("^[bwlqed?][.]", "").replaceAll("[.][bwlsdxp]$", "");
		return m.startsWith(base) ? m.substring(base.length()) : "";
	}

	/** The condition code that follows prefix in the mnemonic: "eq" for "b.eq" and "b.". */
	public String resolveCondition(AsmLine line, String prefix) {
		String m = line.mnemonic.toLowerCase().trim();
		assert m.startsWith(prefix) : m;
		return m.substring(prefix.length());
	}

	public int getOperandSize(AsmLine line) {
		return operandSize(line);
	}

	// ---- operands ----

	/** The width of addresses, which a segment:offset pair is normalized to. */
	public OperandSize getOperandSize() {
		return mode;
	}

	public OperandSize getIntRegSize() {
		return defaultMode;
	}

	/** The full width of a general register, at which a call leaves destroyed registers. */
	public OperandSize getFloatRegSize() {
		return defaultMode;
	}

	public int getDefaultSize() {
		return defaultMode.getBytes();
	}

	public int getWordSize() {
		return getWordBits();
	}

	/** Stack slots are aligned to the width of a stack push. */
	public int getAlignment() {
		return getStackBits();
	}

	public boolean isRegister(String s) {
		return classifyOperand(s) == OperandType.Register;
	}

	public boolean isRegisterPair(String s) {
		return classifyOperand(s) == OperandType.RegisterPair;
	}

	public boolean isGlobal(String s) {
		return classifyOperand(s) == OperandType.Global;
	}

	public boolean isNumberInt(String s) {
		return classifyOperand(s) == OperandType.NumberInt;
	}

	public boolean isRegisterOperand(String s) {
		return isRegister(s);
	}

	public boolean isImmediate(String s) {
		return isNumberInt(s);
	}

	/** Whether name can stand for a register location in a signature. */
	public boolean isValid(String name) {
		return isRegister(name);
	}

	/**
	 * The expression an instruction reads or writes through the operand text s. A memory
	 * operand gives its address for LEA, a store target (MarkedNode) for WRITE and a load
	 * (LiftExpr) otherwise.
	 */
	public Expression2 createOperand(String s, AccessMode accessMode, int size) {
		switch (classifyOperand(s)) {
		case Register:
			return createRegister2(s, size);
		case RegisterPair:
			return createSegmentPair(s, size);
		case Global:
			return createGlobalExpression(s, size, accessMode, NumberType.INT);
		case NumberInt:
			return createImmediate(s, size);
		default:
			return memoryAccess(s, accessMode, size);
		}
	}

	private Expression2 memoryAccess(String s, AccessMode accessMode, int size) {
		if (accessMode == AccessMode.LEA) {
			return createComplex2(s, accessMode, size, NumberType.INT);
		}
		Expression2 address = createComplex2(s, accessMode, mode.getBytes(), NumberType.INT);
		Expression2 access;
		if (accessMode == AccessMode.WRITE) {
			access = new MarkedNode(Collections.singletonList(address));
		} else {
			access = new LiftExpr(address);
		}
		access.setPrimitiveSize(size);
		return access;
	}

	public Expression2 accessOperand(String s, AccessMode accessMode, int size) {
		return createOperand(s, accessMode, size);
	}

	/** A register keeps its own size, a memory operand is taken at the address width. */
	public Expression2 createUnsizedOperand(String s, AccessMode accessMode) {
		if (isRegister(s)) {
			return createRegister2(s, -1);
		}
		return createOperand(s, accessMode, mode.getBytes());
	}

	/**
	 * The address of a global: the symbol or the number it names. accessMode and nt say how the
	 * instruction uses it, for subclasses that keep track.
	 */
	protected Expression2 createGlobalExpression(String s, int size, AccessMode accessMode, NumberType nt) {
		return createGlobal2(s, size);
	}

	/** The register an operand names, at its own size. */
	public Register parseRegisterOperand(String s) {
		return register(s);
	}

	public Expression2 parseOperand(String s, AccessMode accessMode, int size) {
		return createOperand(s, accessMode, size);
	}

	public Expression2 parseOperand(String s, AccessMode accessMode) {
		return createUnsizedOperand(s, accessMode);
	}

	/** An immediate at the size of like, such as an offset added to a base register. */
	public IntConstant parseOperand(String s, Expression2 like) {
		return createImmediate(s, like.size.getSize());
	}

	/** The operand as a value of kind nt, size bytes wide; size -1 takes the address width. */
	public Expression2 parseOperand(String s, int size, AccessMode accessMode, NumberType nt) {
		if (size == -1) {
			size = mode.getBytes();
		}
		if (isGlobal(s)) {
			return createGlobalExpression(s, size, accessMode, nt);
		}
		return createOperand(s, accessMode, size);
	}

	public Expression2 parseSized(String s, AccessMode accessMode, int size, NumberType nt) {
		return parseOperand(s, size, accessMode, nt);
	}

	/** A known register, or a temporary of that name and size. */
	public Register createRegister(String name, int size) {
		if (isRegister(name)) {
			return createRegister2(name, size);
		}
		Register r = new Register(name);
		r.setPrimitiveSize(size);
		return r;
	}

	public Register registerFor(String name, int size) {
		return createRegister2(name, size);
	}

	public Register registerFor(Parameter parameter, @Nullable NumberType kind) {
		return parameterOperand(parameter, kind);
	}

	public Register register(String name) {
		return createRegister2(name, -1);
	}

	public Register registerOperand(String name, int size) {
		return createRegister2(name, size);
	}

	/**
	 * The register an operand names for a value of that size; the register's own type says
	 * whether it holds an integer or a float, kind only tells what the caller expects.
	 */
	public Register bindRegister(String name, AccessMode accessMode, int size, NumberType kind) {
		return createRegister2(name, size);
	}

	/** The register a signature parameter or result lives in. */
	public Register parameterOperand(Parameter parameter, @Nullable NumberType kind) {
		if (kind == null) {
			kind = parameter.getType() instanceof FloatType ? NumberType.FLOAT : NumberType.INT;
		}
		return bindRegister(parameter.getLocation().getRegisterName(), AccessMode.UNSPECIFIED,
				parameter.getType().sizeOf(null), kind);
	}

	public Register resultOperand(ReturnRegister role, int size) {
		return createRegister2(formatOperand(role, size), size);
	}

	/** Name and size of the register a call result lands in, as resultOperand(CALL_RESULT, 4). */
	public String resultName() {
		return formatOperand(ReturnRegister.CALL_RESULT, resultSize());
	}

	public int resultSize() {
		return 4;
	}

	public String registerNameOfSize(int size) {
		return registerNameForSize(size);
	}

	/** The accumulator at the default size, where a call of unknown type leaves its result. */
	public String getBaseName() {
		return registerNameForSize(getDefaultSize());
	}

	public int sizeOfRegister(String name) {
		return getRegisterSize(name);
	}

	/** The size in bytes of the register named, the width of a parameter guessed in it. */
	public int indexOf(String name) {
		return getRegisterSize(name);
	}

	/** The names of the registers, in the order the set gives them. */
	public List toNames(Set registers) {
		List names = new ArrayList();
		for (Register r : (Set<Register>) registers) {
			names.add(registerNameOf(r));
		}
		return names;
	}

	/** The view of r that is size bytes wide. */
	public Register byteSlice(Register r, int size) {
		return resizeRegister(r, size);
	}

	/** A register with a byte view keeps its narrower views in step when written. */
	public boolean isSplitRegister(Register r) {
		return registerForType(r, RegisterType.Reg_1) != null;
	}

	public boolean isFullWidth(Register r) {
		return !isSplitRegister(r);
	}

	// ---- flags and condition codes ----

	protected void initConditionCodes() {
		conditionCodes.clear();
		for (OpDescriptor d : (Collection<OpDescriptor>) createConditions()) {
			conditionCodes.put(d.name, d);
		}
	}

	@Nullable
	public OpDescriptor getConditionCode(String name) {
		return (OpDescriptor) conditionCodes.get(name);
	}

	public Set getFlagSet() {
		return conditionCodes.keySet();
	}

	public Collection getFlagNames() {
		return getFlagEntries();
	}

	public boolean isKnownFlag(String name) {
		for (FlagEntry e : (Collection<FlagEntry>) getFlagEntries()) {
			if (e.flagName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The one-bit register of flag name, eflags_zf for z. */
	public Register createFlag(String name) {
		Register r = new Register(getFlagPrefix() + "_" + name + "f");
		r.setBitSize();
		return r;
	}

	/** The shadow copy that keeps flag name across a block, or the flag register itself. */
	public Register flagOperand(String name, boolean shadowCopy) {
		Register flag = createFlag(name);
		if (!shadowCopy) {
			return flag;
		}
		Register shadow = new Register(flag.getName() + "_shadow");
		shadow.setBitSize();
		return shadow;
	}

	/** A register that already exists under that name, at its own size. */
	public Register getFlagRegister(String name) {
		return createRegister2(name, -1);
	}

	/**
	 * The register value that every function starts with, as the flag table gives it: the first
	 * flag whose state on entry is fixed (for x86 the direction flag is clear). An architecture
	 * whose flags all start undefined gives a filter that includes no function.
	 */
	public AddressFilter getContext() {
		List all = Collections.singletonList(CodeAddress.UNKNOWN);
		FlagEntry first = null;
		for (FlagEntry e : (Collection<FlagEntry>) getFlagEntries()) {
			if (e.state != FlagState.Undefined) {
				return new AddressFilter("flag state on entry", createFlag(e.flagName).getName(),
						e.state == FlagState.Set ? 1 : 0, false, all, Collections.emptyList());
			}
			if (first == null) {
				first = e;
			}
		}
		return new AddressFilter("no flag state on entry", createFlag(first.flagName).getName(), 0, false,
				Collections.emptyList(), all);
	}

	/**
	 * Position of a flag register among the architecture's flags (eflags_zf or z), -1 for any
	 * other name.
	 */
	protected FlagRef flagOf(String name) {
		int i = 0;
		for (FlagEntry e : (Collection<FlagEntry>) getFlagEntries()) {
			if (e.flagName.equals(name) || createFlag(e.flagName).getName().equals(name)) {
				return new FlagRef(i);
			}
			i++;
		}
		return new FlagRef(-1);
	}

	protected static final class FlagRef {
		private final int index;

		FlagRef(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}
}
