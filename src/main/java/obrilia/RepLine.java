/*
 * Parses the text of a string instruction (cmps, ins, lods, movs, outs, scas, stos) into its kind,
 * element size, accumulator, address size, segment and the register names that emitted code uses.
 * The constructor does all the parsing once. The accessor methods then build operand strings from
 * these fields and from the owner's register table. Text that doesn't match yields a NONE line
 * whose fields are null, zero or -1; emitAdd throws for it, since its size is 0.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RepLine {

	private final AsmLine line;
	final RepKind kind;
	final int size;
	final String sizeNameLower;
	final String sizeName;
	final String accumulator;

	final boolean hasSegment;
	/**
	 * The source segment without its slash; "ds" when the line has no segment prefix.
	 */
	final String segment;

	final OperandSize addrSize;
	final String srcIndexReg, dstIndexReg, countReg;
	/**
	 * Width of the count register in bytes, equal to the address size; -1 for a NONE line.
	 */
	final int countRegSize;

	/**
	 * True when assertions are disabled for IntelMacroTable; the length check in the constructor
	 * runs only when they are enabled.
	 */
	private final static boolean assertionsOff = !IntelMacroTable.class.desiredAssertionStatus();
	final IntelMacroTable owner;

	// The names that the block emitters of IntelMacroTable read; a NONE line leaves them unset.
	/** The address size, which the count and index registers have. */
	OperandSize width;
	/** The element size in macro names: B, W, L or Q. */
	String suffix;
	/** The fill and search macros have no further variants. */
	final String variant = "";
	/** The accumulator of the element size. */
	String value;
	String srcReg;
	String dstReg;
	/** The element size in bytes. */
	int offset;

	RepLine(IntelMacroTable owner, AsmLine line) {
		this.owner = owner;
		this.line = line;
		String text = line.getText();
		// Only text with an /addr16, /addr32 or /addr64 word followed by a string instruction with
		// a b, w, d or q suffix is parsed.
		if (!text.matches("^.*/addr(16|32|64) (cmp|in|lod|mov|out|sca|sto)s[bwdq].*$")) {
			this.kind = RepKind.NONE;
			this.size = 0;
			this.sizeName = null;
			this.sizeNameLower = null;
			this.accumulator = null;
			this.segment = null;
			this.addrSize = null;
			this.hasSegment = false;
			this.srcIndexReg = null;
			this.dstIndexReg = null;
			this.countReg = null;
			this.countRegSize = -1;
			return;
		}
		// The last two words are the address size and the instruction, and anything before them is
		// a prefix; "/es /rep /addr32 movsd" gives prefixes [/es, /rep], "/addr32" and "movsd",
		// hence size 4, eax and MULTI_COPY.
		String[] words = text.split(" ");
		if (!assertionsOff && words.length < 2)
			throw new AssertionError();
		String addrSize = words[words.length - 2];
		String instr = words[words.length - 1];
		@SuppressWarnings("unchecked")
		List<String> prefixes = new ArrayList(Arrays.asList(words).subList(0, words.length - 2));
		if (instr.endsWith("sb")) {
			this.size = 1;
			this.accumulator = "al";
		} else if (instr.endsWith("sw")) {
			this.size = 2;
			this.accumulator = "ax";
		} else if (instr.endsWith("sd")) {
			this.size = 4;
			this.accumulator = "eax";
		} else if (instr.endsWith("sq")) {
			this.size = 8;
			this.accumulator = "rax";
		} else {
			throw new RuntimeException("Unknown rep line: " + line);
		}
		this.sizeName = AbstractCallEmitter.suffixOf(size);
		this.sizeNameLower = sizeName.toLowerCase();
		switch (addrSize) {
		case "/addr16":
			this.addrSize = OperandSize.Word;
			break;
		case "/addr32":
			this.addrSize = OperandSize.Long;
			break;
		case "/addr64":
			this.addrSize = OperandSize.Quad;
			break;
		default:
			throw new RuntimeException("Unknown address size " + addrSize);
		}
		// The count register and the index registers follow the instruction's address size.
		this.countRegSize = this.addrSize.getBytes();
		this.srcIndexReg = owner.registers.getRegister("si", this.addrSize);
		this.dstIndexReg = owner.registers.getRegister("di", this.addrSize);
		this.countReg = owner.registers.getRegister("cx", countRegSize);
		String segmentWithS = null;
		String repString = null;
		// Prefixes are accepted only in the order segment, then repeat; any prefix left over
		// throws.
		if (prefixes.size() > 0 && prefixes.get(0).matches("^/[cdefgs]s$"))
			segmentWithS = prefixes.remove(0);
		if (prefixes.size() > 0 && prefixes.get(0).matches("^/(rep|repe|repne)$"))
			repString = prefixes.remove(0);
		if (!prefixes.isEmpty())
			throw new RuntimeException("Bad line since there are strange prefixes " + prefixes + ". Line=" + line);
		this.hasSegment = segmentWithS != null;
		if (hasSegment)
			this.segment = segmentWithS.substring(1);
		else
			this.segment = "ds";
		// Drops the trailing "s" and size letter, so "movsd" becomes "mov".
		instr = instr.substring(0, instr.length() - 2);
		boolean singleOp, repeat;
		singleOp = repString == null;
		// repeat is true for /rep and /repe and false for /repne; only cmps and scas consult it,
		// to choose between their two repeated kinds.
		repeat = "/repe".equals(repString) || "/rep".equals(repString);
		if ("in".equals(instr)) {
			kind = singleOp ? RepKind.SINGLE_IN : RepKind.MULTI_IN;
		} else if ("out".equals(instr)) {
			kind = singleOp ? RepKind.SINGLE_OUT : RepKind.MULTI_OUT;
		} else if ("mov".equals(instr)) {
			kind = singleOp ? RepKind.SINGLE_COPY : RepKind.MULTI_COPY;
		} else if ("sto".equals(instr)) {
			kind = singleOp ? RepKind.SINGLE_FILL : RepKind.MULTI_FILL;
		} else if ("lod".equals(instr)) {
			kind = singleOp ? RepKind.SINGLE_LOAD : RepKind.MULTI_LOAD;
		} else if ("cmp".equals(instr)) {
			if (singleOp) {
				kind = RepKind.SINGLE_CMP;
			} else {
				kind = repeat ? RepKind.MULTI_CMP_EQUAL : RepKind.MULTI_CMP_UNEQUAL;
			}
		} else if ("sca".equals(instr)) {
			if (singleOp) {
				kind = RepKind.SINGLE_SCAN;
			} else {
				kind = repeat ? RepKind.MULTI_SCAN_COUNT : RepKind.MULTI_SCAN_FIND;
			}
		} else {
			throw new RuntimeException("Bad line " + line + " " + StringUtil2.quote(instr));
		}
		width = this.addrSize;
		suffix = sizeName;
		value = accumulator;
		srcReg = srcIndexReg;
		dstReg = dstIndexReg;
		offset = size;
	}

	/** Scales the given register by the element size by adding it to itself */
	public void emitAdd(PreparedLines lines, String reg) {
		// Each self-add doubles the register, so 1, 2 or 3 adds multiply by 2, 4 or 8; for 3
		// elements of 4 bytes the value goes 3, 6, 12. Any other size, including the 0 of a NONE
		// line, throws.
		if (size == 1) {
			// single bytes need no scaling
		} else if (size == 2) {
			lines.addLines("~add " + reg + "," + reg);
		} else if (size == 4) {
			lines.addLines("~add " + reg + "," + reg,
					"~add " + reg + "," + reg);
		} else if (size == 8) {
			lines.addLines("~add " + reg + "," + reg,
					"~add " + reg + "," + reg,
					"~add " + reg + "," + reg);
		} else {
			throw new RuntimeException();
		}
	}

	/** Turns the element count in reg into a byte count. */
	void loadCount(PreparedLines lines, String reg) {
		emitAdd(lines, reg);
	}

	String srcAddress() {
		return srcOperand();
	}

	String dstAddress() {
		return dstOperand();
	}

	String srcPtr() {
		return srcReg();
	}

	String dstPtr() {
		return dstReg();
	}

	public String srcReg() {
		return srcIndexReg;
	}

	public String dstReg() {
		return dstIndexReg;
	}

	public String srcOperand() {
		// The segment override applies only to the source; with no prefix and /addr32 this gives
		// "ds:" followed by the bracketed 32-bit source index.
		return segment + ":[" + srcReg() + "]";
	}

	public String dstOperand() {
		// The destination always uses es, whatever segment prefix the line had.
		return "es:[" + dstReg() + "]";
	}

	public String countOperand() {
		// The PUBLIC_1 register at the address width, which the single-step rewriters use as the
		// stride register.
		return owner.registers.getRegister(ReturnRegister.PUBLIC_1, addrSize.getBytes());
	}

	public String sizeOperand() {
		// The PUBLIC_2 register at the element size, which holds the value transferred by ins and
		// outs.
		return owner.registers.getRegister(ReturnRegister.PUBLIC_2, size);
	}

}
