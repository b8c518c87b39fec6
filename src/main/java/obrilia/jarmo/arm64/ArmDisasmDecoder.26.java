package obrilia.jarmo.arm64;

// Decoder for ARM64 instructions. Matches SIMD and floating-point leaf encodings and fills in
// an AsmStatement with the mnemonic and operands for each match.
public class ArmDisasmDecoder {

    private final ArmDisasmHelper   helper;
    private       boolean           verbose;

    /**
     * Tries each leaf encoding in turn and returns the first match, filling the passed-in stmt and
     * returning that same object. The order of tests matters only where two mask/value pairs can
     * both accept the same word; the first one listed wins. If no test matches, stmt is marked
     * unknown instead of being left empty.
     */
    private AsmStatement searchInLeaf27 (final long pc, final int opcode32Bit, final AsmStatement stmt) {
        // Bit 30 (Q) is cleared by the mask, so both the 64-bit and 128-bit forms match. For
        // example, 0x4ef8c800 & 0xbffffc00 = 0x0ef8c800, which gives FCMGT with Q = 1 and Rd = Rn
        // = 0.
        if ((opcode32Bit & 0b1011_1111_1111_1111_1111_1100_0000_0000) == 0b0000_1110_1111_1000_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCMGT <Vd>.<T-h>,<Vn>.<T-h>,#0.0");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCMGT";
            // The key text repeats the mask and value from the test above in hex. Keep the two in
            // step when either one changes.
            stmt.key     = "opcode & 0xbffffc00 = 0xef8c800";
            stmt.arg1    = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2    = helper.decodeVectorRegHWithQ(Q, Rn);
            // The compare-against-zero form has no Rm field, so the third operand is the literal
            // "#0.0".
            stmt.arg3    = "#0.0";
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1111_1111_1111_1100_0000_0000) == 0b0000_1110_1111_1000_1110_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCMLT <Vd>.<T-h>,<Vn>.<T-h>,#0.0");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCMLT";
            stmt.key     = "opcode & 0xbffffc00 = 0xef8e800";
            stmt.arg1    = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2    = helper.decodeVectorRegHWithQ(Q, Rn);
            stmt.arg3    = "#0.0";
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1111_1111_1111_1100_0000_0000) == 0b0000_1110_0111_1001_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCVTAS <Vd>.<T-h>,<Vn>.<T-h>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCVTAS";
            stmt.key     = "opcode & 0xbffffc00 = 0xe79c800";
            stmt.arg1    = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2    = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        // The mask covers bit 22 here, yet sz is still read below. Only the bit pattern in the
        // test decides which words reach this branch.
        if ((opcode32Bit & 0b1011_1111_1111_1111_1111_1100_0000_0000) == 0b0000_1110_0011_0000_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FMAXNMV <V-sz1><d>,<Vn>.<T-h>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMAXNMV";
            stmt.key     = "opcode & 0xbffffc00 = 0xe30c800";
            // The destination is a scalar register rather than a vector, because this form reduces
            // across the lanes of Vn.
            stmt.arg1    = helper.decodeFpuRegister_sz(Rd, sz, "H", null);
            stmt.arg2    = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1111_1111_1111_1100_0000_0000) == 0b0000_1110_1011_0000_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FMINNMV <V-sz1><d>,<Vn>.<T-h>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMINNMV";
            stmt.key     = "opcode & 0xbffffc00 = 0xeb0c800";
            stmt.arg1    = helper.decodeFpuRegister_sz(Rd, sz, "H", null);
            stmt.arg2    = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        // This mask, 0xbfbffc00, frees bit 22 (sz) as well as Q. The 0xbffffc00 half-precision
        // tests above fix that bit, so both families can sit in one chain.
        if ((opcode32Bit & 0b1011_1111_1011_1111_1111_1100_0000_0000) == 0b0000_1110_1010_0000_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCMGT <Vd>.<T>,<Vn>.<T>,#0.0");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCMGT";
            stmt.key     = "opcode & 0xbfbffc00 = 0xea0c800";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = "#0.0";
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1011_1111_1111_1100_0000_0000) == 0b0000_1110_1010_0000_1110_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCMLT <Vd>.<T>,<Vn>.<T>,#0.0");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCMLT";
            stmt.key     = "opcode & 0xbfbffc00 = 0xea0e800";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = "#0.0";
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1011_1111_1111_1100_0000_0000) == 0b0000_1110_0010_0001_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying FCVTAS <Vd>.<T>,<Vn>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCVTAS";
            stmt.key     = "opcode & 0xbfbffc00 = 0xe21c800";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }
        // This branch uses the same mask as FCVTAS above; bit 23 of the value tells them apart.
        // Edit both values together.
        if ((opcode32Bit & 0b1011_1111_1011_1111_1111_1100_0000_0000) == 0b0000_1110_1010_0001_1100_1000_0000_0000) {
            if (verbose)   System.out.println("   trying URECPE <Vd>.<T-szq2>,<Vn>.<T-szq2>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "URECPE";
            stmt.key     = "opcode & 0xbfbffc00 = 0xea1c800";
            // The operands go through the szQ2 decoder rather than decodeVectorReg6, so sz and Q
            // map to a different arrangement table than the float forms.
            stmt.arg1    = helper.decodeVectorReg_szQ2(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg_szQ2(sz, Q, Rn);
            return stmt;
        }
        // The mask 0xbfa0fc00 leaves bits 16..20 (Rm), bit 22 (sz) and Q free. Bit 21 is fixed to
        // 1, which marks the three-register form.
        if ((opcode32Bit & 0b1011_1111_1010_0000_1111_1100_0000_0000) == 0b0000_1110_0010_0000_1110_0100_0000_0000) {
            if (verbose)   System.out.println("   trying FCMEQ <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FCMEQ";
            stmt.key     = "opcode & 0xbfa0fc00 = 0xe20e400";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1010_0000_1111_1100_0000_0000) == 0b0000_1110_0010_0000_1100_0100_0000_0000) {
            if (verbose)   System.out.println("   trying FMAXNM <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMAXNM";
            stmt.key     = "opcode & 0xbfa0fc00 = 0xe20c400";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1010_0000_1111_1100_0000_0000) == 0b0000_1110_1010_0000_1100_0100_0000_0000) {
            if (verbose)   System.out.println("   trying FMINNM <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMINNM";
            stmt.key     = "opcode & 0xbfa0fc00 = 0xea0c400";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1010_0000_1111_1100_0000_0000) == 0b0000_1110_0010_0000_1100_1100_0000_0000) {
            if (verbose)   System.out.println("   trying FMLA <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMLA";
            stmt.key     = "opcode & 0xbfa0fc00 = 0xe20cc00";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0b1011_1111_1010_0000_1111_1100_0000_0000) == 0b0000_1110_1010_0000_1100_1100_0000_0000) {
            if (verbose)   System.out.println("   trying FMLS <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            final int Q  = helper.getPart(opcode32Bit, 30, 1);
            final int sz = helper.getPart(opcode32Bit, 22, 1);
            final int Rm = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5,  5);
            final int Rd = helper.getPart(opcode32Bit, 0,  5);
            stmt.opcode  = "FMLS";
            stmt.key     = "opcode & 0xbfa0fc00 = 0xea0cc00";
            stmt.arg1    = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2    = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3    = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        // The mask 0xbf20fc00 leaves the two-bit size field (bits 22..23) free, not just sz. Size
        // values the helper cannot map are left to decodeVectorReg_size2 and
        // decodeVectorReg_sizeQ.
        if ((opcode32Bit & 0b1011_1111_0010_0000_1111_1100_0000_0000) == 0b0000_1110_0010_0000_1110_0000_0000_0000) {
            if (verbose)   System.out.println("   trying PMULL{2} <Vd>.<T-si2>,<Vn>.<T-siq2>,<Vm>.<T-siq2>");
            final int Q    = helper.getPart(opcode32Bit, 30, 1);
            final int size = helper.getPart(opcode32Bit, 22, 2);
            final int Rm   = helper.getPart(opcode32Bit, 16, 5);
            final int Rn   = helper.getPart(opcode32Bit, 5,  5);
            final int Rd   = helper.getPart(opcode32Bit, 0,  5);
            // Q = 1 selects the "2" variant, which reads the upper halves of the sources. For
            // example, a word with bit 30 set prints as PMULL2.
            stmt.opcode    = "PMULL" + (Q == 0 ? "" : "2");
            stmt.key       = "opcode & 0xbf20fc00 = 0xe20e000";
            // The destination arrangement depends only on size, because the result is always a
            // full 128-bit register; Q affects only the source arrangements.
            stmt.arg1      = helper.decodeVectorReg_size2(size, Rd);
            // The pattern string is handed to the helper to pick which size/Q arrangements apply;
            // PMULL and SMULL pass different patterns.
            stmt.arg2      = helper.decodeVectorReg_sizeQ(size, Q, Rn, "__rrrr__");
            stmt.arg3      = helper.decodeVectorReg_sizeQ(size, Q, Rm, "__rrrr__");
            return stmt;
        }
        // This branch shares its mask with PMULL and differs only in bit 13 of the value.
        if ((opcode32Bit & 0b1011_1111_0010_0000_1111_1100_0000_0000) == 0b0000_1110_0010_0000_1100_0000_0000_0000) {
            if (verbose)   System.out.println("   trying SMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            final int Q    = helper.getPart(opcode32Bit, 30, 1);
            final int size = helper.getPart(opcode32Bit, 22, 2);
            final int Rm   = helper.getPart(opcode32Bit, 16, 5);
            final int Rn   = helper.getPart(opcode32Bit, 5,  5);
            final int Rd   = helper.getPart(opcode32Bit, 0,  5);
            // As with PMULL, Q = 1 adds the "2" suffix for the upper-half form.
            stmt.opcode    = "SMULL" + (Q == 0 ? "" : "2");
            stmt.key       = "opcode & 0xbf20fc00 = 0xe20c000";
            stmt.arg1      = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2      = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3      = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        // This is reached only when no leaf pattern above matched the word.
        if (verbose)   helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
