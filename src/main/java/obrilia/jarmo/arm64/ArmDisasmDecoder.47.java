package obrilia.jarmo.arm64;

/**
 * Decoder for 32-bit ARM64 opcodes.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Attempts to decode an opcode into an already existing AsmStatement object.
     * The argument of newStatement is returned, enriched when recognized else marked as unknown.
     *
     * @param pc
     * 		Current program counter
     * @param opcode32Bit
     * 		The 32-bit opcode to be disassembled
     * @param newStatement
     * 		the statement object
     *
     * @return Method argument
     */
    private AsmStatement searchInLeaf55(long pc, int opcode32Bit, AsmStatement newStatement) {

        // Stays -1 when no pattern matches, which falls through to the default branch and the
        // unknown-opcode path.
        int subLeaf = -1;

        // ~0x1f03e0 equals 0xffe0fc1f, the mask recorded in the key string. It keeps every bit
        // except Rs (bits 16-20) and Rn (bits 5-9), so Rt (bits 0-4) must be 31 and bits 31-30
        // must be 00. Example: 0x3860001f matches here with Rs = 0 and Rn = 0.
        if (((opcode32Bit & ~0x1f03e0) == 0x3860001f)) {
            subLeaf = 0;
        } else if (((opcode32Bit & ~0x1f03e0) == 0x3860101f)) {
            subLeaf = 1;
        } else if (((opcode32Bit & 0x7fe0fc1f) == 0x3860001f)) {
            subLeaf = 2;
        } else if (((opcode32Bit & 0x7fe0fc1f) == 0x3860101f)) {
            subLeaf = 3;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38e00000)) {
            subLeaf = 4;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38600000)) {
            subLeaf = 5;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38e01000)) {
            subLeaf = 6;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38601000)) {
            subLeaf = 7;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38e08000)) {
            subLeaf = 8;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38608000)) {
            subLeaf = 9;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38e00000)) {
            subLeaf = 10;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38600000)) {
            subLeaf = 11;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38e01000)) {
            subLeaf = 12;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38601000)) {
            subLeaf = 13;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38e08000)) {
            subLeaf = 14;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38608000)) {
            subLeaf = 15;
        }
        // Each case sets opcode, key and arguments, then returns at once. Only unmatched opcodes
        // reach the code after the switch.
        switch (subLeaf) {
            case 0: {
                if (verbose) System.out.println("   trying STADDLB <Ws>,[<Xn|SP>]");
                // Rs is the 5-bit field at bits 16-20, and Rn is the field at bits 5-9. Both are
                // in the range 0..31.
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STADDLB";
                // The key records the exact mask and value that selected this case. It is written
                // out in its hexadecimal form rather than as ~0x1f03e0.
                newStatement.key = "opcode & 0xffe0fc1f = 0x3860001f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                // The address operand is the base register Rn with a zero offset. No offset field
                // is taken from the opcode.
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 1: {
                if (verbose) System.out.println("   trying STCLRLB <Ws>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STCLRLB";
                newStatement.key = "opcode & 0xffe0fc1f = 0x3860101f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 2: {
                if (verbose) System.out.println("   trying STADDL <Ws>,[<Xn|SP>]");
                // The result of this call is not stored.
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STADDL";
                newStatement.key = "opcode & 0x7fe0fc1f = 0x3860001f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 3: {
                if (verbose) System.out.println("   trying STCLRL <Ws>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STCLRL";
                newStatement.key = "opcode & 0x7fe0fc1f = 0x3860101f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 4: {
                // The three-operand forms take Rt from bits 0-4, so any Rt value reaches these
                // cases, including 31 for the later-checked general forms.
                if (verbose) System.out.println("   trying LDADDALB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                // Rt is bits 0-4. It can only be 31 here if no earlier store-form pattern claimed
                // the opcode.
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDADDALB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38e00000";
                // Operand order is Rs, then Rt, then the memory operand. This follows the
                // "<Ws>,<Wt>,[<Xn|SP>]" layout in the trace text.
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 5: {
                if (verbose) System.out.println("   trying LDADDLB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDADDLB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38600000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 6: {
                if (verbose) System.out.println("   trying LDCLRALB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDCLRALB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38e01000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 7: {
                if (verbose) System.out.println("   trying LDCLRLB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDCLRLB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38601000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 8: {
                if (verbose) System.out.println("   trying SWPALB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "SWPALB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38e08000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 9: {
                if (verbose) System.out.println("   trying SWPLB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "SWPLB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38608000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 10: {
                if (verbose) System.out.println("   trying LDADDAL <Ws>,<Wt>,[<Xn|SP>]");
                // The result of this call is not stored.
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDADDAL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38e00000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 11: {
                if (verbose) System.out.println("   trying LDADDL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDADDL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38600000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 12: {
                if (verbose) System.out.println("   trying LDCLRAL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDCLRAL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38e01000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 13: {
                if (verbose) System.out.println("   trying LDCLRL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDCLRL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38601000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 14: {
                if (verbose) System.out.println("   trying SWPAL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "SWPAL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38e08000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 15: {
                if (verbose) System.out.println("   trying SWPL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "SWPL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38608000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            default:
                break;
        }

        // The log call is made only in verbose mode, but the statement is marked unknown in every
        // case. Callers therefore always get newStatement back, never null.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        // The raw opcode is handed to markAsUnknown, so the unmatched value stays available on the
        // statement.
        newStatement.markAsUnknown(opcode32Bit);
        return newStatement;
    }

    /**
     * Attempts to decode an opcode into an already existing AsmStatement object.
     * The argument of newStatement is returned, enriched when recognized else marked as unknown.
     *
     * @param pc
     * 		Current program counter
     * @param opcode32Bit
     * 		The 32-bit opcode to be disassembled
     * @param newStatement
     * 		the statement object
     *
     * @return Method argument
     */
    private AsmStatement searchInLeaf56(long pc, int opcode32Bit, AsmStatement newStatement) {

        // Same layout as the method above, with opcode bits 12-13 selecting EOR (0x2000) or SET
        // (0x3000) instead of ADD or CLR. The value stays -1 when nothing matches.
        int subLeaf = -1;

        // ~0x1f03e0 is the full mask 0xffe0fc1f, so bits 31-30 must be 00 and Rt must be 31.
        // Example: 0x3860201f gives subLeaf 0 with Rs = 0 and Rn = 0.
        if (((opcode32Bit & ~0x1f03e0) == 0x3860201f)) {
            subLeaf = 0;
        } else if (((opcode32Bit & ~0x1f03e0) == 0x3860301f)) {
            subLeaf = 1;
        } else if (((opcode32Bit & 0x7fe0fc1f) == 0x3860201f)) {
            subLeaf = 2;
        } else if (((opcode32Bit & 0x7fe0fc1f) == 0x3860301f)) {
            subLeaf = 3;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38e02000)) {
            subLeaf = 4;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38602000)) {
            subLeaf = 5;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38e03000)) {
            subLeaf = 6;
        } else if (((opcode32Bit & ~0x1f03ff) == 0x38603000)) {
            subLeaf = 7;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38e02000)) {
            subLeaf = 8;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38602000)) {
            subLeaf = 9;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38e03000)) {
            subLeaf = 10;
        } else if (((opcode32Bit & 0x7fe0fc00) == 0x38603000)) {
            subLeaf = 11;
        }
        // Every case returns directly. Only opcodes that matched none of the patterns reach the
        // unknown-opcode code after the switch.
        switch (subLeaf) {
            case 0: {
                if (verbose) System.out.println("   trying STEORLB <Ws>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STEORLB";
                // The key string spells out the mask as 0xffe0fc1f, which is the value of
                // ~0x1f03e0 used in the test.
                newStatement.key = "opcode & 0xffe0fc1f = 0x3860201f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 1: {
                if (verbose) System.out.println("   trying STSETLB <Ws>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STSETLB";
                newStatement.key = "opcode & 0xffe0fc1f = 0x3860301f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 2: {
                if (verbose) System.out.println("   trying STEORL <Ws>,[<Xn|SP>]");
                // The result of this call is not stored.
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STEORL";
                newStatement.key = "opcode & 0x7fe0fc1f = 0x3860201f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 3: {
                if (verbose) System.out.println("   trying STSETL <Ws>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                newStatement.opcode = "STSETL";
                newStatement.key = "opcode & 0x7fe0fc1f = 0x3860301f";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 4: {
                if (verbose) System.out.println("   trying LDEORALB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                // Rt comes from bits 0-4. In the three-operand cases it is printed as the second W
                // register, before the memory operand.
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDEORALB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38e02000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 5: {
                if (verbose) System.out.println("   trying LDEORLB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDEORLB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38602000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 6: {
                if (verbose) System.out.println("   trying LDSETALB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDSETALB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38e03000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 7: {
                if (verbose) System.out.println("   trying LDSETLB <Ws>,<Wt>,[<Xn|SP>]");
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDSETLB";
                newStatement.key = "opcode & 0xffe0fc00 = 0x38603000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 8: {
                if (verbose) System.out.println("   trying LDEORAL <Ws>,<Wt>,[<Xn|SP>]");
                // The result of this call is not stored.
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDEORAL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38e02000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 9: {
                if (verbose) System.out.println("   trying LDEORL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDEORL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38602000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 10: {
                if (verbose) System.out.println("   trying LDSETAL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDSETAL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38e03000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            case 11: {
                if (verbose) System.out.println("   trying LDSETL <Ws>,<Wt>,[<Xn|SP>]");
                helper.getPart(opcode32Bit,30,2);
                final int Rs = helper.getPart(opcode32Bit,16,5);
                final int Rn = helper.getPart(opcode32Bit,5,5);
                final int Rt = helper.getPart(opcode32Bit,0,5);
                newStatement.opcode = "LDSETL";
                newStatement.key = "opcode & 0x7fe0fc00 = 0x38603000";
                newStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
                newStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
                newStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return newStatement;
            }
            default:
                break;
        }

        // The unknown-opcode path is the same as in the method above. Logging depends on verbose,
        // while marking the statement always happens.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        newStatement.markAsUnknown(opcode32Bit);
        return newStatement;
    }

}
