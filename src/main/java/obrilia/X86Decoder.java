package obrilia;

import java.util.Arrays;

/**
 * Decodes one 16-, 32- or 64-bit x86 instruction from a ByteReader into its Instruction2: the
 * prefixes (REX in 64-bit mode), the one-byte opcode map and the common two-byte (0F) opcodes,
 * ModRM/SIB addressing, immediates and relative targets. A RIP-relative operand gets the absolute
 * address it names. The x87 opcodes (D8-DF) that compiled code uses are decoded, with the stack
 * registers st0 to st7; MMX, SSE and the other x87 forms give "invalid".
 */
final class X86Decoder {
	private static final String[] REG8 = { "al", "cl", "dl", "bl", "ah", "ch", "dh", "bh", "spl", "bpl", "sil", "dil" };
	private static final String[] REG16 = { "ax", "cx", "dx", "bx", "sp", "bp", "si", "di" };
	private static final String[] REG32 = { "eax", "ecx", "edx", "ebx", "esp", "ebp", "esi", "edi" };
	private static final String[] REG64 = { "rax", "rcx", "rdx", "rbx", "rsp", "rbp", "rsi", "rdi" };
	private static final String[] SREG = { "es", "cs", "ss", "ds", "fs", "gs" };
	private static final String[] BASE16 = { "bx", "bx", "bp", "bp", "si", "di", "bp", "bx" };
	private static final String[] INDEX16 = { "si", "di", "si", "di", null, null, null, null };
	private static final String[] ALU = { "add", "or", "adc", "sbb", "and", "sub", "xor", "cmp" };
	private static final String[] SHIFT = { "rol", "ror", "rcl", "rcr", "shl", "shr", "sal", "sar" };
	private static final String[] GROUP3 = { "test", "test", "not", "neg", "mul", "imul", "div", "idiv" };
	private static final String[] CC = { "o", "no", "b", "ae", "z", "nz", "be", "a", "s", "ns", "p", "np", "l", "ge", "le", "g" };
	private static final String[] FARITH = { "fadd", "fmul", "fcom", "fcomp", "fsub", "fsubr", "fdiv", "fdivr" };
	private static final String[] FIARITH = { "fiadd", "fimul", "ficom", "ficomp", "fisub", "fisubr", "fidiv", "fidivr" };
	/** The x87 memory forms of D8 to DF by the ModRM reg field, and their operand sizes in bits. */
	private static final String[][] X87_MEMORY = { FARITH, { "fld", null, "fst", "fstp", null, "fldcw", null, "fnstcw" },
			FIARITH, { "fild", "fisttp", "fist", "fistp", null, "fld", null, "fstp" }, FARITH,
			{ "fld", "fisttp", "fst", "fstp", null, null, null, "fnstsw" }, FIARITH,
			{ "fild", "fisttp", "fist", "fistp", null, "fild", null, "fistp" } };
	private static final int[][] X87_MEMORY_BITS = { { 32, 32, 32, 32, 32, 32, 32, 32 }, { 32, 0, 32, 32, 0, 16, 0, 16 },
			{ 32, 32, 32, 32, 32, 32, 32, 32 }, { 32, 32, 32, 32, 0, 80, 0, 80 }, { 64, 64, 64, 64, 64, 64, 64, 64 },
			{ 64, 64, 64, 64, 0, 0, 0, 16 }, { 16, 16, 16, 16, 16, 16, 16, 16 }, { 16, 16, 16, 16, 0, 64, 0, 64 } };
	/** D9 E0 to D9 FF: the x87 operations on st0 and the constants. */
	private static final String[] X87_D9 = { "fchs", "fabs", null, null, "ftst", "fxam", null, null, "fld1", "fldl2t",
			"fldl2e", "fldpi", "fldlg2", "fldln2", "fldz", null, "f2xm1", "fyl2x", "fptan", "fpatan", "fxtract", "fprem1",
			"fdecstp", "fincstp", "fprem", "fyl2xp1", "fsqrt", "fsincos", "frndint", "fscale", "fsin", "fcos" };
	private static final String[] FCMOV = { "b", "e", "be", "u" };
	/** One-byte opcodes that 64-bit mode does not have. */
	private static final int[] INVALID64 = { 0x06, 0x07, 0x0e, 0x16, 0x17, 0x1e, 0x1f, 0x27, 0x2f, 0x37, 0x3f, 0x60, 0x61,
			0x62, 0x82, 0x9a, 0xc4, 0xc5, 0xce, 0xd4, 0xd5, 0xea };
	/** One-byte opcodes (besides push/pop 50-5F and short jumps 70-7F) that 64-bit mode runs with 64-bit operands. */
	private static final int[] NEAR64 = { 0x68, 0x6a, 0x8f, 0x9c, 0x9d, 0xc2, 0xc3, 0xe0, 0xe1, 0xe2, 0xe3, 0xe8, 0xe9, 0xeb };

