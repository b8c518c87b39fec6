package obrilia;

import java.util.SortedMap;

/**
 * Decodes the 68000 instruction set word by word: the opcode word selects the instruction and
 * its operand fields, and the extension words follow in the order of the operands. How numbers,
 * effective addresses and register lists are read and written is left to the subclass.
 */
public abstract class OperandDecoder extends CrossReferenceIndex {
	protected final Image image;
	/** Relocated places of the image, Relocation to whether an operand was found there. */
	protected final SortedMap accessMap;
	protected boolean debug;

	private final static String[] shiftNames = {"as", "ls", "rox", "ro"};
	private final static String[] bitOpNames = {"btst", "bchg", "bclr", "bset"};
	private final static String[] immediateOpNames = {"ori", "andi", "subi", "addi", null, "eori", "cmpi", null};

	protected OperandDecoder(Image image, SortedMap accessMap) {
		super(image, accessMap);
		this.image = image;
		this.accessMap = accessMap;
	}

	protected abstract int getPosition();

	protected abstract void setPosition(int position);

	protected abstract int readNextWord();

	protected abstract char sizeSuffix(int operandSize);

	protected abstract int extractBits(int value, int pos, int bits);

	protected abstract int extractSignedBits(int value, int pos, int bits);

	protected abstract int operandSize(int opcode, int pos, int bits);

	protected abstract boolean isAddressRegister(String operand);

	protected abstract String formatEffectiveAddress(Instruction dec, int opcode, int opBitOffset, int opBitWidth,
			char restrictCode, boolean ccrAndSrAllowed, int operandSize, boolean swap);

	protected abstract String formatImmediate(int value, int size, boolean signed);

	protected abstract String conditionName(int value, int pos, int bits, boolean falseAndTrueAllowed);

	protected abstract String formatImmediateSized(int operandSize);

	protected abstract String displacementOperand(int opcode, int pos, int bits, int opPos);

	protected abstract String pcDisplacementOperand(int opPos);

	protected abstract int readExtensionByte();

	protected abstract String registerListOperand(int opcode);

	protected abstract String wordDisplacement();

	protected abstract String byteDisplacement();

	/**
	 * Decodes the instruction at address. A word that is no 68000 instruction, or an operand mode
	 * the instruction does not allow, gives "unknown" with the size of one word.
	 */
	public Instruction decodeInstruction(int address) {
		Instruction dec = new Instruction();
		dec.address = address;
		setPosition(address);
		boolean decoded;
		try {
			int opcode = readNextWord();
			decoded = decode(dec, opcode, address);
		} catch (RuntimeException e) {
			// The operands ran past the end of the image.
			decoded = false;
		}
		if (decoded) {
			dec.size = getPosition() - address;
		} else {
			dec.reset(2);
		}
		return dec;
	}

	private boolean set(Instruction dec, String mnemonic, String operand1, String operand2) {
		dec.mnemonic = mnemonic;
		dec.operand1 = operand1;
		dec.operand2 = operand2;
		return true;
	}

	private String sized(String name, int size) {
		return name + '.' + sizeSuffix(size);
	}

	private String dataRegister(int opcode, int pos) {
		return "d" + extractBits(opcode, pos, 3);
	}

	private String addressRegister(int opcode, int pos) {
		return "a" + extractBits(opcode, pos, 3);
	}

	/** The effective address in the low six bits of the opcode. */
	private String ea(Instruction dec, int opcode, char restrictCode, int size) {
		return formatEffectiveAddress(dec, opcode, 0, 6, restrictCode, false, size, false);
	}

