package obrilia.jarmo.arm64;

/**
 * Contains the instruction decoding logic for AArch64 instruction set and converts 32-bit instruction into
 * AsmStatement object.
 */
public class ArmDisasmDecoder {

	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Tries each load-structure pattern in turn against the 32-bit word and fills the given
	 * statement from the first match; the statement is marked unknown when none match. The pc
	 * argument is not read here. All masks leave bit 30 (Q) out, so both the 64-bit and 128-bit
	 * vector forms match the same pattern.
	 */
	private AsmStatement searchInLeaf15(long pc, int opcode32Bit, AsmStatement stmt) {
		// The immediate-offset patterns fix bits 16-20 to all ones, while the register-offset
		// patterns further down leave those bits free. A word with Rm = 31 matches both, so the
		// immediate patterns have to be tested first or those words would print a register operand
		// instead of the fixed byte count.
		if ((opcode32Bit & 0xbffffc00) == 0xdff8400) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],#16");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			// Bits 13-15 are already fixed by the mask, so this value would add nothing; it tells
			// the B, H and S/D groups apart.
			helper.getPart(opcode32Bit, 13, 3); // opcode field, read but not used
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbffffc00 = 0xdff8400";
			// The mask fixes size to 01 here, which sets the D element width; the lane index then
			// comes from Q and S alone.
			stmt.arg1 = helper.decodeLd2Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Two D elements of 8 bytes each give a post-increment of 16.
			stmt.arg3 = "#16";
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbffffc00) == 0xdffa400) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],#32");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbffffc00 = 0xdffa400";
			stmt.arg1 = helper.decodeLd4Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#32";
			
			return stmt;
		}
		
		// Bit 12 (S) is left out of the mask because it belongs to the lane index, while size is
		// fixed to 00. That keeps this pattern apart from the D pattern above, which needs size
		// 01.
		if ((opcode32Bit & 0xbfffec00) == 0xdff8000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],#8");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfffec00 = 0xdff8000";
			stmt.arg1 = helper.decodeLd2Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Two S elements of 4 bytes each give 8.
			stmt.arg3 = "#8";
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfffec00) == 0xdffa000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],#16");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfffec00 = 0xdffa000";
			stmt.arg1 = helper.decodeLd4Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#16";
			
			return stmt;
		}
		
		// Only bit 10 of size is fixed here, because for H elements bit 11 is part of the lane
		// index together with Q and S.
		if ((opcode32Bit & 0xbfffe400) == 0xdff4000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],#4");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfffe400 = 0xdff4000";
			stmt.arg1 = helper.decodeLd2Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#4";
			
			return stmt;
		}
		
		// Opcode 110 in bits 13-15 picks the replicate form. Size is not tied to a lane here, so
		// any of its four values is accepted.
		if ((opcode32Bit & 0xbffff000) == 0xdffc000) {
			if (verbose) System.out.println("   trying LD2R { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<imm-f2>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2R";
			stmt.key = "opcode & 0xbffff000 = 0xdffc000";
			int numRegs = 2;
			// The trailing true asks for the replicate register list, which has no lane index.
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// The post-increment is the number of registers times the element size in bytes. For
			// example, size 2 (4-byte elements) gives 2 << 2 = 8.
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, numRegs << size);
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfffe400) == 0xdff6000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],#8");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfffe400 = 0xdff6000";
			stmt.arg1 = helper.decodeLd4Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#8";
			
			return stmt;
		}
		
		// LD4R is told apart from LD2R only by bit 13 being set.
		if ((opcode32Bit & 0xbffff000) == 0xdffe000) {
			if (verbose) System.out.println("   trying LD4R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<imm-f4>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4R";
			stmt.key = "opcode & 0xbffff000 = 0xdffe000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// With four registers, size 3 (8-byte elements) gives 4 << 3 = 32.
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, numRegs << size);
			return stmt;
		}
		
		// For B elements all of bits 10-12 belong to the lane index, so none of them are in the
		// mask. Bit 14 must be 0 here, which keeps this pattern apart from the H pattern.
		if ((opcode32Bit & 0xbfffe000) == 0xdff0000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],#2");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfffe000 = 0xdff0000";
			stmt.arg1 = helper.decodeLd2Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Two bytes, one per register.
			stmt.arg3 = "#2";
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfffe000) == 0xdff2000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],#4");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfffe000 = 0xdff2000";
			stmt.arg1 = helper.decodeLd4Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#4";
			
			return stmt;
		}
		
		// This is the register post-increment form: Rm is free in the mask. An Rm of 31 never
		// reaches this pattern because the immediate patterns above already matched it.
		if ((opcode32Bit & 0xbfe0fc00) == 0xde08400) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfe0fc00 = 0xde08400";
			stmt.arg1 = helper.decodeLd2Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// The X name is taken without the stack-pointer variant (false); -1 is passed through
			// unchanged to the helper.
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0fc00) == 0xde0a400) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfe0fc00 = 0xde0a400";
			stmt.arg1 = helper.decodeLd4Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0ec00) == 0xde08000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfe0ec00 = 0xde08000";
			stmt.arg1 = helper.decodeLd2Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0ec00) == 0xde0a000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfe0ec00 = 0xde0a000";
			stmt.arg1 = helper.decodeLd4Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0e400) == 0xde04000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfe0e400 = 0xde04000";
			stmt.arg1 = helper.decodeLd2Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		// Unlike the immediate LD2R form, the increment here is a register, so the address is
		// shown without an offset and Rm goes in arg3.
		if ((opcode32Bit & 0xbfe0f000) == 0xde0c000) {
			if (verbose) System.out.println("   trying LD2R { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2R";
			stmt.key = "opcode & 0xbfe0f000 = 0xde0c000";
			int numRegs = 2;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0e400) == 0xde06000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfe0e400 = 0xde06000";
			stmt.arg1 = helper.decodeLd4Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0f000) == 0xde0e000) {
			if (verbose) System.out.println("   trying LD4R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4R";
			stmt.key = "opcode & 0xbfe0f000 = 0xde0e000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0e000) == 0xde00000) {
			if (verbose) System.out.println("   trying LD2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD2";
			stmt.key = "opcode & 0xbfe0e000 = 0xde00000";
			stmt.arg1 = helper.decodeLd2Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		if ((opcode32Bit & 0xbfe0e000) == 0xde02000) {
			if (verbose) System.out.println("   trying LD4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			stmt.opcode = "LD4";
			stmt.key = "opcode & 0xbfe0e000 = 0xde02000";
			stmt.arg1 = helper.decodeLd4Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		
		// The log is printed only in verbose mode, but the statement is marked unknown either way,
		// so callers always get back the same object they passed in.
		if (verbose) {
			helper.logUnknownOpcode(opcode32Bit);
		}
		stmt.markAsUnknown(opcode32Bit);
		
		return stmt;
	}
}
