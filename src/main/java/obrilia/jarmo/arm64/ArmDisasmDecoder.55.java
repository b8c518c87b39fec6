package obrilia.jarmo.arm64;

/**
 * Turns 32-bit ARM64 instruction words into AsmStatement text, one mask-and-switch table per leaf,
 * with optional tracing of each attempted form.
 */
public class ArmDisasmDecoder {

    private final ArmDisasmHelper helper;
    private boolean verbose;

    // Decodes LDAPR/LDAPRH and the acquire forms of the atomic memory operations
    // (add, clear, xor, set, max, min and swap); marks the statement unknown otherwise.
    private AsmStatement searchInLeaf67(long offset, int opcode, AsmStatement nop) {
        int key;

        // The mask keeps bits 31-21 and 15-10 and clears the register fields Rs (20-16), Rn (9-5)
        // and Rt (4-0), so each case matches every register choice. Bits 31-30 stay in the key, so
        // only the exact size encodings named in the cases can match here.
        key = (opcode & 0xffe0fc00);
        switch (key) {

            // The register operand order (Rs, then Rt, then the address in Rn) is the same in
            // every atomic case below. Only LDAPR and LDAPRH differ, printing just Rt and the
            // address.
            case 0x78a00000: {
                if (verbose) System.out.println("   trying LDADDAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDADDAH";
                // The key string repeats the mask and the case value, so it must be edited
                // together with them.
                nop.key = "opcode & 0xffe0fc00 = 0x78a00000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                // The base register is always printed with the X prefix and offset 0, whatever the
                // data width of the access.
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            // This is the only 64-bit form in this switch, because the mask keeps bit 31 and the
            // value has it set.
            case 0xf8a0c000: {
                if (verbose) System.out.println("   trying LDAPR <Xt>,[<Xn|SP> {,#0}]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDAPR";
                nop.key = "opcode & 0xffe0fc00 = 0xf8a0c000";
                nop.arg1 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a0c000: {
                if (verbose) System.out.println("   trying LDAPRH <Wt>,[<Xn|SP> {,#0}]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDAPRH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a0c000";
                nop.arg1 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a01000: {
                if (verbose) System.out.println("   trying LDCLRAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDCLRAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a01000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a02000: {
                if (verbose) System.out.println("   trying LDEORAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDEORAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a02000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a03000: {
                if (verbose) System.out.println("   trying LDSETAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDSETAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a03000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a06000: {
                if (verbose) System.out.println("   trying LDUMAXAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDUMAXAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a06000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a05000: {
                if (verbose) System.out.println("   trying LDSMINAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);
                nop.opcode = "LDSMINAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a05000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a04000: {
                if (verbose) System.out.println("   trying LDSMAXAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);
                nop.opcode = "LDSMAXAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a04000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a07000: {
                if (verbose) System.out.println("   trying LDUMINAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);
                nop.opcode = "LDUMINAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a07000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a08000: {
                if (verbose) System.out.println("   trying SWPAH <Ws>,<Wt>,[<Xn|SP>]");
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);
                nop.opcode = "SWPAH";
                nop.key = "opcode & 0xffe0fc00 = 0x78a08000";
                nop.arg1 = helper.getRegisterName("W", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("W", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            default: {
                break;
            }
        }

        // This mask drops bit 31, so a case matches both 0x78... (bit 31 clear) and 0xf8... (bit
        // 31 set) words. The halfword 0x78... encodings were already returned by the first switch,
        // so in practice this switch catches the 0xf8... words. That means the first switch must
        // run first; if the order were swapped, halfword opcodes would be printed as the
        // X-register forms.
        key = (opcode & 0x7fe0fc00);
        // Example: 0xf8a10062 & 0x7fe0fc00 = 0x78a00000, which selects LDADDA. From the same word,
        // Rs = 1 (bits 20-16 of 0xa1), Rn = 3 and Rt = 2 (from 0x062). The first switch had
        // produced 0xf8a00000 for this word, which matched none of its cases, so control fell
        // through to here.
        switch (key) {
            case 0x78a00000: {
                if (verbose) System.out.println("   trying LDADDA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDADDA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a00000";
                // Source and destination are always given the X prefix here, even though bit 31 is
                // not part of the key.
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a01000: {
                if (verbose) System.out.println("   trying LDCLRA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDCLRA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a01000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a02000: {
                if (verbose) System.out.println("   trying LDEORA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDEORA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a02000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a03000: {
                if (verbose) System.out.println("   trying LDSETA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDSETA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a03000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a06000: {
                if (verbose) System.out.println("   trying LDUMAXA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDUMAXA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a06000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a05000: {
                if (verbose) System.out.println("   trying LDSMINA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDSMINA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a05000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }
            case 0x78a04000: {
                if (verbose) System.out.println("   trying LDSMAXA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDSMAXA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a04000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a07000: {
                if (verbose) System.out.println("   trying LDUMINA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "LDUMINA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a07000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            case 0x78a08000: {
                if (verbose) System.out.println("   trying SWPA <Xs>,<Xt>,[<Xn|SP>]");
                int _size = helper.getPart(opcode, 30, 2);
                int Rs = helper.getPart(opcode, 16, 5);
                int Rn = helper.getPart(opcode, 5, 5);
                int Rt = helper.getPart(opcode, 0, 5);

                nop.opcode = "SWPA";
                nop.key = "opcode & 0x7fe0fc00 = 0x78a08000";
                nop.arg1 = helper.getRegisterName("X", Rs, false, -1);
                nop.arg2 = helper.getRegisterName("X", Rt, false, -1);
                nop.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
                return nop;
            }

            // Only words that matched no case in either switch reach this point.
            default:
                break;
        }
        if (verbose) helper.logUnknownOpcode(opcode);
        // The caller gets the same nop object back, now marked unknown rather than null, so
        // callers must check its state instead of testing for null.
        nop.markAsUnknown(opcode);
        return nop;
    }

}