	private boolean decode(Instruction dec, int opcode, int address) {
		switch (extractBits(opcode, 12, 4)) {
		case 0x0:
			return decodeBitAndImmediate(dec, opcode);
		case 0x1:
		case 0x2:
		case 0x3:
			return decodeMove(dec, opcode);
		case 0x4:
			return decodeMisc(dec, opcode);
		case 0x5:
			return decodeQuick(dec, opcode, address);
		case 0x6:
			return decodeBranch(dec, opcode, address);
		case 0x7:
			if (extractBits(opcode, 8, 1) != 0) {
				return false;
			}
			return set(dec, "moveq.l", formatImmediate(extractSignedBits(opcode, 0, 8), 1, true), dataRegister(opcode, 9));
		case 0x8:
			return decodeLogical(dec, opcode, "or", "divu", "divs", "sbcd");
		case 0x9:
			return decodeArithmetic(dec, opcode, "sub");
		case 0xB:
			return decodeCompare(dec, opcode);
		case 0xC:
			if ((opcode & 0x1F8) == 0x140) {
				return set(dec, "exg", dataRegister(opcode, 9), dataRegister(opcode, 0));
			}
			if ((opcode & 0x1F8) == 0x148) {
				return set(dec, "exg", addressRegister(opcode, 9), addressRegister(opcode, 0));
			}
			if ((opcode & 0x1F8) == 0x188) {
				return set(dec, "exg", dataRegister(opcode, 9), addressRegister(opcode, 0));
			}
			return decodeLogical(dec, opcode, "and", "mulu", "muls", "abcd");
		case 0xD:
			return decodeArithmetic(dec, opcode, "add");
		case 0xE:
			return decodeShift(dec, opcode);
		default:
			// Line A and line F words are traps on the 68000.
			return false;
		}
	}

	private boolean decodeBitAndImmediate(Instruction dec, int opcode) {
		int mode = extractBits(opcode, 3, 3);
		if (extractBits(opcode, 8, 1) == 1) {
			if (mode == 1) {
				// movep: bit 7 gives the direction, bit 6 the size.
				int size = extractBits(opcode, 6, 1) == 1 ? 4 : 2;
				String memory = wordDisplacement() + '(' + addressRegister(opcode, 0) + ')';
				String register = dataRegister(opcode, 9);
				if (extractBits(opcode, 7, 1) == 1) {
					return set(dec, sized("movep", size), register, memory);
				}
				return set(dec, sized("movep", size), memory, register);
			}
			// Bit number in a data register; a register operand is a long, memory a byte.
			int type = extractBits(opcode, 6, 2);
			int size = mode == 0 ? 4 : 1;
			String target = ea(dec, opcode, type == 0 ? 'i' : 'd', size);
			return target != null && set(dec, sized(bitOpNames[type], size), dataRegister(opcode, 9), target);
		}
		int kind = extractBits(opcode, 9, 3);
		if (kind == 4) {
			// Static bit number, taken from the low byte of the extension word.
			int type = extractBits(opcode, 6, 2);
			int size = mode == 0 ? 4 : 1;
			String bit = formatImmediate(readExtensionByte(), 1, false);
			String target = ea(dec, opcode, type == 0 ? 'f' : 'd', size);
			return target != null && set(dec, sized(bitOpNames[type], size), bit, target);
		}
		String name = immediateOpNames[kind];
		int size = operandSize(opcode, 6, 2);
		if (name == null || size == -1) {
			return false;
		}
		String immediate = formatImmediateSized(size);
		// ori, andi and eori may also write ccr (byte) or sr (word).
		boolean logical = kind == 0 || kind == 1 || kind == 5;
		String target = formatEffectiveAddress(dec, opcode, 0, 6, logical ? 'h' : 'd', logical, size, false);
		return target != null && set(dec, sized(name, size), immediate, target);
	}

	private boolean decodeMove(Instruction dec, int opcode) {
		int sizeCode = extractBits(opcode, 12, 2);
		int size = sizeCode == 1 ? 1 : sizeCode == 3 ? 2 : 4;
		String source = ea(dec, opcode, size == 1 ? 'i' : 'a', size);
		if (source == null) {
			return false;
		}
		// The destination field keeps the register above the mode.
		String target = formatEffectiveAddress(dec, opcode, 6, 6, size == 1 ? 'd' : 'j', false, size, true);
		if (target == null) {
			return false;
		}
		return set(dec, sized(isAddressRegister(target) ? "movea" : "move", size), source, target);
	}