	private final ByteReader in;
	private final Instruction2 insn;
	private int opSize;
	private int addrSize;
	private int modrm = -1;
	private int rex;
	/** The RIP-relative operand, whose address is known once the length is. */
	private Operand2 ripRelative;

	private X86Decoder(ByteReader in) {
		this.in = in;
		this.insn = in.instruction;
		this.opSize = in.mode == 64 ? 32 : in.mode;
		this.addrSize = in.mode;
	}

	/**
	 * Fills in.instruction with the instruction at the reader's address; an unmapped byte throws
	 * ReadFailure.
	 */
	static void decode(ByteReader in) {
		new X86Decoder(in).run();
	}

	private void run() {
		int b = prefixes();
		if ((rex & 8) != 0) {
			opSize = 64;
		}
		insn.prefixLength = in.getPosition() - 1;
		insn.opcodeOffset = insn.prefixLength;
		if (b == 0x0f) {
			twoByte(in.readByte());
			insn.opcodeLength = 2;
		} else {
			oneByte(b);
			insn.opcodeLength = 1;
		}
		insn.operandSize = opSize;
		insn.addressSize = addrSize;
		if ("invalid".equals(insn.mnemonic)) {
			insn.operands = new Operand2[0];
			insn.length = Math.max(insn.length, insn.prefixLength + insn.opcodeLength);
		} else {
			insn.length = in.getPosition();
		}
		if (ripRelative != null) {
			ripRelative.value += insn.address + insn.length;
			ripRelative.displacement = 64;
		}
	}

	/** Reads the prefix bytes and returns the first opcode byte. */
	private int prefixes() {
		Prefixes p = insn.prefixes;
		while (true) {
			int b = in.readByte();
			switch (b) {
			case 0x26: case 0x2e: case 0x36: case 0x3e:
				p.segmentPrefix = b;
				p.segmentName = SREG[(b >> 3) & 3];
				break;
			case 0x64: case 0x65:
				p.segmentPrefix = b;
				p.segmentName = SREG[b - 0x60];
				break;
			case 0x66:
				p.opSizePrefix = b;
				opSize = in.mode == 16 ? 32 : 16;
				break;
			case 0x67:
				p.addrSizePrefix = b;
				addrSize = in.mode == 32 ? 16 : 32;
				break;
			case 0xf0:
				p.lock = b;
				break;
			case 0xf2:
				p.repne = b;
				break;
			case 0xf3:
				p.rep = b;
				break;
			default:
				if (in.mode != 64 || (b & 0xf0) != 0x40) {
					return b;
				}
				rex = b;
				continue;
			}
			// A legacy prefix after REX cancels it.
			rex = 0;
		}
	}

