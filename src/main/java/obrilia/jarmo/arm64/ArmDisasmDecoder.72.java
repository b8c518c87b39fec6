package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose;

	private final ArmDisasmHelper helper;

	/**
	 * Decodes the scalar conversions and moves between a 64-bit general register (X) and a D or S
	 * register. The patterns are tested in order, and the first one that matches fills stmt and
	 * returns it. If none match, stmt is marked unknown and still returned, so the caller always
	 * gets the same object back and never null.
	 */
	private AsmStatement searchInLeaf106(long pc, int opcode32Bit, AsmStatement stmt) {
		// The mask 0xfffffc00 keeps bits 10..31, so only Rn (bits 5..9) and Rd (bits 0..4) may
		// vary. For example, 0x9e640067 matches this pattern and gives Rn = 3 and Rd = 7.
		if ((opcode32Bit & 0xfffffc00) == 0x9e640000) {
			if (verbose) System.out.println("   trying FCVTAS <Xd>,<Dn>");
			// FCVTAS (scalar)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			// Both register fields are 5 bits wide, so Rn and Rd are always in 0..31.
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTAS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e640000";
			// The destination comes first: X is the integer side and D is the floating-point
			// source.
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e240000) {
			if (verbose) System.out.println("   trying FCVTAS <Xd>,<Sn>");
			// FCVTAS (scalar)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTAS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e240000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e700000) {
			if (verbose) System.out.println("   trying FCVTMS <Xd>,<Dn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTMS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e700000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e300000) {
			if (verbose) System.out.println("   trying FCVTMS <Xd>,<Sn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTMS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e300000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e600000) {
			if (verbose) System.out.println("   trying FCVTNS <Xd>,<Dn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTNS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e600000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e200000) {
			if (verbose) System.out.println("   trying FCVTNS <Xd>,<Sn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTNS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e200000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e680000) {
			if (verbose) System.out.println("   trying FCVTPS <Xd>,<Dn>");
			// FCVTPS (scalar)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTPS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e680000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e280000) {
			if (verbose) System.out.println("   trying FCVTPS <Xd>,<Sn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTPS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e280000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e780000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Dn>");
			// FCVTZS (scalar, integer)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTZS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e780000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e380000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Sn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTZS";
			stmt.key = "opcode & 0xfffffc00 = 0x9e380000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e660000) {
			if (verbose) System.out.println("   trying FMOV <Xd>,<Dn>");
			// FMOV (general)
			int ftype  = helper.getPart(opcode32Bit, 19, 2);
			int rmode  = helper.getPart(opcode32Bit, 16, 3);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FMOV";
			stmt.key = "opcode & 0xfffffc00 = 0x9e660000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e620000) {
			if (verbose) System.out.println("   trying SCVTF <Dd>,<Xn>");
			// SCVTF (scalar, integer)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xfffffc00 = 0x9e620000";
			// For SCVTF the roles swap: the floating-point register is the destination and X is
			// the source.
			stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9e220000) {
			if (verbose) System.out.println("   trying SCVTF <Sd>,<Xn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xfffffc00 = 0x9e220000";
			stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xffff0000) == 0x9e580000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Dn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			// The pattern is accepted when sf is 1 or when the top bit of scale is set. For
			// example, scale = 40 gives 40 >> 5 = 1, which passes. If the check fails, no return
			// happens here and matching continues with the next pattern.
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "FCVTZS";
				stmt.key = "opcode & 0xffff0000 = 0x9e580000";
				stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);
				// arg3 holds the fixed-point fraction bit count, derived from the raw scale value
				// by the helper.
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
			// note: no "} else if ..." - we continue searching in those cases
		}
		// This is a separate if, not an else-if, so an encoding that fails the scale check above
		// can still reach this pattern and the later ones.
		if ((opcode32Bit & 0xffff0000) == 0x9e180000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Sn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "FCVTZS";
				stmt.key = "opcode & 0xffff0000 = 0x9e180000";
				stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}
		if ((opcode32Bit & 0xffff0000) == 0x9e420000) {
			if (verbose) System.out.println("   trying SCVTF <Dd>,<Xn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "SCVTF";
				stmt.key = "opcode & 0xffff0000 = 0x9e420000";
				stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}
		if ((opcode32Bit & 0xffff0000) == 0x9e020000) {
			if (verbose) System.out.println("   trying SCVTF <Sd>,<Xn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "SCVTF";
				stmt.key = "opcode & 0xffff0000 = 0x9e020000";
				stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		// no pattern matched
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		// If no pattern matched, stmt is marked with the raw opcode, and the partially set fields
		// from the checks above are left as they are. Logging happens only in verbose mode.
		stmt.markAsUnknown(opcode32Bit);

		return stmt;
	}

	/**
	 * This is the half-precision (H) counterpart of searchInLeaf106, plus FMOV from the upper
	 * 64-bit lane of a vector register. Unlike searchInLeaf106, the fixed-point cases here are
	 * joined by else-if. So if an encoding matches a scale pattern but fails its sf/scale check,
	 * matching stops and the statement becomes unknown.
	 */
	private AsmStatement searchInLeaf107(long pc, final int opcode32Bit, AsmStatement stmt) {
		// The masks and the field layout are the same as in searchInLeaf106. Only the type bits
		// differ, which selects H instead of D or S.
		if ((opcode32Bit & 0xfffffc00) == 0x9ee40000) {
			if (verbose) System.out.println("   trying FCVTAS <Xd>,<Hn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTAS";
			stmt.key = "opcode & 0xfffffc00 = 0x9ee40000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ef00000) {
			if (verbose) System.out.println("   trying FCVTMS <Xd>,<Hn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTMS";
			stmt.key = "opcode & 0xfffffc00 = 0x9ef00000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ee00000) {
			if (verbose) System.out.println("   trying FCVTNS <Xd>,<Hn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTNS";
			stmt.key = "opcode & 0xfffffc00 = 0x9ee00000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ee80000) {
			if (verbose) System.out.println("   trying FCVTPS <Xd>,<Hn>");
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTPS";
			stmt.key = "opcode & 0xfffffc00 = 0x9ee80000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ef80000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Hn>");

			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCVTZS";
			stmt.key = "opcode & 0xfffffc00 = 0x9ef80000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ee60000) {
			if (verbose) System.out.println("   trying FMOV <Xd>,<Hn>");
			// FMOV (general)
			int ftype  = helper.getPart(opcode32Bit, 19, 2);
			int rmode  = helper.getPart(opcode32Bit, 16, 3);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FMOV";
			stmt.key = "opcode & 0xfffffc00 = 0x9ee60000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9eae0000) {
			// The source is element 1 of the D lanes of vector register Rn, not a scalar register.
			// That is why it is formatted with formatVectorRegister instead of getRegisterName.
			if (verbose) System.out.println("   trying FMOV <Xd>,<Vn>.D[1]");
			// FMOV (general)
			int type  = helper.getPart(opcode32Bit, 19, 2);
			int opcode  = helper.getPart(opcode32Bit, 16, 3);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FMOV";
			stmt.key = "opcode & 0xfffffc00 = 0x9eae0000";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.formatVectorRegister(Rn, "D[1]");

			return stmt;
		} else if ((opcode32Bit & 0xfffffc00) == 0x9ee20000) {
			if (verbose) System.out.println("   trying SCVTF <Hd>,<Xn>");
			// SCVTF (scalar, integer)
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xfffffc00 = 0x9ee20000";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		} else if ((opcode32Bit & 0xffff0000) == 0x9ed80000) {
			if (verbose) System.out.println("   trying FCVTZS <Xd>,<Hn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "FCVTZS";
				stmt.key = "opcode & 0xffff0000 = 0x9ed80000";
				stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
				// The fraction bit count is decoded from the full 6-bit scale field.
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		} else if ((opcode32Bit & 0xffff0000) == 0x9ec20000) {
			if (verbose) System.out.println("   trying SCVTF <Hd>,<Xn>,#<fbits>");
			int scale  = helper.getPart(opcode32Bit, 10, 6);
			int Rn     = helper.getPart(opcode32Bit, 5, 5);
			int Rd     = helper.getPart(opcode32Bit, 0, 5);

			int sf = helper.getPart(opcode32Bit, 31, 1);
			if ((sf == 1) || ((scale >> 5) > 0)) {
				stmt.opcode = "SCVTF";
				stmt.key = "opcode & 0xffff0000 = 0x9ec20000";
				stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		// no pattern matched
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		// The same unknown handling applies as in searchInLeaf106, and stmt is still returned to
		// the caller.
		stmt.markAsUnknown(opcode32Bit);

		return stmt;
	}
}
