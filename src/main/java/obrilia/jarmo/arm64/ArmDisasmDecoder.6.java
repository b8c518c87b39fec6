package obrilia.jarmo.arm64;

// Tries the compare-and-swap pair, load-acquire exclusive, load exclusive and non-temporal pair
// load encodings against a 32-bit opcode and fills in an AsmStatement when one matches.
public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tests a fixed list of masked patterns in order and fills the first match into output, which
     * is returned. The mask keeps only the fixed bits, so register fields never affect the match.
     * Fields set by an earlier partial match are not cleared.
     */
    private AsmStatement searchInLeaf4(long pc, int opcode32Bit, AsmStatement output) {

        // The key strings give the same test in hex. ~0x1e03fe is 0xffe1fc01 as a 32-bit int, and
        // 140540928 is 0x8607c00. Bits 1-4 and 6-9 are masked out, while bits 0 and 5 stay in the
        // compare.
        if ((opcode32Bit & ~0x1e03fe) == 140540928) {
            if (verbose) System.out.println("   trying CASPA <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "CASPA";
            output.key = "opcode & 0xffe1fc01 = 0x8607c00";
            output.arg1 = helper.getRegisterName("W", Rs, false, -1);
            // Wraps the pair's second register, so Rs = 31 names register 0.
            output.arg2 = helper.getRegisterName("W", (Rs + 1) % 32, false, -1);
            output.arg3 = helper.getRegisterName("W", Rt, false, -1);
            // Same wrap for the Rt pair: Rt = 31 gives register 0.
            output.arg4 = helper.getRegisterName("W", (Rt + 1) % 32, false, -1);
            output.arg5 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // Same mask as the 32-bit CASPA above. Only bit 30 differs in the compared value, and it
        // selects the X form.
        if ((opcode32Bit & ~0x1e03fe) == 1214282752) {
            if (verbose) System.out.println("   trying CASPA <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "CASPA";
            output.key = "opcode & 0xffe1fc01 = 0x48607c00";
            output.arg1 = helper.getRegisterName("X", Rs, false, -1);
            output.arg2 = helper.getRegisterName("X", (Rs + 1) % 32, false, -1);
            output.arg3 = helper.getRegisterName("X", Rt, false, -1);
            output.arg4 = helper.getRegisterName("X", (Rt + 1) % 32, false, -1);
            output.arg5 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1e03fe) == 140573696) {
            if (verbose) System.out.println("   trying CASPAL <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "CASPAL";
            output.key = "opcode & 0xffe1fc01 = 0x860fc00";
            output.arg1 = helper.getRegisterName("W", Rs, false, -1);
            output.arg2 = helper.getRegisterName("W", (Rs + 1) % 32, false, -1);
            output.arg3 = helper.getRegisterName("W", Rt, false, -1);
            output.arg4 = helper.getRegisterName("W", (Rt + 1) % 32, false, -1);
            output.arg5 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1e03fe) == 1214315520) {
            if (verbose) System.out.println("   trying CASPAL <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "CASPAL";
            output.key = "opcode & 0xffe1fc01 = 0x4860fc00";
            output.arg1 = helper.getRegisterName("X", Rs, false, -1);
            output.arg2 = helper.getRegisterName("X", (Rs + 1) % 32, false, -1);
            output.arg3 = helper.getRegisterName("X", Rt, false, -1);
            output.arg4 = helper.getRegisterName("X", (Rt + 1) % 32, false, -1);
            output.arg5 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // ~0x1f7fff is 0xffe08000. The Rs field in bits 16-20 and bit 15 stay in the mask, so only
        // Rs = 31 with bit 15 set matches.
        if ((opcode32Bit & ~0x1f7fff) == -2006941696) {
            if (verbose) System.out.println("   trying LDAXP <Wt1>,<Wt2>,[<Xn|SP>{,#0}]");
            // Rs is read but never shown in the output.
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXP";
            output.key = "opcode & 0xffe08000 = 0x88608000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.getRegisterName("W", Rt2, false, -1);
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1f7fff) == -933199872) {
            if (verbose) System.out.println("   trying LDAXP <Xt1>,<Xt2>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXP";
            output.key = "opcode & 0xffe08000 = 0xc8608000";
            output.arg1 = helper.getRegisterName("X", Rt, false, -1);
            output.arg2 = helper.getRegisterName("X", Rt2, false, -1);
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // The value differs from LDAXP only in bit 21, which separates the single-register form
        // from the pair form.
        if ((opcode32Bit & ~0x1f7fff) == -2009038848) {
            if (verbose) System.out.println("   trying LDAXR <Wt>,[<Xn|SP>{,#0}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXR";
            output.key = "opcode & 0xffe08000 = 0x88408000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1f7fff) == -935297024) {
            if (verbose) System.out.println("   trying LDAXR <Xt>,[<Xn|SP>{,#0}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXR";
            output.key = "opcode & 0xffe08000 = 0xc8408000";
            output.arg1 = helper.getRegisterName("X", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // Bit 31 is part of the compared value here. This check must come before the LDXR tests
        // further down, which ignore bit 31.
        if ((opcode32Bit & ~0x1f7fff) == 138444800) {
            if (verbose) System.out.println("   trying LDAXRB <Wt>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXRB";
            output.key = "opcode & 0xffe08000 = 0x8408000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1f7fff) == 1212186624) {
            if (verbose) System.out.println("   trying LDAXRH <Wt>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDAXRH";
            output.key = "opcode & 0xffe08000 = 0x48408000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1f7fff) == -2006974464) {
            if (verbose) System.out.println("   trying LDXP <Wt1>,<Wt2>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXP";
            output.key = "opcode & 0xffe08000 = 0x88600000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.getRegisterName("W", Rt2, false, -1);
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        if ((opcode32Bit & ~0x1f7fff) == -933232640) {
            if (verbose) System.out.println("   trying LDXP <Xt1>,<Xt2>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXP";
            output.key = "opcode & 0xffe08000 = 0xc8600000";
            output.arg1 = helper.getRegisterName("X", Rt, false, -1);
            output.arg2 = helper.getRegisterName("X", Rt2, false, -1);
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // This must come before the W-form LDXR check. That check compares the same value under a
        // mask without bit 31, so moving it earlier would take over every opcode that matches
        // here.
        if ((opcode32Bit & ~0x1f7fff) == 138412032) {
            if (verbose) System.out.println("   trying LDXRB <Wt>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXRB";
            output.key = "opcode & 0xffe08000 = 0x8400000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // Same constraint as LDXRB: this must stay ahead of the X-form LDXR check, which uses the
        // same value and ignores bit 31.
        if ((opcode32Bit & ~0x1f7fff) == 1212153856) {
            if (verbose) System.out.println("   trying LDXRH <Wt>,[<Xn|SP>{,#0}]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXRH";
            output.key = "opcode & 0xffe08000 = 0x48400000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // 0x7fe08000 leaves out bit 31. An opcode with bit 31 clear has already returned as LDXRB
        // above, so only bit 31 set reaches this branch.
        if ((opcode32Bit & 0x7fe08000) == 138412032) {
            if (verbose) System.out.println("   trying LDXR <Wt>,[<Xn|SP>{,#0}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXR";
            output.key = "opcode & 0x7fe08000 = 0x8400000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // Likewise, opcodes with bit 31 clear have already returned as LDXRH, so this branch sees
        // only bit 31 set.
        if ((opcode32Bit & 0x7fe08000) == 1212153856) {
            if (verbose) System.out.println("   trying LDXR <Xt>,[<Xn|SP>{,#0}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            output.opcode = "LDXR";
            output.key = "opcode & 0x7fe08000 = 0x48400000";
            output.arg1 = helper.getRegisterName("X", Rt, false, -1);
            output.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return output;
        }

        // ~0x3fffff is 0xffc00000, so every field below bit 22 is free.
        if ((opcode32Bit & ~0x3fffff) == 675282944) {
            // LDNP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]
            if (verbose) System.out.println("   trying LDNP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            // Despite its name, Rs here is the 7-bit signed immediate in bits 15-21.
            int Rs = helper.getPart(opcode32Bit, 15, 7);
            // Despite its name, opc2 holds the second transfer register, bits 10-14.
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            // Reinterprets the 7-bit field as signed, so offsets can be negative.
            Rs = helper.asSigned(Rs, 7);
            output.opcode = "LDNP";
            output.key = "opcode & 0xffc00000 = 0x28400000";
            output.arg1 = helper.getRegisterName("W", Rt, false, -1);
            output.arg2 = helper.getRegisterName("W", opc2, false, -1);
            // In Java, + binds tighter than <<, so the shift count is 2 + size / 2. This branch
            // requires size = 0, which gives a shift of 2: an immediate of 3 gives offset 12.
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, Rs << 2 + size / 2);
            return output;
        }

        // This is the X-form counterpart of the W-form LDNP, with bit 31 set in the compared
        // value.
        if ((opcode32Bit & ~0x3fffff) == -1472200704) {
            // LDNP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]
            if (verbose) System.out.println("   trying LDNP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]");
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 15, 7);
            int opc2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            Rs = helper.asSigned(Rs, 7);
            output.opcode = "LDNP";
            output.key = "opcode & 0xffc00000 = 0xa8400000";
            output.arg1 = helper.getRegisterName("X", Rt, false, -1);
            output.arg2 = helper.getRegisterName("X", opc2, false, -1);
            // With size = 2 the shift count is 2 + 1 = 3, so an immediate of -2 gives offset -16.
            output.arg3 = helper.formatMemAccessWithOffset("X", Rn, Rs << 2 + size / 2);
            return output;
        }



        // Reached only when no pattern matched. output is still returned, marked unknown rather
        // than null.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        output.markAsUnknown(opcode32Bit);
        return output;
    }




}