	private void oneByte(int b) {
		if (in.mode == 64) {
			if (Arrays.binarySearch(INVALID64, b) >= 0) {
				invalid();
				return;
			}
			if (opSize == 32 && (b >> 4 == 5 || b >> 4 == 7 || Arrays.binarySearch(NEAR64, b) >= 0
					|| b == 0xff && (reg() == 2 || reg() == 4 || reg() == 6))) {
				opSize = 64;
			}
		}
		if (b < 0x40 && (b & 7) < 6) {
			alu(ALU[b >> 3], b & 7);
			return;
		}
		switch (b) {
		case 0x06: case 0x0e: case 0x16: case 0x1e:
			set("push", sreg(b >> 3));
			return;
		case 0x07: case 0x17: case 0x1f:
			set("pop", sreg(b >> 3));
			return;
		case 0x27: set("daa"); return;
		case 0x2f: set("das"); return;
		case 0x37: set("aaa"); return;
		case 0x3f: set("aas"); return;
		case 0x60: set(opSize == 16 ? "pusha" : "pushad"); return;
		case 0x61: set(opSize == 16 ? "popa" : "popad"); return;
		case 0x62: set("bound", g(opSize), e(opSize * 2)); return;
		case 0x63:
			if (in.mode == 64) {
				set("movsxd", g(opSize), e(32));
			} else {
				set("arpl", e(16), g(16));
			}
			return;
		case 0x68: set("push", imm(opSize)); return;
		case 0x69: set("imul", g(opSize), e(opSize), imm(opSize)); return;
		case 0x6a: set("push", simm8()); return;
		case 0x6b: set("imul", g(opSize), e(opSize), simm8()); return;
		case 0x6c: set("insb"); return;
		case 0x6d: set(sized("ins")); return;
		case 0x6e: set("outsb"); return;
		case 0x6f: set(sized("outs")); return;
		case 0x80: case 0x82: set(ALU[reg()], e(8), imm(8)); return;
		case 0x81: set(ALU[reg()], e(opSize), imm(opSize)); return;
		case 0x83: set(ALU[reg()], e(opSize), simm8()); return;
		case 0x84: set("test", e(8), g(8)); return;
		case 0x85: set("test", e(opSize), g(opSize)); return;
		case 0x86: set("xchg", e(8), g(8)); return;
		case 0x87: set("xchg", e(opSize), g(opSize)); return;
		case 0x88: set("mov", e(8), g(8)); return;
		case 0x89: set("mov", e(opSize), g(opSize)); return;
		case 0x8a: set("mov", g(8), e(8)); return;
		case 0x8b: set("mov", g(opSize), e(opSize)); return;
		case 0x8c: set("mov", e(16), sreg(reg())); return;
		case 0x8d: set("lea", g(opSize), e(0)); return;
		case 0x8e: set("mov", sreg(reg()), e(16)); return;
		case 0x8f: set("pop", e(opSize)); return;
		case 0x90:
			if ((rex & 1) == 0) {
				set("nop");
				return;
			}
			break;
		case 0x98: set(opSize == 16 ? "cbw" : opSize == 32 ? "cwde" : "cdqe"); return;
		case 0x99: set(opSize == 16 ? "cwd" : opSize == 32 ? "cdq" : "cqo"); return;
		case 0x9a: set("call", farPointer()); return;
		case 0x9b: set("wait"); return;
		case 0x9c: set(opSize == 16 ? "pushfw" : opSize == 32 ? "pushfd" : "pushfq"); return;
		case 0x9d: set(opSize == 16 ? "popfw" : opSize == 32 ? "popfd" : "popfq"); return;
		case 0x9e: set("sahf"); return;
		case 0x9f: set("lahf"); return;
		case 0xa0: set("mov", reg(0, 8), offset(8)); return;
		case 0xa1: set("mov", reg(0, opSize), offset(opSize)); return;
		case 0xa2: set("mov", offset(8), reg(0, 8)); return;
		case 0xa3: set("mov", offset(opSize), reg(0, opSize)); return;
		case 0xa4: set("movsb"); return;
		case 0xa5: set(sized("movs")); return;
		case 0xa6: set("cmpsb"); return;
		case 0xa7: set(sized("cmps")); return;
		case 0xa8: set("test", reg(0, 8), imm(8)); return;
		case 0xa9: set("test", reg(0, opSize), imm(opSize)); return;
		case 0xaa: set("stosb"); return;
		case 0xab: set(sized("stos")); return;
		case 0xac: set("lodsb"); return;
		case 0xad: set(sized("lods")); return;
		case 0xae: set("scasb"); return;
		case 0xaf: set(sized("scas")); return;
		case 0xc0: set(SHIFT[reg()], e(8), imm(8)); return;
		case 0xc1: set(SHIFT[reg()], e(opSize), imm(8)); return;
		case 0xc2: set("ret", imm(16)); return;
		case 0xc3: set("ret"); return;
		case 0xc4: set("les", g(opSize), e(opSize + 16)); return;
		case 0xc5: set("lds", g(opSize), e(opSize + 16)); return;
		case 0xc6: set("mov", e(8), imm(8)); return;
		case 0xc7: set("mov", e(opSize), imm(opSize)); return;
		case 0xc8: set("enter", imm(16), imm(8)); return;
		case 0xc9: set("leave"); return;
		case 0xca: set("retf", imm(16)); return;
		case 0xcb: set("retf"); return;
		case 0xcc: set("int3"); return;
		case 0xcd: set("int", imm(8)); return;
		case 0xce: set("into"); return;
		case 0xcf: set(opSize == 16 ? "iretw" : opSize == 32 ? "iretd" : "iretq"); return;
		case 0xd0: set(SHIFT[reg()], e(8), constant(1)); return;
		case 0xd1: set(SHIFT[reg()], e(opSize), constant(1)); return;
		case 0xd2: set(SHIFT[reg()], e(8), reg(1, 8)); return;
		case 0xd3: set(SHIFT[reg()], e(opSize), reg(1, 8)); return;
		case 0xd4: set("aam", imm(8)); return;
		case 0xd5: set("aad", imm(8)); return;
		case 0xd7: set("xlatb"); return;
		case 0xe0: set("loopne", rel(8)); return;
		case 0xe1: set("loope", rel(8)); return;
		case 0xe2: set("loop", rel(8)); return;
		case 0xe3: set(addrSize == 16 ? "jcxz" : addrSize == 32 ? "jecxz" : "jrcxz", rel(8)); return;
		case 0xe4: set("in", reg(0, 8), imm(8)); return;
		case 0xe5: set("in", reg(0, Math.min(opSize, 32)), imm(8)); return;
		case 0xe6: set("out", imm(8), reg(0, 8)); return;
		case 0xe7: set("out", imm(8), reg(0, Math.min(opSize, 32))); return;
		case 0xe8: set("call", rel(opSize)); return;
		case 0xe9: set("jmp", rel(opSize)); return;
		case 0xea: set("jmp", farPointer()); return;
		case 0xeb: set("jmp", rel(8)); return;
		case 0xec: set("in", reg(0, 8), reg(2, 16)); return;
		case 0xed: set("in", reg(0, Math.min(opSize, 32)), reg(2, 16)); return;
		case 0xee: set("out", reg(2, 16), reg(0, 8)); return;
		case 0xef: set("out", reg(2, 16), reg(0, Math.min(opSize, 32))); return;
		case 0xf4: set("hlt"); return;
		case 0xf5: set("cmc"); return;
		case 0xf6: group3(8); return;
		case 0xf7: group3(opSize); return;
		case 0xf8: set("clc"); return;
		case 0xf9: set("stc"); return;
		case 0xfa: set("cli"); return;
		case 0xfb: set("sti"); return;
		case 0xfc: set("cld"); return;
		case 0xfd: set("std"); return;
		case 0xfe: group4(); return;
		case 0xff: group5(); return;
		default:
			break;
		}
		if (b >= 0x40 && b < 0x50) {
			set(b < 0x48 ? "inc" : "dec", reg(b & 7, opSize));
		} else if (b >= 0x50 && b < 0x60) {
			set(b < 0x58 ? "push" : "pop", opcodeReg(b, opSize));
		} else if (b >= 0x70 && b < 0x80) {
			set("j" + CC[b & 15], rel(8));
		} else if (b >= 0x90 && b < 0x98) {
			set("xchg", opcodeReg(b, opSize), reg(0, opSize));
		} else if (b >= 0xb0 && b < 0xb8) {
			set("mov", opcodeReg(b, 8), imm(8));
		} else if (b >= 0xb8 && b < 0xc0) {
			set("mov", opcodeReg(b, opSize), imm(opSize, opSize));
		} else if (b >= 0xd8 && b < 0xe0) {
			x87(b);
		} else {
			invalid();
		}
	}

