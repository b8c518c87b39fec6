package obrilia.jarmo.arm64;

/**
 * Decodes ARM64 instructions.
 * The methods here match single-precision floating-point compare, convert,
 * move, round, square root, immediate and conditional compare forms, filling
 * in an AsmStatement for each match.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Single-precision compares and conversions between S and W registers. The branches use one of
     * two masks whose fixed bits never agree, so at most one branch can match and their order does
     * not change the result.
     */
    private AsmStatement searchInLeaf86(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xffe0fc1f leaves bits 16..20 (Rm) and 5..9 (Rn) free and fixes bits 0..4. For the
        // compare-with-zero forms, any Rm value still matches.
        if ((opcode32Bit & 0xffe0fc1f) == 0x1e202008) {
            if (verbose) System.out.println("   trying FCMP <Sn>,#0.0");
            // The Rm field is read and discarded, because the compare-with-zero form prints the
            // literal #0.0 instead of a register.
            helper.getPart(opcode32Bit, 16, 5);
            // Example: for 0x1e2020e8, bits 5..9 hold 7, so arg1 becomes the S register numbered
            // 7.
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            // The two-bit field at bit 3 is already fixed by the mask, so its value is not used.
            helper.getPart(opcode32Bit, 3, 2);
            stmt.opcode = "FCMP";
            // The key records the mask/value pair that matched, so output can be traced back to
            // the branch that produced it.
            stmt.key = "opcode & 0xffe0fc1f = 0x1e202008";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = "#0.0";
        } else if ((opcode32Bit & 0xffe0fc1f) == 0x1e202000) {
            if (verbose) System.out.println("   trying FCMP <Sn>,<Sm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            helper.getPart(opcode32Bit, 3, 2);
            stmt.opcode = "FCMP";
            stmt.key = "opcode & 0xffe0fc1f = 0x1e202000";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rm, false, -1);
        } else if ((opcode32Bit & 0xffe0fc1f) == 0x1e202018) {
            if (verbose) System.out.println("   trying FCMPE <Sn>,#0.0");
            helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            helper.getPart(opcode32Bit, 3, 2);
            stmt.opcode = "FCMPE";
            stmt.key = "opcode & 0xffe0fc1f = 0x1e202018";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = "#0.0";
        } else if ((opcode32Bit & 0xffe0fc1f) == 0x1e202010) {
            if (verbose) System.out.println("   trying FCMPE <Sn>,<Sm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            helper.getPart(opcode32Bit, 3, 2);
            stmt.opcode = "FCMPE";
            stmt.key = "opcode & 0xffe0fc1f = 0x1e202010";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rm, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e240000) {
            if (verbose) System.out.println("   trying FCVTAS <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTAS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e240000";
            // The destination is a 32-bit general register (W) and the source is a
            // single-precision register (S). This order is reversed for SCVTF and UCVTF below.
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e250000) {
            if (verbose) System.out.println("   trying FCVTAU <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTAU";
            stmt.key = "opcode & 0xfffffc00 = 0x1e250000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e300000) {
            if (verbose) System.out.println("   trying FCVTMS <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTMS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e300000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e310000) {
            if (verbose) System.out.println("   trying FCVTMU <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTMU";
            stmt.key = "opcode & 0xfffffc00 = 0x1e310000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e200000) {
            if (verbose) System.out.println("   trying FCVTNS <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTNS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e200000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e210000) {
            if (verbose) System.out.println("   trying FCVTNU <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTNU";
            stmt.key = "opcode & 0xfffffc00 = 0x1e210000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e280000) {
            if (verbose) System.out.println("   trying FCVTPS <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTPS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e280000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e290000) {
            if (verbose) System.out.println("   trying FCVTPU <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTPU";
            stmt.key = "opcode & 0xfffffc00 = 0x1e290000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e380000) {
            if (verbose) System.out.println("   trying FCVTZS <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTZS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e380000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e390000) {
            if (verbose) System.out.println("   trying FCVTZU <Wd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTZU";
            stmt.key = "opcode & 0xfffffc00 = 0x1e390000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e270000) {
            if (verbose) System.out.println("   trying FMOV <Sd>,<Wn>");
            // The fields at bits 19 and 16 are fixed by the mask and read without being used.
            helper.getPart(opcode32Bit, 19, 2);
            helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1e270000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e260000) {
            if (verbose) System.out.println("   trying FMOV <Wd>,<Sn>");
            helper.getPart(opcode32Bit, 19, 2);
            helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1e260000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e220000) {
            if (verbose) System.out.println("   trying SCVTF <Sd>,<Wn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SCVTF";
            stmt.key = "opcode & 0xfffffc00 = 0x1e220000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e230000) {
            if (verbose) System.out.println("   trying UCVTF <Sd>,<Wn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UCVTF";
            stmt.key = "opcode & 0xfffffc00 = 0x1e230000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
        }
        return stmt;
    }

    /**
     * Single-precision one-source operations: abs, precision conversion, move, negate, round and
     * square root. Every branch uses mask 0xfffffc00 with a distinct value, so branch order does
     * not matter.
     */
    private AsmStatement searchInLeaf87(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & 0xfffffc00) == 0x1e20c000) {
            if (verbose) System.out.println("   trying FABS <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FABS";
            stmt.key = "opcode & 0xfffffc00 = 0x1e20c000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e22c000) {
            if (verbose) System.out.println("   trying FCVT <Dd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVT";
            stmt.key = "opcode & 0xfffffc00 = 0x1e22c000";
            stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e23c000) {
            if (verbose) System.out.println("   trying FCVT <Hd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVT";
            stmt.key = "opcode & 0xfffffc00 = 0x1e23c000";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e204000) {
            if (verbose) System.out.println("   trying FMOV <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1e204000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e214000) {
            if (verbose) System.out.println("   trying FNEG <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FNEG";
            stmt.key = "opcode & 0xfffffc00 = 0x1e214000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e264000) {
            if (verbose) System.out.println("   trying FRINTA <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTA";
            stmt.key = "opcode & 0xfffffc00 = 0x1e264000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e27c000) {
            if (verbose) System.out.println("   trying FRINTI <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTI";
            stmt.key = "opcode & 0xfffffc00 = 0x1e27c000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e254000) {
            if (verbose) System.out.println("   trying FRINTM <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTM";
            stmt.key = "opcode & 0xfffffc00 = 0x1e254000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e244000) {
            if (verbose) System.out.println("   trying FRINTN <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTN";
            stmt.key = "opcode & 0xfffffc00 = 0x1e244000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e24c000) {
            if (verbose) System.out.println("   trying FRINTP <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTP";
            stmt.key = "opcode & 0xfffffc00 = 0x1e24c000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e274000) {
            if (verbose) System.out.println("   trying FRINTX <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTX";
            stmt.key = "opcode & 0xfffffc00 = 0x1e274000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e25c000) {
            if (verbose) System.out.println("   trying FRINTZ <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRINTZ";
            stmt.key = "opcode & 0xfffffc00 = 0x1e25c000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e21c000) {
            if (verbose) System.out.println("   trying FSQRT <Sd>,<Sn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FSQRT";
            stmt.key = "opcode & 0xfffffc00 = 0x1e21c000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
        }
        return stmt;
    }

    /**
     * The floating-point move-immediate form. Mask 0xffe01fe0 requires bits 5..12 to match 0x1000
     * and leaves the 8-bit immediate (bits 13..20) and Rd free.
     */
    private AsmStatement searchInLeaf88(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & 0xffe01fe0) == 0x1e201000) {
            if (verbose) System.out.println("   trying FMOV <Sd>,#<imm>");
            // The eight immediate bits are passed raw to the helper, which turns them into the
            // printed constant. No value range check happens here.
            int imm8 = helper.getPart(opcode32Bit, 13, 8);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xffe01fe0 = 0x1e201000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.decodeFmovConstant(imm8);
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
        }
        return stmt;
    }

    /**
     * Conditional compares. Mask 0xffe00c10 fixes bits 10..11 and bit 4 and leaves Rm, cond, Rn
     * and nzcv free.
     */
    private AsmStatement searchInLeaf89(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & 0xffe00c10) == 0x1e200400) {
            if (verbose) System.out.println("   trying FCCMP <Sn>,<Sm>,#<nzcv>,<cond>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int cond = helper.getPart(opcode32Bit, 12, 4);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            // nzcv is four bits (0..15). It is printed in hex as the flags value used when the
            // condition fails.
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            stmt.opcode = "FCCMP";
            stmt.key = "opcode & 0xffe00c10 = 0x1e200400";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg3 = helper.formatHexImm(nzcv);
            // cond is four bits at bit 12, turned into a condition name by the helper.
            stmt.arg4 = helper.decodeBranchCondition(cond);
        } else if ((opcode32Bit & 0xffe00c10) == 0x1e200410) {
            if (verbose) System.out.println("   trying FCCMPE <Sn>,<Sm>,#<nzcv>,<cond>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int cond = helper.getPart(opcode32Bit, 12, 4);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            stmt.opcode = "FCCMPE";
            stmt.key = "opcode & 0xffe00c10 = 0x1e200410";
            stmt.arg1 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg3 = helper.formatHexImm(nzcv);
            stmt.arg4 = helper.decodeBranchCondition(cond);
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
        }
        return stmt;
    }

}
