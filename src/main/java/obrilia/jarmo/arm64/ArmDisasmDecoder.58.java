package obrilia.jarmo.arm64;

/**
 * Decodes 32-bit AArch64 opcodes into AsmStatement fields (opcode, key, arg1, arg2), using the
 * helper for bit-field extraction and operand formatting.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Matches the load/store register (unsigned immediate) encodings and fills in
     * the statement; unmatched opcodes are marked as unknown.
     */
    private AsmStatement searchInLeaf72(final long pc, final int opcode32bit, final AsmStatement statement) {
        // Branch order matters. The first match returns, and the later checks use looser masks
        // (0x7fc00000 ignores bit 31, 0xff400000 ignores bit 23) that also match these exact
        // patterns. Moving a looser check above a stricter one would change how those opcodes
        // decode.
        if ((opcode32bit & 0xffc00000) == 0x39400000) {
             if (verbose) { System.out.println("   trying LDRB <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            // The 12-bit unsigned offset field starts at bit 10. Rn starts at bit 5 and Rt at bit
            // 0, each 5 bits wide.
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "LDRB";
            statement.key = "opcode & 0xffc00000 = 0x39400000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // The offset is imm12 unscaled here, e.g. imm12=7 gives offset 7.
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << 0); // size=0
            return statement;
        }
        else if ((opcode32bit & 0xffc00000) == 0x79400000) {
             if (verbose) { System.out.println("   trying LDRH <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            // Bits 31:30 of this pattern are 01, so size is 1 and the offset is scaled by 2, e.g.
            // imm12=3 gives 6.
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRH";
            statement.key = "opcode & 0xffc00000 = 0x79400000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xffc00000) == 0xb9800000) {
             if (verbose) { System.out.println("   trying LDRSW <Xt>,[<Xn|SP>{,#<pimm>}]"); }
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            // Bits 31:30 of 0xb9800000 are 10, so size is 2, e.g. imm12=3 gives offset 12.
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRSW";
            statement.key = "opcode & 0xffc00000 = 0xb9800000";
            statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xffc00000) == 0xf9800000) {
             if (verbose) { System.out.println("   trying PRFM (<prfop>|#<imm5>),[<Xn|SP>{,#<pimm>}]"); }
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "PRFM";
            statement.key = "opcode & 0xffc00000 = 0xf9800000";
            // Rt is not a register here. The 5-bit field is passed to decodePrefetchOp to produce
            // the first operand.
            statement.arg1 = helper.decodePrefetchOp(Rt);
            // Bits 31:30 are 11, so size is 3, e.g. imm12=2 gives offset 16.
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xffc00000) == 0x39000000) {
             if (verbose) { System.out.println("   trying STRB <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "STRB";
            statement.key = "opcode & 0xffc00000 = 0x39000000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << 0); // size=0
            return statement;
        }
        else if ((opcode32bit & 0xffc00000) == 0x79000000) {
             if (verbose) { System.out.println("   trying STRH <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "STRH";
            statement.key = "opcode & 0xffc00000 = 0x79000000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0x7fc00000) == 0x39400000) {
             if (verbose) { System.out.println("   trying LDR <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            final int size = helper.getPart(opcode32bit, 30, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "LDR";
            statement.key = "opcode & 0x7fc00000 = 0x39400000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0x7fc00000) == 0x79400000) {
             if (verbose) { System.out.println("   trying LDR <Xt>,[<Xn|SP>{,#<pimm>}]"); }
            final int size = helper.getPart(opcode32bit, 30, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "LDR";
            statement.key = "opcode & 0x7fc00000 = 0x79400000";
            statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xff400000) == 0x39400000) {
             if (verbose) { System.out.println("   trying LDRSB <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            helper.getPart(opcode32bit, 22, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRSB";
            statement.key = "opcode & 0xff400000 = 0x39400000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xff400000) == 0x39000000) {
             if (verbose) { System.out.println("   trying LDRSB <Xt>,[<Xn|SP>{,#<pimm>}]"); }
            helper.getPart(opcode32bit, 22, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRSB";
            statement.key = "opcode & 0xff400000 = 0x39000000";
            statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xff400000) == 0x79400000) {
             if (verbose) { System.out.println("   trying LDRSH <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            helper.getPart(opcode32bit, 22, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRSH";
            statement.key = "opcode & 0xff400000 = 0x79400000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0xff400000) == 0x79000000) {
             if (verbose) { System.out.println("   trying LDRSH <Xt>,[<Xn|SP>{,#<pimm>}]"); }
            helper.getPart(opcode32bit, 22, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            final int size = helper.getPart(opcode32bit, 30, 2);
            statement.opcode = "LDRSH";
            statement.key = "opcode & 0xff400000 = 0x79000000";
            statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0x7fc00000) == 0x39000000) {
             if (verbose) { System.out.println("   trying STR <Wt>,[<Xn|SP>{,#<pimm>}]"); }
            final int size = helper.getPart(opcode32bit, 30, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "STR";
            statement.key = "opcode & 0x7fc00000 = 0x39000000";
            statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        else if ((opcode32bit & 0x7fc00000) == 0x79000000) {
             if (verbose) { System.out.println("   trying STR <Xt>,[<Xn|SP>{,#<pimm>}]"); }
            final int size = helper.getPart(opcode32bit, 30, 2);
            final int imm12 = helper.getPart(opcode32bit, 10, 12);
            final int Rn = helper.getPart(opcode32bit, 5, 5);
            final int Rt = helper.getPart(opcode32bit, 0, 5);
            statement.opcode = "STR";
            statement.key = "opcode & 0x7fc00000 = 0x79000000";
            statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
            statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm12 << size);
            return statement;
        }
        // This is reached only when no mask above matched. The same statement object is still
        // returned, marked unknown rather than null.
        if (verbose) { helper.logUnknownOpcode(opcode32bit); }
        statement.markAsUnknown(opcode32bit);
        return statement;
    }

}
