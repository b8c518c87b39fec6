package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

	private boolean verbose = false;
	
	private final ArmDisasmHelper helper;
	
	
	// Tries a set of 32-bit ARM64 opcode patterns (conditional set, shifts, CRC32 variants,
	// divides, conditional select, extract, rotate and move-wide forms) and fills in the
	// AsmStatement when one matches; otherwise the statement is marked as unknown.
	private AsmStatement searchInLeaf77(long pc, int opcode32Bit, AsmStatement stmt) {
		// prt1 is always Rd, prt2 Rn and prt5 Rm; prt3 and prt4 hold the condition, shift or
		// immediate fields, depending on the branch.
		int prt1, prt2, prt3, prt4, prt5;
		
		if ((opcode32Bit & 0xffff0fe0) == 0x1a9f07e0) {
			if (verbose)System.out.println("   trying CSET <Wd>,<cond2>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt3 = helper.getPart(opcode32Bit, 12, 4);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			// CSET needs both source fields to be 31 and a condition whose top three bits are not
			// 111, so AL (14) and NV (15) stay with CSINC.
			if (prt5 == 31 && prt2 == 31 && ((prt3 >> 1 & 7) != 7)) {
				stmt.opcode = "CSET";
				stmt.key = "opcode & 0xffff0fe0 = 0x1a9f07e0";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				// The alias shows the inverted condition: flipping bit 0 turns, for example, 0
				// (EQ) into 1 (NE).
				stmt.arg2 = helper.decodeBranchCondition((prt3 ^ 0x1));
				return stmt;
			}
		}
		// The mask keeps bits 31-21 and 15-10 fixed, so only Rm (16-20), Rn (5-9) and Rd (0-4)
		// vary; the three-register forms that follow differ only in bits 15-10.
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac02800) {
			if (verbose)System.out.println("   trying ASR <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "ASR";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac02800";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac04000) {
			if (verbose)System.out.println("   trying CRC32B <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32B";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac04000";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac05000) {
			if (verbose)System.out.println("   trying CRC32CB <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32CB";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac05000";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac05400) {
			if (verbose)System.out.println("   trying CRC32CH <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32CH";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac05400";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac05800) {
			if (verbose)System.out.println("   trying CRC32CW <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32CW";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac05800";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac04400) {
			if (verbose)System.out.println("   trying CRC32H <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32H";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac04400";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac04800) {
			if (verbose)System.out.println("   trying CRC32W <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CRC32W";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac04800";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac02000) {
			if (verbose)System.out.println("   trying LSL <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LSL";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac02000";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac02400) {
			if (verbose)System.out.println("   trying LSR <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LSR";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac02400";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac02c00) {
			if (verbose)System.out.println("   trying ROR <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "ROR";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac02c00";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac00c00) {
			if (verbose)System.out.println("   trying SDIV <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "SDIV";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac00c00";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xffe0fc00) == 0x1ac00800) {
			if (verbose)System.out.println("   trying UDIV <Wd>,<Wn>,<Wm>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "UDIV";
			stmt.key = "opcode & 0xffe0fc00 = 0x1ac00800";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			return stmt;
		}
		// The CINC test here must stay ahead of the CSINC test below: both use the same mask and
		// value, and CINC claims the encodings where Wn equals Wm, neither is register 31, and the
		// condition is not AL or NV.
		if ((opcode32Bit & 0xffe00c00) == 0x1a800400) {
			if (verbose)System.out.println("   trying CINC <Wd>,<Wn>,<cond2>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt3 = helper.getPart(opcode32Bit, 12, 4);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			// The prt2 != 31 test is already implied by prt2 == prt5 and prt5 != 31.
			if ((prt2 == prt5) && (prt5 != 31) && (prt2 != 31) && ((prt3 >> 1 & 7) != 7)) {
				stmt.opcode = "CINC";
				stmt.key = "opcode & 0xffe00c00 = 0x1a800400";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
				// As with CSET, the printed condition is the encoded one with its lowest bit
				// flipped.
				stmt.arg3 = helper.decodeBranchCondition((prt3 ^ 0x1));
				return stmt;
			}
		}
		if ((opcode32Bit & 0xffe00c00) == 0x1a800000) {
			if (verbose)System.out.println("   trying CSEL <Wd>,<Wn>,<Wm>,<cond>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt3 = helper.getPart(opcode32Bit, 12, 4);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "CSEL";
			stmt.key = "opcode & 0xffe00c00 = 0x1a800000";
			stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
			stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
			stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
			stmt.arg4 = helper.decodeBranchCondition(prt3);
			return stmt;
		}
		// CSINC only takes what CINC and CSET reject; its guard is the negation of both of their
		// guards, so changing either alias condition means changing this expression too.
		if ((opcode32Bit & 0xffe00c00) == 0x1a800400) {
			if (verbose)System.out.println("   trying CSINC <Wd>,<Wn>,<Wm>,<cond>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt3 = helper.getPart(opcode32Bit, 12, 4);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			if ((!(((prt2 == prt5) && (prt5 != 31) && (prt2 != 31) && ((prt3 >> 1 & 7) != 7))) && (!((prt5 == 31) && (prt2 == 31) && ((prt3 >> 1 & 7) != 7))))) {
				stmt.opcode = "CSINC";
				stmt.key = "opcode & 0xffe00c00 = 0x1a800400";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
				stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
				stmt.arg4 = helper.decodeBranchCondition(prt3);
				return stmt;
			}
		}
		// EXTR and the immediate ROR below share one mask; they are told apart only by whether the
		// two source registers differ, so these two guards must stay exact complements.
		if ((opcode32Bit & 0xffe08000) == 0x13800000) {
			if (verbose)System.out.println("   trying EXTR <Wd>,<Wn>,<Wm>,#<lsb>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt4 = helper.getPart(opcode32Bit, 10, 6);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			// Bit 31 is always 0 under this mask, so the width passed on is always 32.
			prt3 = helper.getPart(opcode32Bit, 31, 1);
			if ((prt2 != prt5)) {
				stmt.opcode = "EXTR";
				stmt.key = "opcode & 0xffe08000 = 0x13800000";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
				stmt.arg3 = helper.getRegisterName("W", prt5, false, -1);
				// prt4 is a 6-bit field (0 to 63), but it is handed over with the width from bit
				// 31.
				stmt.arg4 = helper.decodeLsbRor(prt4, ((prt3 == 0) ? 32 : 64));
				return stmt;
			}
		}
		if ((opcode32Bit & 0xffe08000) == 0x13800000) {
			if (verbose)System.out.println("   trying ROR <Wd>,<Wn>,#<shift>");
			prt5 = helper.getPart(opcode32Bit, 16, 5);
			prt4 = helper.getPart(opcode32Bit, 10, 6);
			prt2 = helper.getPart(opcode32Bit, 5, 5);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			if ((prt2 == prt5)) {
				stmt.opcode = "ROR";
				stmt.key = "opcode & 0xffe08000 = 0x13800000";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				stmt.arg2 = helper.getRegisterName("W", prt2, false, -1);
				stmt.arg3 = helper.formatDecimalImm(prt4);
				return stmt;
			}
		}
		// The MOV alias and MOVN share one encoding; MOV takes every case except a zero immediate
		// with a nonzero shift or an immediate of 0xFFFF, which the MOVN test below claims.
		if ((opcode32Bit & 0xff800000) == 0x12800000) {
			if (verbose)System.out.println("   trying MOV <Wd>,#<imm-inv-hw>");
			prt4 = helper.getPart(opcode32Bit, 21, 2);
			prt2 = helper.getPart(opcode32Bit, 5, 16);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			// Example: imm16 = 0 with hw = 1 fails this test and falls through to MOVN, while
			// imm16 = 0 with hw = 0 stays as MOV.
			if (!(((prt2 == 0) && (prt4 != 0)) || (prt2 == 65535))) {
				stmt.opcode = "MOV";
				stmt.key = "opcode & 0xff800000 = 0x12800000";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				// The final true asks for the inverted (MOVN-style) value, not the raw 16-bit
				// immediate.
				stmt.arg2 = helper.decodeShiftedImm16("W", prt2, prt4, true);
				return stmt;
			}
		}
		if ((opcode32Bit & 0xff800000) == 0x12800000) {
			if (verbose)System.out.println("   trying MOVN <Wd>,#<imm>{,LSL #<shift>}");
			prt4 = helper.getPart(opcode32Bit, 21, 2);
			prt2 = helper.getPart(opcode32Bit, 5, 16);
			prt1 = helper.getPart(opcode32Bit, 0, 5);
			prt3 = helper.getPart(opcode32Bit, 31, 1);
			// This is the exact negation of the MOV guard above, so every 0x12800000 encoding is
			// decoded by one of the two.
			if ((((prt2 == 0) && (prt4 != 0)) || (prt2 == 65535))) {
				stmt.opcode = "MOVN";
				stmt.key = "opcode & 0xff800000 = 0x12800000";
				stmt.arg1 = helper.getRegisterName("W", prt1, false, -1);
				// As in EXTR, bit 31 is zero under this mask, so the width passed is always 32.
				stmt.arg2 = helper.decodeMovShiftedImm16(prt2, prt4, ((prt3 == 0) ? 32 : 64));
				return stmt;
			}
		}
		// This point is reached only when no pattern matched or every matching pattern's alias
		// guard failed; the caller still gets the same statement object back.
		if (verbose)helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

}
