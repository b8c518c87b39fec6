package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	// used to print debugging info, set to "true" if you are looking for error
	private boolean verbose;
	
	private final ArmDisasmHelper helper;

	// Matches 32-bit ARM64 SIMD opcodes against known patterns and fills in the mnemonic and operands.
	private AsmStatement searchInLeaf18(long pc, int opcode32Bit, AsmStatement stmt) {
		// The MOV pattern is tested before both DUP patterns. Its mask also checks bit 30 (Q must
		// be 1) and bits 13 to 10, so the order of the three checks matters if a mask is ever
		// widened to overlap another one.
		if ((opcode32Bit & 0xFFE0FC00) == 0x4e001C00) {
			if (verbose) System.out.println("   trying MOV <Vd>.<Ts>[<index>],<R><n2>");
			int imm5 = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "MOV";
			stmt.key    = "opcode & 0xffe0fc00 = 0x4e001c00";
			stmt.arg1   = helper.decodeVectorRegWithIndex1(Rd, imm5, true, true, true, true);
			stmt.arg2   = helper.decodeBaseRegister2(imm5, Rn);
			return stmt;
		}
		// The mask 0xBFE0FC00 clears bit 30, so both Q=0 (64-bit) and Q=1 (128-bit) forms match. Q
		// is then read separately to pick the lane arrangement.
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E000C00) {
			if (verbose) System.out.println("   trying DUP <Vd>.<T>,<R><n>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int imm5 = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "DUP";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe000c00";
			stmt.arg1   = helper.decodeVectorReg5(Q, imm5, Rd);
			stmt.arg2   = helper.decodeBaseRegister(imm5, Rn);
			return stmt;
		}
		// This DUP pattern differs from the one above only in bits 15 to 10 (0x0400 vs 0x0C00).
		// The element form and the general-register form are told apart purely by that field.
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E000400) {
			if (verbose) System.out.println("   trying DUP <Vd>.<T>,<Vn>.<Ts>[<index>]");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int imm5 = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "DUP";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe000400";
			stmt.arg1   = helper.decodeVectorReg5(Q, imm5, Rd);
			stmt.arg2   = helper.decodeVectorRegWithIndex1(Rn, imm5, true, true, true, true);
			return stmt;
		}
		// The half-precision three-operand patterns all share the 0xBFE0FC00 mask. They differ in
		// bit 23 and in the opcode bits 15 to 11. For example, FADD 0x0E401400 and FSUB 0x0EC01400
		// differ only in bit 23.
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E401400) {
			if (verbose) System.out.println("   trying FADD <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FADD";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe401400";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E400400) {
			if (verbose) System.out.println("   trying FMAXNM <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMAXNM";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe400400";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0EC00400) {
			if (verbose) System.out.println("   trying FMINNM <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMINNM";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xec00400";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E400C00) {
			if (verbose) System.out.println("   trying FMLA <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMLA";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe400c00";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0EC00C00) {
			if (verbose) System.out.println("   trying FMLS <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMLS";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xec00c00";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E401C00) {
			if (verbose) System.out.println("   trying FMULX <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMULX";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe401c00";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0EC01400) {
			if (verbose) System.out.println("   trying FSUB <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FSUB";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xec01400";
			stmt.arg1   = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegHWithQ(Q, Rm);
			return stmt;
		}
		// size is extracted but never used. The operand types are fixed as .S destination and .B
		// sources, regardless of that field.
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E809400) {
			if (verbose) System.out.println("   trying SDOT <Vd>.<T-s>,<Vn>.<T-b>,<Vm>.<T-b>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "SDOT";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe809400";
			stmt.arg1   = helper.decodeVectorRegSWithQ(Q, Rd);
			stmt.arg2   = helper.decodeVectorRegBWithQ(Q, Rn);
			stmt.arg3   = helper.decodeVectorRegBWithQ(Q, Rm);
			return stmt;
		}
		// The mask leaves bit 30 free but fixes bits 14 to 13, the register-count field. So
		// 0x0E000000 matches only the one-register table form, and the two- and four-register
		// forms fall through to unknown.
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E000000) {
			if (verbose) System.out.println("   trying TBL <Vd>.<T-b>,{ <Vn>.16B },<Vm>.<T-b>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "TBL";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe000000";
			stmt.arg1   = helper.decodeVectorRegBWithQ(Q, Rd);
			// numRegs has to agree with the pattern just matched. Here 1 goes with bits 14 to 13 =
			// 00, and 3 goes with 10 in the 0x...4000 pattern below. decodeTbx builds the register
			// list from Rn and this count.
			int numRegs = 1;
			stmt.arg2   = helper.decodeTbx(Rn, numRegs);
			stmt.arg3   = helper.decodeVectorRegBWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E004000) {
			if (verbose) System.out.println("   trying TBL <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B,<Vn+2>.16B },<Vm>.<T-b>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "TBL";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe004000";
			stmt.arg1   = helper.decodeVectorRegBWithQ(Q, Rd);
			int numRegs = 3;
			stmt.arg2   = helper.decodeTbx(Rn, numRegs);
			stmt.arg3   = helper.decodeVectorRegBWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E001000) {
			if (verbose) System.out.println("   trying TBX <Vd>.<T-b>,{ <Vn>.16B },<Vm>.<T-b>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "TBX";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe001000";
			stmt.arg1   = helper.decodeVectorRegBWithQ(Q, Rd);
			int numRegs = 1;
			stmt.arg2   = helper.decodeTbx(Rn, numRegs);
			stmt.arg3   = helper.decodeVectorRegBWithQ(Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xBFE0FC00) == 0x0E005000) {
			if (verbose) System.out.println("   trying TBX <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B,<Vn+2>.16B },<Vm>.<T-b>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "TBX";
			stmt.key    = "opcode & 0xbfe0fc00 = 0xe005000";
			stmt.arg1   = helper.decodeVectorRegBWithQ(Q, Rd);
			// TBX and TBL share encodings except for bit 12 (0x1000). For example, 0x0E004000 is
			// TBL with three registers and 0x0E005000 is TBX with three registers.
			int numRegs = 3;
			stmt.arg2   = helper.decodeTbx(Rn, numRegs);
			stmt.arg3   = helper.decodeVectorRegBWithQ(Q, Rm);
			return stmt;
		}
		// The mask is 0xBF20FC00 rather than 0xBFE0FC00, so bits 23 and 22 (size) are left free
		// and every element size matches. The literal 0xE001800 equals 0x0E001800, since leading
		// zeros are dropped.
		if ((opcode32Bit & 0xBF20FC00) == 0xE001800) {
			if (verbose) System.out.println("   trying UZP1 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "UZP1";
			stmt.key    = "opcode & 0xbf20fc00 = 0xe001800";
			// The same size, Q and pattern string are passed for all three operands, so Rd, Rn and
			// Rm always get the same arrangement.
			stmt.arg1   = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			stmt.arg2   = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			stmt.arg3   = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
			return stmt;
		}
		// UZP2 differs from UZP1 only in bit 14 (0x4000).
		if ((opcode32Bit & 0xBF20FC00) == 0xE005800) {
			if (verbose) System.out.println("   trying UZP2 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "UZP2";
			stmt.key    = "opcode & 0xbf20fc00 = 0xe005800";
			stmt.arg1   = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			stmt.arg2   = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			stmt.arg3   = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
			return stmt;
		}
		// This point is reached only when no pattern above matched. The statement is marked
		// unknown rather than returned as null, so callers always receive the same stmt object
		// back.
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

}
