package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AArch64 assembly syntax that Arm64Disassembler writes, in lower case: the general registers
 * x0-x30 with their 4-byte views w0-w30, sp and wsp, the zero registers xzr and wzr, the internal
 * registers that the rewriters and the translator write (ixzr and iwzr take discarded results,
 * i_tmp_x and i_tmp_w are scratch), and the SIMD&FP registers. A SIMD&FP register is 16 bytes that
 * are seen as lanes: q0, d0, s0, h0 and b0 at offset 0, "v0.s[1]" for an element higher up (the
 * register v0_s1), and "v0.4s" for a whole arrangement. Immediates are "#0x1f" or "#-8", places
 * in the image "0x4000(loc)", memory operands "[x0]" or "[x0,#8]". The flags are n, z, c and v.
 */
public class RegisterFile extends OperandParser {

	private static final Pattern GENERAL = Pattern.compile("^([xw])([0-9]|[12][0-9]|30)$");
	private static final Pattern SCALAR = Pattern.compile("^([bhsdq])([0-9]|[12][0-9]|3[01])$");
	private static final Pattern ELEMENT = Pattern.compile("^v([0-9]|[12][0-9]|3[01])(?:\\.([bhsd])\\[([0-9]|1[0-5])\\]|_([bhsd])([0-9]|1[0-5]))$");
	private static final Pattern ARRANGEMENT = Pattern.compile("^v([0-9]|[12][0-9]|3[01])\\.(8b|16b|4h|8h|2s|4s|1d|2d)$");
	private static final Pattern GLOBAL = Pattern.compile("^0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)$");
	private static final Pattern NUMBER = Pattern.compile("^#?(-?0x[0-9a-f]+|-?[0-9]+)$");
	/** The constant of fmov, such as "#1.0" or "#-0.125". */
	private static final Pattern FLOAT = Pattern.compile("^#(-?[0-9]+\\.[0-9]+)$");
	private static final Pattern MEMORY = Pattern.compile("^\\[([a-z0-9_]+)(, *(#?-?(0x[0-9a-f]+|[0-9]+)))?\\]$");
	/** Lane widths in bytes, and the letter that names a lane of that width. */
	private static final int[] WIDTHS = {1, 2, 4, 8, 16};
	private static final String LETTERS = "bhsdq";
	/** The 4-byte and 8-byte names of the registers other than x0-x30. */
	private static final List NARROW_NAMES = Arrays.asList("wsp", "wzr", "iwzr", "i_tmp_w");
	private static final List WIDE_NAMES = Arrays.asList("sp", "xzr", "ixzr", "i_tmp_x");

	public RegisterFile() {
		super(OperandSize.Quad, OperandSize.Quad);
		initConditionCodes();
	}

	private List buildFlagMap() {
		return Arrays.asList(
				new FlagEntry("n", true, true, FlagState.Undefined),
				new FlagEntry("z", true, true, FlagState.Undefined),
				new FlagEntry("c", true, true, FlagState.Undefined),
				new FlagEntry("v", true, true, FlagState.Undefined));
	}

