package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

	private boolean verbose;
	private final ArmDisasmHelper helper;
	
	/**
	 * Decodes the signed-offset LDP and LDPSW forms. Each branch fills and returns stmt. Anything
	 * else is logged when verbose and marked unknown.
	 */
	private AsmStatement searchInLeaf13(long pc, int opcode32Bit, AsmStatement stmt) {
		int opc;
		int imm7;
		int Rt2;
		int Rn;
		int Rt;
		int imm7Signed;
		
		// the offset is scaled by the access size, which is derived from opc
		if ((opcode32Bit & 0xFFC00000) == 0x6D400000) {
			if (verbose) System.out.println("   trying LDP <Dt1>,<Dt2>,[<Xn|SP>{,#<imm2>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			// imm7 is a 7-bit two's-complement value, so the range is -64 to 63 before scaling.
			imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x6d400000";
			stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
			// For D the opc field is 1, so the shift is 3 and imm7 counts 8-byte steps. For
			// example, imm7 0x7F is -1, which gives an offset of -8.
			stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		} else if ((opcode32Bit & 0xFFC00000) == 0xAD400000) {
			if (verbose) System.out.println("   trying LDP <Qt1>,<Qt2>,[<Xn|SP>{,#<imm2>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0xad400000";
			stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
			// For Q the opc field is 2, so the shift is 4 and the offset is in 16-byte steps.
			stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		} else if ((opcode32Bit & 0xFFC00000) == 0x2D400000) {
			if (verbose) System.out.println("   trying LDP <St1>,<St2>,[<Xn|SP>{,#<imm2>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x2d400000";
			stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
			// For S the opc field is 0, so the shift is 2 and the offset is in 4-byte steps.
			stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		} else if ((opcode32Bit & 0xFFC00000) == 0x29400000) {
			if (verbose) System.out.println("   trying LDP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x29400000";
			stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("W", Rt2, false, -1);
			// For W the opc field is 0, so opc / 2 is 0 and the shift is 2, giving 4-byte steps,
			// the same as S, though the opc values differ.
			stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc / 2));
			return stmt;
		} else if ((opcode32Bit & 0xFFC00000) == 0xA9400000) {
			if (verbose) System.out.println("   trying LDP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0xa9400000";
			stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
			// For X the opc field is 2, so opc / 2 is 1 and the shift is 3, giving 8-byte steps.
			// Integer division is what separates this from Q, which also has opc 2 but uses
			// 16-byte steps.
			stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc / 2));
			return stmt;
		} else if ((opcode32Bit & 0xFFC00000) == 0x69400000) {
			if (verbose) System.out.println("   trying LDPSW <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]");
			opc = helper.getPart(opcode32Bit, 30, 2);
			imm7 = helper.getPart(opcode32Bit, 15, 7);
			Rt2 = helper.getPart(opcode32Bit, 10, 5);
			Rn = helper.getPart(opcode32Bit, 5, 5);
			Rt = helper.getPart(opcode32Bit, 0, 5);
			imm7Signed = helper.asSigned(imm7, 7);
			// Only this form treats Rt equal to Rt2 as undecodable. It falls through to the
			// unknown path instead of returning.
			if(Rt != Rt2) {
				stmt.opcode = "LDPSW";
				stmt.key = "opcode & 0xffc00000 = 0x69400000";
				stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
				stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
				// For LDPSW the opc field is 1, so opc / 2 is 0 and the offset is in 4-byte steps,
				// even though the destinations are X registers.
				stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << (2 + opc / 2));
				return stmt;
			} else {
				// go on with unknown opcode
			}
		} else {
			// go on with unknown opcode
		}
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}
}
