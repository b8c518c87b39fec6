package obrilia.jarmo.arm64;

/**
 * Each searchInLeaf method tests its patterns in order and returns the first match. A narrower
 * pattern must stay ahead of any broader one that also covers it.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Decodes register-offset byte and word loads and stores. The mask ~0x1f13ff equals
     * 0xffe0ec00, as the key string records. It fixes option bits 15-13 to 011, so this LSL form
     * wins over the general extend form tested further down.
     */
    private AsmStatement searchInLeaf53(final long pc, final int opcode32Bit, final AsmStatement stmt) {

        /*   STRB <Wt>,[<Xn|SP>,<Xm>{,LSL <amount>}]   */
        if ((opcode32Bit & ~0x1f13ff) == 0x38206800) {
            if (verbose) System.out.println("   trying STRB <Wt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            // Bits 30-31 are fixed to 00 by the mask, so size is always 0 here. The LSL amount
            // passed on is therefore 0 whether or not S is set.
            final int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "STRB";
            stmt.key = "opcode & 0xffe0ec00 = 0x38206800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S == 1 ? size : 0, S);
            return stmt;
        }

        /*   LDRSB <Xt>,[<Xn|SP>,<Xm>{,LSL <amount>}]   */
        if ((opcode32Bit & ~0x9f13ff) == 0x38206800) {
            if (verbose) System.out.println("   trying LDRSB <Xt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");
            helper.getPart(opcode32Bit, 22, 2);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff60ec00 = 0x38206800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S == 1 ? size : 0, S);
            return stmt;
        }


        /*   LDRSW <Xt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]   */
        if ((opcode32Bit & ~0x1ff3ff) == 0xb8a00800) {
            if (verbose) System.out.println("   trying LDRSW <Xt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int option = helper.getPart(opcode32Bit, 13, 3);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSW";
            stmt.key = "opcode & 0xffe00c00 = 0xb8a00800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            // The shift amount is the size field only when S is 1, and 0 otherwise.
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size : 0, false, S, false);
            return stmt;
        }

        /*   STRB <Wt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]   */
        if ((opcode32Bit & ~0x1ff3ff) == 0x38200800) {
            if (verbose) System.out.println("   trying STRB <Wt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int option = helper.getPart(opcode32Bit, 13, 3);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "STRB";
            stmt.key = "opcode & 0xffe00c00 = 0x38200800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size : 0, false, S, false);
            return stmt;
        }

        /*   LDRSB <Xt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]   */
        if ((opcode32Bit & ~0x9ff3ff) == 0x38200800) {
            if (verbose) System.out.println("   trying LDRSB <Xt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");
            helper.getPart(opcode32Bit, 22, 2);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int option = helper.getPart(opcode32Bit, 13, 3);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff600c00 = 0x38200800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size : 0, false, S, false);
            return stmt;
        }


        /*   STR <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]   */
        if ((opcode32Bit & 0x7fe00c00) == 0x38200800) {
            if (verbose) System.out.println("   trying STR <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            final int size = helper.getPart(opcode32Bit, 30, 2);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int option = helper.getPart(opcode32Bit, 13, 3);
            final int S = helper.getPart(opcode32Bit, 12, 1);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38200800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size : 0, false, S, false);
            return stmt;
        }

        // Reached only when no pattern matched. The same stmt object is returned, marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * Decodes the 9-bit signed-immediate byte and word loads. Bits 11-10 pick the form: 11 is
     * pre-index, 01 is post-index, 10 is the LDTR family and 00 is the unscaled LDUR family.
     */
    private AsmStatement searchInLeaf54(final long pc, final int opcode32Bit, final AsmStatement stmt) {

        /*   LDRB <Wt>,[<Xn|SP>,#<simm>]!   */
        if ((opcode32Bit & ~0x1ff3ff) == 0x38400c00) {
            if (verbose) System.out.println("   trying LDRB <Wt>,[<Xn|SP>,#<simm>]!");
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            // imm9 is sign-extended from 9 bits, which gives a range of -256..255. For example,
            // 0x1ff becomes -1 and 0x100 becomes -256.
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRB";
            stmt.key = "opcode & 0xffe00c00 = 0x38400c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // The pre-index form writes back to Rn before the access, shown as "[Xn,#imm]!".
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDRB <Wt>,[<Xn|SP>],#<simm>   */
        if ((opcode32Bit & ~0x1ff3ff) == 0x38400400) {
            if (verbose) System.out.println("   trying LDRB <Wt>,[<Xn|SP>],#<simm>");
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRB";
            stmt.key = "opcode & 0xffe00c00 = 0x38400400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // The post-index form applies the offset after the access, shown as "[Xn],#imm".
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDTRB <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & ~0x1ff3ff) == 0x38400800) {
            if (verbose) System.out.println("   trying LDTRB <Wt>,[<Xn|SP>{,#<simm>}]");
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTRB";
            stmt.key = "opcode & 0xffe00c00 = 0x38400800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDURB <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & ~0x1ff3ff) == 0x38400000) {
            if (verbose) System.out.println("   trying LDURB <Wt>,[<Xn|SP>{,#<simm>}]");
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDURB";
            stmt.key = "opcode & 0xffe00c00 = 0x38400000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*   LDR <Wt>,[<Xn|SP>,#<simm>]!   */
        if ((opcode32Bit & 0x7fe00c00) == 0x38400c00) {
            if (verbose) System.out.println("   trying LDR <Wt>,[<Xn|SP>,#<simm>]!");
            helper.getPart(opcode32Bit, 30, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38400c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDR <Wt>,[<Xn|SP>],#<simm>   */
        if ((opcode32Bit & 0x7fe00c00) == 0x38400400) {
            if (verbose) System.out.println("   trying LDR <Wt>,[<Xn|SP>],#<simm>");
            helper.getPart(opcode32Bit, 30, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38400400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*   LDRSB <Wt>,[<Xn|SP>,#<simm>]!   */
        if ((opcode32Bit & ~0x9ff3ff) == 0x38400c00) {
            if (verbose) System.out.println("   trying LDRSB <Wt>,[<Xn|SP>,#<simm>]!");
            helper.getPart(opcode32Bit, 22, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff600c00 = 0x38400c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDRSB <Wt>,[<Xn|SP>],#<simm>   */
        if ((opcode32Bit & ~0x9ff3ff) == 0x38400400) {
            if (verbose) System.out.println("   trying LDRSB <Wt>,[<Xn|SP>],#<simm>");
            helper.getPart(opcode32Bit, 22, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff600c00 = 0x38400400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*   LDTR <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & 0x7fe00c00) == 0x38400800) {
            if (verbose) System.out.println("   trying LDTR <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 30, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38400800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDTRSB <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & ~0x9ff3ff) == 0x38400800) {
            if (verbose) System.out.println("   trying LDTRSB <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 22, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTRSB";
            stmt.key = "opcode & 0xff600c00 = 0x38400800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*   LDUR <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & 0x7fe00c00) == 0x38400000) {
            if (verbose) System.out.println("   trying LDUR <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 30, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDUR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38400000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }
        /*   LDURSB <Wt>,[<Xn|SP>{,#<simm>}]   */
        if ((opcode32Bit & ~0x9ff3ff) == 0x38400000) {
            if (verbose) System.out.println("   trying LDURSB <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 22, 2);
            final int imm9 = helper.getPart(opcode32Bit, 12, 9);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDURSB";
            stmt.key = "opcode & 0xff600c00 = 0x38400000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }


        // Fallback when no 9-bit immediate pattern matched. The statement is marked unknown rather
        // than set to null.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
