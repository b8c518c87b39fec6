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
 * The 68000 assembly syntax that Motorola68kDecoder writes: data registers d0-d7 with byte (d0b),
 * word (d0w) and long (d0) views, address registers a0-a7 (a7 the stack pointer), the scratch
 * registers t0-t2 of the rewrite patterns, immediates "#$hex" or "#decimal", and memory operands
 * such as "(a0)", "$-8(a6)", "$4(a0,d0.w)" or "$1a2(loc)". The mnemonic carries the size as a
 * suffix (".b", ".w", ".l"); the condition codes are those of the ccr flags x, n, z, v and c.
 */
public class DefaultAnalyzer extends OperandParser {

	private static final String[] CONDITIONS = {"hi", "ls", "cc", "cs", "ne", "eq", "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le", "t", "f"};
	private static final List OTHER_REGISTERS = Arrays.asList("pc", "usp", "t0", "t1", "t2");

	private static final Pattern DATA_REGISTER = Pattern.compile("^d[0-7]([bw])?$");
	private static final Pattern ADDRESS_REGISTER = Pattern.compile("^a[0-7]$");
	private static final Pattern GLOBAL = Pattern.compile("^#\\$[0-9a-f]+(\\.[0-9]+)?\\(loc\\)$");
	private static final Pattern NUMBER = Pattern.compile("^#(\\$-?[0-9a-f]+|-?[0-9]+)$");
	/** Displacement, base register and optional index with its size: "$4(a0,d1.w)". */
	private static final Pattern MEMORY = Pattern.compile("^(\\$-?[0-9a-f]+)?\\(([a-z0-9]+)(,([ad][0-7])(\\.[wl])?)?\\)$");
	private static final Pattern ABSOLUTE = Pattern.compile("^\\$(-?[0-9a-f]+)(\\(loc\\))?$");

	public DefaultAnalyzer() {
		super(OperandSize.Long, OperandSize.Long);
		registerNamesArray = new String[] {"s", "db"};
		numberNames = new String[] {"b"};
		initConditionCodes();
	}

	protected List buildFlagMap() {
		return Arrays.asList(
				new FlagEntry("x", true, true, FlagState.Undefined),
				new FlagEntry("n", true, true, FlagState.Undefined),
				new FlagEntry("z", true, true, FlagState.Undefined),
				new FlagEntry("v", true, true, FlagState.Undefined),
				new FlagEntry("c", true, true, FlagState.Undefined));
	}

