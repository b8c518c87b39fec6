/*
 * Decodes 68k instructions from an image into AsmLine text, using pos as a byte cursor that each
 * read helper advances by 2 or 4. The overridden hooks supply bit extraction, operand sizes and
 * operand text to the superclass, and lookup calls the inherited decodeInstruction. Absolute and
 * immediate operands are checked against the access map; when an entry matches, it is marked and
 * the operand gets "(loc)". lookup then resets branches whose local target address is odd to
 * "unknown" and packs up to two operands into an AsmLine.
 */
package obrilia;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Decodes Motorola 68k code.
 */
public class Motorola68kDecoder extends OperandDecoder {
	private final static Log log= Log.get(Motorola68kDecoder.class);
	
	/**
	 * The index is the 4-bit condition field, so codes 0 and 1 are the always-true and
	 * always-false conditions.
	 */
	private final static String[] conditionCodes= {"t", "f",  "hi", "ls", "cc", "cs", 
    	"ne", "eq", "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le"};
	/**
	 * Branch mnemonics whose target is operand1. This set is checked by lookup.
	 */
	private final static Set branchOps= buildBranchMnemonics();
	private final static Set dataBranchOps= buildDataBranchMnemonics();
	private final static Pattern localLabelPattern= Pattern.compile("\\$[0-9a-f]+(\\.[0-9]+)?\\(loc\\)");
	
	/**
	 * 7 fixed mnemonics plus 16 conditions times 2 size forms, giving 39 entries.
	 */
	private static Set buildBranchMnemonics() {
		Set br=new HashSet<>();
		br.add("bra.s");
		br.add("bra.w");
		br.add("bsr.s");
		br.add("bsr.w");
		br.add("jsr.s");
		br.add("jsr.w");
		br.add("jmp");
		for(String s: conditionCodes) {
			br.add("b"+s+".s");
			br.add("b"+s+".w");
		}
		return br;
	}
	
	/**
	 * DBcc forms, 32 entries in all; their branch target is operand2.
	 */
	private static Set buildDataBranchMnemonics() {
        Set br=new HashSet<>();
        for(String s: conditionCodes) {
            br.add("db"+s+".s");
            br.add("db"+s+".w");
        }
        return br;
    }

	/**
	 * Byte offset of the next word to read; every extension-word read advances it.
	 */
	private int pos;	

	public Motorola68kDecoder(Image image, SortedMap whenExecutedMap) {
		super(image, whenExecutedMap);
	}

	@Override
	protected int getPosition() {
		return pos;
	}

	@Override
	protected void setPosition(int position) {
		pos= position;
	}
	
	@Override
	protected int readNextWord() {
		return readWord();
	}

	/**
	 * Reads 16 bits and advances by 2, so repeated calls consume extension words in order.
	 */
	private int readWord() {
		int q=image.readWord(pos);
		pos+= 2;
		return q;
	}

	/**
	 * Sign-extends the word; for example 0xFFFE gives -2.
	 */
	private int readSignedWord() {
		return extractSignedBits(readWord(), 0, 16);	
	}

	private int readLong() {
		int q=image.readLong(pos);
		pos+= 4;
		return q;	
	}

	/**
	 * Sizes other than 1, 2 or 4 throw.
	 */
	@Override
	protected char sizeSuffix(int operandSize) {
		if(operandSize==1)
			return 'b';
		if(operandSize==2)
			return 'w';
		if(operandSize==4)
			return 'l';
		throw new RuntimeException();
	}
	
	/**
	 * Copies bits pos..pos+bits-1 into the low bits one at a time. For example, value 0b101100
	 * with pos 2 and bits 3 takes bits 2, 3 and 4 (1, 1, 0), giving 3.
	 */
	@Override
	protected int extractBits(int value, int pos, int bits) {
		int q= 0;
		int shiftMask= 1 << pos;
		int valueBit= 1;
		for(int i= 0; i < bits; i++) {
			if ((value & shiftMask)==shiftMask) {
				q |= valueBit;
			}
			shiftMask *= 2;
			valueBit *= 2;
		}
		return q;
	}
	
