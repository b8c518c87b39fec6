package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /*
     * Tries to match the opcode against the loads with a signed 9-bit immediate offset
     * (LDRH, LDR, LDRSH, LDTRH, LDTR, LDTRSH, LDURH, LDUR, LDURSH). On a match the given
     * statement is filled in and returned; otherwise it is marked as unknown.
     */
    private AsmStatement searchInLeaf61(long pc, int opcode32Bit, AsmStatement stmt) {

        /*
         * ldrh
         */
        if ((opcode32Bit & (~0x1ff3ff)) == 0x78400c00) {
            if (verbose) System.out.println("   trying LDRH <Wt>,[<Xn|SP>,#<simm>]!");
            // The offset sits in bits 20..12, nine bits, so the raw value runs from 0 to 511.
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            // Rn in bits 9..5 is printed with the "X" prefix, as the <Xn|SP> base in the trace
            // text.
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            // Two's-complement over nine bits gives a range of -256..255. For example, raw 0x1ff
            // becomes -1 and raw 0x100 becomes -256, while raw 0x0ff stays 255.
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRH";
            // The key records which mask and value matched, so a decoded statement can be traced
            // back to its test. Keep it in step with the condition above.
            stmt.key = "opcode & 0xffe00c00 = 0x78400c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // Bits 11..10 = 11 select the pre-indexed form with writeback, printed as
            // [base,#imm]!.
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldrh
         */
        if ((opcode32Bit & (~0x1ff3ff)) == 0x78400400) {
            if (verbose) System.out.println("   trying LDRH <Wt>,[<Xn|SP>],#<simm>");
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78400400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // Bits 11..10 = 01 select the post-indexed form, with the offset printed after the
            // bracket.
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldtrh
         */
        if ((opcode32Bit & (~0x1ff3ff)) == 0x78400800) {
            if (verbose) System.out.println("   trying LDTRH <Wt>,[<Xn|SP>{,#<simm>}]");
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78400800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // Bits 11..10 = 10 select the unprivileged LDTR* family, which prints the offset
            // inside the brackets like LDUR*.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldurh
         */
        if ((opcode32Bit & (~0x1ff3ff)) == 0x78400000) {
            if (verbose) System.out.println("   trying LDURH <Wt>,[<Xn|SP>{,#<simm>}]");
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDURH";
            stmt.key = "opcode & 0xffe00c00 = 0x78400000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // Bits 11..10 = 00 select the unscaled-offset LDUR* family.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldr
         */
        if ((opcode32Bit & 0x7fe00c00) == 0x78400c00) {
            // This mask drops bit 31, so it also accepts every word the exact LDRH test above
            // accepts. The LDRH forms must stay ahead of this one, or halfword loads would come
            // out as LDR.
            if (verbose) System.out.println("   trying LDR <Xt>,[<Xn|SP>,#<simm>]!");
            helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78400c00";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldr
         */
        if ((opcode32Bit & 0x7fe00c00) == 0x78400400) {
            // Same ordering rule as the pre-indexed LDR test: the LDRH post-indexed word also
            // passes this mask, so LDRH must be tried first.
            if (verbose) System.out.println("   trying LDR <Xt>,[<Xn|SP>],#<simm>");
            helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78400400";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldrsh
         */
        if ((opcode32Bit & (~0x9ff3ff)) == 0x78400c00) {
            // ~0x9ff3ff equals 0xff600c00, the mask written in the key. It leaves bits 23 and 22
            // free, so 0x78400c00 itself also passes here. That is why this test must follow the
            // LDRH and LDR tests for the same low bits.
            if (verbose) System.out.println("   trying LDRSH <Wt>,[<Xn|SP>,#<simm>]!");
            helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78400c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldrsh
         */
        if ((opcode32Bit & (~0x9ff3ff)) == 0x78400400) {
            // This must follow the LDRH and LDR post-indexed tests, because their value also fits
            // this wider mask.
            if (verbose) System.out.println("   trying LDRSH <Wt>,[<Xn|SP>],#<simm>");
            helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78400400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldtr
         */
        if ((opcode32Bit & 0x7fe00c00) == 0x78400800) {
            // This must follow the LDTRH test, because 0x78400800 with bit 31 set or clear fits
            // here as well.
            if (verbose) System.out.println("   trying LDTR <Xt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78400800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldtrsh
         */
        if ((opcode32Bit & (~0x9ff3ff)) == 0x78400800) {
            // Bits 23..22 are free under this mask, so the LDTRH and LDTR words also fit. Keep
            // this test after both of them.
            if (verbose) System.out.println("   trying LDTRSH <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78400800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldur
         */
        if ((opcode32Bit & 0x7fe00c00) == 0x78400000) {
            // This must follow the LDURH test, because that word also fits this mask.
            if (verbose) System.out.println("   trying LDUR <Xt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDUR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78400000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * ldursh
         */
        if ((opcode32Bit & (~0x9ff3ff)) == 0x78400000) {
            // As the last and widest test for bits 11..10 = 00, this accepts anything the LDURH
            // and LDUR tests left over.
            if (verbose) System.out.println("   trying LDURSH <Wt>,[<Xn|SP>{,#<simm>}]");
            helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDURSH";
            stmt.key = "opcode & 0xff600c00 = 0x78400000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        /*
         * no form matched: unknown opcode
         */
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        // Reached only when none of the ten forms matched. The same statement object is still
        // returned, now flagged as unknown, so callers always get a non-null result from this
        // method.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }


}
