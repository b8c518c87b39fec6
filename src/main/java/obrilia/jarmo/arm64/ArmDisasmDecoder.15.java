package obrilia.jarmo.arm64;

/**
 * Jarmo for arm64 disassembler / decoder
 */
public class ArmDisasmDecoder
{
	private boolean verbose = false;
	private final ArmDisasmHelper helper;
    /**
     * Decodes the post-indexed single-structure loads LD1 and LD3 (lane and replicate forms) from
     * one 32-bit opcode into stmt, or marks stmt as unknown. Branches are tried in order and the
     * first mask match wins, so a more specific mask must stay ahead of any broader mask that also
     * covers its pattern.
     */
    private AsmStatement searchInLeaf14(final long pc, final int opcode32Bit, AsmStatement stmt)
	{
		// Bit 30 (Q) is cleared by every mask here, so each pattern matches both the 64-bit and
		// 128-bit vector forms; Q is passed on to the helper instead.
		if ((opcode32Bit & 0xbffffc00) == 0x0ddf8400)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.D }[<index>],[<Xn|SP>],#8");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			// The result is discarded; the three bits at 13..15 are fixed by the mask in this
			// branch and add nothing to the operand text.
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbffffc00 = 0xddf8400";
			stmt.arg1 = helper.decodeLd1Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// The immediate form always advances by the bytes loaded: one D lane is 8 bytes, so
			// the text is the constant "#8" rather than a value read from the opcode.
			stmt.arg3 = "#8";
			return stmt;
		}
		else if ((opcode32Bit & 0xbffffc00) == 0x0ddfa400)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],#24");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbffffc00 = 0xddfa400";
			stmt.arg1 = helper.decodeLd3Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Three D lanes of 8 bytes each give the fixed post-increment of 24.
			stmt.arg3 = "#24";
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffec00) == 0x0ddf8000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.S }[<index>],[<Xn|SP>],#4");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfffec00 = 0xddf8000";
			stmt.arg1 = helper.decodeLd1Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#4";
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffec00) == 0x0ddfa000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],#12");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfffec00 = 0xddfa000";
			stmt.arg1 = helper.decodeLd3Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Three S lanes of 4 bytes each give 12.
			stmt.arg3 = "#12";
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffe400) == 0x0ddf4000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.H }[<index>],[<Xn|SP>],#2");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfffe400 = 0xddf4000";
			stmt.arg1 = helper.decodeLd1Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#2";
			return stmt;
		}
		else if ((opcode32Bit & 0xbffff000) == 0x0ddfc000)
		{
			if (verbose) System.out.println("   trying LD1R { <Vt>.<T> },[<Xn|SP>],<imm-f1>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1R";
			stmt.key = "opcode & 0xbffff000 = 0xddfc000";
			final int numRegs = 1;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// The increment scales with the element size decoded from the opcode: numRegs << size.
			// For example, size 2 (32-bit elements) with one register gives 1 << 2 = 4 bytes.
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, (numRegs << size));
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffe400) == 0x0ddf6000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],#6");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfffe400 = 0xddf6000";
			stmt.arg1 = helper.decodeLd3Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// Three H lanes of 2 bytes each give 6.
			stmt.arg3 = "#6";
			return stmt;
		}
		else if ((opcode32Bit & 0xbffff000) == 0x0ddfe000)
		{
			if (verbose) System.out.println("   trying LD3R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<imm-f3>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3R";
			stmt.key = "opcode & 0xbffff000 = 0xddfe000";
			final int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// With three registers the increment is 3 << size, e.g. 3 << 3 = 24 for 64-bit
			// elements.
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, (numRegs << size));
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffe000) == 0x0ddf0000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.B }[<index>],[<Xn|SP>],#1");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfffe000 = 0xddf0000";
			stmt.arg1 = helper.decodeLd1Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#1";
			return stmt;
		}
		else if ((opcode32Bit & 0xbfffe000) == 0x0ddf2000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],#3");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfffe000 = 0xddf2000";
			stmt.arg1 = helper.decodeLd3Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = "#3";
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0fc00) == 0x0dc08400)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.D }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfe0fc00 = 0xdc08400";
			stmt.arg1 = helper.decodeLd1Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// In the register form the post-increment comes from Xm, so arg3 is the register name
			// rather than a constant.
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0fc00) == 0x0dc0a400)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfe0fc00 = 0xdc0a400";
			stmt.arg1 = helper.decodeLd3Index("D", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0ec00) == 0x0dc08000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.S }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfe0ec00 = 0xdc08000";
			stmt.arg1 = helper.decodeLd1Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0ec00) == 0x0dc0a000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfe0ec00 = 0xdc0a000";
			stmt.arg1 = helper.decodeLd3Index("S", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0e400) == 0x0dc04000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.H }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfe0e400 = 0xdc04000";
			stmt.arg1 = helper.decodeLd1Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0f000) == 0x0dc0c000)
		{
			if (verbose) System.out.println("   trying LD1R { <Vt>.<T> },[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1R";
			stmt.key = "opcode & 0xbfe0f000 = 0xdc0c000";
			final int numRegs = 1;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// The replicate register form prints the base as a plain memory access with Xm as a
			// separate operand, unlike the immediate replicate form, which folds the increment
			// into arg2.
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0e400) == 0x0dc06000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfe0e400 = 0xdc06000";
			stmt.arg1 = helper.decodeLd3Index("H", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0f000) == 0x0dc0e000)
		{
			if (verbose) System.out.println("   trying LD3R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3R";
			stmt.key = "opcode & 0xbfe0f000 = 0xdc0e000";
			final int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0e000) == 0x0dc00000)
		{
			if (verbose) System.out.println("   trying LD1 { <Vt>.B }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD1";
			stmt.key = "opcode & 0xbfe0e000 = 0xdc00000";
			stmt.arg1 = helper.decodeLd1Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else if ((opcode32Bit & 0xbfe0e000) == 0x0dc02000)
		{
			if (verbose) System.out.println("   trying LD3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],<Xm>");
			final int Q = helper.getPart(opcode32Bit, 30, 1);
			final int Rm = helper.getPart(opcode32Bit, 16, 5);
			helper.getPart(opcode32Bit, 13, 3);
			final int S = helper.getPart(opcode32Bit, 12, 1);
			final int size = helper.getPart(opcode32Bit, 10, 2);
			final int Rn = helper.getPart(opcode32Bit, 5, 5);
			final int Rt = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "LD3";
			stmt.key = "opcode & 0xbfe0e000 = 0xdc02000";
			stmt.arg1 = helper.decodeLd3Index("B", Rt, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			return stmt;
		}
		else
		{
			// Nothing matched; the opcode is recorded as unknown on the same stmt, which is still
			// returned, so callers get a non-null result in every case.
			if (verbose) helper.logUnknownOpcode(opcode32Bit);
			stmt.markAsUnknown(opcode32Bit);
			return stmt;
		}
	}
}
