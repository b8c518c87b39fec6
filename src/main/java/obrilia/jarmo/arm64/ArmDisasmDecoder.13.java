package obrilia.jarmo.arm64;

//@formatter:off
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Decodes AdvSIMD load-single-structure encodings (LD1–LD4 to one lane, and LD1R–LD4R
     * replicate) with no writeback. It fills the passed-in stmt and returns it. If no pattern
     * matches, it marks stmt as unknown and returns the same object. pc is not used here.
     */
    private AsmStatement searchInLeaf12(long pc, int opcode32Bit, AsmStatement stmt) {
        // Each mask clears bit 30 (Q), so one test covers both Q values. Bit 21 set (0x0d60…
        // rather than 0x0d40…) selects the two- and four-register forms. Bit 13 set (…a… rather
        // than …8…) selects LD3/LD4 over LD1/LD2 within a lane size.
        if ((opcode32Bit & 0xbffffc00) == 0x0d408400) {
            // The D-lane mask fixes bits 12..10 to 001, meaning S=0 and size=01. So a D match
            // never overlaps the S-lane tests below, which require bits 11..10 to be 00.
            if (verbose) System.out.println("   trying LD1 { <Vt>.D }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            // For the D lane, S is always 0 here because the mask pins bit 12.
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            // The key text drops the leading zero of the compare value, so 0x0d408400 is shown as
            // 0xd408400. Keep this form if other code matches on key.
            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbffffc00 = 0xd408400";
            // The lane letter passed in is the only thing that tells the helper the element width.
            // The same Q, S and size extraction is shared by every lane size.
            stmt.arg1 = helper.decodeLd1Index("D", Rt, Q, S, size);
            // The offset is 0 because these encodings have no immediate or register post-increment
            // (bit 23 is in every mask and is 0).
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbffffc00) == 0x0d608400) {
            if (verbose) System.out.println("   trying LD2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD2";
            stmt.key = "opcode & 0xbffffc00 = 0xd608400";
            stmt.arg1 = helper.decodeLd2Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbffffc00) == 0x0d40a400) {
            if (verbose) System.out.println("   trying LD3 { <Vt>.D,<Vt2>.D,<Vt3>.D }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD3";
            stmt.key = "opcode & 0xbffffc00 = 0xd40a400";
            stmt.arg1 = helper.decodeLd3Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbffffc00) == 0x0d60a400) {
            if (verbose) System.out.println("   trying LD4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD4";
            stmt.key = "opcode & 0xbffffc00 = 0xd60a400";
            stmt.arg1 = helper.decodeLd4Index("D", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // The S-lane mask leaves bit 12 (S) free and fixes bits 11..10 to 00. So S can vary while
        // size must be 00, which is what separates this case from the D case above.
        if ((opcode32Bit & 0xbfffec00) == 0x0d408000) {
            if (verbose) System.out.println("   trying LD1 { <Vt>.S }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbfffec00 = 0xd408000";
            stmt.arg1 = helper.decodeLd1Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbfffec00) == 0x0d608000) {
            if (verbose) System.out.println("   trying LD2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD2";
            stmt.key = "opcode & 0xbfffec00 = 0xd608000";
            stmt.arg1 = helper.decodeLd2Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbfffec00) == 0x0d40a000) {
            if (verbose) System.out.println("   trying LD3 { <Vt>.S,<Vt2>.S,<Vt3>.S }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD3";
            stmt.key = "opcode & 0xbfffec00 = 0xd40a000";
            stmt.arg1 = helper.decodeLd3Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbfffec00) == 0x0d60a000) {
            if (verbose) System.out.println("   trying LD4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD4";
            stmt.key = "opcode & 0xbfffec00 = 0xd60a000";
            stmt.arg1 = helper.decodeLd4Index("S", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // The H-lane mask fixes bits 15..13 to 010 and bit 10 to 0. It leaves S (bit 12) and bit
        // 11 free, so size may be 00 or 10.
        if ((opcode32Bit & 0xbfffe400) == 0x0d404000) {
            if (verbose) System.out.println("   trying LD1 { <Vt>.H }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbfffe400 = 0xd404000";
            stmt.arg1 = helper.decodeLd1Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // The replicate forms fix bits 15..12 to 1100 (LD1R/LD2R) or 1110 (LD3R/LD4R). Because bit
        // 12 is 0 there and bit 15 is 1, they cannot collide with the H tests (bits 15..13 = 010)
        // or the B tests (bits 15..13 = 000 or 001). So their position among the other tests does
        // not matter.
        if ((opcode32Bit & 0xbffff000) == 0x0d40c000) {
            if (verbose) System.out.println("   trying LD1R { <Vt>.<T> },[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            // Replicate forms have no lane index, so S and bits 15..13 are not read. size here
            // selects the element arrangement instead of constraining a lane.
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD1R";
            stmt.key = "opcode & 0xbffff000 = 0xd40c000";
            // numRegs must match the instruction name: 1 for LD1R, 2 for LD2R, 3 for LD3R, 4 for
            // LD4R. The trailing true makes decodeLd1 produce the replicate register list rather
            // than a multi-register list.
            final int numRegs = 1;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // Same H-lane mask as the LD1 H case, but with bit 21 set, which selects the two-register
        // form.
        if ((opcode32Bit & 0xbfffe400) == 0x0d604000) {
            if (verbose) System.out.println("   trying LD2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD2";
            stmt.key = "opcode & 0xbfffe400 = 0xd604000";
            stmt.arg1 = helper.decodeLd2Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbffff000) == 0x0d60c000) {
            if (verbose) System.out.println("   trying LD2R { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD2R";
            stmt.key = "opcode & 0xbffff000 = 0xd60c000";
            final int numRegs = 2;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // Bit 13 set (0x6000 instead of 0x4000) moves the H lane from LD1/LD2 to LD3/LD4.
        if ((opcode32Bit & 0xbfffe400) == 0x0d406000) {
            if (verbose) System.out.println("   trying LD3 { <Vt>.H,<Vt2>.H,<Vt3>.H }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD3";
            stmt.key = "opcode & 0xbfffe400 = 0xd406000";
            stmt.arg1 = helper.decodeLd3Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // LD3R differs from LD1R only in bit 13 (0xe000 vs 0xc000). LD4R differs from LD2R in the
        // same bit.
        if ((opcode32Bit & 0xbffff000) == 0x0d40e000) {
            if (verbose) System.out.println("   trying LD3R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD3R";
            stmt.key = "opcode & 0xbffff000 = 0xd40e000";
            final int numRegs = 3;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbfffe400) == 0x0d606000) {
            if (verbose) System.out.println("   trying LD4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD4";
            stmt.key = "opcode & 0xbfffe400 = 0xd606000";
            stmt.arg1 = helper.decodeLd4Index("H", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbffff000) == 0x0d60e000) {
            if (verbose) System.out.println("   trying LD4R { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD4R";
            stmt.key = "opcode & 0xbffff000 = 0xd60e000";
            final int numRegs = 4;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // The B-lane mask fixes only bits 15..13 to 000 and leaves bits 12..10 free. So S and size
        // together form the 4-bit byte index, and none of them are constrained here.
        if ((opcode32Bit & 0xbfffe000) == 0x0d400000) {
            if (verbose) System.out.println("   trying LD1 { <Vt>.B }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbfffe000 = 0xd400000";
            stmt.arg1 = helper.decodeLd1Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // Bit 21 set gives the two-register B form. With bit 13 also set, as in the LD4 B test, it
        // gives the four-register form.
        if ((opcode32Bit & 0xbfffe000) == 0x0d600000) {
            if (verbose) System.out.println("   trying LD2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD2";
            stmt.key = "opcode & 0xbfffe000 = 0xd600000";
            stmt.arg1 = helper.decodeLd2Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // Bit 13 set (0x2000) selects LD3 for the B lane, and bit 21 stays clear.
        if ((opcode32Bit & 0xbfffe000) == 0x0d402000) {
            if (verbose) System.out.println("   trying LD3 { <Vt>.B,<Vt2>.B,<Vt3>.B }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD3";
            stmt.key = "opcode & 0xbfffe000 = 0xd402000";
            stmt.arg1 = helper.decodeLd3Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xbfffe000) == 0x0d602000) {
            if (verbose) System.out.println("   trying LD4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>]");

         // SIMD load single structure
            int Q = helper.getPart(opcode32Bit, 30, 1);
            helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "LD4";
            stmt.key = "opcode & 0xbfffe000 = 0xd602000";
            stmt.arg1 = helper.decodeLd4Index("B", Rt, Q, S, size);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // This line is reached for every word that fails all sixteen patterns, including the
        // writeback variants of these loads, since bit 23 is required to be 0 above.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        // stmt is always returned, even when unknown, so callers receive the same object in every
        // case and must check its unknown state instead of testing for null.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
//@formatter:on
