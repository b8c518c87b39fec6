package obrilia.jarmo.arm64;

/**
 * Matches opcodes against fixed mask/value pairs in a set order, where the first match wins, so
 * the order of the checks decides the result.
 */
public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Decodes the atomic signed and unsigned max/min store and load forms
     * (halfword and doubleword). An opcode that matches none of them is marked as unknown.
     */
    private AsmStatement searchInLeaf63(long addr, int op, AsmStatement state) {
        /*
         * opcode & 0xffe0fc1f = 0x7820701f
         */
        if ((op & 0xffe0fc1f) == 0x7820701f) {
            /*
             * STUMINH <Ws>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STUMINH <Ws>,[<Xn|SP>]");
            }
            // Rs is bits 16-20; for op 0x7822701f it is 2, giving W2.
            int Rs = helper.getPart( op, 16, 5);
            // Rn is bits 5-9 and names the base register, which in this form may be SP.
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STUMINH";
            // key records the mask/value pair that matched; keep it the same as the if-condition
            // when either one changes.
            state.key = "opcode & 0xffe0fc1f = 0x7820701f";
            // The last two arguments are fixed across this leaf; the meaning of false and -1 comes
            // from getRegisterName.
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            // Plain base register with offset 0, so the operand prints as a bare [Xn|SP] with no
            // displacement.
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc1f = 0x7820601f
         */
        if ((op & 0xffe0fc1f) == 0x7820601f) {
            /*
             * STUMAXH <Ws>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STUMAXH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STUMAXH";
            state.key = "opcode & 0xffe0fc1f = 0x7820601f";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc1f = 0x7820501f
         */
        if ((op & 0xffe0fc1f) == 0x7820501f) {
            /*
             * STSMINH <Ws>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STSMINH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STSMINH";
            state.key = "opcode & 0xffe0fc1f = 0x7820501f";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc1f = 0x7820401f
         */
        if ((op & 0xffe0fc1f) == 0x7820401f) {
            /*
             * STSMAXH <Ws>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STSMAXH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STSMAXH";
            state.key = "opcode & 0xffe0fc1f = 0x7820401f";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc1f = 0x7820701f
         */
        if ((op & 0x7fe0fc1f) == 0x7820701f) {
            /*
             * STUMIN <Xs>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STUMIN <Xs>,[<Xn|SP>]");
            }
            // Bits 30-31 hold the size field; its value is discarded because only one size reaches
            // this branch (the masks above already took bit 30 = 0).
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STUMIN";
            state.key = "opcode & 0x7fe0fc1f = 0x7820701f";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc1f = 0x7820601f
         */
        if ((op & 0x7fe0fc1f) == 0x7820601f) {
            /*
             * STUMAX <Xs>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STUMAX <Xs>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STUMAX";
            state.key = "opcode & 0x7fe0fc1f = 0x7820601f";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc1f = 0x7820501f
         */
        if ((op & 0x7fe0fc1f) == 0x7820501f) {
            /*
             * STSMIN <Xs>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STSMIN <Xs>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STSMIN";
            state.key = "opcode & 0x7fe0fc1f = 0x7820501f";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc1f = 0x7820401f
         */
        if ((op & 0x7fe0fc1f) == 0x7820401f) {
            /*
             * STSMAX <Xs>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying STSMAX <Xs>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            state.opcode = "STSMAX";
            state.key = "opcode & 0x7fe0fc1f = 0x7820401f";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc00 = 0x78207000
         */
        if ((op & 0xffe0fc00) == 0x78207000) {
            /*
             * LDUMINH <Ws>,<Wt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDUMINH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            // Rt is bits 0-4; for op 0x78207003 it is 3, which gives W3 as the second operand.
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDUMINH";
            state.key = "opcode & 0xffe0fc00 = 0x78207000";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.getRegisterName("W", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc00 = 0x78206000
         */
        if ((op & 0xffe0fc00) == 0x78206000) {
            /*
             * LDUMAXH <Ws>,<Wt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDUMAXH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDUMAXH";
            state.key = "opcode & 0xffe0fc00 = 0x78206000";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.getRegisterName("W", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc00 = 0x78205000
         */
        if ((op & 0xffe0fc00) == 0x78205000) {
            /*
             * LDSMINH <Ws>,<Wt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDSMINH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDSMINH";
            state.key = "opcode & 0xffe0fc00 = 0x78205000";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.getRegisterName("W", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0xffe0fc00 = 0x78204000
         */
        if ((op & 0xffe0fc00) == 0x78204000) {
            /*
             * LDSMAXH <Ws>,<Wt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDSMAXH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDSMAXH";
            state.key = "opcode & 0xffe0fc00 = 0x78204000";
            state.arg1 = helper.getRegisterName("W", Rs, false, -1);
            state.arg2 = helper.getRegisterName("W", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc00 = 0x78207000
         */
        if ((op & 0x7fe0fc00) == 0x78207000) {
            /*
             * LDUMIN <Xs>,<Xt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDUMIN <Xs>,<Xt>,[<Xn|SP>]");
            }
            // The size field is read but not used; a W or X operand comes only from which mask
            // matched.
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDUMIN";
            state.key = "opcode & 0x7fe0fc00 = 0x78207000";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.getRegisterName("X", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc00 = 0x78206000
         */
        if ((op & 0x7fe0fc00) == 0x78206000) {
            /*
             * LDUMAX <Xs>,<Xt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDUMAX <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDUMAX";
            state.key = "opcode & 0x7fe0fc00 = 0x78206000";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.getRegisterName("X", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc00 = 0x78205000
         */
        if ((op & 0x7fe0fc00) == 0x78205000) {
            /*
             * LDSMIN <Xs>,<Xt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDSMIN <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDSMIN";
            state.key = "opcode & 0x7fe0fc00 = 0x78205000";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.getRegisterName("X", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        /*
         * opcode & 0x7fe0fc00 = 0x78204000
         */
        if ((op & 0x7fe0fc00) == 0x78204000) {
            /*
             * LDSMAX <Xs>,<Xt>,[<Xn|SP>]
             */
            if (verbose) {
                System.out.println("   trying LDSMAX <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart( op, 30, 2);
            int Rs = helper.getPart( op, 16, 5);
            int Rn = helper.getPart( op, 5, 5);
            int Rt = helper.getPart( op, 0, 5);
            state.opcode = "LDSMAX";
            state.key = "opcode & 0x7fe0fc00 = 0x78204000";
            state.arg1 = helper.getRegisterName("X", Rs, false, -1);
            state.arg2 = helper.getRegisterName("X", Rt, false, -1);
            state.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return state;
        }

        // no pattern matched
        if (verbose) {
            // The log runs only in verbose mode, while marking the state unknown happens every
            // time.
            helper.logUnknownOpcode(op);
        }
        // The opcode, key and arg fields are not cleared here before the return.
        state.markAsUnknown( op);
        return state;
    }

}