	@Override
	protected int extractSignedBits(int value, int pos, int bits) {
		// This is two's complement over the field width. For example, 8 bits holding 240 is at
		// least the half value of 128, so the result is 240 - 256 = -16.
		int q= extractBits(value, pos, bits);
		assert q >= 0;
		int range= 1 << bits;
		int half= range / 2;
		if (q < half) {
			return q;
		}
		return q - range;
	}
	
	/**
	 * Maps a 2-bit size field to 1, 2 or 4 bytes and a 1-bit size field to 2 or 4 bytes.
	 * Returns -1 for any other value.
	 */
	@Override
	protected int operandSize(int opcode, int pos, int bits) {
		// For example, a 2-bit field holding 3 gives -1, which the immediate branch of
		// formatEffectiveAddress turns into null.
		int q= extractBits(opcode, pos, bits);
		if (bits==2) {
			if (q== 0) {
				return 1;
			} else if (q== 1) {
				return 2;
			} else if (q== 2) {
				return 4;
			}
		} else if (bits==1) {
			if (q== 0) {
				return 2;
			} else if (q== 1) {
				return 4;
			} 
		}
		return -1;
	}
	
	@Override
	protected boolean isAddressRegister(String q) {
		// True for names such as "a3"; "d3" and longer names are false.
		return q.length() == 2 && q.charAt(0) == 'a';
	}
	
