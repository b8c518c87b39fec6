package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose = false;
	private final ArmDisasmHelper helper;

	private AsmStatement searchInLeaf16(long pc, int opcode32Bit, AsmStatement stmt) {
		if ((opcode32Bit & 0xffc00000) == 0x6dc00000) {
			if(verbose) System.out.println("   trying LDP <Dt1>,<Dt2>,[<Xn|SP>,#<imm2>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			// The 7-bit offset field counts elements, not bytes, so it is sign-extended first. For
			// example, imm7 0x7e becomes -2.
			int imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x6dc00000";
			stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
			// For D registers opc is 1, so the byte offset is imm7 << 3 (8-byte elements). For
			// example, -2 gives -16.
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc)));
			return stmt;
		}
		if ((opcode32Bit & 0xffc00000) == 0xadc00000) {
			if(verbose) System.out.println("   trying LDP <Qt1>,<Qt2>,[<Xn|SP>,#<imm2>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			int imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0xadc00000";
			stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
			// For Q registers opc is 2, so the shift is 4 (16-byte elements). For example, imm7 3
			// gives 48.
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc)));
			return stmt;
		}
		if ((opcode32Bit & 0xffc00000) == 0x2dc00000) {
			if(verbose) System.out.println("   trying LDP <St1>,<St2>,[<Xn|SP>,#<imm2>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			int imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x2dc00000";
			stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
			// For S registers opc is 0, so the shift is 2 (4-byte elements).
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc)));
			return stmt;
		}
		if ((opcode32Bit & 0xffc00000) == 0x29c00000) {
			if(verbose) System.out.println("   trying LDP <Wt1>,<Wt2>,[<Xn|SP>,#<imm>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			int imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0x29c00000";
			stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("W", Rt2, false, -1);
			// In the integer forms the element size comes from opc/2, not opc. Here opc is 0,
			// giving a shift of 2 for 4-byte W registers.
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc/2)));
			return stmt;
		}
		if ((opcode32Bit & 0xffc00000) == 0xa9c00000) {
			if(verbose) System.out.println("   trying LDP <Xt1>,<Xt2>,[<Xn|SP>,#<imm>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			int imm7Signed = helper.asSigned(imm7, 7);
			stmt.opcode = "LDP";
			stmt.key = "opcode & 0xffc00000 = 0xa9c00000";
			stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
			// For X registers opc is 2, so opc/2 is 1 and the shift is 3 (8-byte elements). For
			// example, imm7 0x7e gives -16.
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc/2)));
			return stmt;
		}
		if ((opcode32Bit & 0xffc00000) == 0x69c00000) {
			if(verbose) System.out.println("   trying LDPSW <Xt1>,<Xt2>,[<Xn|SP>,#<imm>]!");
			int opc   = helper.getPart(opcode32Bit, 30,  2);
			int imm7  = helper.getPart(opcode32Bit, 15,  7);
			int Rt2   = helper.getPart(opcode32Bit, 10,  5);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rt    = helper.getPart(opcode32Bit,  0,  5);
			int imm7Signed = helper.asSigned(imm7, 7);
			// write-back into a target register (other than SP) or identical targets: not decoded
			if ((((Rn == Rt) || (Rn == Rt2)) && !(Rn == 31)) || (Rt == Rt2)) {
				if(verbose) helper.logUnknownOpcode(opcode32Bit);
				stmt.markAsUnknown(opcode32Bit);
				return stmt;
			}
			stmt.opcode = "LDPSW";
			stmt.key = "opcode & 0xffc00000 = 0x69c00000";
			stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
			// For LDPSW opc is 1, so opc/2 is 0 and the shift is 2. Each element is a 4-byte word
			// loaded into an X register.
			stmt.arg3 = helper.formatPreIndexMemAccess("X", Rn, (imm7Signed << (2+opc/2)));
			return stmt;
		}
		// The stmt is not filled in by any pattern here, so it is marked unknown rather than
		// returned half-filled.
		if(verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	private AsmStatement searchInLeaf17(long pc, int opcode32Bit, AsmStatement stmt) {
		// The mask includes bit 21, so only encodings with that bit clear match. A set bit falls
		// through to unknown.
		if ((opcode32Bit & 0xff200000) == 0xa000000) {
			if(verbose) System.out.println("   trying AND <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
			int shift = helper.getPart(opcode32Bit, 22,  2);
			int Rm    = helper.getPart(opcode32Bit, 16,  5);
			int imm6  = helper.getPart(opcode32Bit, 10,  6);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rd    = helper.getPart(opcode32Bit,  0,  5);
			stmt.opcode = "AND";
			stmt.key = "opcode & 0xff200000 = 0xa000000";
			stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
			// Bits 22-23 select the shift kind and imm6 the amount. For W registers only amounts
			// 0-31 are meaningful; the range is left to decodeShiftedRegister.
			stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
			return stmt;
		}
		// This matches the same field layout as AND, differing only in the opcode bits.
		if ((opcode32Bit & 0xff200000) == 0x4a000000) {
			if(verbose) System.out.println("   trying EOR <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
			int shift = helper.getPart(opcode32Bit, 22,  2);
			int Rm    = helper.getPart(opcode32Bit, 16,  5);
			int imm6  = helper.getPart(opcode32Bit, 10,  6);
			int Rn    = helper.getPart(opcode32Bit,  5,  5);
			int Rd    = helper.getPart(opcode32Bit,  0,  5);
			stmt.opcode = "EOR";
			stmt.key = "opcode & 0xff200000 = 0x4a000000";
			stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
			stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
			return stmt;
		}
		if(verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

}