	/**
	 * The AArch64 condition codes. Each reads the flags named in its symbol characters; the second
	 * of a pair is the negation of the first. C is set when a subtraction does not borrow, so cs
	 * is unsigned greater or equal. vs and vc ignore the compared operands.
	 */
	@Override
	protected Collection createConditions() {
		List conditions = new ArrayList();
		conditions.add(new OpDescriptor("eq", "==", SignMode.noSign, "z", createFlag("z")));
		conditions.add(new OpDescriptor("ne", "!=", SignMode.noSign, "z", not(createFlag("z")), "eq"));
		conditions.add(new OpDescriptor("cs", "u>=", SignMode.unsigned, "c", createFlag("c")));
		conditions.add(new OpDescriptor("cc", "u<", SignMode.unsigned, "c", not(createFlag("c")), "cs"));
		conditions.add(new OpDescriptor("mi", "s<", SignMode.signed, "n", createFlag("n")));
		conditions.add(new OpDescriptor("pl", "s>=", SignMode.signed, "n", not(createFlag("n")), "mi"));
		LogicalAnd higher = new LogicalAnd(createFlag("c"), not(createFlag("z")));
		higher.setBitSize();
		conditions.add(new OpDescriptor("hi", "u>", SignMode.unsigned, "cz", higher));
		conditions.add(new OpDescriptor("ls", "u<=", SignMode.unsigned, "cz", not(higher), "hi"));
		// Signed greater or equal holds when n equals v.
		LogicalAnd bothSet = new LogicalAnd(createFlag("n"), createFlag("v"));
		bothSet.setBitSize();
		LogicalAnd bothClear = new LogicalAnd(not(createFlag("n")), not(createFlag("v")));
		bothClear.setBitSize();
		LogicalOr greaterEqual = new LogicalOr(bothSet, bothClear);
		greaterEqual.setBitSize();
		conditions.add(new OpDescriptor("ge", "s>=", SignMode.signed, "nv", greaterEqual));
		conditions.add(new OpDescriptor("lt", "s<", SignMode.signed, "nv", not(greaterEqual), "ge"));
		LogicalAnd greater = new LogicalAnd(not(createFlag("z")), greaterEqual);
		greater.setBitSize();
		conditions.add(new OpDescriptor("gt", "s>", SignMode.signed, "nvz", greater));
		conditions.add(new OpDescriptor("le", "s<=", SignMode.signed, "nvz", not(greater), "gt"));
		conditions.add(new OpDescriptor("vs", "overflowSet", SignMode.unknown, "v", createFlag("v")) {
			@Override
			public Expression2 apply(Expression2 left, Expression2 right) {
				return createFlag("v");
			}
		});
		conditions.add(new OpDescriptor("vc", "overflowClear", SignMode.unknown, "v", not(createFlag("v")), "vs") {
			@Override
			public Expression2 apply(Expression2 left, Expression2 right) {
				return not(createFlag("v"));
			}
		});
		return conditions;
	}

	private static Expression2 not(Expression2 flag) {
		LogicalNot result = new LogicalNot(flag);
		result.setBitSize();
		return result;
	}

	/**
	 * Lower case without the "~" mark; every conditional branch "b.eq", "b.ne", ... is "b.cond", and
	 * the "jmp" that the disassembler puts at the end of a code section is "b".
	 */
	@Override
	protected String normalizeMnemonic(String mnemonic) {
		String m = mnemonic.toLowerCase().trim().replaceAll("^~", "");
		if (m.matches("^b\\.[a-z]{2}$")) {
			return "b.cond";
		}
		if (m.equals("jmp")) {
			return "b";
		}
		return m;
	}

	/** The width of the first operand when it is a register, else that of a general register. */
	@Override
	protected int operandSize(AsmLine line) {
		if (line.operands.length > 0 && isKnownRegister(line.operands[0])) {
			return getRegisterSize(line.operands[0]);
		}
		return getDefaultSize();
	}

	/**
	 * "#0x1f", "#-8" or "#16" as a constant of size bytes. The float constant of fmov ("#1.0") is
	 * its IEEE bits at size 4 or 8, typed as a float of that size.
	 */
	@Override
	public IntConstant createImmediate(String s, int size) {
		Matcher floating = FLOAT.matcher(s);
		if (floating.matches()) {
			double value = Double.parseDouble(floating.group(1));
			long bits;
			if (size == 4) {
				bits = Float.floatToRawIntBits((float) value) & 0xffffffffL;
			} else if (size == 8) {
				bits = Double.doubleToRawLongBits(value);
			} else {
				throw new RuntimeException("No float constant of " + size + " bytes: " + s);
			}
			IntConstant result = new IntConstant(BitVector.ofWidthLong(size, bits));
			result.setFloatSize(size);
			return result;
		}
		Matcher number = NUMBER.matcher(s);
		if (!number.matches()) {
			throw new RuntimeException("Not an immediate '" + s + "'");
		}
		String text = number.group(1);
		boolean negative = text.startsWith("-");
		if (negative) {
			text = text.substring(1);
		}
		long value = text.startsWith("0x") ? Long.parseUnsignedLong(text.substring(2), 16) : Long.parseLong(text);
		return createConstant(negative ? -value : value, size);
	}

	@Override
	public FloatConstant createTarget(String target, int size) {
		throw new UnsupportedOperationException("no float operand form: " + target);
	}

