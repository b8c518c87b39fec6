package obrilia.jarmo.arm64;

// Decoder for ARM64 instructions: each search method tests a 32-bit opcode against a group of
// instruction patterns and fills in the AsmStatement when one matches.
public class ArmDisasmDecoder {

    private final ArmDisasmHelper helper;
    private boolean verbose;

    // Advanced SIMD patterns; an opcode that matches none of them is marked unknown.
    private AsmStatement searchInLeaf29(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask keeps every bit except Rn (bits 5-9) and Rd (bits 0-4), so only the register
        // fields may vary.
        if ((opcode32Bit & 0xfffffc00) == 0b01001110001010000111100000000000) {
            if (verbose) System.out.println("   trying AESIMC <Vd>.16B,<Vn>.16B");
            // getPart is called with a start bit and a width, so (opcode, 5, 5) reads bits 5-9.
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "AESIMC";
            stmt.key = "opcode & 0xfffffc00 = 0x4e287800";
            stmt.arg1 = helper.formatVectorRegister(Rd, "16B");
            stmt.arg2 = helper.formatVectorRegister(Rn, "16B");
            return stmt;
        }
        // Clearing bit 30 in mask 0xbffffc00 lets Q vary, so both the 64-bit and the 128-bit
        // vector forms match this pattern.
        if ((opcode32Bit & 0xbffffc00) == 0b00001110111110001111100000000000) {
            if (verbose) System.out.println("   trying FABS <Vd>.<T-h>,<Vn>.<T-h>");
            // Q is bit 30 of the opcode. It selects the vector width that the half-precision
            // arrangement is built from.
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FABS";
            // The key is the binary constant above in hex with the leading zero dropped:
            // 0x0ef8f800 is written 0xef8f800.
            stmt.key = "opcode & 0xbffffc00 = 0xef8f800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        // Only Q is free here. Bit 22 (sz) is fixed by the mask, so the sz read below is always 0
        // for a match.
        if ((opcode32Bit & 0xbffffc00) == 0b00001110001100001111100000000000) {
            if (verbose) System.out.println("   trying FMAXV <V-sz1><d>,<Vn>.<T-h>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMAXV";
            stmt.key = "opcode & 0xbffffc00 = 0xe30f800";
            // The scalar destination register is named from sz, and "H" is passed as the name for
            // the half-precision case.
            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "H", null);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        if ((opcode32Bit & 0xbffffc00) == 0b00001110101100001111100000000000) {
            if (verbose) System.out.println("   trying FMINV <V-sz1><d>,<Vn>.<T-h>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMINV";
            stmt.key = "opcode & 0xbffffc00 = 0xeb0f800";
            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "H", null);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }
        // Mask 0xbfbffc00 also frees bit 22, so sz picks the element size. This pattern differs
        // from the half-precision FABS above in bits 19-21 of the fixed value, so an opcode can
        // never match both.
        if ((opcode32Bit & 0xbfbffc00) == 0b00001110101000001111100000000000) {
            if (verbose) System.out.println("   trying FABS <Vd>.<T>,<Vn>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FABS";
            stmt.key = "opcode & 0xbfbffc00 = 0xea0f800";
            // Destination and source use the same sz/Q arrangement because FABS keeps the element
            // size.
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }
        if ((opcode32Bit & 0xbfbffc00) == 0b00001110001000010111100000000000) {
            // The braces in {2} mean the suffix is optional; it is added below only when Q is set.
            if (verbose) System.out.println("   trying FCVTL{2} <Vd>.<T-sz4>,<Vn>.<T-szq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // Q=1 selects the upper-half form, so "2" is appended. For example, 0x4e217800 has bit
            // 30 set and decodes as FCVTL2.
            stmt.opcode = "FCVTL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbfbffc00 = 0xe217800";
            // The destination uses the widened arrangement: "4S" when sz is 0, "2D" when sz is 1.
            stmt.arg1 = helper.decodeVectorReg_sz(Rd, sz, "4S", "2D");
            // The source arrangement depends on both sz and Q, since Q chooses which half of the
            // source is read.
            stmt.arg2 = helper.decodeVectorReg_szQ1(Rn, sz, Q);
            return stmt;
        }
        // Mask 0xbf3ffc00 frees bits 22-23, giving a 2-bit size field. Bit 16 stays fixed, so
        // FCVTL (0x0e217800) cannot match here.
        if ((opcode32Bit & 0xbf3ffc00) == 0b00001110001000000111100000000000) {
            if (verbose) System.out.println("   trying SQABS <Vd>.<T>,<Vn>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SQABS";
            stmt.key = "opcode & 0xbf3ffc00 = 0xe207800";
            // The 8-character pattern string is passed to the size/Q decoder together with the
            // size and Q values. The unary form uses "______r_" while the three-register forms use
            // "______rr".
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            return stmt;
        }
        // Mask 0xbfa0fc00 frees Q, bit 22 (sz) and bits 16-20 (Rm). These three-register patterns
        // differ from each other only in bit 23 and in bits 10-15.
        if ((opcode32Bit & 0xbfa0fc00) == 0b00001110001000001111010000000000) {
            if (verbose) System.out.println("   trying FMAX <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            // Rm is bits 16-20. It is free here because the mask clears those bits.
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMAX";
            stmt.key = "opcode & 0xbfa0fc00 = 0xe20f400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0xbfa0fc00) == 0b00001110101000001111010000000000) {
            if (verbose) System.out.println("   trying FMIN <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FMIN";
            stmt.key = "opcode & 0xbfa0fc00 = 0xea0f400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0xbfa0fc00) == 0b00001110001000001111110000000000) {
            if (verbose) System.out.println("   trying FRECPS <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRECPS";
            stmt.key = "opcode & 0xbfa0fc00 = 0xe20fc00";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        if ((opcode32Bit & 0xbfa0fc00) == 0b00001110101000001111110000000000) {
            if (verbose) System.out.println("   trying FRSQRTS <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "FRSQRTS";
            stmt.key = "opcode & 0xbfa0fc00 = 0xea0fc00";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        // Mask 0xbf20fc00 frees Q, a 2-bit size in bits 22-23 and Rm. Only bit 21 and the opcode
        // bits in 10-15 tell SABA, SABD and SABDL apart.
        if ((opcode32Bit & 0xbf20fc00) == 0b00001110001000000111110000000000) {
            if (verbose) System.out.println("   trying SABA <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SABA";
            stmt.key = "opcode & 0xbf20fc00 = 0xe207c00";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        if ((opcode32Bit & 0xbf20fc00) == 0b00001110001000000111010000000000) {
            if (verbose) System.out.println("   trying SABD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SABD";
            stmt.key = "opcode & 0xbf20fc00 = 0xe207400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        if ((opcode32Bit & 0xbf20fc00) == 0b00001110001000000111000000000000) {
            // SABDL widens the result, so the destination is named from size alone, while the
            // sources use size and Q.
            if (verbose) System.out.println("   trying SABDL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // As with FCVTL, Q=1 selects the upper-half sources and adds the "2" suffix.
            stmt.opcode = "SABDL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0xe207000";
            // The destination arrangement is taken from size only, because the widened destination
            // never depends on Q.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }

        // Reached only when no pattern above matched. The statement is returned marked unknown
        // rather than left partly filled.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    // Cryptographic and 64-bit logical (shifted register) patterns; an opcode that matches none of them is marked unknown.
    private AsmStatement searchInLeaf30(long pc, int opcode32Bit, AsmStatement stmt) {
        // These patterns fix the whole top eleven bits (0xffe0...), so none of them take size or Q
        // bits, and every arrangement is fixed.
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001000110000000000) {
            if (verbose) System.out.println("   trying RAX1 <Vd>.2D,<Vn>.2D,<Vm>.2D");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "RAX1";
            stmt.key = "opcode & 0xffe0fc00 = 0xce608c00";
            stmt.arg1 = helper.formatVectorRegister(Rd, "2D");
            stmt.arg2 = helper.formatVectorRegister(Rn, "2D");
            stmt.arg3 = helper.formatVectorRegister(Rm, "2D");
            return stmt;
        }
        // The SHA512 and SM3/SM4 patterns below differ from RAX1 only in bits 10-15, so each
        // matches a single opcode group.
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001000000000000000) {
            if (verbose) System.out.println("   trying SHA512H <Qd>,<Qn>,<Vm>.2D");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SHA512H";
            stmt.key = "opcode & 0xffe0fc00 = 0xce608000";
            // The hash-state operands are named as whole Q registers, while Vm keeps the "2D"
            // arrangement.
            stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", Rn, false, -1);
            stmt.arg3 = helper.formatVectorRegister(Rm, "2D");
            return stmt;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001000010000000000) {
            if (verbose) System.out.println("   trying SHA512H2 <Qd>,<Qn>,<Vm>.2D");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SHA512H2";
            stmt.key = "opcode & 0xffe0fc00 = 0xce608400";
            stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", Rn, false, -1);
            stmt.arg3 = helper.formatVectorRegister(Rm, "2D");
            return stmt;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001000100000000000) {
            if (verbose) System.out.println("   trying SHA512SU1 <Vd>.2D,<Vn>.2D,<Vm>.2D");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SHA512SU1";
            stmt.key = "opcode & 0xffe0fc00 = 0xce608800";
            stmt.arg1 = helper.formatVectorRegister(Rd, "2D");
            stmt.arg2 = helper.formatVectorRegister(Rn, "2D");
            stmt.arg3 = helper.formatVectorRegister(Rm, "2D");
            return stmt;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001100000000000000) {
            if (verbose) System.out.println("   trying SM3PARTW1 <Vd>.4S,<Vn>.4S,<Vm>.4S");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3PARTW1";
            stmt.key = "opcode & 0xffe0fc00 = 0xce60c000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S");
            return stmt;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001100010000000000) {
            if (verbose) System.out.println("   trying SM3PARTW2 <Vd>.4S,<Vn>.4S,<Vm>.4S");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3PARTW2";
            stmt.key = "opcode & 0xffe0fc00 = 0xce60c400";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S");
            return stmt;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0b11001110011000001100100000000000) {
            if (verbose) System.out.println("   trying SM4EKEY <Vd>.4S,<Vn>.4S,<Vm>.4S");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM4EKEY";
            stmt.key = "opcode & 0xffe0fc00 = 0xce60c800";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S");
            return stmt;
        }
        // Mask 0xffe08000 frees bits 10-14 for the fourth register Ra. Bit 22 is clear in the
        // value, so the 0xce60... patterns above never reach here and BCAX never matches them.
        if ((opcode32Bit & 0xffe08000) == 0b11001110001000000000000000000000) {
            if (verbose) System.out.println("   trying BCAX <Vd>.16B,<Vn>.16B,<Vm>.16B,<Va>.16B");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            // Ra is bits 10-14. It is printed last even though it is encoded between Rm and Rn.
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "BCAX";
            stmt.key = "opcode & 0xffe08000 = 0xce200000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "16B");
            stmt.arg2 = helper.formatVectorRegister(Rn, "16B");
            stmt.arg3 = helper.formatVectorRegister(Rm, "16B");
            stmt.arg4 = helper.formatVectorRegister(Ra, "16B");
            return stmt;
        }
        // Mask 0xff200000 fixes bit 21 to 1, which separates this shifted-register form from the
        // plain one. Bits 22-23 (shift), Rm, imm6, Rn and Rd are free.
        if ((opcode32Bit & 0xff200000) == 0b10001010001000000000000000000000) {
            if (verbose) System.out.println("   trying BIC <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            // shift is 2 bits (22-23) and imm6 is 6 bits (10-15), so the amount ranges from 0 to
            // 63 for X registers.
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "BIC";
            stmt.key = "opcode & 0xff200000 = 0x8a200000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            // The shift and amount are folded into the third operand, so it is a single string
            // like "X3, LSL #4".
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
            return stmt;
        }
        // This differs from BIC only in bits 29-30 of the fixed value (0xca... against 0x8a...).
        if ((opcode32Bit & 0xff200000) == 0b11001010001000000000000000000000) {
            if (verbose) System.out.println("   trying EON <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "EON";
            stmt.key = "opcode & 0xff200000 = 0xca200000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
            return stmt;
        }


        // Same fallback as the Advanced SIMD group: an unmatched opcode is returned marked
        // unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