	private void twoByte(int b) {
		if (b >= 0x80 && b < 0x90) {
			opSize = in.mode == 64 ? 64 : opSize;
			set("j" + CC[b & 15], rel(opSize));
		} else if (b >= 0x90 && b < 0xa0) {
			set("set" + CC[b & 15], e(8));
		} else if (b >= 0x40 && b < 0x50) {
			set("cmov" + CC[b & 15], g(opSize), e(opSize));
		} else if (b >= 0xc8 && b < 0xd0) {
			set("bswap", opcodeReg(b, opSize));
		} else {
			switch (b) {
			case 0x05: set(in.mode == 64 ? "syscall" : "invalid"); break;
			case 0x1f: set("nop", e(opSize)); break;
			case 0x31: set("rdtsc"); break;
			case 0xa0: set("push", sreg(4)); break;
			case 0xa1: set("pop", sreg(4)); break;
			case 0xa2: set("cpuid"); break;
			case 0xa3: set("bt", e(opSize), g(opSize)); break;
			case 0xa4: set("shld", e(opSize), g(opSize), imm(8)); break;
			case 0xa5: set("shld", e(opSize), g(opSize), reg(1, 8)); break;
			case 0xa8: set("push", sreg(5)); break;
			case 0xa9: set("pop", sreg(5)); break;
			case 0xab: set("bts", e(opSize), g(opSize)); break;
			case 0xac: set("shrd", e(opSize), g(opSize), imm(8)); break;
			case 0xad: set("shrd", e(opSize), g(opSize), reg(1, 8)); break;
			case 0xaf: set("imul", g(opSize), e(opSize)); break;
			case 0xb2: set("lss", g(opSize), e(opSize + 16)); break;
			case 0xb3: set("btr", e(opSize), g(opSize)); break;
			case 0xb4: set("lfs", g(opSize), e(opSize + 16)); break;
			case 0xb5: set("lgs", g(opSize), e(opSize + 16)); break;
			case 0xb6: set("movzx", g(opSize), e(8)); break;
			case 0xb7: set("movzx", g(opSize), e(16)); break;
			case 0xba:
				if (reg() < 4) {
					invalid();
				} else {
					set(new String[] { "bt", "bts", "btr", "btc" }[reg() - 4], e(opSize), imm(8));
				}
				break;
			case 0xbb: set("btc", e(opSize), g(opSize)); break;
			case 0xbc: set("bsf", g(opSize), e(opSize)); break;
			case 0xbd: set("bsr", g(opSize), e(opSize)); break;
			case 0xbe: set("movsx", g(opSize), e(8)); break;
			case 0xbf: set("movsx", g(opSize), e(16)); break;
			case 0xc0: set("xadd", e(8), g(8)); break;
			case 0xc1: set("xadd", e(opSize), g(opSize)); break;
			default: invalid(); break;
			}
		}
	}