	private boolean decodeMisc(Instruction dec, int opcode) {
		switch (opcode) {
		case 0x4AFC:
			return set(dec, "illegal", null, null);
		case 0x4E70:
			return set(dec, "reset", null, null);
		case 0x4E71:
			return set(dec, "nop", null, null);
		case 0x4E72:
			return set(dec, "stop", byteDisplacement(), null);
		case 0x4E73:
			return set(dec, "rte", null, null);
		case 0x4E75:
			return set(dec, "rts", null, null);
		case 0x4E76:
			return set(dec, "trapv", null, null);
		case 0x4E77:
			return set(dec, "rtr", null, null);
		default:
			break;
		}
		int mode = extractBits(opcode, 3, 3);
		switch (opcode & 0xFFF0) {
		case 0x4E40:
			return set(dec, "trap", formatImmediate(extractBits(opcode, 0, 4), 1, false), null);
		case 0x4E50:
			if (mode == 2) {
				String displacement = formatImmediate(extractSignedBits(readNextWord(), 0, 16), 2, true);
				return set(dec, "link", addressRegister(opcode, 0), displacement);
			}
			return set(dec, "unlk", addressRegister(opcode, 0), null);
		case 0x4E60:
			if (mode == 4) {
				return set(dec, "move.l", addressRegister(opcode, 0), "usp");
			}
			return set(dec, "move.l", "usp", addressRegister(opcode, 0));
		default:
			break;
		}
		switch (opcode & 0xFFC0) {
		case 0x4E80:
			return control(dec, "jsr", ea(dec, opcode, 'e', 4), null);
		case 0x4EC0:
			return control(dec, "jmp", ea(dec, opcode, 'e', 4), null);
		case 0x40C0:
			return control(dec, "move.w", "sr", ea(dec, opcode, 'd', 2));
		case 0x44C0:
			return control(dec, "move.w", ea(dec, opcode, 'i', 2), "ccr");
		case 0x46C0:
			return control(dec, "move.w", ea(dec, opcode, 'i', 2), "sr");
		case 0x4800:
			return control(dec, "nbcd.b", ea(dec, opcode, 'd', 1), null);
		case 0x4840:
			if (mode == 0) {
				return set(dec, "swap", dataRegister(opcode, 0), null);
			}
			return control(dec, "pea", ea(dec, opcode, 'e', 4), null);
		case 0x4880:
		case 0x48C0:
			if (mode == 0) {
				return set(dec, extractBits(opcode, 6, 1) == 1 ? "ext.l" : "ext.w", dataRegister(opcode, 0), null);
			}
			return decodeMovem(dec, opcode, false);
		case 0x4C80:
		case 0x4CC0:
			return decodeMovem(dec, opcode, true);
		case 0x4AC0:
			return control(dec, "tas.b", ea(dec, opcode, 'd', 1), null);
		default:
			break;
		}
		if ((opcode & 0xF1C0) == 0x41C0) {
			return control(dec, "lea", ea(dec, opcode, 'e', 4), addressRegister(opcode, 9));
		}
		if ((opcode & 0xF1C0) == 0x4180) {
			return control(dec, "chk.w", ea(dec, opcode, 'i', 2), dataRegister(opcode, 9));
		}
		int size = operandSize(opcode, 6, 2);
		if (size == -1) {
			return false;
		}
		switch (opcode & 0xFF00) {
		case 0x4000:
			return control(dec, sized("negx", size), ea(dec, opcode, 'd', size), null);
		case 0x4200:
			return control(dec, sized("clr", size), ea(dec, opcode, 'd', size), null);
		case 0x4400:
			return control(dec, sized("neg", size), ea(dec, opcode, 'd', size), null);
		case 0x4600:
			return control(dec, sized("not", size), ea(dec, opcode, 'd', size), null);
		case 0x4A00:
			return control(dec, sized("tst", size), ea(dec, opcode, 'f', size), null);
		default:
			return false;
		}
	}

