package obrilia.jarmo.arm64;

/**
 * Excerpt of the ARM64 disassembler decoder. This part tries to match 32-bit
 * opcodes against the A64 atomic memory operation encodings (LSE atomics such as
 * LDADD, STCLR, SWP and their halfword and 64-bit forms) and fills the statement
 * with the matched mnemonic and operands. The other parts of the class hold the
 * remaining decoding logic.
 */
public class ArmDisasmDecoder {

	private final ArmDisasmHelper helper;

	private boolean verbose;

    /**
     * Tests run in a fixed order and the first match wins, so reordering them changes results.
     * Every branch fills the passed statement in place and returns that same object, and unmatched
     * opcodes are marked unknown rather than returned as null.
     */
    private AsmStatement searchInLeaf62(long pc, int opcode32Bit, AsmStatement stmt) {
        // halfword store forms: the Rs and Rn fields are masked out
        if ((opcode32Bit & ~0x1F03E0) == 0x7820001F) {
            if (verbose)
                System.out.println("   trying STADDH <Ws>,[<Xn|SP>]");
            // Rs is a 5-bit field, so its value is 0-31 and the same holds for Rn and Rt.
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STADDH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7820001f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            // The base register is always printed with an X prefix and a zero offset, even in the
            // halfword forms.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03E0) == 0x7820101F) {
            if (verbose)
                System.out.println("   trying STCLRH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STCLRH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7820101f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03E0) == 0x7820201F) {
            if (verbose)
                System.out.println("   trying STEORH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STEORH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7820201f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03E0) == 0x7820301F) {
            if (verbose)
                System.out.println("   trying STSETH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSETH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7820301f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        // This mask leaves bit 31 free, so a halfword opcode with bit 31 clear would also match
        // here. Only the halfword tests above keep that from happening, so they must stay first.
        // As a result, this branch is reached only when bit 31 is 1.
        if ((opcode32Bit & 0x7FE0FC1F) == 0x7820001F) { // STADD <Xs>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying STADD <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STADD";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7820001f";
            // Only opcodes with bit 31 set get this far, so the data register is named with an X
            // prefix.
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC1F) == 0x7820101F) { // STCLR <Xs>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying STCLR <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STCLR";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7820101f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC1F) == 0x7820201F) { // STEOR <Xs>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying STEOR <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STEOR";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7820201f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC1F) == 0x7820301F) { // STSET <Xs>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying STSET <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSET";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7820301f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        // halfword load forms: the Rs, Rn and Rt fields are masked out
        if ((opcode32Bit & ~0x1F03FF) == 0x78200000) {
            // Unlike the store tests, this one accepts any Rt, including 31. An Rt of 31 already
            // matched the STADDH test, so only Rt values 0-30 reach this branch.
            if (verbose)
                System.out.println("   trying LDADDH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDADDH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78200000";
            // The argument order is Rs, then Rt, then the memory operand, the same as in the
            // verbose text.
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03FF) == 0x78201000) {
            if (verbose)
                System.out.println("   trying LDCLRH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDCLRH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78201000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03FF) == 0x78202000) {
            if (verbose)
                System.out.println("   trying LDEORH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDEORH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78202000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & ~0x1F03FF) == 0x78203000) {
            if (verbose)
                System.out.println("   trying LDSETH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSETH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78203000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        // The 0x8000 bit in the pattern separates the swap forms from the four operation codes in
        // bits 12-14 used by the tests above.
        if ((opcode32Bit & ~0x1F03FF) == 0x78208000) {
            if (verbose)
                System.out.println("   trying SWPH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SWPH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78208000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        // As with the 64-bit store tests, bit 31 is left free here, so this branch depends on the
        // halfword load tests coming first. By the same reasoning it also depends on the store
        // test with the same operation code coming first.
        if ((opcode32Bit & 0x7FE0FC00) == 0x78200000) { // LDADD <Xs>,<Xt>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying LDADD <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDADD";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78200000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC00) == 0x78201000) { // LDCLR <Xs>,<Xt>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying LDCLR <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDCLR";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78201000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC00) == 0x78202000) { // LDEOR <Xs>,<Xt>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying LDEOR <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDEOR";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78202000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC00) == 0x78203000) { // LDSET <Xs>,<Xt>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying LDSET <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSET";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78203000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        if ((opcode32Bit & 0x7FE0FC00) == 0x78208000) { // SWP <Xs>,<Xt>,[<Xn|SP>]
            if (verbose)
                System.out.println("   trying SWP <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SWP";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78208000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        // The unknown-opcode log is written only in verbose mode. The statement is marked unknown
        // whether or not verbose mode is on.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
