package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tries a fixed list of mask/value patterns in order and fills in the first one that matches;
     * if none match, stmt is marked unknown. The list runs from narrower to wider masks, so an
     * earlier, more specific pattern must stay ahead of any later one whose mask clears bits it
     * tests. Each returned stmt is the same object that was passed in, now mutated.
     */
    private AsmStatement searchInLeaf8(long pc, int opcode32Bit, AsmStatement stmt) {
        // Bit 30 is left out of every mask here (top nibble 0xb), so Q may be 0 or 1 and still
        // match; Q is then passed to the index decoder.
        if ((opcode32Bit & 0xbFFFFC00) == 0xD008400) {
            if (verbose) System.out.println("   trying ST1 { <Vt>.D }[<index>],[<Xn|SP>]");

            // op2 is extracted in every branch but never read.
            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST1";
            // The key string repeats the matching mask and value so a decoded stmt can be traced
            // back to its pattern; keep it in step with the if condition.
            stmt.key = "opcode & 0xbffffc00 = 0xd008400";
            stmt.arg1 = helper.decodeLd1Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFFC00) == 0xD208400) {
            if (verbose) System.out.println("   trying ST2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST2";
            stmt.key = "opcode & 0xbffffc00 = 0xd208400";
            stmt.arg1 = helper.decodeLd2Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFEC00) == 0xD008000) {
            if (verbose) System.out.println("   trying ST1 { <Vt>.S }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbfffec00 = 0xd008000";
            stmt.arg1 = helper.decodeLd1Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFEC00) == 0xD208000) {
            if (verbose) System.out.println("   trying ST2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST2";
            stmt.key = "opcode & 0xbfffec00 = 0xd208000";
            stmt.arg1 = helper.decodeLd2Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // This mask does not test bit 13, so every word that matched the single-register .D
        // pattern above would also match here. That branch must stay first, or those words would
        // decode as ST3.
        if ((opcode32Bit & 0xbFFFDC00) == 0xD008400) {
            if (verbose) System.out.println("   trying ST3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST3";
            stmt.key = "opcode & 0xbfffdc00 = 0xd008400";
            stmt.arg1 = helper.decodeLd3Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFDC00) == 0xD208400) {
            if (verbose) System.out.println("   trying ST4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST4";
            stmt.key = "opcode & 0xbfffdc00 = 0xd208400";
            stmt.arg1 = helper.decodeLd4Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // The .H masks stop testing bit 11; the narrower .D and .S patterns above must be tried
        // before this one.
        if ((opcode32Bit & 0xbFFFE400) == 0xD004000) {
            if (verbose) System.out.println("   trying ST1 { <Vt>.H }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbfffe400 = 0xd004000";
            stmt.arg1 = helper.decodeLd1Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFE400) == 0xD204000) {
            if (verbose) System.out.println("   trying ST2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST2";
            stmt.key = "opcode & 0xbfffe400 = 0xd204000";
            stmt.arg1 = helper.decodeLd2Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // The ST3/ST4 .S masks drop bit 13 from the ST1/ST2 .S masks, so the order against those
        // branches matters.
        if ((opcode32Bit & 0xbFFFCC00) == 0xD008000) {
            if (verbose) System.out.println("   trying ST3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST3";
            stmt.key = "opcode & 0xbfffcc00 = 0xd008000";
            stmt.arg1 = helper.decodeLd3Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFCC00) == 0xD208000) {
            if (verbose) System.out.println("   trying ST4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST4";
            stmt.key = "opcode & 0xbfffcc00 = 0xd208000";
            stmt.arg1 = helper.decodeLd4Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // The .B masks ignore bits 10 to 12, which hold S and size, so these are among the widest
        // single-structure patterns and come after the .D, .S and .H cases.
        if ((opcode32Bit & 0xbFFFE000) == 0xD000000) {
            if (verbose) System.out.println("   trying ST1 { <Vt>.B }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbfffe000 = 0xd000000";
            stmt.arg1 = helper.decodeLd1Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFE000) == 0xD200000) {
            if (verbose) System.out.println("   trying ST2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST2";
            stmt.key = "opcode & 0xbfffe000 = 0xd200000";

            stmt.arg1 = helper.decodeLd2Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFC400) == 0xD004000) {
            if (verbose) System.out.println("   trying ST3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST3";
            stmt.key = "opcode & 0xbfffc400 = 0xd004000";
            stmt.arg1 = helper.decodeLd3Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFC400) == 0xD204000) {
            if (verbose) System.out.println("   trying ST4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST4";
            stmt.key = "opcode & 0xbfffc400 = 0xd204000";
            stmt.arg1 = helper.decodeLd4Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // This is the widest structure mask, testing only bits 15 and 14 in the low half. Any
        // earlier pattern with the same value bits would be hidden if this branch were moved up.
        if ((opcode32Bit & 0xbFFFC000) == 0xD000000) {
            if (verbose) System.out.println("   trying ST3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST3";
            stmt.key = "opcode & 0xbfffc000 = 0xd000000";
            stmt.arg1 = helper.decodeLd3Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        if ((opcode32Bit & 0xbFFFC000) == 0xD200000) {
            if (verbose) System.out.println("   trying ST4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>]");

            var Q = helper.getPart(opcode32Bit, 30,  1);
            var op2 = helper.getPart(opcode32Bit, 13, 3);
            var S = helper.getPart(opcode32Bit, 12,  1);
            var size = helper.getPart(opcode32Bit, 10,  2);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            stmt.opcode = "ST4";
            stmt.key = "opcode & 0xbfffc000 = 0xd200000";
            stmt.arg1 = helper.decodeLd4Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);

            return stmt;
        }

        // The pair-store patterns test all of bits 22 to 31, so they cannot collide with the
        // structure-store patterns above.
        if ((opcode32Bit & 0xFFC00000) == 0x6D000000) {
            if (verbose) System.out.println("   trying STP <Dt1>,<Dt2>,[<Xn|SP>{,#<imm2>}]");

            var opc = helper.getPart(opcode32Bit, 30,  2);
            var imm7 = helper.getPart(opcode32Bit, 15,  7);
            var Rt2 = helper.getPart(opcode32Bit, 10,  5);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            // imm7 is a 7-bit two's-complement field, for example 0x7F becomes -1, so the offset
            // can be negative.
            imm7 = helper.asSigned(imm7, 7);

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x6d000000";
            stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
            // shifts by (2 + opc): the offset is scaled by the register size
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7 << 2 + opc);

            return stmt;
        }

        if ((opcode32Bit & 0xFFC00000) == 0xAD000000) {
            if (verbose) System.out.println("   trying STP <Qt1>,<Qt2>,[<Xn|SP>{,#<imm2>}]");

            var opc = helper.getPart(opcode32Bit, 30,  2);
            var imm7 = helper.getPart(opcode32Bit, 15,  7);
            var Rt2 = helper.getPart(opcode32Bit, 10,  5);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            imm7 = helper.asSigned(imm7, 7);

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0xad000000";
            stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
            // opc is 2 here, so the shift is 4, matching 16-byte Q registers. For example, imm7 =
            // -1 gives -16.
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7 << 2 + opc);

            return stmt;
        }

        if ((opcode32Bit & 0xFFC00000) == 0x2D000000) {
            if (verbose) System.out.println("   trying STP <St1>,<St2>,[<Xn|SP>{,#<imm2>}]");

            var opc = helper.getPart(opcode32Bit, 30,  2);
            var imm7 = helper.getPart(opcode32Bit, 15,  7);
            var Rt2 = helper.getPart(opcode32Bit, 10,  5);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            imm7 = helper.asSigned(imm7, 7);

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x2d000000";
            stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
            // opc is 0 here, so the shift is 2, matching 4-byte S registers. For example, imm7 = 3
            // gives 12.
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7 << 2 + opc);

            return stmt;
        }

        if ((opcode32Bit & 0xFFC00000) == 0x29000000) {
            if (verbose) System.out.println("   trying STP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]");

            var opc = helper.getPart(opcode32Bit, 30,  2);
            var imm7 = helper.getPart(opcode32Bit, 15,  7);
            var Rt2 = helper.getPart(opcode32Bit, 10,  5);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            imm7 = helper.asSigned(imm7, 7);

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x29000000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt2, false, -1);
            // For the general-register forms the shift is 2 + opc/2, with integer division. opc is
            // 0 here, so the shift is 2 for 4-byte W registers: imm7 = 3 gives 12.
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7 << 2 + opc / 2);

            return stmt;
        }

        if ((opcode32Bit & 0xFFC00000) == 0xA9000000) {
            if (verbose) System.out.println("   trying STP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]");

            var opc = helper.getPart(opcode32Bit, 30,  2);
            var imm7 = helper.getPart(opcode32Bit, 15,  7);
            var Rt2 = helper.getPart(opcode32Bit, 10,  5);
            var Rn = helper.getPart(opcode32Bit, 5,  5);
            var Rt = helper.getPart(opcode32Bit, 0,  5);

            imm7 = helper.asSigned(imm7, 7);

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0xa9000000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
            // opc is 2 here, so 2/2 = 1 and the shift is 3 for 8-byte X registers: imm7 = -2 gives
            // -16.
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7 << 2 + opc / 2);

            return stmt;
        }

        // This is reached only when no pattern above matched. Logging happens only when verbose is
        // set, but the statement is always marked unknown and returned, never null.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);

        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