	/**
	 * The x87 escapes D8 to DF: a memory operand sized as the opcode says, or the stack registers
	 * (st0 first where the operation writes st0, stN first where it writes stN).
	 */
	private void x87(int b) {
		int r = reg();
		int i = modrm() & 7;
		if (modrm() >> 6 != 3) {
			String mnemonic = X87_MEMORY[b - 0xd8][r];
			if (mnemonic != null) {
				set(mnemonic, e(X87_MEMORY_BITS[b - 0xd8][r]));
				return;
			}
		} else if (b == 0xd8 || b == 0xdc || b == 0xde) {
			// DC and DE write stN, and there fsub/fsubr and fdiv/fdivr trade places.
			String name = FARITH[b == 0xd8 || r < 4 ? r : r ^ 1];
			if (r == 2 || r == 3) {
				if (b == 0xd8) {
					set(name, st(i));
					return;
				} else if (b == 0xde && modrm() == 0xd9) {
					set("fcompp");
					return;
				}
			} else if (b == 0xd8) {
				set(name, st(0), st(i));
				return;
			} else {
				set(b == 0xde ? name + "p" : name, st(i), st(0));
				return;
			}
		} else if (b == 0xd9) {
			if (r == 0) {
				set("fld", st(i));
				return;
			} else if (r == 1) {
				set("fxch", st(0), st(i));
				return;
			}
			String mnemonic = r >= 4 ? X87_D9[modrm() - 0xe0] : null;
			if (mnemonic != null) {
				set(mnemonic);
				return;
			}
		} else if (b == 0xda || b == 0xdb) {
			if (r < 4) {
				set((b == 0xda ? "fcmov" : "fcmovn") + FCMOV[r], st(0), st(i));
				return;
			} else if (b == 0xda && modrm() == 0xe9) {
				set("fucompp");
				return;
			} else if (b == 0xdb && (r == 5 || r == 6)) {
				set(r == 5 ? "fucomi" : "fcomi", st(0), st(i));
				return;
			}
		} else if (b == 0xdd) {
			if (r == 2 || r == 3 || r == 4 || r == 5) {
				set(new String[] { "fst", "fstp", "fucom", "fucomp" }[r - 2], st(i));
				return;
			}
		} else if (modrm() == 0xe0) {
			set("fnstsw", reg(0, 16));
			return;
		} else if (r == 5 || r == 6) {
			set(r == 5 ? "fucomip" : "fcomip", st(0), st(i));
			return;
		}
		// the ModRM operand is read so that the next instruction starts where it should
		e(0);
		invalid();
		insn.length = in.getPosition();
	}