	/** Sets the instruction when every operand it has was decoded; a null operand is refused. */
	private boolean control(Instruction dec, String mnemonic, String operand1, String operand2) {
		if (operand1 == null) {
			return false;
		}
		if (operand2 == null && mnemonicHasTwoOperands(mnemonic)) {
			return false;
		}
		return set(dec, mnemonic, operand1, operand2);
	}

	private static boolean mnemonicHasTwoOperands(String mnemonic) {
		return mnemonic.startsWith("move") || mnemonic.equals("lea") || mnemonic.startsWith("chk");
	}

	/**
	 * movem: the register mask word comes before the extension words of the memory operand.
	 * Loading lists the memory first, storing lists the registers first.
	 */
	private boolean decodeMovem(Instruction dec, int opcode, boolean load) {
		int size = extractBits(opcode, 6, 1) == 1 ? 4 : 2;
		String registers = registerListOperand(opcode);
		String memory = ea(dec, opcode, load ? 'm' : 'n', size);
		if (registers == null || memory == null) {
			return false;
		}
		if (load) {
			return set(dec, sized("movem", size), memory, registers);
		}
		return set(dec, sized("movem", size), registers, memory);
	}

	private boolean decodeQuick(Instruction dec, int opcode, int address) {
		if (extractBits(opcode, 6, 2) == 3) {
			if (extractBits(opcode, 3, 3) == 1) {
				String cc = conditionName(opcode, 8, 4, true);
				return set(dec, "db" + cc, dataRegister(opcode, 0), pcDisplacementOperand(address));
			}
			String cc = conditionName(opcode, 8, 4, true);
			return control(dec, "s" + cc, ea(dec, opcode, 'd', 1), null);
		}
		int size = operandSize(opcode, 6, 2);
		// A data field of 0 stands for 8.
		int data = extractBits(opcode, 9, 3);
		if (data == 0) {
			data = 8;
		}
		String name = extractBits(opcode, 8, 1) == 1 ? "subq" : "addq";
		String target = ea(dec, opcode, size == 1 ? 'd' : 'g', size);
		return target != null && set(dec, sized(name, size), formatImmediate(data, 1, false), target);
	}

	private boolean decodeBranch(Instruction dec, int opcode, int address) {
		String cc = conditionName(opcode, 8, 4, true);
		String name;
		if ("t".equals(cc)) {
			name = "bra";
		} else if ("f".equals(cc)) {
			name = "bsr";
		} else {
			name = "b" + cc;
		}
		// An 8-bit displacement of 0 announces a 16-bit displacement word.
		boolean shortForm = extractBits(opcode, 0, 8) != 0;
		String target = displacementOperand(opcode, 0, 8, address);
		return set(dec, name + (shortForm ? ".s" : ".w"), target, null);
	}

	/** or/and, with the divide or multiply and the BCD instruction of the same line. */
	private boolean decodeLogical(Instruction dec, int opcode, String name, String unsignedName, String signedName, String bcdName) {
		int opmode = extractBits(opcode, 6, 3);
		if (opmode == 3 || opmode == 7) {
			String source = ea(dec, opcode, 'i', 2);
			return source != null && set(dec, (opmode == 3 ? unsignedName : signedName) + ".w", source, dataRegister(opcode, 9));
		}
		if ((opcode & 0x1F0) == 0x100) {
			return decodeExtended(dec, opcode, bcdName, 1);
		}
		int size = operandSize(opcode, 6, 2);
		if (opmode < 4) {
			String source = ea(dec, opcode, 'i', size);
			return source != null && set(dec, sized(name, size), source, dataRegister(opcode, 9));
		}
		String target = ea(dec, opcode, 'p', size);
		return target != null && set(dec, sized(name, size), dataRegister(opcode, 9), target);
	}