	/**
	 * The 68000 condition codes. Each reads the flags named in its symbol characters; the second
	 * of a pair is the negation of the first. vs and vc ignore the compared operands.
	 */
	@Override
	protected Collection createConditions() {
		List conditions = new ArrayList();
		conditions.add(new OpDescriptor("eq", "==", SignMode.noSign, "z", createFlag("z")));
		conditions.add(new OpDescriptor("ne", "!=", SignMode.noSign, "z", not(createFlag("z")), "eq"));
		// Signed less-than holds when n differs from v.
		LogicalOr less = new LogicalOr(new LogicalAnd(createFlag("n"), not(createFlag("v"))),
				new LogicalAnd(not(createFlag("n")), createFlag("v")));
		less.setBitSize();
		conditions.add(new OpDescriptor("lt", "s<", SignMode.signed, "nv", less));
		conditions.add(new OpDescriptor("ge", "s>=", SignMode.signed, "nv", not(less), "lt"));
		LogicalOr lessEqual = new LogicalOr(less, createFlag("z"));
		lessEqual.setBitSize();
		conditions.add(new OpDescriptor("le", "s<=", SignMode.signed, "nvz", lessEqual));
		conditions.add(new OpDescriptor("gt", "s>", SignMode.signed, "nvz", not(lessEqual), "le"));
		LogicalOr lowerSame = new LogicalOr(createFlag("c"), createFlag("z"));
		lowerSame.setBitSize();
		conditions.add(new OpDescriptor("ls", "u<=", SignMode.unsigned, "cz", lowerSame));
		conditions.add(new OpDescriptor("hi", "u>", SignMode.unsigned, "cz", not(lowerSame), "ls"));
		conditions.add(new OpDescriptor("cs", "u<", SignMode.unsigned, "c", createFlag("c")));
		conditions.add(new OpDescriptor("cc", "u>=", SignMode.unsigned, "c", not(createFlag("c")), "cs"));
		conditions.add(new OpDescriptor("mi", "s<", SignMode.signed, "n", createFlag("n")));
		conditions.add(new OpDescriptor("pl", "s>=", SignMode.signed, "n", not(createFlag("n")), "mi"));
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
	 * Lower case, without the "~" mark and the size suffix; the immediate, quick and address forms
	 * fold into their base command (addq, addi, adda give add), and the conditional commands into
	 * "b", "db" and "s".
	 */
	@Override
	protected String normalizeMnemonic(String mnemonic) {
		String m = mnemonic.toLowerCase().trim().replaceAll("^~", "");
		m = m.replaceAll("^[bwl][.]", "").replaceAll("[.][bwls]$", "");
		// The marker the disassembler puts after a section's last line does nothing itself.
		if (m.equals("codesectionendmarker")) {
			return "synnop";
		}
		if (m.matches("^(adda|addi|addq|suba|subi|subq|cmpa|cmpi|cmpm|andi|ori|eori|movea|moveq)$")) {
			return m.substring(0, m.length() - 1);
		}
		for (String cc : CONDITIONS) {
			if (m.equals("b" + cc)) {
				return "b";
			}
			if (m.equals("db" + cc)) {
				return "db";
			}
			if (m.equals("s" + cc)) {
				return "s";
			}
		}
		return m;
	}

	/** The size suffix gives the width; a mnemonic without one works on longs. */
	@Override
	protected int operandSize(AsmLine line) {
		String m = line.mnemonic.toLowerCase().trim();
		if (m.endsWith(".b") || m.startsWith("b.")) {
			return 1;
		}
		if (m.endsWith(".w") || m.startsWith("w.")) {
			return 2;
		}
		return 4;
	}

	/** "#$ff", "#$-1", "#16" or "#-2" as a constant of size bytes. */
	@Override
	public IntConstant createImmediate(String s, int size) {
		assert s.startsWith("#") : s;
		String text = s.substring(1);
		long value;
		if (text.startsWith("$")) {
			value = Long.parseLong(text.substring(1), 16);
		} else {
			value = Long.parseLong(text);
		}
		return createConstant(value, size);
	}

	@Override
	public FloatConstant createTarget(String target, int size) {
		throw new UnsupportedOperationException("the 68000 has no float registers: " + target);
	}

	@Override
	protected Expression2 createSegmentPair(String s, int size) {
		throw new UnsupportedOperationException("the 68000 has no register pairs: " + s);
	}

	/** "#$1a2(loc)": the address of a place in the image. */
	@Override
	protected WrappedValue createGlobal2(String s, int size) {
		String hex = s.substring(2).replace("(loc)", "");
		return new WrappedValue(AddressFactory.parse(hex));
	}

	@Override
	protected OperandType classifyOperand(String s) {
		if (isKnownRegister(s)) {
			return OperandType.Register;
		}
		if (GLOBAL.matcher(s).matches()) {
			return OperandType.Global;
		}
		if (NUMBER.matcher(s).matches()) {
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
		if (regName.matches("^d[0-7]b$") || "ccr".equals(regName)) {
			return 1;
		}
		if (regName.matches("^d[0-7]w$") || "sr".equals(regName)) {
			return 2;
		}
		if (isKnownRegister(regName)) {
			return 4;
		}
		throw new RuntimeException("Unknown register '" + regName + "'");
	}

	@Override
	public boolean isStackPointer(Expression2 reg) {
		return reg instanceof Register && "a7".equals(((Register) reg).getName());
	}

	@Override
	protected String getFlagPrefix() {
		return "ccr";
	}

	@Override
	public int getAddressBits() {
		return 4;
	}

	@Override
	public int getStackBits() {
		return 4;
	}

	@Override
	public int getWordBits() {
		return 4;
	}

	@Override
	public boolean acceptsRegister(Register reg) {
		return true;
	}

	@Override
	public boolean isKnownRegister(String regName) {
		return DATA_REGISTER.matcher(regName).matches() || ADDRESS_REGISTER.matcher(regName).matches()
				|| OTHER_REGISTERS.contains(regName) || "sr".equals(regName) || "ccr".equals(regName);
	}

	@Override
	public Expression2 parseRegister(String s) {
		return createRegister2(s, -1);
	}

	/** Data registers first, then the address registers below the stack pointer. */
	@Override
	public List sortRegisters(Set regs) {
		Set names = new TreeSet();
		for (Register r : (Set<Register>) regs) {
			names.add(registerNameOf(r));
		}
		names.remove("a7");
		List result = new ArrayList();
		for (String prefix : new String[] {"d", "a"}) {
			for (String name : (Set<String>) names) {
				if (name.startsWith(prefix)) {
					result.add(name);
				}
			}
		}
		for (String name : (Set<String>) names) {
			if (!result.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * An immediate, such as the "#8" that MoveRlvsPass reads from rlvs, is a constant; any other
	 * text names a register.
	 */
	@Override
	public Expression2 parseOperand(String s, int size) {
		if (s.startsWith("#")) {
			return createImmediate(s, size);
		}
		return createRegister2(s, size);
	}

	/**
	 * A data register is taken at the view of the given size; any other register only at its
	 * own size. Size -1 takes the register's own size.
	 */
	@Override
	public Register createRegister2(String name, int size) {
		if (!isKnownRegister(name)) {
			throw new RuntimeException("Unknown register '" + name + "'");
		}
		String viewName = name;
		if (DATA_REGISTER.matcher(name).matches() && size != -1) {
			viewName = dataView(registerName(name), size);
		}
		int ownSize = getRegisterSize(viewName);
		if (size != -1 && size != ownSize) {
			throw new RuntimeException(String.format("createRegister('%s', given-size=%d, size-of-register=%d)", name, size, ownSize));
		}
		Register result = new Register(viewName);
		result.setPrimitiveSize(ownSize);
		return result;
	}

	private static String dataView(String base, int size) {
		if (size == 1) {
			return base + "b";
		}
		if (size == 2) {
			return base + "w";
		}
		return base;
	}

	/** The name without a view letter: d0 for d0w. */
	private static String registerName(String name) {
		if (name.matches("^d[0-7][bw]$")) {
			return name.substring(0, 2);
		}
		return name;
	}

	@Override
	public String formatOperand(ReturnRegister role, int size) {
		switch (role) {
		case PUBLIC_1:
			return "t0";
		case PUBLIC_2:
			return "t1";
		case PUBLIC_3:
			return "t2";
		case CALL_RESULT:
			return "d0";
		default:
			throw new UnsupportedOperationException("the 68000 has no " + role + " register");
		}
	}

	@Override
	public Register resizeRegister(Register r, int size) {
		return createRegister2(registerNameOf(r), size);
	}

	/** Only the data registers have byte and word views. */
	@Override
	public Register registerForType(Register r, RegisterType type) {
		String name = registerNameOf(r);
		if (DATA_REGISTER.matcher(name).matches()) {
			if (type == RegisterType.Reg_1 || type == RegisterType.Reg_2 || type == RegisterType.Reg_4) {
				return createRegister2(name, type.getSize());
			}
			return null;
		}
		if (type == RegisterType.Reg_4 && isKnownRegister(name) && getRegisterSize(name) == 4) {
			return createRegister2(name, 4);
		}
		return null;
	}

	/**
	 * Only the long-only registers (address, scratch, pc, usp) are written whole; the data
	 * registers keep their views in step, and the translator's temporaries take any size.
	 */
	@Override
	public boolean isFullWidth(Register r) {
		String name = registerNameOf(r);
		return isKnownRegister(name) && !isSplitRegister(r) && getRegisterSize(name) == 4;
	}

	/**
	 * The address of a memory operand: displacement, base register and index register added up,
	 * a word index sign-extended; "$1a2(loc)" is a place in the image, "$4" an absolute address.
	 */
	@Override
	protected Expression2 createComplex2(String s, AccessMode accessMode, int size, NumberType nt) {
		Matcher absolute = ABSOLUTE.matcher(s);
		if (absolute.matches()) {
			Expression2 address;
			if (absolute.group(2) != null) {
				address = new WrappedValue(AddressFactory.parse(absolute.group(1)));
			} else {
				address = createConstant(Long.parseLong(absolute.group(1), 16), size);
			}
			address.setPrimitiveSize(size);
			return address;
		}
		Matcher memory = MEMORY.matcher(s);
		if (!memory.matches()) {
			throw new RuntimeException("Unknown operand '" + s + "'");
		}
		List parts = new ArrayList();
		// Temporaries such as aorig0 stand in the place of a base register.
		parts.add(createRegister(memory.group(2), size));
		if (memory.group(4) != null) {
			boolean word = ".w".equals(memory.group(5));
			Expression2 index;
			if (word && DATA_REGISTER.matcher(memory.group(4)).matches()) {
				index = createRegister2(memory.group(4), 2);
			} else if (word) {
				index = new TypeConversionExpr(createRegister2(memory.group(4), 4));
				index.setPrimitiveSize(2);
			} else {
				index = createRegister2(memory.group(4), 4);
			}
			if (word) {
				index.setSigned();
				index = new ResizeNode(index);
				index.setPrimitiveSize(size);
				index.setSigned();
			}
			parts.add(index);
		}
		if (memory.group(1) != null) {
			long displacement = Long.parseLong(memory.group(1).substring(1), 16);
			if (displacement != 0) {
				parts.add(createConstant(displacement, size));
			}
		}
		Expression2 result;
		if (parts.size() == 1) {
			result = (Expression2) parts.get(0);
		} else {
			result = new SumOperation(parts);
		}
		result.setPrimitiveSize(size);
		return result;
	}

	@Override
	public boolean validateRegister(Register r) {
		return isKnownRegister(r.getName());
	}

	@Override
	public String registerNameForSize(int size) {
		return "d0";
	}

	@Override
	public String registerNameOf(Register r) {
		return registerName(r.getBaseName());
	}

	@Override
	protected boolean isSpecialRegister(String name) {
		return "sr".equals(name) || "ccr".equals(name) || "usp".equals(name) || "pc".equals(name);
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

	// ---- what the rewrite patterns ask ----

	public boolean isKnown(String name) {
		return isKnownRegister(name);
	}

	public boolean isAddressRegister(String s) {
		return ADDRESS_REGISTER.matcher(s).matches();
	}

	/** The command without size and folding: "move" for "movea.l", "add" for "addq.l". */
	public String getBaseMnemonic(AsmLine line) {
		return getMnemonic(line);
	}

	/** The size letter of the line: b, w or l. */
	public char getSizeSuffix(AsmLine line) {
		int size = getOperandSize(line);
		return size == 1 ? 'b' : size == 2 ? 'w' : 'l';
	}

	/**
	 * The registers of a movem list in the order written: "d0-d2/a4" gives d0, d1, d2 and a4.
	 */
	public List parseRegisterList(String list) {
		List result = new ArrayList();
		for (String part : list.split("/")) {
			int dash = part.indexOf('-');
			if (dash == -1) {
				assert isKnownRegister(part) : part;
				result.add(part);
				continue;
			}
			String first = part.substring(0, dash);
			String last = part.substring(dash + 1);
			assert first.charAt(0) == last.charAt(0) : part;
			for (int i = first.charAt(1) - '0'; i <= last.charAt(1) - '0'; i++) {
				result.add("" + first.charAt(0) + i);
			}
		}
		return result;
	}
}