	private Operand2 st(int i) {
		Operand2 op = operand(OperandType3.OP_REG, 80);
		op.base = "st" + i;
		return op;
	}

	private void alu(String mnemonic, int form) {
		switch (form) {
		case 0: set(mnemonic, e(8), g(8)); break;
		case 1: set(mnemonic, e(opSize), g(opSize)); break;
		case 2: set(mnemonic, g(8), e(8)); break;
		case 3: set(mnemonic, g(opSize), e(opSize)); break;
		case 4: set(mnemonic, reg(0, 8), imm(8)); break;
		default: set(mnemonic, reg(0, opSize), imm(opSize)); break;
		}
	}

	private void group3(int size) {
		String mnemonic = GROUP3[reg()];
		if (reg() < 2) {
			set(mnemonic, e(size), imm(size));
		} else {
			set(mnemonic, e(size));
		}
	}

	private void group4() {
		if (reg() > 1) {
			invalid();
		} else {
			set(reg() == 0 ? "inc" : "dec", e(8));
		}
	}

	private void group5() {
		switch (reg()) {
		case 0: set("inc", e(opSize)); break;
		case 1: set("dec", e(opSize)); break;
		case 2: set("call", e(opSize)); break;
		case 3: set("call", e(opSize + 16)); break;
		case 4: set("jmp", e(opSize)); break;
		case 5: set("jmp", e(opSize + 16)); break;
		case 6: set("push", e(opSize)); break;
		default: invalid(); break;
		}
	}

	/** String instructions name their element size: movsw, movsd or movsq. */
	private String sized(String stem) {
		return stem + (opSize == 16 ? "w" : opSize == 32 ? "d" : "q");
	}

	private void set(String mnemonic, Operand2... operands) {
		insn.mnemonic = mnemonic;
		insn.operands = operands;
	}

	private void invalid() {
		insn.mnemonic = "invalid";
	}

	// ---- operands ----

	private int modrm() {
		if (modrm < 0) {
			modrm = in.readByte() & 0xff;
		}
		return modrm;
	}

	private int reg() {
		return (modrm() >> 3) & 7;
	}

	private Operand2 g(int size) {
		return reg(reg() | (rex & 4) << 1, size);
	}

	/** The register or memory operand of the ModRM byte; size 0 leaves a memory operand unsized. */
	private Operand2 e(int size) {
		int mod = modrm() >> 6;
		if (mod == 3) {
			return reg(modrm() & 7 | (rex & 1) << 3, size);
		}
		Operand2 op = operand(OperandType3.OP_MEM, size);
		if (addrSize == 16) {
			memory16(op, mod, modrm() & 7);
		} else {
			memory32(op, mod, modrm() & 7);
		}
		return op;
	}

	private void memory16(Operand2 op, int mod, int rm) {
		if (mod == 0 && rm == 6) {
			displacement(op, 16);
			return;
		}
		op.base = BASE16[rm];
		op.index = INDEX16[rm];
		if (mod == 1) {
			displacement(op, 8);
		} else if (mod == 2) {
			displacement(op, 16);
		}
	}

