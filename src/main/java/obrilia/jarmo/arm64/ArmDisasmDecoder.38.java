package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    private AsmStatement searchInLeaf41(long pc, int opcode32Bit, AsmStatement stmt) {

		// Each test masks off the operand fields and compares the remaining fixed bits. Masks
		// differ per branch, so a wider mask must be tried before a narrower one that would also
		// accept the same word.
		if ((opcode32Bit & 0xbffffc00) == 0x2ef8d800) {
			if (verbose) System.out.println("   trying FCMLE <Vd>.<T-h>,<Vn>.<T-h>,#0.0");
			// Bit 30 is Q; Q is passed with each register number to decodeVectorRegHWithQ.
			int Q = helper.getPart(opcode32Bit,30,1);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FCMLE";
			stmt.key = "opcode & 0xbffffc00 = 0x2ef8d800";
			stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			stmt.arg3 = "#0.0";
			return stmt;
		}

		if ((opcode32Bit & 0xbffffc00) == 0x2ef9d800) {
			if (verbose) System.out.println("   trying FRSQRTE <Vd>.<T-h>,<Vn>.<T-h>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FRSQRTE";
			stmt.key = "opcode & 0xbffffc00 = 0x2ef9d800";
			stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			return stmt;
		}
		if ((opcode32Bit & 0xbffffc00) == 0x2e205800) {
			if (verbose) System.out.println("   trying MVN <Vd>.<T>,<Vn>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "MVN";
			stmt.key = "opcode & 0xbffffc00 = 0x2e205800";
			stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
			stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
			return stmt;
		}
		if ((opcode32Bit & 0xbffffc00) == 0x2e605800) {
			if (verbose) System.out.println("   trying RBIT <Vd>.<T>,<Vn>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "RBIT";
			stmt.key = "opcode & 0xbffffc00 = 0x2e605800";
			stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
			stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
			return stmt;
		}
		if ((opcode32Bit & 0xbffffc00) == 0x2e79d800) {
			if (verbose) System.out.println("   trying UCVTF <Vd>.<T-h>,<Vn>.<T-h>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "UCVTF";
			stmt.key = "opcode & 0xbffffc00 = 0x2e79d800";
			stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
			stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
			return stmt;
		}
		// This mask leaves bit 22 (sz) open, so it also accepts the encodings of the FCMLE branch
		// above whenever that word has bit 22 set; that branch must stay first.
		if ((opcode32Bit & 0xbfbffc00) == 0x2ea0d800) {
			if (verbose) System.out.println("   trying FCMLE <Vd>.<T>,<Vn>.<T>,#0.0");
			int Q = helper.getPart(opcode32Bit,30,1);
			// sz is one bit here, taken from bit 22, and is passed with Q to decodeVectorReg6 for
			// every operand.
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FCMLE";
			stmt.key = "opcode & 0xbfbffc00 = 0x2ea0d800";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			stmt.arg3 = "#0.0";
			return stmt;
		}
		if ((opcode32Bit & 0xbfbffc00) == 0x2ea1d800) {
			if (verbose) System.out.println("   trying FRSQRTE <Vd>.<T>,<Vn>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FRSQRTE";
			stmt.key = "opcode & 0xbfbffc00 = 0x2ea1d800";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			return stmt;
		}
		if ((opcode32Bit & 0xbfbffc00) == 0x2e21d800) {
			if (verbose) System.out.println("   trying UCVTF <Vd>.<T>,<Vn>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "UCVTF";
			stmt.key = "opcode & 0xbfbffc00 = 0x2e21d800";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			return stmt;
		}
		// Mask 0xbfa0fc00 leaves bits 16-20 (Rm), bit 22 (sz) and the register fields open, giving
		// three same-shaped operands.
		if ((opcode32Bit & 0xbfa0fc00) == 0x2ea0d400) {
			if (verbose) System.out.println("   trying FABD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);
			stmt.opcode = "FABD";
			stmt.key = "opcode & 0xbfa0fc00 = 0x2ea0d400";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xbfa0fc00) == 0x2e20d400) {
			if (verbose) System.out.println("   trying FADDP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FADDP";
			stmt.key = "opcode & 0xbfa0fc00 = 0x2e20d400";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
			return stmt;
		}
		if ((opcode32Bit & 0xbfa0fc00) == 0x2e20dc00) {
			if (verbose) System.out.println("   trying FMUL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			
			int Q = helper.getPart(opcode32Bit,30,1);
			int sz = helper.getPart(opcode32Bit,22,1);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "FMUL";
			stmt.key = "opcode & 0xbfa0fc00 = 0x2e20dc00";
			stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
			stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
			stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
			return stmt;
		}
		// Mask 0xbf20fc00 leaves the two-bit size field at 22-23 open as well as Rm, Rn and Rd.
		if ((opcode32Bit & 0xbf20fc00) == 0x2e205000) {
			if (verbose) System.out.println("   trying UABAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int size = helper.getPart(opcode32Bit, 22, 2);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			// Q picks the mnemonic: Q of 0 gives UABAL, Q of 1 gives UABAL2.
			stmt.opcode = "UABAL" + (Q == 0 ? "" : "2");
			stmt.key = "opcode & 0xbf20fc00 = 0x2e205000";
			// The destination is formatted from size alone, without Q, while both sources use size
			// and Q.
			stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
			// The last argument is a pattern string passed to decodeVectorReg_sizeQ; it differs
			// from the one the shift branches below pass.
			stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
			stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
			return stmt;
		}
		if ((opcode32Bit & 0xbf20fc00) == 0x2e205c00) {
			if (verbose) System.out.println("   trying UQRSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int size = helper.getPart(opcode32Bit, 22, 2);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "UQRSHL";
			stmt.key = "opcode & 0xbf20fc00 = 0x2e205c00";
			// All three operands get the same size, Q and pattern, so Rd, Rn and Rm always print
			// with one arrangement.
			stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
			return stmt;
		}
		if ((opcode32Bit & 0xbf20fc00) == 0x2e205400) {
			if (verbose) System.out.println("   trying URSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
			int Q = helper.getPart(opcode32Bit,30,1);
			int size = helper.getPart(opcode32Bit, 22, 2);

			int Rm = helper.getPart(opcode32Bit,16,5);
			int Rn = helper.getPart(opcode32Bit,5,5);
			int Rd = helper.getPart(opcode32Bit,0,5);

			stmt.opcode = "URSHL";
			stmt.key = "opcode & 0xbf20fc00 = 0x2e205400";
			stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
			stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
			stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
			return stmt;
		}

		// This point is reached only when no mask matched; the opcode is logged only in verbose
		// mode.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		// stmt is returned either way; callers get a statement marked unknown, not null.
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}
}
