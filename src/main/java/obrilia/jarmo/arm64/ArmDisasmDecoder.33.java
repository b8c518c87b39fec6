package obrilia.jarmo.arm64;

/**
 * Decodes one 32-bit opcode by testing a fixed list of mask/value patterns in order. Every branch
 * fills the caller's armAsm and returns it, so the first pattern that matches wins. If two masks
 * ever overlapped, the earlier branch would hide the later one, so keep more specific patterns
 * ahead of looser ones when adding entries.
 */
public class ArmDisasmDecoder {

	/* if true, display debug infos */
	private boolean verbose;

	/* the helper provides some basic methods to decode the opcodes */
	private final ArmDisasmHelper helper;

	/**
	 * search mode, leaf 35
	 */
	private AsmStatement searchInLeaf35(final long offsetInFile, final int opcode32Bit,
			final AsmStatement armAsm) {
		// These register fields are shared by all branches. Each branch assigns the ones it uses
		// before reading them, so no value carries over from one test to the next.
		int Q, Rd, Rn, Rm;
		// Mask 0xbfe0fc00 leaves bit 30 (Q) and bits 0-20 outside the fixed test, apart from bit
		// 21. So the Q, Rm, Rn and Rd fields can take any value. For example, both 0x2ec01400 and
		// 0x6ec01400 (Q=1) decode as FABD.
		if ((opcode32Bit & 0xbfe0fc00) == 0x2ec01400) {
			if (verbose) {
				System.out.println("   trying FABD <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			// Q is the single bit 30. The register fields are five bits each: Rm at bit 16, Rn at
			// bit 5 and Rd at bit 0, so each lies in 0..31.
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FABD";
			// The key string copies the exact test used above. Keep it in step with the condition
			// when either one changes.
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2ec01400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e402c00) {
			if (verbose) {
				System.out.println("   trying FACGE <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FACGE";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e402c00";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2ec02c00) {
			if (verbose) {
				System.out.println("   trying FACGT <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FACGT";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2ec02c00";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e401400) {
			if (verbose) {
				System.out.println("   trying FADDP <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FADDP";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e401400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e402400) {
			if (verbose) {
				System.out.println("   trying FCMGE <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FCMGE";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e402400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2ec02400) {
			if (verbose) {
				System.out.println("   trying FCMGT <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FCMGT";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2ec02400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e403c00) {
			if (verbose) {
				System.out.println("   trying FDIV <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FDIV";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e403c00";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e400400) {
			if (verbose) {
				System.out.println("   trying FMAXNMP <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FMAXNMP";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e400400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e403400) {
			if (verbose) {
				System.out.println("   trying FMAXP <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FMAXP";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e403400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2ec00400) {
			if (verbose) {
				System.out.println("   trying FMINNMP <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FMINNMP";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2ec00400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2ec03400) {
			if (verbose) {
				System.out.println("   trying FMINP <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FMINP";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2ec03400";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e401c00) {
			if (verbose) {
				System.out.println("   trying FMUL <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FMUL";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e401c00";
			armAsm.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegHWithQ(Q, Rm);
			return armAsm;
		}
		// This pattern fixes bits 22-23 to the value 10 (binary), so UDOT uses fixed S-lane and
		// B-lane forms instead of a size-dependent one.
		if ((opcode32Bit & 0xbfe0fc00) == 0x2e809400) {
			if (verbose) {
				System.out.println("   trying UDOT <Vd>.<T-s>,<Vn>.<T-b>,<Vm>.<T-b>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 22, 2);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "UDOT";
			armAsm.key = "opcode & 0xbfe0fc00 = 0x2e809400";
			armAsm.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
			return armAsm;
		}
		// Mask 0xbf20fc00 also frees bits 22-23, so this pattern matches for every size value. The
		// size is passed on to the formatter together with Q.
		if ((opcode32Bit & 0xbf20fc00) == 0x2e008400) {
			if (verbose) {
				System.out.println("   trying SQRDMLAH <Vd>.<T-siq3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "SQRDMLAH";
			armAsm.key = "opcode & 0xbf20fc00 = 0x2e008400";
			// The same layout string is passed for all three operands, so Rd, Rn and Rm always get
			// the same arrangement for a given size and Q.
			armAsm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____rr");
			armAsm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____rr");
			armAsm.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____rr");
			return armAsm;
		}
		if ((opcode32Bit & 0xbf20fc00) == 0x2e008c00) {
			if (verbose) {
				System.out.println("   trying SQRDMLSH <Vd>.<T-siq3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "SQRDMLSH";
			armAsm.key = "opcode & 0xbf20fc00 = 0x2e008c00";
			armAsm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____rr");
			armAsm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____rr");
			armAsm.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____rr");
			return armAsm;
		}
		// Mask 0xbf20ec00 leaves bit 12 free, and that bit carries the rotation. Bit 13 is fixed
		// to 1 here, while the FCMLA pattern below requires it to be 0, so the two never match the
		// same opcode.
		if ((opcode32Bit & 0xbf20ec00) == 0x2e00e400) {
			if (verbose) {
				System.out.println("   trying FCADD <Vd>.<T-siq4>,<Vn>.<T-siq4>,<Vm>.<T-siq4>,#<rotate1>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			int rot = helper.getPart(opcode32Bit, 12, 1);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FCADD";
			armAsm.key = "opcode & 0xbf20ec00 = 0x2e00e400";
			armAsm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____r_");
			armAsm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____r_");
			armAsm.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____r_");
			// The one-bit rotation maps to two angles: rot=0 gives #90 and rot=1 gives #270.
			armAsm.arg4 = helper.formatDecimalImm(rot == 0 ? 90 : 270);
			return armAsm;
		}
		// Unlike the other masks, 0xffe08400 includes bit 30 and the value sets it, so only the
		// Q=1 form is accepted. Bit 10 is fixed to 1, while the EXT pattern below needs it to be
		// 0, so they cannot collide.
		if ((opcode32Bit & 0xffe08400) == 0x6e000400) {
			if (verbose) {
				System.out.println("   trying MOV <Vd>.<Ts>[<index>],<Vn>.<Ts>[<index2>]");
			}
			// imm5 (bits 16-20) and imm4 (bits 11-14) are both passed to the formatter for the
			// source operand. The destination index depends on imm5 alone.
			int imm5 = helper.getPart(opcode32Bit, 16, 5);
			int imm4 = helper.getPart(opcode32Bit, 11, 4);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "MOV";
			armAsm.key = "opcode & 0xffe08400 = 0x6e000400";
			armAsm.arg1 = helper.decodeVectorRegWithIndex1(Rd, imm5, true, true, true, true);
			armAsm.arg2 = helper.decodeVectorRegWithIndex10(Rn, imm5, imm4);
			return armAsm;
		}
		// Bit 15 and bit 10 are both fixed to 0, and bits 11-14 are left free to carry the byte
		// index imm4.
		if ((opcode32Bit & 0xbfe08400) == 0x2e000000) {
			if (verbose) {
				System.out.println("   trying EXT <Vd>.<T>,<Vn>.<T>,<Vm>.<T>,#<index>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			int imm4 = helper.getPart(opcode32Bit, 11, 4);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "EXT";
			armAsm.key = "opcode & 0xbfe08400 = 0x2e000000";
			armAsm.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
			armAsm.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
			armAsm.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
			// The index is built from Q together with imm4, so the same imm4 is formatted in the
			// context of a 64-bit or 128-bit vector depending on Q.
			armAsm.arg4 = helper.decodeIndex(Q, imm4);
			return armAsm;
		}
		// Mask 0xbf20e400 frees bits 11-12 (the rotation) along with size, Q and the register
		// fields. Bit 13 must be 0 here.
		if ((opcode32Bit & 0xbf20e400) == 0x2e00c400) {
			if (verbose) {
				System.out.println("   trying FCMLA <Vd>.<T-siq4>,<Vn>.<T-siq4>,<Vm>.<T-siq4>,#<rotate2>");
			}
			Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			Rm = helper.getPart(opcode32Bit, 16, 5);
			// The rotation is two bits wide here, unlike FCADD. The angle is rot*90: 0, 1, 2 and 3
			// give #0, #90, #180 and #270.
			int rot = helper.getPart(opcode32Bit, 11, 2);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rd = helper.getPart(opcode32Bit, 0, 5);
			armAsm.opcode = "FCMLA";
			armAsm.key = "opcode & 0xbf20e400 = 0x2e00c400";
			armAsm.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____r_");
			armAsm.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____r_");
			armAsm.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____r_");
			armAsm.arg4 = helper.formatDecimalImm(rot * 90);
			return armAsm;
		}
		// Reached only when no pattern matched. Logging depends on verbose, but marking the
		// statement as unknown always happens, so the caller still gets armAsm back rather than
		// null.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		armAsm.markAsUnknown(opcode32Bit);
		return armAsm;
	}
}