	/**
	 * An effective address is specified by a mode and a register number.
	 * The supported modes are:
	 * 
	 * <pre>
	 * Mode [reg] - Operand
	 * 000 [rn]   - data register Dn
	 * 001 [rn]   - address register An
	 * 010 [rn]   - (An)
	 * 011 [rn]   - (An)+
	 * 100 [rn]   - -(An)
	 * 101 [rn]   - (d16 , An)
	 * 110 [rn]   - (d8, An, Xi)
	 * 111 [000]  - absolute short addr (xxx).W
	 * 111 [001]  - absolute long addr (xxx).L
	 * 111 [010]  - program counter + d16 (d16 , PC)
	 * 111 [011]  - program counter + d8+Xi (d8, PC, Xi)
	 * 111 [100]  - immediate, or ccr/sr
	 * </pre>
	 * 
	 * The restrictCode letter selects which of these modes are allowed;
	 * null is returned for a mode that is not allowed.
	 */
	@Override
	protected String formatEffectiveAddress(Instruction dec, int opcode, int opBitOffset, int opBitWidth,
			char restrictCode,
			boolean ccrAndSrAllowed, int operandSize, boolean swap) {
		// v is the 6-bit mode/register field. Without swap, 0b101011 is mode 5 with register 3,
		// giving "(d16,a3)". With swap, the same bits are mode 3 with register 5, giving "(a5)+".
		int v= extractBits(opcode, opBitOffset, opBitWidth);
		int mode;
		int reg;
		if(swap) {
			mode = v & 7;
			reg = (v >> 3) & 7;
		} else {
			mode = (v >> 3) & 7;
			reg = v & 7;
		}
		// The allowed modes depend only on the restrictCode letter. 'a' permits every mode (ccr/sr
		// still needs ccrAndSrAllowed). 'e' rejects Dn, (An)+ and -(An) but keeps PC-relative
		// modes. An is allowed only for 'a', 'j' and 'g'.
		boolean allowDn = restrictCode != 'e' && restrictCode != 'm' && restrictCode!='n' && restrictCode!='p';
		boolean allowAn = restrictCode == 'a' || restrictCode =='j' || restrictCode == 'g';
		boolean allowPostinc = restrictCode != 'e' && restrictCode != 'n';
		boolean allowPreDec = restrictCode != 'e' && restrictCode != 'm';
		boolean relativeComputedAddressingAllowed = restrictCode == 'a' || restrictCode == 'f' || restrictCode == 'i'
				|| restrictCode == 'e' ||  restrictCode == 'm' ;
		boolean allowImmediate = restrictCode == 'a' || restrictCode == 'i';
		boolean allowSpecial = ccrAndSrAllowed
				&& (restrictCode == 'a' || restrictCode == 'h' || restrictCode == 'i');

		if (debug && log.isDebugEnabled()) {

		}

// Modes 5, 6 and parts of 7 read extension words, which moves pos, so a source operand must be
// decoded before a destination operand.
switch (mode) {
case 0: {
	// Dn
	if (!allowDn) {
		return null;
	}
	return "d" + reg;
}
case 1: {
	// An
	if (!allowAn) {
		return null;
	}
	return "a" + reg;
}
// (An) is accepted for every restrictCode.
case 2: {
	// (An)
	return "(a" + reg + ')';
}
case 3: {
	// (An)+
	if (!allowPostinc) {
		return null;
	}
	return "(a" + reg + ")+";
}
case 4: {
	// -(An)
	if (!allowPreDec) {
		return null;
	}
	return "-(a" + reg + ')';
}
case 5: {
	// (xxx, An)
	String q2 = wordDisplacement();
	return q2 + "(a" + reg + ')';
}
// Brief extension word: bits 0-7 hold a signed displacement, bit 11 selects .l or .w for the
// index, bits 12-14 give the index register number, and bit 15 picks an address or data index
// register.
case 6: {
	// (xxx, An, rX)
	int q2 = readWord();
	int dis = extractSignedBits(q2, 0, 8);
	int longReg = extractBits(q2, 11, 1);
	int ia = extractBits(q2, 12, 3);
	int idxT = extractBits(q2, 15, 1);
	return formatNumber(dis, 1, true) + "(a" + reg + ','
			+ (idxT == 1 ? 'a' : 'd') + ia
			+ (longReg==1?".l)":".w)") ;
}
case 7: {
	// Specials
	switch (reg) {
	// Absolute modes are allowed for every restrictCode.
	case 0: {
		return absoluteWordOperand();
	}
	case 1: {
		return absoluteLongOperand();
	}
	case 2: {	
		// (d16, PC)
		if (!relativeComputedAddressingAllowed) {
			return null;
		}
		
		// The target is the instruction address + 2 + d16. For example, at 0x1000 with d16 = -4
		// the target is 0x0FFE, which is then printed as a local label.
		return this.formatNumber(Math.toIntExact(dec.address) + 2 + readSignedWord(), 4, false)+"(loc)";
	}
	case 3: {
		// (xxx, pc, rX)
		if (!relativeComputedAddressingAllowed) {
			return null;
		}
		
		// The index form prints its displacement and registers but does not resolve a label.
		int q2 = readWord();
		int dis = extractSignedBits(q2, 0, 8);
		int ia = extractBits(q2, 12, 3);
		int idxT = extractBits(q2, 15, 1);
		int longReg= extractBits(q2, 11, 1);
		return formatNumber(dis, 1, true) + "(pc"
				+ ',' + (idxT == 1 ? 'a' : 'd') + ia + (longReg==1?".l)":".w)");
	}
	case 4: {
		// With ccr/sr allowed, size 1 gives ccr and size 2 gives sr without reading any word; size
		// 4 falls through to the immediate case.
		if (allowSpecial) {
			if (operandSize == 1) {
				return "ccr";
			}
			if (operandSize == 2) {
				return "sr";
			}
		}
		if (allowImmediate) {
			if (operandSize == -1) {
				return null;
			}
			return formatImmediateSized(operandSize);
		} else {
			return null;
		}
	}
	default:
		return null;
	}
}
}
		throw new RuntimeException();
	}

	@Override
	protected String formatImmediate(int value, int size, boolean signed) {
		// Immediates get a '#' prefix before the hex text.
		return '#'+formatNumber(value, size, signed);
	}
	
	public String formatNumber(int q, int sz, boolean signed) {
		return formatNumberWithLoc(q, sz, signed, false);
	}

	public String formatNumberWithLoc(int q, int sz, boolean signed, boolean suffix) {
		// The "(loc)" suffix is added only when suffix is true.
		return StringUtil2.formatHex(q, sz, signed)+(suffix?"(loc)":"");
	}

