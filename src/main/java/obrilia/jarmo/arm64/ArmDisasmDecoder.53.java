package obrilia.jarmo.arm64;

/**
 * Decodes 32-bit ARM64 opcodes into AsmStatement fields by testing a fixed sequence of mask/value
 * pairs.
 */
public class ArmDisasmDecoder {

    private boolean verbose;

    private final ArmDisasmHelper helper;

    /**
     * Searches for the ARM64 atomic memory instructions with release semantics
     * (the STADD, STCLR, STEOR, STSET, LDADD, LDCLR, LDEOR, LDSET and SWP families
     * in their halfword and register-width forms). Fills the AsmStatement from the
     * 32-bit opcode, or marks it unknown when nothing matches.
     */
    private AsmStatement searchInLeaf64(long offset, int opcode, AsmStatement ret) {
        // The order of the tests matters. The ST* forms come before the LD* and SWP forms because
        // every ST* opcode has the low five bits (Rt) set to 31. The LD* masks ignore those bits,
        // so they would also match an ST* opcode and report it as a load form with Rt 31. Within
        // each group, the halfword tests (mask 0xFFE0FC1F or 0xFFE0FC00) come before the
        // register-width tests. Those later masks drop bit 31, so they would also catch the
        // halfword encodings.
        if ((opcode & 0xFFE0FC1F) == 0x7860001F) {
            if (verbose) {
                System.out.println("   trying STADDLH <Ws>,[<Xn|SP>]");
            }
            // Rs is the 5-bit field at bit 16 and Rn the one at bit 5. For example, 0x7861001F
            // gives Rs = 1 and Rn = 0, which reads as STADDLH W1,[X0].
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STADDLH";
            // The key records which mask/value pair produced the match. It must stay in step with
            // the test above it, so edit both together.
            ret.key = "opcode & 0xffe0fc1f = 0x7860001f";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            // An atomic store takes no offset, so the memory operand is always built with offset
            // 0.
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC1F) == 0x7860101F) {
            if (verbose) {
                System.out.println("   trying STCLRLH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STCLRLH";
            ret.key = "opcode & 0xffe0fc1f = 0x7860101f";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC1F) == 0x7860201F) {
            if (verbose) {
                System.out.println("   trying STEORLH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STEORLH";
            ret.key = "opcode & 0xffe0fc1f = 0x7860201f";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC1F) == 0x7860301F) {
            if (verbose) {
                System.out.println("   trying STSETLH <Ws>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STSETLH";
            ret.key = "opcode & 0xffe0fc1f = 0x7860301f";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // Bit 31 is left out of this mask. Opcodes with bit 31 clear were already taken by the
        // halfword test, so only opcodes with bit 31 set reach this point. That is why the
        // registers are named with the "X" prefix here.
        if ((opcode & 0x7FE0FC1F) == 0x7860001F) {
            if (verbose) {
                System.out.println("   trying STADDL <Xs>,[<Xn|SP>]");
            }
            // The two-bit field at bit 30 is read but its result is not stored. The register width
            // comes from the earlier ordering of the tests, not from this value.
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STADDL";
            ret.key = "opcode & 0x7fe0fc1f = 0x7860001f";
            // Rs is shown as an X register because only encodings with bit 31 set get this far.
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC1F) == 0x7860101F) {
            if (verbose) {
                System.out.println("   trying STCLRL <Xs>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STCLRL";
            ret.key = "opcode & 0x7fe0fc1f = 0x7860101f";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC1F) == 0x7860201F) {
            if (verbose) {
                System.out.println("   trying STEORL <Xs>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STEORL";
            ret.key = "opcode & 0x7fe0fc1f = 0x7860201f";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC1F) == 0x7860301F) {
            if (verbose) {
                System.out.println("   trying STSETL <Xs>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            ret.opcode = "STSETL";
            ret.key = "opcode & 0x7fe0fc1f = 0x7860301f";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // The LD* halfword forms keep the low five bits in Rt. This is reached only when Rt is not
        // 31, or when the op field matched none of the ST* tests above.
        if ((opcode & 0xFFE0FC00) == 0x78600000) {
            if (verbose) {
                System.out.println("   trying LDADDLH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            // Rt is the destination register, taken from the lowest five bits. For example,
            // 0x78620003 gives Rs = 2, Rn = 0 and Rt = 3, which reads as LDADDLH W2,W3,[X0].
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDADDLH";
            ret.key = "opcode & 0xffe0fc00 = 0x78600000";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("W", Rt, false, -1);
            // For the load forms the memory operand moves to arg3, because arg2 holds Rt.
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC00) == 0x78601000) {
            if (verbose) {
                System.out.println("   trying LDCLRLH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDCLRLH";
            ret.key = "opcode & 0xffe0fc00 = 0x78601000";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("W", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC00) == 0x78602000) {
            if (verbose) {
                System.out.println("   trying LDEORLH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDEORLH";
            ret.key = "opcode & 0xffe0fc00 = 0x78602000";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("W", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0xFFE0FC00) == 0x78603000) {
            if (verbose) {
                System.out.println("   trying LDSETLH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDSETLH";
            ret.key = "opcode & 0xffe0fc00 = 0x78603000";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("W", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // SWP uses op value 0x8000 (bit 15) instead of the 0x0000 to 0x3000 range of the other
        // operations. So it cannot collide with LDADD, LDCLR, LDEOR or LDSET under the same mask.
        if ((opcode & 0xFFE0FC00) == 0x78608000) {
            if (verbose) {
                System.out.println("   trying SWPLH <Ws>,<Wt>,[<Xn|SP>]");
            }
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "SWPLH";
            ret.key = "opcode & 0xffe0fc00 = 0x78608000";
            ret.arg1 = helper.getRegisterName("W", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("W", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // This matches the register-width forms, which have bit 31 set. Moving it above the
        // halfword LD tests would make it capture those opcodes as well.
        if ((opcode & 0x7FE0FC00) == 0x78600000) {
            if (verbose) {
                System.out.println("   trying LDADDL <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDADDL";
            ret.key = "opcode & 0x7fe0fc00 = 0x78600000";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("X", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC00) == 0x78601000) {
            if (verbose) {
                System.out.println("   trying LDCLRL <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDCLRL";
            ret.key = "opcode & 0x7fe0fc00 = 0x78601000";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("X", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC00) == 0x78602000) {
            if (verbose) {
                System.out.println("   trying LDEORL <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDEORL";
            ret.key = "opcode & 0x7fe0fc00 = 0x78602000";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("X", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        if ((opcode & 0x7FE0FC00) == 0x78603000) {
            if (verbose) {
                System.out.println("   trying LDSETL <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "LDSETL";
            ret.key = "opcode & 0x7fe0fc00 = 0x78603000";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("X", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // SWPL has no matching ST* form, so an opcode with Rt 31 and op 0x8000 is decoded here as
        // a swap into register 31.
        if ((opcode & 0x7FE0FC00) == 0x78608000) {
            if (verbose) {
                System.out.println("   trying SWPL <Xs>,<Xt>,[<Xn|SP>]");
            }
            helper.getPart(opcode, 30, 2);
            int Rs = helper.getPart(opcode, 16, 5);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rt = helper.getPart(opcode, 0, 5);
            ret.opcode = "SWPL";
            ret.key = "opcode & 0x7fe0fc00 = 0x78608000";
            ret.arg1 = helper.getRegisterName("X", Rs, false, -1);
            ret.arg2 = helper.getRegisterName("X", Rt, false, -1);
            ret.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return ret;
        }
        // This is reached only when no mask/value pair matched. The statement is still returned
        // rather than null, so callers always get ret back.
        if (verbose) {
            helper.logUnknownOpcode(opcode);
        }
        // ret may already hold fields set by the caller. Marking it unknown here is the only
        // change made on this path.
        ret.markAsUnknown(opcode);
        return ret;
    }
}
