package obrilia.jarmo.arm64;

/**
 * Decodes one group of ARM64 SIMD encodings by testing fixed mask/value pairs in order. The first
 * match fills the shared statement and returns it, so each pattern must be disjoint from the ones
 * above it, or the earlier one wins.
 */
public class ArmDisasmDecoder {
    /** If true, opcode parsing trials are printed out. */
    private boolean verbose;
    /**
     * Does all bit-field extraction and register/arrangement formatting, so every branch depends
     * on its conventions for the Q, sz and size fields.
     */
    private final ArmDisasmHelper helper;

    /**
     * @param opcode32Bit Maskable 32-bit number for parsing ARM64 SIMD opcodes.
     * @param stmt AsmStatement where the ARM64 assembly instruction is stored.
     * @return AsmStatement with the parsed ARM64 assembly instruction.
     */
    private AsmStatement searchInLeaf40(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask 0xbffffc00 leaves bit 30 (Q) and the low ten bits (Rn at 5..9, Rd at 0..4) free
        // and fixes all other bits. Bit 22 is fixed here, so this half-precision form never
        // overlaps the sz-variable form below: 0x2ef8c800 & 0xbfbffc00 is 0x2eb8c800, not
        // 0x2ea0c800.
        if ((opcode32Bit & 0xbffffc00) == 0x2ef8c800) {
            if (verbose) System.out.println("   trying FCMGE <Vd>.<T-h>,<Vn>.<T-h>,#0.0");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCMGE";
            // The key string repeats the mask and value of the condition. It has to be edited
            // together with the condition, or the recorded key will describe a pattern that no
            // longer matches.
            stmt.key = "opcode & 0xbffffc00 = 0x2ef8c800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            stmt.arg3 = "#0.0";
            return stmt;
        }
        
        // For the same reason, this half-precision pattern cannot shadow the single/double FCVTAU
        // at 0x2e21c800: masking 0x2e79c800 with 0xbfbffc00 gives 0x2e39c800.
        if ((opcode32Bit & 0xbffffc00) == 0x2e79c800) {
            if (verbose) System.out.println("   trying FCVTAU <Vd>.<T-h>,<Vn>.<T-h>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTAU";
            stmt.key = "opcode & 0xbffffc00 = 0x2e79c800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        
        // The mask 0xbfbffc00 also frees bit 22, so one pattern covers both sz values. sz and Q
        // then pick the arrangement for both registers.
        if ((opcode32Bit & 0xbfbffc00) == 0x2ea0c800) {
            if (verbose) System.out.println("   trying FCMGE <Vd>.<T>,<Vn>.<T>,#0.0");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCMGE";
            stmt.key = "opcode & 0xbfbffc00 = 0x2ea0c800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = "#0.0";
            return stmt;
        }
        
        if ((opcode32Bit & 0xbfbffc00) == 0x2e21c800) {
            if (verbose) System.out.println("   trying FCVTAU <Vd>.<T>,<Vn>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCVTAU";
            stmt.key = "opcode & 0xbfbffc00 = 0x2e21c800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }
        
        // The narrowing form takes its "2" suffix from Q alone. The destination arrangement
        // depends on sz and Q, while the source is formatted from sz with "2D" as the fallback
        // text. So the two operands may show different element widths.
        if ((opcode32Bit & 0xbfbffc00) == 0x2e216800) {
            if (verbose) System.out.println("   trying FCVTXN{2} <Vd>.<T-szq4>,<Vn>.<T-sz3>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // Q == 0 yields the base mnemonic and Q == 1 yields the upper-half variant ending in
            // "2".
            stmt.opcode = "FCVTXN" + ((Q == 0) ? "" : "2");
            stmt.key = "opcode & 0xbfbffc00 = 0x2e216800";
            stmt.arg1 = helper.decodeVectorReg_szQ4(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, null, "2D");
            return stmt;
        }
        
        // This is an across-lanes reduction. The destination is a scalar FP register chosen from
        // sz, with "S" as the named width, while the source is a vector whose arrangement comes
        // from sz and Q.
        if ((opcode32Bit & 0xbfbffc00) == 0x2e30c800) {
            if (verbose) System.out.println("   trying FMAXNMV <V-sz5><d>,<Vn>.<T-szq3>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMAXNMV";
            stmt.key = "opcode & 0xbfbffc00 = 0x2e30c800";
            // The destination is a scalar FP register, not a vector arrangement.
            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", null);
            stmt.arg2 = helper.decodeVectorReg_szQ3(Rn, sz, Q);
            return stmt;
        }
        
        // This is the same layout as FMAXNMV, differing only in bit 23 of the fixed value
        // (0x2eb0c800 vs 0x2e30c800).
        if ((opcode32Bit & 0xbfbffc00) == 0x2eb0c800) {
            if (verbose) System.out.println("   trying FMINNMV <V-sz5><d>,<Vn>.<T-szq3>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMINNMV";
            stmt.key = "opcode & 0xbfbffc00 = 0x2eb0c800";
            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", null);
            stmt.arg2 = helper.decodeVectorReg_szQ3(Rn, sz, Q);
            return stmt;
        }
        
        // The arrangement here uses the sz/Q decoder variant 2, which differs from the one used by
        // FCMGE and FCVTAU even though the same bits are read.
        if ((opcode32Bit & 0xbfbffc00) == 0x2ea1c800) {
            if (verbose) System.out.println("   trying URSQRTE <Vd>.<T-szq2>,<Vn>.<T-szq2>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "URSQRTE";
            stmt.key = "opcode & 0xbfbffc00 = 0x2ea1c800";
            stmt.arg1 = helper.decodeVectorReg_szQ2(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg_szQ2(sz, Q, Rn);
            return stmt;
        }
        
        // The mask 0xbf3ffc00 frees bits 22..23 as a two-bit size field in addition to Q. The
        // pattern string "______rr" passed to the formatter accompanies this size/Q decoding.
        // UQSHL and USHL pass "______r_" instead.
        if ((opcode32Bit & 0xbf3ffc00) == 0x2e204800) {
            if (verbose) System.out.println("   trying CLZ <Vd>.<T-siq1>,<Vn>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CLZ";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e204800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            return stmt;
        }
        
        // This is a pairwise widening form. The destination goes through a custom size/Q
        // formatter, while the source uses the ordinary size/Q arrangement.
        if ((opcode32Bit & 0xbf3ffc00) == 0x2e206800) {
            if (verbose) System.out.println("   trying UADALP <Vd>.<T-siq10>,<Vn>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UADALP";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e206800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ_custom1(Rd, Q, size);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            return stmt;
        }
        
        // This narrowing form also takes its "2" suffix from Q. The source operand is formatted
        // from size alone, so Q affects only the destination and the mnemonic.
        if ((opcode32Bit & 0xbf3ffc00) == 0x2e214800) {
            if (verbose) System.out.println("   trying UQXTN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UQXTN" + ((Q == 0) ? "" : "2");
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e214800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            return stmt;
        }
        
        // Three-register forms use the mask 0xbfa0fc00, which frees bits 16..20 for Rm and bit 22
        // for sz but keeps bit 21 fixed at 1. The two-operand patterns above fix bits 16..20, and
        // their fixed values do not coincide with any three-register value.
        if ((opcode32Bit & 0xbfa0fc00) == 0x2e20ec00) {
            if (verbose) System.out.println("   trying FACGE <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FACGE";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2e20ec00";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        // This differs from FACGE only in bit 23 of the fixed value.
        if ((opcode32Bit & 0xbfa0fc00) == 0x2ea0ec00) {
            if (verbose) System.out.println("   trying FACGT <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FACGT";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2ea0ec00";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        // This is the register-register FCMGE. It is distinguished from the compare-with-zero form
        // at 0x2ea0c800 by bit 21 and the low opcode bits.
        if ((opcode32Bit & 0xbfa0fc00) == 0x2e20e400) {
            if (verbose) System.out.println("   trying FCMGE <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCMGE";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2e20e400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        if ((opcode32Bit & 0xbfa0fc00) == 0x2ea0e400) {
            if (verbose) System.out.println("   trying FCMGT <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FCMGT";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2ea0e400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        // The pairwise FMAXNMP and FMINNMP below again differ only in bit 23.
        if ((opcode32Bit & 0xbfa0fc00) == 0x2e20c400) {
            if (verbose) System.out.println("   trying FMAXNMP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMAXNMP";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2e20c400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        if ((opcode32Bit & 0xbfa0fc00) == 0x2ea0c400) {
            if (verbose) System.out.println("   trying FMINNMP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMINNMP";
            stmt.key = "opcode & 0xbfa0fc00 = 0x2ea0c400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        
        // The mask 0xbf20fc00 frees both size bits and Rm. This is a narrowing high-half add, so
        // the destination uses size and Q while both sources are formatted from size alone.
        if ((opcode32Bit & 0xbf20fc00) == 0x2e204000) {
            if (verbose) System.out.println("   trying RADDHN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // The "2" suffix comes from Q here too.
            stmt.opcode = "RADDHN" + ((Q == 0) ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0x2e204000";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            stmt.arg3 = helper.decodeVectorReg_size1(size, Rm);
            return stmt;
        }
        
        if ((opcode32Bit & 0xbf20fc00) == 0x2e206000) {
            if (verbose) System.out.println("   trying RSUBHN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>,<Vm>.<T-si1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "RSUBHN" + ((Q == 0) ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0x2e206000";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            stmt.arg3 = helper.decodeVectorReg_size1(size, Rm);
            return stmt;
        }
        
        if ((opcode32Bit & 0xbf20fc00) == 0x2e206400) {
            if (verbose) System.out.println("   trying UMAX <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UMAX";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e206400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        
        if ((opcode32Bit & 0xbf20fc00) == 0x2e206c00) {
            if (verbose) System.out.println("   trying UMIN <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UMIN";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e206c00";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        
        // This is the widening multiply, so the roles are reversed from RADDHN/RSUBHN. The
        // destination is formatted from size alone, while both sources use size and Q.
        if ((opcode32Bit & 0xbf20fc00) == 0x2e20c000) {
            if (verbose) System.out.println("   trying UMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UMULL" + ((Q == 0) ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0x2e20c000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        
        // The shift forms pass "______r_" rather than "______rr" to the size/Q formatter, so their
        // accepted size/Q combinations are formatted differently from the other integer forms.
        if ((opcode32Bit & 0xbf20fc00) == 0x2e204c00) {
            if (verbose) System.out.println("   trying UQSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "UQSHL";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e204c00";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stmt;
        }
        
        if ((opcode32Bit & 0xbf20fc00) == 0x2e204400) {
            if (verbose) System.out.println("   trying USHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "USHL";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e204400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stmt;
        }
        
        
        // Reached only when no pattern matched. The unknown word is logged only in verbose mode,
        // but the statement is always marked unknown and still returned, so callers never get null
        // from here.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
