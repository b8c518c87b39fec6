package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose;
	private final ArmDisasmHelper helper;
	/**
	 * Each check returns on its first match, so when two patterns overlap, the earlier and more
	 * specific one must come first. Fields of stmt are written in place, and the same object is
	 * returned.
	 */
	private AsmStatement searchInLeaf82(final long pc, final int opcode32Bit, final AsmStatement stmt) {
		// The zero-modifier forms fix bits 9..5 to all ones and keep only Rd in bits 4..0, so the
		// mask leaves just those 5 bits free.
		if ((opcode32Bit & 0xFFFFFFE0) == 0xDAC13FE0) {			
			if (verbose) {
				System.out.println("   trying AUTDZB <Xd>");
			}

			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "AUTDZB";
			stmt.key = "opcode & 0xffffffe0 = 0xdac13fe0";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFFE0) == 0xDAC137E0) {			
			if (verbose) {
				System.out.println("   trying AUTIZB <Xd>");
			}

			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "AUTIZB";
			stmt.key = "opcode & 0xffffffe0 = 0xdac137e0";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFFE0) == 0xDAC12FE0) {			
			if (verbose) {
				System.out.println("   trying PACDZB <Xd>");
			}

			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "PACDZB";
			stmt.key = "opcode & 0xffffffe0 = 0xdac12fe0";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFFE0) == 0xDAC127E0) {			
			if (verbose) {
				System.out.println("   trying PACIZB <Xd>");
			}

			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "PACIZB";
			stmt.key = "opcode & 0xffffffe0 = 0xdac127e0";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFFE0) == 0xDAC147E0) {			
			if (verbose) {
				System.out.println("   trying XPACD <Xd>");
			}

			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "XPACD";
			stmt.key = "opcode & 0xffffffe0 = 0xdac147e0";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);

			return stmt;
		}

		// In the forms with two registers, the true flag on Rn matches the <Xn|SP> syntax, while
		// Rd is named with false. CLS and REV pass false for Rn as well.
		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC11C00) {			
			if (verbose) {
				System.out.println("   trying AUTDB <Xd>,<Xn|SP>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "AUTDB";
			stmt.key = "opcode & 0xfffffc00 = 0xdac11c00";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC11400) {			
			if (verbose) {
				System.out.println("   trying AUTIB <Xd>,<Xn|SP>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "AUTIB";
			stmt.key = "opcode & 0xfffffc00 = 0xdac11400";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC01400) {			
			if (verbose) {
				System.out.println("   trying CLS <Xd>,<Xn>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "CLS";
			stmt.key = "opcode & 0xfffffc00 = 0xdac01400";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC10C00) {			
			if (verbose) {
				System.out.println("   trying PACDB <Xd>,<Xn|SP>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "PACDB";
			stmt.key = "opcode & 0xfffffc00 = 0xdac10c00";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC10400) {			
			if (verbose) {
				System.out.println("   trying PACIB <Xd>,<Xn|SP>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "PACIB";
			stmt.key = "opcode & 0xfffffc00 = 0xdac10400";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);

			return stmt;
		}

		if ((opcode32Bit & 0xFFFFFC00) == 0xDAC00400) {			
			if (verbose) {
				System.out.println("   trying REV16 <Xd>,<Xn>");
			}

			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "REV16";
			stmt.key = "opcode & 0xfffffc00 = 0xdac00400";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		}

		// This mask leaves bit 11 free, so 0xDAC00400 also matches the REV16 encoding. REV16 must
		// therefore stay above this check, or REV16 words would be reported as REV. With REV16
		// handled first, this branch only accepts words whose bits 11..10 are 11.
		if ((opcode32Bit & 0xFFFFF400) == 0xDAC00400) {			
			if (verbose) {
				System.out.println("   trying REV <Xd>,<Xn>");
			}

			// opc is read but not used; the printed form depends only on the mask match.
			final int opc = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "REV";
			stmt.key = "opcode & 0xfffff400 = 0xdac00400";
			stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);

			return stmt;
		}

		// CNEG and CSNEG share this mask and value, and which one applies depends only on the
		// operand test below. Keep the two blocks together and in this order, and keep their tests
		// exact complements, so every matching word gets exactly one of them.
		if ((opcode32Bit & 0xFFE00C00) == 0xDA800400) {			
			if (verbose) {
				System.out.println("   trying CNEG <Xd>,<Xn>,<cond2>");
			}

			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			final int cond = helper.getPart(opcode32Bit, 12, 4);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			// The alias applies only when Rn equals Rm and the condition is not 111x. The printed
			// condition has its low bit flipped, so cond 0 is shown as 1 and cond 3 as 2.
			if ((((cond & 14) != 14) && (Rn == Rm))) {
				stmt.opcode = "CNEG";
				stmt.key = "opcode & 0xffe00c00 = 0xda800400";
				stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3 = helper.decodeBranchCondition((cond ^ 1));

				return stmt;
			}
		}

		if ((opcode32Bit & 0xFFE00C00) == 0xDA800400) {			
			if (verbose) {
				System.out.println("   trying CSNEG <Xd>,<Xn>,<Xm>,<cond>");
			}

			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			final int cond = helper.getPart(opcode32Bit, 12, 4);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);

			// This is the exact negation of the CNEG test above. Whatever CNEG rejects is printed
			// here with the condition unchanged.
			if (!(((cond & 14) != 14) && (Rn == Rm))) {
				stmt.opcode = "CSNEG";
				stmt.key = "opcode & 0xffe00c00 = 0xda800400";
				stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
				stmt.arg4 = helper.decodeBranchCondition(cond);

				return stmt;
			}
		}

		// Reached when no pattern above returned. The statement is marked unknown, not left
		// half-filled, and the verbose log is written only when verbose is set.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	/**
	 * Only the unconditional B form is decoded here; any other word is marked unknown.
	 */
	private AsmStatement searchInLeaf83(final long pc, final int opcode32Bit, final AsmStatement stmt) {
		if ((opcode32Bit & 0xFC000000) == 0x14000000) {			
			if (verbose) {
				System.out.println("   trying B <label>");
			}

			final int imm26 = helper.getPart(opcode32Bit, 0, 26);

			// The 26-bit field is two's complement. For example, 0x3FFFFFF becomes -1, which gives
			// a byte offset of -4 from pc.
			final int imm26Signed = helper.asSigned(imm26, 26);

			stmt.opcode = "B";
			stmt.key = "opcode & 0xfc000000 = 0x14000000";
			// Offsets are counted in 4-byte instruction words. A 26-bit signed count spans about
			// ±128 MiB around pc.
			stmt.arg1 = helper.decodePcRelativeLabel(pc, (4 * imm26Signed));

			return stmt;
		}

		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	/**
	 * Only the 32-bit S-register literal load is decoded here; Rt is named as an S register.
	 */
	private AsmStatement searchInLeaf84(final long pc, final int opcode32Bit, final AsmStatement stmt) {
		if ((opcode32Bit & 0xFF000000) == 0x1C000000) {			
			if (verbose) {
				System.out.println("   trying LDR <St>,<label>");
			}

			final int imm19 = helper.getPart(opcode32Bit, 5, 19);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);

			// Sign-extend the 19-bit word offset. For example, 0x7FFFF becomes -1, which gives -4
			// bytes; the whole range is about ±1 MiB from pc.
			final int imm19Signed = helper.asSigned(imm19, 19);

			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xff000000 = 0x1c000000";
			stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
			stmt.arg2 = helper.decodePcRelativeLabel(pc, (4 * imm19Signed));

			return stmt;
		}

		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	/**
	 * For the four fixed-point conversion forms, the W and S register roles swap between the
	 * FCVTZ* forms and the *CVTF forms. Rd and Rn are still taken from the same bit positions in
	 * all four.
	 */
	private AsmStatement searchInLeaf85(final long pc, final int opcode32Bit, final AsmStatement stmt) {
		if ((opcode32Bit & 0xFFFF0000) == 0x1E180000) {			
			if (verbose) {
				System.out.println("   trying FCVTZS <Wd>,<Sn>,#<fbits>");
			}

			final int scale = helper.getPart(opcode32Bit, 10, 6);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);
			final int sf = helper.getPart(opcode32Bit, 31, 1);

			// The mask fixes bit 31 to 0, so sf is always 0 here. The test therefore reduces to
			// scale < 32, and such words fall through to the checks that follow. Only scale values
			// 32..63 are decoded by this block.
			if (((sf != 1) && (scale >> 5 <= 0))) {
				// ambiguous opcode variant. let a more specific opcode variant match instead
				// do nothing here and go to next opcode
			} else {

				stmt.opcode = "FCVTZS";
				stmt.key = "opcode & 0xffff0000 = 0x1e180000";
				stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		if ((opcode32Bit & 0xFFFF0000) == 0x1E190000) {			
			if (verbose) {
				System.out.println("   trying FCVTZU <Wd>,<Sn>,#<fbits>");
			}

			final int scale = helper.getPart(opcode32Bit, 10, 6);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);
			final int sf = helper.getPart(opcode32Bit, 31, 1);

			// Same rule as for FCVTZS: sf is 0 because of the mask, so only scale 32..63 reaches
			// the decode.
			if (((sf != 1) && (scale >> 5 <= 0))) {
				// ambiguous opcode variant. let a more specific opcode variant match instead
				// do nothing here and go to next opcode
			} else {

				stmt.opcode = "FCVTZU";
				stmt.key = "opcode & 0xffff0000 = 0x1e190000";
				stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		if ((opcode32Bit & 0xFFFF0000) == 0x1E020000) {			
			if (verbose) {
				System.out.println("   trying SCVTF <Sd>,<Wn>,#<fbits>");
			}

			final int scale = helper.getPart(opcode32Bit, 10, 6);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);
			final int sf = helper.getPart(opcode32Bit, 31, 1);

			// Same rule as above: sf is 0 because of the mask, so only scale 32..63 reaches the
			// decode.
			if (((sf != 1) && (scale >> 5 <= 0))) {
				// ambiguous opcode variant. let a more specific opcode variant match instead
				// do nothing here and go to next opcode
			} else {

				stmt.opcode = "SCVTF";
				stmt.key = "opcode & 0xffff0000 = 0x1e020000";
				stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		if ((opcode32Bit & 0xFFFF0000) == 0x1E030000) {			
			if (verbose) {
				System.out.println("   trying UCVTF <Sd>,<Wn>,#<fbits>");
			}

			final int scale = helper.getPart(opcode32Bit, 10, 6);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rd = helper.getPart(opcode32Bit, 0, 5);
			final int sf = helper.getPart(opcode32Bit, 31, 1);

			// Same rule as above: sf is 0 because of the mask, so only scale 32..63 reaches the
			// decode.
			if (((sf != 1) && (scale >> 5 <= 0))) {
				// ambiguous opcode variant. let a more specific opcode variant match instead
				// do nothing here and go to next opcode
			} else {

				stmt.opcode = "UCVTF";
				stmt.key = "opcode & 0xffff0000 = 0x1e030000";
				stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
				stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3 = helper.decodeFbitsFromScale(scale);

				return stmt;
			}
		}

		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

}
