package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Decodes system instructions (AT, DC, IC, TLBI, SYS, SYSL) by testing fixed bit patterns in
	 * order; the first match fills stmt and returns it. The pc argument is not used in this leaf.
	 */
	private AsmStatement searchInLeaf117(long pc, int opcode32Bit, AsmStatement stmt) {
		if ((opcode32Bit & ~0x701ff) == 0xd5087800) {
			if (verbose) {
				System.out.println("   trying AT <at_op>,<Xt>");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			if (helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("AT")) {
				stmt.opcode = "AT";
				stmt.key = "opcode & 0xfff8fe00 = 0xd5087800";
				stmt.arg1 = helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[1];
				stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);

				return stmt;
			}
		}

		// DC and IC share this mask and pattern, so the first word of the getSysOp result alone
		// decides which of the two blocks claims the encoding; a DC match returns before the IC
		// block is tried.
		if ((opcode32Bit & ~0x70fff) == 0xd5087000) {
			if (verbose) {
				System.out.println("   trying DC <dc_op>,<Xt>");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			if (helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("DC")) {
				stmt.opcode = "DC";
				stmt.key = "opcode & 0xfff8f000 = 0xd5087000";
				stmt.arg1 = helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[1];
				stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);

				return stmt;
			}
		}

		// Reached for the same encodings as the DC block when getSysOp names no DC operation.
		// Unlike DC, no register argument is set here.
		if ((opcode32Bit & ~0x70fff) == 0xd5087000) {
			if (verbose) {
				System.out.println("   trying IC <ic_op>{,<Xt>}");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			if (helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("IC")) {
				stmt.opcode = "IC";
				stmt.key = "opcode & 0xfff8f000 = 0xd5087000";
				stmt.arg1 = helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[1];

				return stmt;
			}
		}

		if ((opcode32Bit & ~0x70fff) == 0xd5088000) {
			if (verbose) {
				System.out.println("   trying TLBI <tlbi_op>{,<Xt>}");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			if (helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("TLBI")) {
				stmt.opcode = "TLBI";
				stmt.key = "opcode & 0xfff8f000 = 0xd5088000";
				stmt.arg1 = helper.decodeTlbiRegister(Rt, op1, CRm, op2);

				return stmt;
			}
		}

		// This wider pattern also covers every AT, DC, IC and TLBI encoding, so it must stay after
		// those blocks. The guard below keeps an encoding that getSysOp names as one of those four
		// from printing as SYS, which happens when the narrower masks above did not match it.
		if ((opcode32Bit & ~0x7ffff) == 0xd5080000) {
			if (verbose) {
				System.out.println("   trying SYS #<op1>,<Cn>,<Cm>,#<op2>{,<Xt>}");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			if (!helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("AT")
					&& !helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("DC")
					&& !helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("IC")
					&& !helper.getSysOp(op1, op2, CRm, CRn, Rt).split(" ")[0].equals("TLBI")) {

				stmt.opcode = "SYS";
				stmt.key = "opcode & 0xfff80000 = 0xd5080000";
				stmt.arg1 = helper.formatDecimalImm(op1);
				stmt.arg2 = "C" + CRn;
				stmt.arg3 = "C" + CRm;
				// Rt of 31 leaves out the optional register operand, so with op2 = 3 and Rt = 31
				// arg4 is only the immediate, while Rt = 2 appends ",X2".
				stmt.arg4 = helper.formatDecimalImm(op2) + (Rt ==31 ? "" : "," + helper.getRegisterName("X", Rt, false, -1));

				return stmt;
			}
		}

		// SYSL has no alias check, so any encoding under this pattern decodes.
		if ((opcode32Bit & ~0x7ffff) == 0xd5280000) {
			if (verbose) {
				System.out.println("   trying SYSL <Xt>,#<op1>,<Cn>,<Cm>,#<op2>");
			}

			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "SYSL";
			stmt.key = "opcode & 0xfff80000 = 0xd5280000";
			stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
			stmt.arg2 = helper.formatDecimalImm(op1);
			stmt.arg3 = "C" + CRn;
			stmt.arg4 = "C" + CRm;
			stmt.arg5 = helper.formatDecimalImm(op2);

			return stmt;
		}

		// Every pattern in this leaf failed, so the statement is flagged unknown rather than left
		// half filled.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}

		stmt.markAsUnknown(opcode32Bit);

		return stmt;
	}

	/**
	 * Decodes authenticated branches and MRS/MSR; the patterns do not overlap, so their order does
	 * not matter.
	 */
	private AsmStatement searchInLeaf118(long pc, int opcode32Bit, AsmStatement stmt) {
		if ((opcode32Bit & ~0x3ff) == 0xd73f0800) {
			if (verbose) {
				System.out.println("   trying BLRAA <Xn>,<Xm|SP>");
			}

			int Rn     = helper.getPart(opcode32Bit,  5, 5);
			int Rm     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "BLRAA";
			stmt.key = "opcode & 0xfffffc00 = 0xd73f0800";
			stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
			// The second operand passes true, unlike Rn, so register 31 can name SP here.
			stmt.arg2 = helper.getRegisterName("X", Rm, true, -1);

			return stmt;
		}

		if ((opcode32Bit & ~0x3ff) == 0xd73f0c00) {
			if (verbose) {
				System.out.println("   trying BLRAB <Xn>,<Xm|SP>");
			}

			int Rn     = helper.getPart(opcode32Bit,  5, 5);
			int Rm     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "BLRAB";
			stmt.key = "opcode & 0xfffffc00 = 0xd73f0c00";
			stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rm, true, -1);

			return stmt;
		}

		if ((opcode32Bit & ~0x3ff) == 0xd71f0800) {
			if (verbose) {
				System.out.println("   trying BRAA <Xn>,<Xm|SP>");
			}

			int Rn     = helper.getPart(opcode32Bit,  5, 5);
			int Rm     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "BRAA";
			stmt.key = "opcode & 0xfffffc00 = 0xd71f0800";
			stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rm, true, -1);

			return stmt;
		}

		if ((opcode32Bit & ~0x3ff) == 0xd71f0c00) {
			if (verbose) {
				System.out.println("   trying BRAB <Xn>,<Xm|SP>");
			}

			int Rn     = helper.getPart(opcode32Bit,  5, 5);
			int Rm     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "BRAB";
			stmt.key = "opcode & 0xfffffc00 = 0xd71f0c00";
			stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rm, true, -1);

			return stmt;
		}

		// Bit 19 (o0) is left open by this mask; adding 2 gives op0 as 2 or 3, e.g. o0 = 1 gives
		// op0 = 3.
		if ((opcode32Bit & ~0xfffff) == 0xd5300000) {
			if (verbose) {
				System.out.println("   trying MRS <Xt>,(<systemreg>|S<op0>_<op1>_<Cn>_<Cm>_<op2>)");
			}

			int o0     = helper.getPart(opcode32Bit, 19, 1);
			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "MRS";
			stmt.key = "opcode & 0xfff00000 = 0xd5300000";
			stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
			stmt.arg2 = helper.decodeSystemRegister(o0 + 2, op1, CRn, CRm, op2);

			return stmt;
		}

		if ((opcode32Bit & ~0xfffff) == 0xd5100000) {
			if (verbose) {
				System.out.println("   trying MSR (<systemreg>|S<op0>_<op1>_<Cn>_<Cm>_<op2>),<Xt>");
			}

			int o0     = helper.getPart(opcode32Bit, 19, 1);
			int op1    = helper.getPart(opcode32Bit, 16, 3);
			int CRn    = helper.getPart(opcode32Bit, 12, 4);
			int CRm    = helper.getPart(opcode32Bit,  8, 4);
			int op2    = helper.getPart(opcode32Bit,  5, 3);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			stmt.opcode = "MSR";
			stmt.key = "opcode & 0xfff00000 = 0xd5100000";
			stmt.arg1 = helper.decodeSystemRegister(o0 + 2, op1, CRn, CRm, op2);
			stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);

			return stmt;
		}

		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}

		stmt.markAsUnknown(opcode32Bit);

		return stmt;
	}

	/**
	 * Decodes the PC-relative literal load into a D register; pc is needed to turn the offset into
	 * an address.
	 */
	private AsmStatement searchInLeaf119(long pc, int opcode32Bit, AsmStatement stmt) {
		// The 19-bit offset counts words: imm19 = 0x7ffff is -1 when sign-extended, so the label
		// is pc - 4.
		if ((opcode32Bit & ~0xffffff) == 0x5c000000) {
			if (verbose) {
				System.out.println("   trying LDR <Dt>,<label>");
			}

			int imm19  = helper.getPart(opcode32Bit,  5, 19);
			int Rt     = helper.getPart(opcode32Bit,  0, 5);

			int imm19Signed = helper.asSigned(imm19, 19);

			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xff000000 = 0x5c000000";
			stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
			// Scaling happens after sign extension so backward offsets stay negative.
			stmt.arg2 = helper.decodePcRelativeLabel(pc, 4 * imm19Signed);

			return stmt;
		}

		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}

		stmt.markAsUnknown(opcode32Bit);

		return stmt;
	}


}