	@Override
	protected Expression2 createSegmentPair(String s, int size) {
		throw new UnsupportedOperationException("AArch64 has no register pairs: " + s);
	}

	/** "0x4000(loc)": the address of a place in the image. */
	@Override
	protected WrappedValue createGlobal2(String s, int size) {
		WrappedValue result = new WrappedValue(AddressFactory.parse(s.replace("(loc)", "")));
		if (size > 0) {
			result.setPrimitiveSize(size);
		}
		return result;
	}

	@Override
	protected OperandType classifyOperand(String s) {
		if (isKnownRegister(s)) {
			return OperandType.Register;
		}
		if (GLOBAL.matcher(s).matches()) {
			return OperandType.Global;
		}
		if (s.startsWith("#") && (NUMBER.matcher(s).matches() || FLOAT.matcher(s).matches())) {
			return OperandType.NumberInt;
		}
		return OperandType.Complex;
	}

	@Override
	protected List unsupportedOperands(String s) {
		throw new UnsupportedOperationException(s);
	}

	@Override
	public int getRegisterSize(String regName) {
		Matcher general = GENERAL.matcher(regName);
		if (general.matches()) {
			return general.group(1).equals("x") ? 8 : 4;
		}
		if (WIDE_NAMES.contains(regName)) {
			return 8;
		}
		if (NARROW_NAMES.contains(regName)) {
			return 4;
		}
		return laneFor(regName).index;
	}

	@Override
	public boolean isStackPointer(Expression2 reg) {
		return reg instanceof Register && "sp".equals(((Register) reg).getBaseName());
	}

	@Override
	protected String getFlagPrefix() {
		return "nzcv";
	}

	@Override
	public int getAddressBits() {
		return 8;
	}

	@Override
	public int getStackBits() {
		return 8;
	}

	@Override
	public int getWordBits() {
		return 8;
	}

	@Override
	public boolean acceptsRegister(Register reg) {
		return true;
	}

	@Override
	public boolean isKnownRegister(String regName) {
		return GENERAL.matcher(regName).matches() || WIDE_NAMES.contains(regName) || NARROW_NAMES.contains(regName)
				|| SCALAR.matcher(regName).matches() || ELEMENT.matcher(regName).matches()
				|| ARRANGEMENT.matcher(regName).matches();
	}

	@Override
	public Expression2 parseRegister(String s) {
		return createRegister2(s, -1);
	}

	/** The names in their natural order. */
	@Override
	public List sortRegisters(Set regs) {
		Set names = new TreeSet();
		for (Register r : (Set<Register>) regs) {
			names.add(registerNameOf(r));
		}
		return new ArrayList(names);
	}

	@Override
	public Expression2 parseOperand(String s, int size) {
		return createRegister2(s, size);
	}

	/**
	 * The register under its one name: "v0.s[0]" is s0, "v0.s[1]" is v0_s1 and "v0.4s" is q0.
	 * Size -1 takes the register's own size; any other size must be it.
	 */
	@Override
	public Register createRegister2(String name, int size) {
		if (!isKnownRegister(name)) {
			throw new RuntimeException("Unknown register '" + name + "'");
		}
		String canonical = name;
		if (SCALAR.matcher(name).matches() || ELEMENT.matcher(name).matches() || ARRANGEMENT.matcher(name).matches()) {
			canonical = laneFor(name).name;
		}
		int ownSize = getRegisterSize(canonical);
		if (size != -1 && size != ownSize) {
			throw new RuntimeException(String.format("createRegister('%s', given-size=%d, size-of-register=%d)", name, size, ownSize));
		}
		Register result = new Register(canonical);
		result.setPrimitiveSize(ownSize);
		return result;
	}

	/** PUBLIC_1 is the scratch register i_tmp_x or i_tmp_w; a call result lands in x0 or w0. */
	@Override
	public String formatOperand(ReturnRegister role, int size) {
		switch (role) {
		case PUBLIC_1:
			return size == 8 ? "i_tmp_x" : "i_tmp_w";
		case CALL_RESULT:
			return size == 8 ? "x0" : "w0";
		default:
			throw new UnsupportedOperationException("AArch64 has no " + role + " register");
		}
	}