	/** Register to register, or predecrement to predecrement when bit 3 is set. */
	private boolean decodeExtended(Instruction dec, int opcode, String name, int size) {
		if (extractBits(opcode, 3, 1) == 1) {
			return set(dec, sized(name, size), "-(" + addressRegister(opcode, 0) + ')', "-(" + addressRegister(opcode, 9) + ')');
		}
		return set(dec, sized(name, size), dataRegister(opcode, 0), dataRegister(opcode, 9));
	}

	/** add/sub with their address and extended forms. */
	private boolean decodeArithmetic(Instruction dec, int opcode, String name) {
		if (extractBits(opcode, 6, 2) == 3) {
			int size = extractBits(opcode, 8, 1) == 1 ? 4 : 2;
			String source = ea(dec, opcode, 'a', size);
			return source != null && set(dec, sized(name + "a", size), source, addressRegister(opcode, 9));
		}
		int size = operandSize(opcode, 6, 2);
		if ((opcode & 0x130) == 0x100) {
			return decodeExtended(dec, opcode, name + "x", size);
		}
		if (extractBits(opcode, 8, 1) == 0) {
			String source = ea(dec, opcode, size == 1 ? 'i' : 'a', size);
			return source != null && set(dec, sized(name, size), source, dataRegister(opcode, 9));
		}
		String target = ea(dec, opcode, 'p', size);
		return target != null && set(dec, sized(name, size), dataRegister(opcode, 9), target);
	}

	private boolean decodeCompare(Instruction dec, int opcode) {
		if (extractBits(opcode, 6, 2) == 3) {
			int size = extractBits(opcode, 8, 1) == 1 ? 4 : 2;
			String source = ea(dec, opcode, 'a', size);
			return source != null && set(dec, sized("cmpa", size), source, addressRegister(opcode, 9));
		}
		int size = operandSize(opcode, 6, 2);
		if (extractBits(opcode, 8, 1) == 0) {
			String source = ea(dec, opcode, size == 1 ? 'i' : 'a', size);
			return source != null && set(dec, sized("cmp", size), source, dataRegister(opcode, 9));
		}
		if (extractBits(opcode, 3, 3) == 1) {
			return set(dec, sized("cmpm", size), '(' + addressRegister(opcode, 0) + ")+", '(' + addressRegister(opcode, 9) + ")+");
		}
		String target = ea(dec, opcode, 'd', size);
		return target != null && set(dec, sized("eor", size), dataRegister(opcode, 9), target);
	}

	/**
	 * Shifts and rotates. A memory operand is shifted by one, which is written as the count #$1
	 * so that every shift has a count and a target.
	 */
	private boolean decodeShift(Instruction dec, int opcode) {
		String direction = extractBits(opcode, 8, 1) == 1 ? "l" : "r";
		if (extractBits(opcode, 6, 2) == 3) {
			if (extractBits(opcode, 11, 1) == 1) {
				return false;
			}
			String name = shiftNames[extractBits(opcode, 9, 2)] + direction;
			String target = ea(dec, opcode, 'p', 2);
			return target != null && set(dec, sized(name, 2), formatImmediate(1, 1, false), target);
		}
		int size = operandSize(opcode, 6, 2);
		String name = shiftNames[extractBits(opcode, 3, 2)] + direction;
		String count;
		if (extractBits(opcode, 5, 1) == 1) {
			count = dataRegister(opcode, 9);
		} else {
			int bits = extractBits(opcode, 9, 3);
			count = formatImmediate(bits == 0 ? 8 : bits, 1, false);
		}
		return set(dec, sized(name, size), count, dataRegister(opcode, 0));
	}
}
