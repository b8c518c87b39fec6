package obrilia.jarmo.arm64;

/**
 * ARM64 instruction decoder.
 */
public class ArmDisasmDecoder
{
    // verbose reporting
    private boolean verbose = false;

    private final ArmDisasmHelper helper;

    /**
     * Half-precision compares and conversions between H and W registers.
     */
    private AsmStatement searchInLeaf98(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xFFE0FC1F leaves only bits 16..20 (Rm) and 5..9 (Rn) free; bits 0..4 stay fixed.
        // The four compare forms differ only in bit 3 (zero-operand form) and bit 4 (the E
        // variant): 0x08, 0x00, 0x18 and 0x10.
        if ((opcode32Bit & 0xFFE0_FC1F) == 0x1EE02008) {
            if (verbose) System.out.println("   trying FCMP <Hn>,#0.0");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int opc = helper.getPart(opcode32Bit, 3, 2);
            // ---- build argument fields
            stmt.opcode = "FCMP";
            // The key records the exact mask and value that matched, so a decoded statement can be
            // traced back to its branch.
            stmt.key = "opcode & 0xffe0fc1f = 0x1ee02008";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            // The second operand is the literal zero, not a register, so Rm from the encoding is
            // not printed.
            stmt.arg2 = "#0.0";
            return stmt;
        }
        if ((opcode32Bit & 0xFFE0_FC1F) == 0x1EE02000) {
            if (verbose) System.out.println("   trying FCMP <Hn>,<Hm>");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int opc = helper.getPart(opcode32Bit, 3, 2);
            // ---- build argument fields
            stmt.opcode = "FCMP";
            stmt.key = "opcode & 0xffe0fc1f = 0x1ee02000";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            stmt.arg2 = helper.getRegisterName(H, Rm, false, -1); // Hm
            return stmt;
        }
        // Bits 3 and 4 are both set (0x18): the E variant compared against zero.
        if ((opcode32Bit & 0xFFE0_FC1F) == 0x1EE02018) {
            if (verbose) System.out.println("   trying FCMPE <Hn>,#0.0");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int opc = helper.getPart(opcode32Bit, 3, 2);
            // ---- build argument fields
            stmt.opcode = "FCMPE";
            stmt.key = "opcode & 0xffe0fc1f = 0x1ee02018";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            stmt.arg2 = "#0.0";
            return stmt;
        }
        // Only bit 4 is set (0x10): the E variant with two registers.
        if ((opcode32Bit & 0xFFE0_FC1F) == 0x1EE02010) {
            if (verbose) System.out.println("   trying FCMPE <Hn>,<Hm>");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int opc = helper.getPart(opcode32Bit, 3, 2);
            // ---- build argument fields
            stmt.opcode = "FCMPE";
            stmt.key = "opcode & 0xffe0fc1f = 0x1ee02010";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            stmt.arg2 = helper.getRegisterName(H, Rm, false, -1); // Hm
            return stmt;
        }
        // Mask 0xFFFFFC00 fixes every bit except Rn (5..9) and Rd (0..4). The conversion branches
        // that follow differ only in bits 16..20, so their order does not affect which one
        // matches. For example, 0x1EE40000 and 0x1EE50000 differ only in bit 16 (signed vs
        // unsigned).
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE40000) {
            if (verbose) System.out.println("   trying FCVTAS <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTAS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee40000";
            // The integer destination is printed first and the half-precision source second,
            // matching the "<Wd>,<Hn>" form in the trace message.
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE50000) {
            if (verbose) System.out.println("   trying FCVTAU <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTAU";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee50000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EF00000) {
            if (verbose) System.out.println("   trying FCVTMS <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTMS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ef00000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EF10000) {
            if (verbose) System.out.println("   trying FCVTMU <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTMU";
            stmt.key = "opcode & 0xfffffc00 = 0x1ef10000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE00000) {
            if (verbose) System.out.println("   trying FCVTNS <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTNS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee00000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE10000) {
            if (verbose) System.out.println("   trying FCVTNU <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTNU";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee10000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE80000) {
            if (verbose) System.out.println("   trying FCVTPS <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTPS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee80000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE90000) {
            if (verbose) System.out.println("   trying FCVTPU <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTPU";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee90000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EF80000) {
            if (verbose) System.out.println("   trying FCVTZS <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTZS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ef80000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EF90000) {
            if (verbose) System.out.println("   trying FCVTZU <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVTZU";
            stmt.key = "opcode & 0xfffffc00 = 0x1ef90000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        // This FMOV and the next one differ only in bit 16 (0x1EE70000 vs 0x1EE60000), and that
        // bit alone swaps which side is the H register and which is the W register.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE70000) {
            if (verbose) System.out.println("   trying FMOV <Hd>,<Wn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int rmode = helper.getPart(opcode32Bit, 19, 2);
            int opcode = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee70000";
            // The H register is the destination here, unlike the FMOV below, where W is the
            // destination.
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(W, Rn, false, -1); // Wn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE60000) {
            if (verbose) System.out.println("   trying FMOV <Wd>,<Hn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int rmode = helper.getPart(opcode32Bit, 19, 2);
            int opcode = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee60000";
            stmt.arg1 = helper.getRegisterName(W, Rd, false, -1); // Wd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        // SCVTF and UCVTF reverse the operand roles of the conversions above: W is the source and
        // H is the destination. They differ only in bit 16.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE20000) {
            if (verbose) System.out.println("   trying SCVTF <Hd>,<Wn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "SCVTF";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee20000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(W, Rn, false, -1); // Wn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE30000) {
            if (verbose) System.out.println("   trying UCVTF <Hd>,<Wn>");
            String H = "H";
            String W = "W";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "UCVTF";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee30000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(W, Rn, false, -1); // Wn
            return stmt;
        }

        // The unknown-opcode log is written only when verbose is set, but the statement is marked
        // unknown either way.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * Half-precision one-source data processing.
     */
    private AsmStatement searchInLeaf99(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xFFFFFC00 leaves only Rn and Rd free. The one-source operations are told apart by
        // bits 15..20. For example, 0x1EE0C000 (FABS) and 0x1EE04000 (FMOV) differ only in bit 15.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE0C000) {
            if (verbose) System.out.println("   trying FABS <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FABS";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee0c000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        // The widening conversions share this method with the H-to-H operations. The destination
        // width changes from D (0x1EE2C000) to S (0x1EE24000) on bit 15 alone.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE2C000) {
            if (verbose) System.out.println("   trying FCVT <Dd>,<Hn>");
            String H = "H";
            String D = "D";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVT";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee2c000";
            // The destination uses the wider register prefix (D), while the source stays H.
            stmt.arg1 = helper.getRegisterName(D, Rd, false, -1); // Dd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE24000) {
            if (verbose) System.out.println("   trying FCVT <Sd>,<Hn>");
            String H = "H";
            String S = "S";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FCVT";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee24000";
            // The destination uses S here; only bit 15 separates this branch from the
            // D-destination branch above.
            stmt.arg1 = helper.getRegisterName(S, Rd, false, -1); // Sd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        // This register-to-register FMOV has H on both sides, unlike the H/W FMOV forms in
        // searchInLeaf98.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE04000) {
            if (verbose) System.out.println("   trying FMOV <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee04000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE14000) {
            if (verbose) System.out.println("   trying FNEG <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FNEG";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee14000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        // The FRINT variants differ only in bits 15..17 of the fixed pattern. The rounding mode is
        // taken solely from the mnemonic picked by the branch, not from any operand.
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE64000) {
            if (verbose) System.out.println("   trying FRINTA <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTA";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee64000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE7C000) {
            if (verbose) System.out.println("   trying FRINTI <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTI";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee7c000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE54000) {
            if (verbose) System.out.println("   trying FRINTM <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTM";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee54000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE44000) {
            if (verbose) System.out.println("   trying FRINTN <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTN";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee44000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE4C000) {
            if (verbose) System.out.println("   trying FRINTP <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTP";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee4c000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE74000) {
            if (verbose) System.out.println("   trying FRINTX <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTX";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee74000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE5C000) {
            if (verbose) System.out.println("   trying FRINTZ <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FRINTZ";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee5c000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }
        if ((opcode32Bit & 0xFFFF_FC00) == 0x1EE1C000) {
            if (verbose) System.out.println("   trying FSQRT <Hd>,<Hn>");
            String H = "H";
            // ---- data from bit pattern
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FSQRT";
            stmt.key = "opcode & 0xfffffc00 = 0x1ee1c000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            stmt.arg2 = helper.getRegisterName(H, Rn, false, -1); // Hn
            return stmt;
        }

        // Unmatched words are handled the same way as in searchInLeaf98: logged only when verbose
        // is set, then marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * Half-precision FMOV <Hd>, #<imm>
     */
    private AsmStatement searchInLeaf100(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xFFE01FE0 leaves bits 13..20 (imm8) and 0..4 (Rd) free, with bits 5..12 fixed. For
        // example, the word 0x1EE01000 | (0x70 << 13) | 3 matches with imm8 = 0x70 and Rd = 3.
        if ((opcode32Bit & 0xFFE0_1FE0) == 0x1EE01000) {
            if (verbose) System.out.println("   trying FMOV <Hd>,#<imm>");
            String H = "H";
            // ---- data from bit pattern
            int imm8 = helper.getPart(opcode32Bit, 13, 8);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // ---- build argument fields
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xffe01fe0 = 0x1ee01000";
            stmt.arg1 = helper.getRegisterName(H, Rd, false, -1); // Hd
            // The printed constant comes entirely from decodeFmovConstant applied to imm8; no
            // register width is passed, so the same text rule is shared with whatever other
            // callers use it.
            stmt.arg2 = helper.decodeFmovConstant(imm8); // #<imm>
            return stmt;
        }

        // Unmatched words are logged only when verbose is set, and the statement is always marked
        // unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * Half-precision floating-point conditional compare
     */
    private AsmStatement searchInLeaf101(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xFFE00C10 fixes bits 10, 11 and 4 in the low half and leaves Rm (16..20), cond
        // (12..15), Rn (5..9) and nzcv (0..3) free. FCCMP and FCCMPE differ only in bit 4.
        if ((opcode32Bit & 0xFFE0_0C10) == 0x1EE00400) {
            if (verbose) System.out.println("   trying FCCMP <Hn>,<Hm>,#<nzcv>,<cond>");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int cond = helper.getPart(opcode32Bit, 12, 4);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            // nzcv takes the low four bits, 0..3. Bit 4 sits just above it and is held fixed by
            // the mask, so it never leaks into the flags value.
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            // ---- build argument fields
            stmt.opcode = "FCCMP";
            stmt.key = "opcode & 0xffe00c10 = 0x1ee00400";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            stmt.arg2 = helper.getRegisterName(H, Rm, false, -1); // Hm
            // The flags are printed as a hex immediate, so a field value of 0b1010 is shown in hex
            // rather than as flag letters.
            stmt.arg3 = helper.formatHexImm(nzcv); // #<nzcv>
            // The 4-bit cond field is rendered with the same condition decoder used for branches,
            // so the suffix text matches branch conditions.
            stmt.arg4 = helper.decodeBranchCondition(cond); // <cond>
            return stmt;
        }
        // Bit 4 is set (0x10): the E variant of the conditional compare. Its operands are laid out
        // the same way as in the FCCMP branch.
        if ((opcode32Bit & 0xFFE0_0C10) == 0x1EE00410) {
            if (verbose) System.out.println("   trying FCCMPE <Hn>,<Hm>,#<nzcv>,<cond>");
            String H = "H";
            // ---- data from bit pattern
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int cond = helper.getPart(opcode32Bit, 12, 4);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            // ---- build argument fields
            stmt.opcode = "FCCMPE";
            stmt.key = "opcode & 0xffe00c10 = 0x1ee00410";
            stmt.arg1 = helper.getRegisterName(H, Rn, false, -1); // Hn
            stmt.arg2 = helper.getRegisterName(H, Rm, false, -1); // Hm
            stmt.arg3 = helper.formatHexImm(nzcv); // #<nzcv>
            stmt.arg4 = helper.decodeBranchCondition(cond); // <cond>
            return stmt;
        }
        // A word reaching this point matched neither conditional compare. It is logged only when
        // verbose is set and is always marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