	/**
	 * The view of the same register that is size bytes wide: w3 for x3 at 4, x3 for w3 at 8, wsp
	 * for sp; a SIMD&FP register gives its lane at offset 0, d0 for s0 at 8.
	 */
	@Override
	public Register resizeRegister(Register r, int size) {
		String name = registerNameOf(r);
		Matcher general = GENERAL.matcher(name);
		if (general.matches()) {
			return createRegister2((size == 8 ? "x" : "w") + general.group(2), size);
		}
		int wide = WIDE_NAMES.indexOf(name);
		int narrow = NARROW_NAMES.indexOf(name);
		if (wide != -1 || narrow != -1) {
			int i = wide != -1 ? wide : narrow;
			return createRegister2((String) (size == 8 ? WIDE_NAMES : NARROW_NAMES).get(i), size);
		}
		return createRegister2(laneName(laneFor(name).regIndex, size, 0), size);
	}

	/** No AArch64 register has the byte views of an x86 register. */
	@Override
	public Register registerForType(Register r, RegisterType type) {
		return null;
	}

	/** "[x0]" or "[x0,#8]": the base register plus the offset. */
	@Override
	protected Expression2 createComplex2(String s, AccessMode accessMode, int size, NumberType nt) {
		Matcher memory = MEMORY.matcher(s);
		if (!memory.matches()) {
			throw new RuntimeException("Unknown operand '" + s + "'");
		}
		Expression2 base = createRegister2(memory.group(1), 8);
		if (memory.group(3) == null) {
			return base;
		}
		Expression2 result = new SumOperation(base, createImmediate(memory.group(3), 8));
		result.setPrimitiveSize(8);
		return result;
	}

	@Override
	public boolean validateRegister(Register r) {
		return isKnownRegister(r.getBaseName());
	}

	@Override
	public String registerNameForSize(int size) {
		return size == 8 ? "x0" : "w0";
	}

	@Override
	public String registerNameOf(Register r) {
		return r.getBaseName();
	}

	@Override
	protected boolean isSpecialRegister(String name) {
		return false;
	}

	@Override
	protected SortedMap getSortedFlags() {
		SortedMap flags = new TreeMap();
		for (FlagEntry entry : (List<FlagEntry>) buildFlagMap()) {
			flags.put(flagOf(entry.flagName).getIndex(), entry.flagName);
		}
		return flags;
	}

	@Override
	protected Collection getFlagEntries() {
		return buildFlagMap();
	}

	// ---- the SIMD&FP registers as lanes ----

	/** "v0.4s", the form of an operand that names a whole vector. */
	public boolean isVectorReg(String s) {
		return ARRANGEMENT.matcher(s).matches();
	}

	/** An operand that names a SIMD&FP register, a lane of one or a whole vector. */
	public boolean isWideReg(String s) {
		return SCALAR.matcher(s).matches() || ELEMENT.matcher(s).matches() || ARRANGEMENT.matcher(s).matches();
	}

	/** "v1.8h" gives register 1 in 8 lanes of 2 bytes. */
	public BitLayout vectorLayout(String s) {
		Matcher m = ARRANGEMENT.matcher(s.trim());
		if (!m.matches()) {
			throw new RuntimeException("Not a vector '" + s + "'");
		}
		String arrangement = m.group(2);
		char letter = arrangement.charAt(arrangement.length() - 1);
		int count = Integer.parseInt(arrangement.substring(0, arrangement.length() - 1));
		return new BitLayout(Integer.parseInt(m.group(1)), WIDTHS[LETTERS.indexOf(letter)], count);
	}

	/** The layouts of a register list such as "{ v0.4s,v1.4s }", one per register. */
	public List<BitLayout> vectorLayouts(String s) {
		String list = s.trim();
		if (list.startsWith("{") && list.endsWith("}")) {
			list = list.substring(1, list.length() - 1);
		}
		List<BitLayout> result = new ArrayList<>();
		for (String part : list.split(",")) {
			result.add(vectorLayout(part));
		}
		return result;
	}

	/** Element j of the layout as a register: for "v0.4s", j 0 is s0 and j 1 is v0_s1. */
	public Register laneReg(BitLayout layout, int j) {
		return createRegister2(laneName(layout.index, layout.width, j * layout.width), -1);
	}