	private String absoluteWordOperand() {
		// The access check uses pos before the read, so the key is the offset of the extension
		// word itself, not the start of the instruction.
		boolean w= markAccessed(pos, OperandSize.Word);
		return formatNumberWithLoc(readSignedWord(), 4, false, w);
	}
	
	private String absoluteLongOperand() {
		// As with the word form, the key is the offset of the 4-byte extension, taken before pos
		// advances.
		boolean w=markAccessed(pos, OperandSize.Long);
		return formatNumberWithLoc((int)(long)readLong(), 4, false, w);
	}
	
	@Override
	@Nullable
	protected String conditionName(int value, int pos, int bits, boolean falseAndTrueAllowed) {
		// With falseAndTrueAllowed false, codes 0 and 1 yield null instead of a name. bits must be
		// at most 4, because wider fields would index past the table.
		int cc= extractBits(value, pos, bits);
		if (!falseAndTrueAllowed && (cc == 0 || cc == 1))
			return null;
		return conditionCodes[cc];
	}
	
	@Override
	@Nullable
	protected String formatImmediateSized(int operandSize) {
		if (operandSize == -1) {
			return null;
		}
		// Byte and word immediates are both looked up as Word entries, because both occupy a full
		// extension word.
		boolean w=
		markAccessed(pos, operandSize == 4 ? OperandSize.Long : OperandSize.Word);		
		int im;
		if (operandSize == 1 || operandSize == 2) {
			// A byte immediate still consumes 2 bytes; the whole word is read and printed with
			// size 1.
			im = readWord();
		}
		else if (operandSize == 4) {
			im = readLong();
		}
		else {
			throw new RuntimeException("assertion error");
		}
		return '#'+formatNumberWithLoc(im, operandSize, false, w);
	}

	@Override
	protected String displacementOperand(int opcode, int pos, int bits, int opPos) {
		// A zero embedded displacement means a 16-bit displacement follows in the next word. For
		// example, a field of 6 at opPos 0x100 gives the target 0x108 without reading anything
		// further.
		int dis = extractSignedBits(
				opcode,
				pos,
				bits);
		if (dis == 0) {
			dis = readSignedWord();
		}
		return formatBranchTarget(opPos, dis);
	}

	@Override
	protected String pcDisplacementOperand(int opPos) {
		// Always consumes one extension word for the displacement.
		return formatBranchTarget(opPos, readSignedWord());
	}
	
	/**
	 * The branch displacement counts from the word after the op-code word.
	 */
	private String formatBranchTarget(int opPos, int displacement) {
		// For example, opPos 0x100 with displacement -4 gives 0xFE(loc).
		return formatNumber(opPos + displacement + 2, 4, true)+"(loc)";
	}

	@Override
	protected int readExtensionByte() {
		// Consumes a full word but keeps only its low byte.
		return readWord() & 0xFF;
	}

	@Override
	protected String registerListOperand(int opcode) {
		// Bit 10 clear together with mode 4 (predecrement) selects the reversed mask order.
		boolean half2Reverse = ((opcode & (1 << 10)) == 0) && (((opcode & (7 << 3)) >> 3) == 0x4);
		int q = readWord();
		boolean reverse = half2Reverse;
		if (reverse) {
			// Reverses the 16-bit mask; for example, q = 0x0001 (bit 0) becomes 0x8000 (bit 15).
			// The & 0xFFFF drops the sign bits that the arithmetic shift fills in.
			q= Integer.reverse(q) >> 16 & 0xFFFF;
		} 
		// The low byte lists d0-d7 and the high byte lists a0-a7; an empty byte gives null and is
		// left out of the result.
		String r1= formatRegisterList('d', q & 0xFF);
		String r2= formatRegisterList('a', q >> 8 & 0xFF);
		if(r2 != null && r1 != null)
			return r1+'/'+r2;
		if(r2!=null)
			return r2;
		if(r1!=null)
			return r1;
		return null;
	}