	private void memory32(Operand2 op, int mod, int rm) {
		if (rm == 4) {
			int sib = in.readByte() & 0xff;
			int index = (sib >> 3) & 7 | (rex & 2) << 2;
			int base = sib & 7;
			if (index != 4) {
				op.index = register(index, addrSize);
				op.scale = 1 << (sib >> 6);
			}
			if (base == 5 && mod == 0) {
				displacement(op, 32);
				return;
			}
			op.base = register(base | (rex & 1) << 3, addrSize);
		} else if (rm == 5 && mod == 0) {
			displacement(op, 32);
			if (in.mode == 64) {
				ripRelative = op;
			}
			return;
		} else {
			op.base = register(rm | (rex & 1) << 3, addrSize);
		}
		if (mod == 1) {
			displacement(op, 8);
		} else if (mod == 2) {
			displacement(op, 32);
		}
	}

	private void displacement(Operand2 op, int bits) {
		op.disStart = in.getPosition();
		op.value = in.readSigned(bits, true);
		op.displacement = bits;
	}

	/** The memory operand of mov al/ax, [moffs]: a bare displacement of the address size. */
	private Operand2 offset(int size) {
		Operand2 op = operand(OperandType3.OP_MEM, size);
		displacement(op, addrSize);
		return op;
	}

	private Operand2 reg(int n, int size) {
		Operand2 op = operand(OperandType3.OP_REG, size);
		op.base = register(n, size);
		return op;
	}

	/** The register in the low three bits of the opcode, extended by REX.B. */
	private Operand2 opcodeReg(int b, int size) {
		return reg(b & 7 | (rex & 1) << 3, size);
	}

	/** Register n (8 to 15 with a REX bit) of the size: r8 to r15 with suffix d, w or b; spl to dil with REX. */
	private String register(int n, int size) {
		if (n > 7) {
			return "r" + n + (size == 8 ? "b" : size == 16 ? "w" : size == 32 ? "d" : "");
		}
		String[] names = size == 8 ? REG8 : size == 16 ? REG16 : size == 64 && in.mode == 64 ? REG64 : REG32;
		return names[size == 8 && rex != 0 && n > 3 ? n + 4 : n];
	}

	private Operand2 sreg(int n) {
		if (n >= SREG.length) {
			throw new DecodeException2("No segment register " + n);
		}
		Operand2 op = operand(OperandType3.OP_REG, 16);
		op.base = SREG[n];
		return op;
	}

	private Operand2 imm(int size) {
		return imm(size, Math.min(size, 32));
	}

	/** An immediate of the size read from bits bits; a 64-bit operand's 32-bit immediate is sign-extended. */
	private Operand2 imm(int size, int bits) {
		Operand2 op = operand(OperandType3.OP_IMM, size);
		op.immStart = in.getPosition();
		op.value = in.readSigned(bits, bits < size);
		return op;
	}

	/** An 8-bit immediate sign-extended to the operand size. */
	private Operand2 simm8() {
		Operand2 op = operand(OperandType3.OP_IMM, opSize);
		op.immStart = in.getPosition();
		op.value = in.readSigned(8, true);
		return op;
	}

	private Operand2 rel(int size) {
		Operand2 op = operand(OperandType3.OP_JIMM, size);
		op.immStart = in.getPosition();
		op.value = in.readSigned(Math.min(size, 32), true);
		return op;
	}

	private Operand2 constant(long value) {
		Operand2 op = operand(OperandType3.OP_CONST, 8);
		op.value = value;
		return op;
	}

	/** A far pointer offset:segment, 16:16 or 16:32. */
	private Operand2 farPointer() {
		Operand2 op = operand(OperandType3.OP_PTR, opSize + 16);
		long offset = in.readUnsigned(opSize);
		long segment = in.readUnsigned(16);
		op.pointer = new FarPointer(offset, segment);
		return op;
	}

	private Operand2 operand(OperandType3 type, int size) {
		Operand2 op = new Operand2(insn);
		op.type = type;
		op.size = size;
		return op;
	}
}