	/** The lane a register is; a general register gives a lane with regIndex -1. */
	public Lane laneOf(Register r) {
		String name = registerNameOf(r);
		if (!isWideReg(name)) {
			return new Lane(-1, r.size.getSize(), 0, name);
		}
		return laneFor(name);
	}

	/** Every lane of SIMD&FP register regIndex: 16 of 1 byte, 8 of 2, ... and the 16-byte one. */
	public List<Lane> lanesAt(int regIndex) {
		List<Lane> result = new ArrayList<>();
		for (int width : WIDTHS) {
			for (int offset = 0; offset < 16; offset += width) {
				result.add(lane(regIndex, width, offset));
			}
		}
		return result;
	}

	public List<Lane> lanesOf(Lane lane) {
		return lanesAt(lane.regIndex);
	}

	/** The lane twice as wide that holds this one as its lower or upper half. */
	public Lane partnerLane(Lane lane) {
		int width = 2 * lane.index;
		return lane(lane.regIndex, width, lane.offset - lane.offset % width);
	}

	/** The lower half of a lane. */
	public Lane pairLaneLow(Lane lane) {
		return lane(lane.regIndex, lane.index / 2, lane.offset);
	}

	/** The upper half of a lane. */
	public Lane pairLaneHigh(Lane lane) {
		return lane(lane.regIndex, lane.index / 2, lane.offset + lane.index / 2);
	}

	/**
	 * Int4 and Int8 for w and x registers, Sp4 and Sp8 for wsp and sp, Internal4 and Internal8 for
	 * the internal ones; null for any other register.
	 */
	public RegisterType regTypeOf(Register r) {
		String name = registerNameOf(r);
		Matcher general = GENERAL.matcher(name);
		if (general.matches()) {
			return general.group(1).equals("x") ? RegisterType.Int8 : RegisterType.Int4;
		}
		if ("sp".equals(name)) {
			return RegisterType.Sp8;
		}
		if ("wsp".equals(name)) {
			return RegisterType.Sp4;
		}
		if ("ixzr".equals(name) || "i_tmp_x".equals(name)) {
			return RegisterType.Internal8;
		}
		if ("iwzr".equals(name) || "i_tmp_w".equals(name)) {
			return RegisterType.Internal4;
		}
		return null;
	}

	/** The registers that hold a value at entry besides the general ones: every SIMD&FP lane. */
	public List<String> extraNames() {
		List<String> result = new ArrayList<>();
		for (int reg = 0; reg < 32; reg++) {
			for (Lane lane : lanesAt(reg)) {
				result.add(lane.name);
			}
		}
		return result;
	}

	private Lane lane(int regIndex, int width, int offset) {
		return new Lane(regIndex, width, offset, laneName(regIndex, width, offset));
	}

	/** "s0" for the lane at offset 0, "v0_s1" for the one 4 bytes higher. */
	private static String laneName(int regIndex, int width, int offset) {
		char letter = LETTERS.charAt(Arrays.binarySearch(WIDTHS, width));
		if (offset == 0) {
			return "" + letter + regIndex;
		}
		return "v" + regIndex + "_" + letter + offset / width;
	}

	/** The lane a SIMD&FP register name stands for; "v0.8b" is d0, "v0.16b" is q0. */
	private Lane laneFor(String name) {
		Matcher scalar = SCALAR.matcher(name);
		if (scalar.matches()) {
			return lane(Integer.parseInt(scalar.group(2)), WIDTHS[LETTERS.indexOf(scalar.group(1))], 0);
		}
		Matcher element = ELEMENT.matcher(name);
		if (element.matches()) {
			boolean written = element.group(2) != null;
			int width = WIDTHS[LETTERS.indexOf(element.group(written ? 2 : 4))];
			int offset = Integer.parseInt(element.group(written ? 3 : 5)) * width;
			if (offset + width > 16) {
				throw new RuntimeException("Unknown register '" + name + "'");
			}
			return lane(Integer.parseInt(element.group(1)), width, offset);
		}
		if (ARRANGEMENT.matcher(name).matches()) {
			BitLayout layout = vectorLayout(name);
			return lane(layout.index, layout.width * layout.count, 0);
		}
		throw new RuntimeException("Unknown register '" + name + "'");
	}
}
