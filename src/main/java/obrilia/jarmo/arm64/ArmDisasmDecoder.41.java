package obrilia.jarmo.arm64;

/**
 * Decodes opcodes into {@link AsmStatement}s.
 */
public class ArmDisasmDecoder {

	/* if "false" does't display message "unknown opcode" */
	private boolean verbose = false;

	private final ArmDisasmHelper helper;

	/**
	 * Tries each pattern in turn on the opcode and fills in the given asm. If nothing matches, it
	 * marks asm as unknown and returns it anyway, so the caller always gets the same object back.
	 */
	private AsmStatement searchInLeaf44(final long addr, final int opcode, final AsmStatement asm) {
		// BIC (vector, immediate)
		if ((opcode & 0xbff89c00) == 0x2f001400) {
			if (verbose) {
				System.out.println("   trying BIC <Vd>.<T-s>,#<imm8>{,LSL #<amount>}");
			}
			// Bit 29 (op) is both fixed by the mask and passed on to decodeImm8WithLsl. The eight
			// single bits a..h, split across bits 18..16 and 9..5, form the 8-bit immediate.
			final int Q = helper.getPart(opcode, 30, 1);
			final int op = helper.getPart(opcode, 29, 1);
			final int a = helper.getPart(opcode, 18, 1);
			final int b = helper.getPart(opcode, 17, 1);
			final int c = helper.getPart(opcode, 16, 1);
			final int cmode = helper.getPart(opcode, 12, 4);
			final int d = helper.getPart(opcode, 9, 1);
			final int e = helper.getPart(opcode, 8, 1);
			final int f = helper.getPart(opcode, 7, 1);
			final int g = helper.getPart(opcode, 6, 1);
			final int h = helper.getPart(opcode, 5, 1);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "BIC";
			asm.key = "opcode & 0xbff89c00 = 0x2f001400";
			asm.arg1 = helper.decodeVectorRegSWithQ(Q, rd);
			// cmode is passed through so the helper can choose the shift amount and the element
			// type.
			asm.arg2 = helper.decodeImm8WithLsl(a, b, c, d, e, f, g, h, op, cmode);
			return asm;
		}
		// This test must stay ahead of USHR, which uses the same value under a mask that does not
		// check bits 22..19.
		if ((opcode & 0xbff89c00) == 0x2f000400) {
			// MVNI
			// MVNI Vd.T,#imm,LSL #amount
			if (verbose) {
				System.out.println("   trying MVNI <Vd>.<T-s>,#<imm8>{,LSL #<amount>}");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int op = helper.getPart(opcode, 29, 1);
			final int a = helper.getPart(opcode, 18, 1);
			final int b = helper.getPart(opcode, 17, 1);
			final int c = helper.getPart(opcode, 16, 1);
			final int cmode = helper.getPart(opcode, 12, 4);
			final int d = helper.getPart(opcode, 9, 1);
			final int e = helper.getPart(opcode, 8, 1);
			final int f = helper.getPart(opcode, 7, 1);
			final int g = helper.getPart(opcode, 6, 1);
			final int h = helper.getPart(opcode, 5, 1);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "MVNI";
			asm.key = "opcode & 0xbff89c00 = 0x2f000400";
			asm.arg1 = helper.decodeVectorRegSWithQ(Q, rd);
			asm.arg2 = helper.decodeImm8WithLsl(a, b, c, d, e, f, g, h, op, cmode);
			return asm;
		}
		// Bits 22..19 (immh) are left free by this mask. The helper uses them for both the element
		// size and the shift amount.
		if ((opcode & 0xbf80fc00) == 0x2f005400) {
			// SLI (vector)
			// SLI Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying SLI <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "SLI";
			asm.key = "opcode & 0xbf80fc00 = 0x2f005400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			// Left shifts use the immMinusConst form of the shift. The right-shift forms below
			// (SRI, URSHR, URSRA, USHR, USRA) use constMinusImm. Swapping the two would print the
			// wrong shift amount.
			asm.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f006400) {
			// SQSHLU (vector, immediate)
			// SQSHLU Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying SQSHLU <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "SQSHLU";
			asm.key = "opcode & 0xbf80fc00 = 0x2f006400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f004400) {
			// SRI
			// SRI Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying SRI <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "SRI";
			asm.key = "opcode & 0xbf80fc00 = 0x2f004400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f007400) {
			// UQSHL (vector, immediate)
			// UQSHL Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying UQSHL <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "UQSHL";
			asm.key = "opcode & 0xbf80fc00 = 0x2f007400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f002400) {
			// URSHR
			// URSHR Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying URSHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "URSHR";
			asm.key = "opcode & 0xbf80fc00 = 0x2f002400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f003400) {
			// URSRA
			// URSRA Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying URSRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "URSRA";
			asm.key = "opcode & 0xbf80fc00 = 0x2f003400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f000400) {
			// USHR
			// USHR Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying USHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "USHR";
			asm.key = "opcode & 0xbf80fc00 = 0x2f000400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
			return asm;
		}
		if ((opcode & 0xbf80fc00) == 0x2f001400) {
			// USRA
			// USRA Vd.T,Vn.T,#shift
			if (verbose) {
				System.out.println("   trying USRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int immh = helper.getPart(opcode, 19, 4);
			final int immb = helper.getPart(opcode, 16, 3);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "USRA";
			asm.key = "opcode & 0xbf80fc00 = 0x2f001400";
			asm.arg1 = helper.decodeVectorReg12(immh, Q, rd);
			asm.arg2 = helper.decodeVectorReg12(immh, Q, rn);
			asm.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
			return asm;
		}
		// This mask leaves bits 14..13 (rotate) free and fixes bits 23..22 to 01, so this block
		// handles only size == 1. The next block is the size == 2 variant.
		if ((opcode & 0xbfc09400) == 0x2f401000) {
			// FCMLA (by element)
			if (verbose) {
				System.out.println("   trying FCMLA <Vd>.<T-siq5>,<Vn>.<T-siq5>,<Vm>.<Ts>[<index-si1>],#<rotate2>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int rotate = helper.getPart(opcode, 13, 2);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			// Rejects index and arrangement combinations that this size does not allow. A rejected
			// opcode is not returned here. It falls through the remaining tests, which do not
			// match bit 12, so it ends up marked as unknown.
			final boolean validEncoding = !(size == 2 && (L == 1 || Q == 0)) && !(size == 1 && H == 1 && Q == 0);
			//size==1 || size==2
			if (validEncoding) {
				asm.opcode = "FCMLA";
				asm.key = "opcode & 0xbfc09400 = 0x2f401000";
				asm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, rd, "rr__r_rr");
				asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "rr__r_rr");
				asm.arg3 = helper.decodeVectorRegWithIndex2(rm, size, H, L, M);
				// rotate is printed in degrees, for example 3 * 90 = 270.
				asm.arg4 = helper.formatDecimalImm(rotate * 90);
				return asm;
			}
		}
		// Same decoding as the block above, but with bits 23..22 fixed to 10 (size == 2).
		if ((opcode & 0xbfc09400) == 0x2f801000) {
			// FCMLA (by element)
			if (verbose) {
				System.out.println("   trying FCMLA <Vd>.<T-siq5>,<Vn>.<T-siq5>,<Vm>.<Ts>[<index-si1>],#<rotate2>");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int rotate = helper.getPart(opcode, 13, 2);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			final boolean validEncoding = !(size == 2 && (L == 1 || Q == 0)) && !(size == 1 && H == 1 && Q == 0);
			//size==1 || size==2
			if (validEncoding) {
				asm.opcode = "FCMLA";
				asm.key = "opcode & 0xbfc09400 = 0x2f801000";
				asm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, rd, "rr__r_rr");
				asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "rr__r_rr");
				asm.arg3 = helper.decodeVectorRegWithIndex2(rm, size, H, L, M);
				asm.arg4 = helper.formatDecimalImm(rotate * 90);
				return asm;
			}
		}
		// rm is only four bits here. M (bit 20) is passed separately so the helper can extend the
		// register number and the index together with H and L.
		if ((opcode & 0xbf00f400) == 0x2f000000) {
			// MLA (by element)
			// MLA Vd.T,Vn.T,Vm.Ts[index]
			if (verbose) {
				System.out.println("   trying MLA <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "MLA";
			asm.key = "opcode & 0xbf00f400 = 0x2f000000";
			asm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, rd, "______r_");
			asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "______r_");
			asm.arg3 = helper.decodeVectorRegWithIndex6(rm, size, H, L, M);
			return asm;
		}
		if ((opcode & 0xbf00f400) == 0x2f004000) {
			// MLS (by element)
			// MLS Vd.T,Vn.T,Vm.Ts[index]
			if (verbose) {
				System.out.println("   trying MLS <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si3>]");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			asm.opcode = "MLS";
			asm.key = "opcode & 0xbf00f400 = 0x2f004000";
			asm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, rd, "______r_");
			asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "______r_");
			asm.arg3 = helper.decodeVectorRegWithIndex7(rm, size, H, L, M);
			return asm;
		}
		if ((opcode & 0xbf00f400) == 0x2f002000) {
			// UMLAL, UMLAL2 (by element)
			// UMLAL{2} Vd.Ta,Vn.Tb,Vm.Ts[index]
			if (verbose) {
				System.out.println("   trying UMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			// Q selects the second-half form: Q == 1 adds the "2" suffix, and the source
			// arrangement below follows Q.
			asm.opcode = "UMLAL" + (Q == 0 ? "" : "2");
			asm.key = "opcode & 0xbf00f400 = 0x2f002000";
			// The destination takes the wider element size and ignores Q.
			asm.arg1 = helper.decodeVectorReg_size1(size, rd);
			asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "______rr");
			asm.arg3 = helper.decodeVectorRegWithIndex6(rm, size, H, L, M);
			return asm;
		}
		if ((opcode & 0xbf00f400) == 0x2f006000) {
			// UMLSL, UMLSL2 (by element)
			// UMLSL{2} Vd.Ta,Vn.Tb,Vm.Ts[index]
			if (verbose) {
				System.out.println("   trying UMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
			}
			final int Q = helper.getPart(opcode, 30, 1);
			final int size = helper.getPart(opcode, 22, 2);
			final int L = helper.getPart(opcode, 21, 1);
			final int M = helper.getPart(opcode, 20, 1);
			final int rm = helper.getPart(opcode, 16, 4);
			final int H = helper.getPart(opcode, 11, 1);
			final int rn = helper.getPart(opcode, 5, 5);
			final int rd = helper.getPart(opcode, 0, 5);
			// Same rule as UMLAL: Q == 1 gives UMLSL2.
			asm.opcode = "UMLSL" + (Q == 0 ? "" : "2");
			asm.key = "opcode & 0xbf00f400 = 0x2f006000";
			asm.arg1 = helper.decodeVectorReg_size1(size, rd);
			asm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, rn, "______rr");
			asm.arg3 = helper.decodeVectorRegWithIndex6(rm, size, H, L, M);
			return asm;
		}
		if (verbose) {
			// The unknown-opcode message is printed only in verbose mode. The opcode is marked as
			// unknown either way.
			helper.logUnknownOpcode(opcode);
		}
		asm.markAsUnknown(opcode);
		return asm;
	}

}
