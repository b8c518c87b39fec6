package obrilia.jarmo.arm64;

/**
 * Tries to decode AArch64 single-structure store instructions (ST1 and ST3
 * with lane index), both with immediate and with register post-index
 * addressing, and fills in the statement when a pattern matches.
 */
public class ArmDisasmDecoder {
	private final ArmDisasmHelper helper;
	private boolean verbose = false;

	/**
	 * Checks run in a fixed order and the first match wins, so the order is part of the decoding.
	 * Every immediate form requires bits 16-20 to be 11111, while the later register forms leave
	 * those bits free. An Rm of 31 is therefore always shown as the immediate form. Every mask
	 * clears bit 30 so that Q can take either value, and requires bit 31 to be 0.
	 */
	private AsmStatement searchInLeaf9(long currAddress, int currOpcode, AsmStatement stmt) {
		// This ST1 D test must stay ahead of the ST3 D test. ST3 D uses the same value but does
		// not check bit 13, so every opcode that passes here would also pass there.
		if ((currOpcode & 0xbffffc00) == 0xd9f8400) {
			// ST1 { <Vt>.D }[<index>],[<Xn|SP>],#8
			if (verbose) System.out.println("   trying ST1 { <Vt>.D }[<index>],[<Xn|SP>],#8");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbffffc00 = 0xd9f8400";
			// The element letter is fixed by the pattern that matched, while Q, S and size are
			// still passed in so the helper can work out the lane index.
			stmt.arg1 = helper.decodeLd1Index("D", regIdxTarget, Q, S, size);
			// The base register is printed with a zero offset because post-index writes the step
			// back to the base after the access, rather than adding it to the address.
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The immediate step is one D element of 8 bytes.
			stmt.arg3 = "#8";
			return stmt;
		}

		// The mask skips bit 12 (S), since it belongs to the lane index. Bits 10-11 must be 00,
		// which keeps this test disjoint from ST1 D, where they are 01. It must come before ST3 S,
		// whose mask also skips bit 13.
		if ((currOpcode & 0xbfffec00) == 0xd9f8000) {
			// ST1 { <Vt>.S }[<index>],[<Xn|SP>],#4
			if (verbose) System.out.println("   trying ST1 { <Vt>.S }[<index>],[<Xn|SP>],#4");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfffec00 = 0xd9f8000";
			stmt.arg1 = helper.decodeLd1Index("S", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = "#" + 4;
			return stmt;
		}

		// This test only matches when bit 13 is set, because the cleared-bit-13 case was already
		// taken by ST1 D above.
		if ((currOpcode & 0xbfffdc00) == 0xd9f8400) {
			// ST3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],#24
			if (verbose) System.out.println("   trying ST3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],#24");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfffdc00 = 0xd9f8400";
			stmt.arg1 = helper.decodeLd3Index("D", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is three D elements: 3 * 8 = 24 bytes.
			stmt.arg3 = "#" + 24;
			return stmt;
		}

		// Bits 11-12 are left free here because they are lane-index bits for H. This test must
		// stay ahead of ST3 H, whose mask also frees bit 13.
		if ((currOpcode & 0xbfffe400) == 0xd9f4000) {
			// ST1 { <Vt>.H }[<index>],[<Xn|SP>],#2
			if (verbose) System.out.println("   trying ST1 { <Vt>.H }[<index>],[<Xn|SP>],#2");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfffe400 = 0xd9f4000";
			stmt.arg1 = helper.decodeLd1Index("H", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is one 2-byte H element.
			stmt.arg3 = "#" + 2;
			return stmt;
		}

		// Bits 12-13 are free in this mask, so the test must follow ST1 S, which claims every
		// opcode where bit 13 is 0.
		if ((currOpcode & 0xbfffcc00) == 0xd9f8000) {
			// ST3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],#12
			if (verbose) System.out.println("   trying ST3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],#12");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfffcc00 = 0xd9f8000";
			stmt.arg1 = helper.decodeLd3Index("S", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is three S elements: 3 * 4 = 12 bytes.
			stmt.arg3 = "#" + 12;
			return stmt;
		}

		// Bits 10-12 are all lane-index bits for B and are left free. This test must come after
		// the S, D and H tests, whose fixed values in those bits would otherwise be swallowed
		// here.
		if ((currOpcode & 0xbfffe000) == 0xd9f0000) {
			// ST1 { <Vt>.B }[<index>],[<Xn|SP>],#1
			if (verbose) System.out.println("   trying ST1 { <Vt>.B }[<index>],[<Xn|SP>],#1");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfffe000 = 0xd9f0000";
			stmt.arg1 = helper.decodeLd1Index("B", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is one 1-byte B element.
			stmt.arg3 = "#" + 1;
			return stmt;
		}

		// This test must follow ST1 H, which covers the same value with bit 13 checked as 0.
		if ((currOpcode & 0xbfffc400) == 0xd9f4000) {
			// ST3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],#6
			if (verbose) System.out.println("   trying ST3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],#6");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfffc400 = 0xd9f4000";
			stmt.arg1 = helper.decodeLd3Index("H", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is three H elements: 3 * 2 = 6 bytes.
			stmt.arg3 = "#" + 6;
			return stmt;
		}

		// This is the loosest immediate mask, freeing bits 10-13, so it has to come after every
		// other immediate form.
		if ((currOpcode & 0xbfffc000) == 0xd9f0000) {
			// ST3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],#3
			if (verbose) System.out.println("   trying ST3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],#3");
			int Q = helper.getPart(currOpcode, 30, 1);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfffc000 = 0xd9f0000";
			stmt.arg1 = helper.decodeLd3Index("B", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step is three B elements: 3 * 1 = 3 bytes.
			stmt.arg3 = "#" + 3;
			return stmt;
		}

		// From here on, the register post-index forms leave bits 16-20 (Rm) unchecked. They are
		// reached only when Rm is not 31, because Rm 31 was consumed by the immediate forms above.
		// Among these forms the ST1-before-ST3 and B-last ordering is the same as above.
		if ((currOpcode & 0xbfe0fc00) == 0xd808400) {
			// ST1 { <Vt>.D }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST1 { <Vt>.D }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfe0fc00 = 0xd808400";
			stmt.arg1 = helper.decodeLd1Index("D", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			// The step register is printed as an X register. Any restriction on index 31 is left
			// to the helper; this method does not handle it.
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		if ((currOpcode & 0xbfe0ec00) == 0xd808000) {
			// ST1 { <Vt>.S }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST1 { <Vt>.S }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfe0ec00 = 0xd808000";
			stmt.arg1 = helper.decodeLd1Index("S", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		// As in the immediate case, this form only sees bit 13 = 1, because ST1 D above takes the
		// rest.
		if ((currOpcode & 0xbfe0dc00) == 0xd808400) {
			// ST3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfe0dc00 = 0xd808400";
			stmt.arg1 = helper.decodeLd3Index("D", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		if ((currOpcode & 0xbfe0e400) == 0xd804000) {
			// ST1 { <Vt>.H }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST1 { <Vt>.H }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfe0e400 = 0xd804000";
			stmt.arg1 = helper.decodeLd1Index("H", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		if ((currOpcode & 0xbfe0cc00) == 0xd808000) {
			// ST3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfe0cc00 = 0xd808000";
			stmt.arg1 = helper.decodeLd3Index("S", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		// This mask frees bits 10-12, so the test must follow the S, D and H register forms.
		if ((currOpcode & 0xbfe0e000) == 0xd800000) {
			// ST1 { <Vt>.B }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST1 { <Vt>.B }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST1";
			stmt.key = "opcode & 0xbfe0e000 = 0xd800000";
			stmt.arg1 = helper.decodeLd1Index("B", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		if ((currOpcode & 0xbfe0c400) == 0xd804000) {
			// ST3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfe0c400 = 0xd804000";
			stmt.arg1 = helper.decodeLd3Index("H", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		// This is the loosest register-form mask, freeing bits 10-13, so it must be the last
		// pattern checked.
		if ((currOpcode & 0xbfe0c000) == 0xd800000) {
			// ST3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],<Xm>
			if (verbose) System.out.println("   trying ST3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>],<Xm>");
			int Q = helper.getPart(currOpcode, 30, 1);
			int regIdxOffset = helper.getPart(currOpcode, 16, 5);
			helper.getPart(currOpcode, 13, 3);
			int S = helper.getPart(currOpcode, 12, 1);
			int size = helper.getPart(currOpcode, 10, 2);
			int regIdxBase = helper.getPart(currOpcode, 5, 5);
			int regIdxTarget = helper.getPart(currOpcode, 0, 5);

			stmt.opcode = "ST3";
			stmt.key = "opcode & 0xbfe0c000 = 0xd800000";
			stmt.arg1 = helper.decodeLd3Index("B", regIdxTarget, Q, S, size);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", regIdxBase, 0);
			stmt.arg3 = helper.getRegisterName("X", regIdxOffset, false, -1);
			return stmt;
		}

		// No pattern matched. The same statement object is still returned, marked as unknown, so
		// callers always get a non-null result.
		if (verbose) helper.logUnknownOpcode(currOpcode);
		stmt.markAsUnknown(currOpcode);
		return stmt;
	}
}