	@Nullable
	private String formatRegisterList(char regClass, int q) {
		String regLetter = "" + regClass;
		int mask = 1;
		StringBuilder buf = new StringBuilder(10);
		int startBit = -1;
		int endBit = -1;
		for (int pos = 0; pos < 8; pos++) {
			if ((q & mask) == mask) {
				if (startBit == -1) {
					startBit = pos;
					endBit = pos;
				} else {
					endBit = pos;
				}
			} else if (startBit != -1) {
				if (startBit == endBit) {
					buf.append(regLetter);
					buf.append(startBit);
				} else if ((startBit + 1) == endBit) {
					buf.append(regLetter);
					buf.append(startBit);
					buf.append('/');
					buf.append(regLetter);
					buf.append(endBit);
				} else {
					buf.append(regLetter);
					buf.append(startBit);
					buf.append('-');
					buf.append(regLetter);
					buf.append(endBit);
				}
				// Each run closed inside the loop leaves a trailing '/', which is stripped after
				// the loop.
				buf.append('/');
				startBit = -1;
				endBit = -1;
			}
			mask = mask << 1;
		}
		// Flushes a run that reaches bit 7, because no clear bit after it closed the run inside
		// the loop.
		if (startBit != -1) {
			if (startBit == endBit) {
				buf.append(regLetter);
				buf.append(startBit);
			} else if ((startBit + 1) == endBit) {
				buf.append(regLetter);
				buf.append(startBit);
				buf.append('/');
				buf.append(regLetter);
				buf.append(endBit);
			} else {
				buf.append(regLetter);
				buf.append(startBit);
				buf.append('-');
				buf.append(regLetter);
				buf.append(endBit);
			}
		}
		if (buf.length() > 0 && buf.charAt(buf.length() - 1) == '/') {
			buf.setLength(buf.length() - 1);
		}
		if (buf.length() == 0) {
			return null;
		}
		return buf.toString();
	}

	@Override
	protected String wordDisplacement() {
		// Signed 16-bit displacement printed with size 2.
		return formatNumber(readSignedWord(), 2, true);
	}
	
	@Override
	protected String byteDisplacement() {
		// Reads a full word and prints it as an unsigned immediate with '#'.
		return formatImmediate(readWord(), 2, false);
	}
	
	/**
	 * Only a key equal to (address, size) that is already in accessMap is set to true. The return
	 * value reports whether such a key was present, and callers use it to decide on the "(loc)"
	 * suffix.
	 */
	public boolean markAccessed(int address, OperandSize size) {
		Relocation aa= new Relocation(address, size);
		if(accessMap.containsKey(aa)) {
			accessMap.put(aa, true);
			return true;
		}else
			return false;
	}

	@Override
	public AsmLine lookup(long mo) {
		// mo must fit in an int, otherwise toIntExact throws.
		Instruction m= decodeInstruction(Math.toIntExact(mo));

		if (branchOps.contains(m.mnemonic)) {
			// A 68k instruction cannot start at an odd address, so a branch to an odd local label
			// is treated as data. reset keeps the size so that the stream still advances.
			if (!isLocalLabelEven(m.operand1)) {

				m.reset(m.size);
			}
		} else if (dataBranchOps.contains(m.mnemonic)) {
			if (!isLocalLabelEven(m.operand2)) {

				m.reset(m.size);
			}
		}

		
		String opcode = m.mnemonic;
		// An operand2 entry also puts operand1 into the array.
		if(m.operand2!=null)
			return new AsmLine(mo, m.size, opcode, new String[] {
				m.operand1,
				m.operand2
		});
		else if(m.operand1!=null)
			return new AsmLine(mo, m.size, opcode, new String[] {
				m.operand1
		});
		else
			return new AsmLine(mo, m.size, opcode, new String[] {});		
	}

	/**
	 * Operands that are not local labels count as even. For example, "$1001(loc)" has "(loc)" and
	 * "$" removed, and the parsed address is odd, so the result is false.
	 */
	private boolean isLocalLabelEven(String npc2) {
		if (localLabelPattern.matcher(npc2).matches()) {
			CodeAddress npc = AddressFactory.parse(npc2.replace("(loc)", "").substring(1));
			boolean even = (npc.address % 2) == 0;
			return even;
		}
		return true;
	}

	@Override
	public int size() {
		return 2;
	}

	@Override
	public String getName() {
		return "$";
	}

}
