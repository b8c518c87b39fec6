package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose;
	
	private final ArmDisasmHelper helper;

	// Tries a run of SIMD opcode patterns against a 32-bit instruction word and fills in the
	// statement when one matches; otherwise the statement is marked as unknown.
	private AsmStatement searchInLeaf45(long offs, int opcode32Bit, AsmStatement asmInstruction) {
		// The 0xfff8fc00 masks fix bit 30 and require bits 22:19 to be zero. That separates these
		// modified-immediate forms from the shift forms further down, which use the same low bits.
		if ((opcode32Bit & 0xfff8fc00) == 0x6f00f400) {
			if (verbose) {
				System.out.println("   trying FMOV <Vd>.2D,#<imm>");
			}
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "FMOV";
			// The key records which mask and value matched, so a decoded statement can be traced
			// back to its pattern.
			asmInstruction.key = "opcode & 0xfff8fc00 = 0x6f00f400";
			asmInstruction.arg1 = helper.formatVectorRegister(Rd, "2D");
			asmInstruction.arg2 = helper.decodeFmovConstant(i, a, b, c, d, e, f, g);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xfff8fc00) == 0x2f00e400) {
			if (verbose) {
				System.out.println("   trying MOVI <Dd>,#<imm>");
			}
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "MOVI";
			asmInstruction.key = "opcode & 0xfff8fc00 = 0x2f00e400";
			asmInstruction.arg1 = helper.getRegisterName("D", Rd, false, -1);
			asmInstruction.arg2 = helper.decodeMovi64Constant(i, a, b, c, d, e, f, g);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xfff8fc00) == 0x6f00e400) {
			if (verbose) {
				System.out.println("   trying MOVI <Vd>.2D,#<imm>");
			}
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "MOVI";
			asmInstruction.key = "opcode & 0xfff8fc00 = 0x6f00e400";
			asmInstruction.arg1 = helper.formatVectorRegister(Rd, "2D");
			asmInstruction.arg2 = helper.decodeMovi64Constant(i, a, b, c, d, e, f, g);
			return asmInstruction;
		}
		// Bit 30 (Q) is left free by the 0xbf... masks, so both vector widths match here. Bits
		// 22:19 must be zero. A UQSHRN word with those bits zero therefore decodes as BIC, because
		// this test comes first.
		if ((opcode32Bit & 0xbff8dc00) == 0x2f009400) {
			if (verbose) {
				System.out.println("   trying BIC <Vd>.<T-h>,#<imm8>{,LSL #<amount>}");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int op = helper.getPart(opcode32Bit, 29, 1);
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int cmode = helper.getPart(opcode32Bit, 12, 4);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "BIC";
			asmInstruction.key = "opcode & 0xbff8dc00 = 0x2f009400";
			asmInstruction.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			asmInstruction.arg2 = helper.decodeImm8WithLsl(i, a, b, c, d, e, f, g, op, cmode);
			return asmInstruction;
		}
		// Bit 13 is left out of this mask. With bits 15:14 fixed to 11 and bit 12 to 0, cmode can
		// only be 1100 or 1101, and decodeMslAmount turns that into the MSL amount.
		if ((opcode32Bit & 0xbff8ec00) == 0x2f00c400) {
			if (verbose) {
				System.out.println("   trying MVNI <Vd>.<T-s>,#<imm8>,MSL #<amount>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int cmode = helper.getPart(opcode32Bit, 12, 4);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "MVNI";
			asmInstruction.key = "opcode & 0xbff8ec00 = 0x2f00c400";
			asmInstruction.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
			asmInstruction.arg2 = helper.decodeMovi8Constant(i, a, b, c, d, e, f, g);
			asmInstruction.arg3 = helper.decodeMslAmount(cmode);
			return asmInstruction;
		}
		// This has the same value as SQSHRUN below except that bits 22:19 must be zero here.
		// Moving it after SQSHRUN would let SQSHRUN's wider mask claim these words.
		if ((opcode32Bit & 0xbff8dc00) == 0x2f008400) {
			if (verbose) {
				System.out.println("   trying MVNI <Vd>.<T-h>,#<imm8>{,LSL #<amount>}");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int op = helper.getPart(opcode32Bit, 29, 1);
			int i = helper.getPart(opcode32Bit, 18, 1);
			int a = helper.getPart(opcode32Bit, 17, 1);
			int b = helper.getPart(opcode32Bit, 16, 1);
			int cmode = helper.getPart(opcode32Bit, 12, 4);
			int c = helper.getPart(opcode32Bit, 9, 1);
			int d = helper.getPart(opcode32Bit, 8, 1);
			int e = helper.getPart(opcode32Bit, 7, 1);
			int f = helper.getPart(opcode32Bit, 6, 1);
			int g = helper.getPart(opcode32Bit, 5, 1);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "MVNI";
			asmInstruction.key = "opcode & 0xbff8dc00 = 0x2f008400";
			asmInstruction.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			asmInstruction.arg2 = helper.decodeImm8WithLsl(i, a, b, c, d, e, f, g, op, cmode);
			return asmInstruction;
		}
		// This shares its mask and value with USHLL further down. It only returns when immh has
		// exactly one bit set and immb is 0. An example is immh = 0b0010 with immb = 0, which is a
		// shift of zero. Any other word falls through and is decoded as USHLL.
		if ((opcode32Bit & 0xbf87fc00) == 0x2f00a400) {
			if (verbose) {
				System.out.println("   trying UXTL{2} <Vd>.<T-cu1>,<Vn>.<T10>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			// a zero shift is written as UXTL, any other shift is decoded as USHLL below
			if (helper.bitCount(immh) == 1 && immb == 0) {
				asmInstruction.opcode = "UXTL" + (Q == 0 ? "" : "2");
				asmInstruction.key = "opcode & 0xbf87fc00 = 0x2f00a400";
				asmInstruction.arg1 = helper.decodeVectorReg10(immh, Rd);
				asmInstruction.arg2 = helper.decodeVectorReg11(immh, Q, Rn);
				return asmInstruction;
			}
		}
		// The 0xbf80fc00 masks leave Q (bit 30) and immh:immb (bits 22:16) free. The register
		// arrangement and the amount are both taken from immh.
		if ((opcode32Bit & 0xbf80fc00) == 0x2f00fc00) {
			if (verbose) {
				System.out.println("   trying FCVTZU <Vd>.<T>,<Vn>.<T>,#<fbits2>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "FCVTZU";
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f00fc00";
			asmInstruction.arg1 = helper.decodeVectorReg9(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg9(immh, Q, Rn);
			// The fraction-bit count comes from immh and immb together, not from one field.
			asmInstruction.arg3 = helper.decodeFbits2(immh, immb);
			return asmInstruction;
		}
		// This mask fixes bits 23:22 to 00, which selects the half-precision by-element form. The
		// form with bit 23 set is matched separately further down.
		if ((opcode32Bit & 0xbfc0f400) == 0x2f009000) {
			if (verbose) {
				System.out.println("   trying FMULX <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "FMULX";
			asmInstruction.key = "opcode & 0xbfc0f400 = 0x2f009000";
			asmInstruction.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			// Only 4 bits are read for Rm here, because M supplies the remaining register bit. H,
			// L and M together form the element index.
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf80fc00) == 0x2f008c00) {
			if (verbose) {
				System.out.println("   trying SQRSHRUN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			// When Q is 1, the "2" suffix is added: this is the variant that writes the upper half
			// of the destination.
			asmInstruction.opcode = "SQRSHRUN" + (Q == 0 ? "" : "2");
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f008c00";
			asmInstruction.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg10(immh, Rn);
			// The shift is a constant minus immh:immb, so a larger encoded field gives a smaller
			// shift.
			asmInstruction.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf80fc00) == 0x2f008400) {
			if (verbose) {
				System.out.println("   trying SQSHRUN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "SQSHRUN" + (Q == 0 ? "" : "2");
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f008400";
			asmInstruction.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg10(immh, Rn);
			asmInstruction.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return asmInstruction;
		}
		// A word with bits 22:19 zero is already taken above by MOVI <Dd> (Q = 0) or MOVI <Vd>.2D
		// (Q = 1). Only words with a nonzero immh reach this branch.
		if ((opcode32Bit & 0xbf80fc00) == 0x2f00e400) {
			if (verbose) {
				System.out.println("   trying UCVTF <Vd>.<T>,<Vn>.<T>,#<fbits2>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "UCVTF";
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f00e400";
			asmInstruction.arg1 = helper.decodeVectorReg9(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg9(immh, Q, Rn);
			asmInstruction.arg3 = helper.decodeFbits2(immh, immb);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbfc0f400) == 0x2f80e000) {
			if (verbose) {
				System.out.println("   trying UDOT <Vd>.<T-s>,<Vn>.<T-b>,<Vm>.4B[<index>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			// The mask fixes bits 23:22 to 10, so this value is never 00, 01 or 11. It is not
			// passed to any helper.
			int size = helper.getPart(opcode32Bit, 22, 2); // always 10
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "UDOT";
			asmInstruction.key = "opcode & 0xbfc0f400 = 0x2f80e000";
			asmInstruction.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex11(Rm, M, H, L);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf80fc00) == 0x2f009c00) {
			if (verbose) {
				System.out.println("   trying UQRSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "UQRSHRN" + (Q == 0 ? "" : "2");
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f009c00";
			asmInstruction.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg10(immh, Rn);
			asmInstruction.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf80fc00) == 0x2f009400) {
			if (verbose) {
				System.out.println("   trying UQSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "UQSHRN" + (Q == 0 ? "" : "2");
			asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f009400";
			asmInstruction.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg10(immh, Rn);
			asmInstruction.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return asmInstruction;
		}
		// This is the negation of the UXTL test above. Words whose immh has one bit set and whose
		// immb is 0 never reach the USHLL output.
		if ((opcode32Bit & 0xbf80fc00) == 0x2f00a400) {
			if (verbose) {
				System.out.println("   trying USHLL{2} <Vd>.<T-cu1>,<Vn>.<T10>,#<shift-hb6>");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int immh = helper.getPart(opcode32Bit, 19, 4);
			int immb = helper.getPart(opcode32Bit, 16, 3);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			if (helper.bitCount(immh) != 1 || immb != 0) {
				asmInstruction.opcode = "USHLL" + (Q == 0 ? "" : "2");
				asmInstruction.key = "opcode & 0xbf80fc00 = 0x2f00a400";
				asmInstruction.arg1 = helper.decodeVectorReg10(immh, Rd);
				asmInstruction.arg2 = helper.decodeVectorReg11(immh, Q, Rn);
				// Unlike the narrowing shifts, this shift is immh:immb minus a constant, so a
				// larger encoded field gives a larger left shift.
				asmInstruction.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, false);
				return asmInstruction;
			}
		}
		// Bit 22 (sz) is left free, so both the single and double element sizes match here. The
		// index width also depends on sz.
		if ((opcode32Bit & 0xbf80f400) == 0x2f809000) {
			if (verbose) {
				System.out.println("   trying FMULX <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "FMULX";
			asmInstruction.key = "opcode & 0xbf80f400 = 0x2f809000";
			// The arrangement is taken from sz and Q. Rd and Rn share the same arrangement.
			asmInstruction.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm, sz, H, L, M);
			return asmInstruction;
		}
		// Both size bits are left free. decodeVectorReg_sizeQ is given a pattern string that marks
		// which size values it accepts.
		if ((opcode32Bit & 0xbf00f400) == 0x2f00d000) {
			if (verbose) {
				System.out.println("   trying SQRDMLAH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "SQRDMLAH";
			asmInstruction.key = "opcode & 0xbf00f400 = 0x2f00d000";
			asmInstruction.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			asmInstruction.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf00f400) == 0x2f00f000) {
			if (verbose) {
				System.out.println("   trying SQRDMLSH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "SQRDMLSH";
			asmInstruction.key = "opcode & 0xbf00f400 = 0x2f00f000";
			asmInstruction.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			asmInstruction.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
			return asmInstruction;
		}
		if ((opcode32Bit & 0xbf00f400) == 0x2f00a000) {
			if (verbose) {
				System.out.println("   trying UMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
			}
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int L = helper.getPart(opcode32Bit, 21, 1);
			int M = helper.getPart(opcode32Bit, 20, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 4);
			int H = helper.getPart(opcode32Bit, 11, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			asmInstruction.opcode = "UMULL" + (Q == 0 ? "" : "2");
			asmInstruction.key = "opcode & 0xbf00f400 = 0x2f00a000";
			// The destination is the widened arrangement, so only size is passed and Q is not. The
			// "2" suffix on the opcode already marks the upper-half source.
			asmInstruction.arg1 = helper.decodeVectorReg_size1(size, Rd);
			asmInstruction.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
			asmInstruction.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
			return asmInstruction;
		}
		// Unmatched words are logged only in verbose mode. They are always marked unknown, and the
		// same statement object is returned, not null.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		asmInstruction.markAsUnknown(opcode32Bit);
		return asmInstruction;
	}

}
