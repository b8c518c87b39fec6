package obrilia.jarmo.arm64;

/**
 * Decodes 32-bit ARM64 opcodes into {@link AsmStatement}s.
 */
public class ArmDisasmDecoder {
    private final ArmDisasmHelper helper;
    private boolean verbose;

    /**
     * Tries each pattern in order and returns the first match after filling sfb; when none
     * matches, sfb is marked unknown and still returned. Order matters where patterns overlap,
     * because an earlier alias test claims an encoding before a later general form can see it.
     */
    private AsmStatement searchInLeaf19(final long ptr, int opcode32Bit,
                                        final AsmStatement sfb) {
        final ArmDisasmHelper h = helper;
        final boolean D = verbose;
        {
            // Bit 20 is left out of the compare, so imm5 may be 01000 or 11000 here; the inner
            // test on its low four bits then selects the D element.
            if ((opcode32Bit & ~(0b00000000000100000000001111111111)) == 0x4e083c00) {
                if (D) System.out.println("   trying MOV <Xd>,<Vn>.D[<index-if2>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                // imm5 = x1000 selects a D element, which is shown with the MOV alias
                if ((imm5 & 0b1111) == 0b1000) {
                    sfb.opcode = "MOV";
                    sfb.key = "opcode & 0xffeffc00 = 0x4e083c00";
                    sfb.arg1 = h.getRegisterName("X", Rd, false, -1);
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, false, false, false, true);
                    return sfb;
                }
            }
            // This is the same mask and value as the MOV test above, so it can only see encodings
            // whose imm5 failed the D-element test; moving it above that test would print UMOV
            // where MOV is wanted.
            if ((opcode32Bit & ~(0b00000000000100000000001111111111)) == 0x4e083c00) {
                if (D) System.out.println("   trying UMOV <Xd>,<Vn>.<Ts>[<index-if2>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                if ((imm5 & 0b1111) != 0b1000) {
                    sfb.opcode = "UMOV";
                    sfb.key = "opcode & 0xffeffc00 = 0x4e083c00";
                    sfb.arg1 = h.getRegisterName("X", Rd, false, -1);
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, false, false, false, true);
                    return sfb;
                }
            }
            // Bits 19 and 20 are left out of the compare, so imm5 may be any of xx100; the inner
            // test selects the S element, and other forms fall through to the UMOV test below.
            if ((opcode32Bit & ~(0b00000000000110000000001111111111)) == 0xe043c00) {
                if (D) System.out.println("   trying MOV <Wd>,<Vn>.S[<index-if1>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                // imm5 = xx100 selects an S element, which is shown with the MOV alias
                if ((imm5 & 0b111) == 0b100) {
                    sfb.opcode = "MOV";
                    sfb.key = "opcode & 0xffe7fc00 = 0xe043c00";
                    sfb.arg1 = h.getRegisterName("W", Rd, false, -1);
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, true, true, true, false);
                    return sfb;
                }
            }
            // All five imm5 bits are left out of the compare, so any element size is accepted and
            // no alias test applies.
            if ((opcode32Bit & ~(0b00000000000111110000001111111111)) == 0xe002c00) {
                if (D) System.out.println("   trying SMOV <Wd>,<Vn>.<Ts>[<index-if3>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                {
                    sfb.opcode = "SMOV";
                    sfb.key = "opcode & 0xffe0fc00 = 0xe002c00";
                    sfb.arg1 = h.getRegisterName("W", Rd, false, -1);
                    // This call passes a different flag pattern from the X-register SMOV below, so
                    // the two forms do not share one argument set.
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, true, true, false, false);
                    return sfb;
                }
            }
            if ((opcode32Bit & ~(0b00000000000111110000001111111111)) == 0x4e002c00) {
                if (D) System.out.println("   trying SMOV <Xd>,<Vn>.<Ts>[<index-if1>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                {
                    sfb.opcode = "SMOV";
                    sfb.key = "opcode & 0xffe0fc00 = 0x4e002c00";
                    sfb.arg1 = h.getRegisterName("X", Rd, false, -1);
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, true, true, true, false);
                    return sfb;
                }
            }
            // Takes the W-register form after the S-element MOV test has had its turn; an
            // S-element encoding that reaches this block is skipped by the inner test and falls
            // through to later patterns.
            if ((opcode32Bit & ~(0b00000000000111110000001111111111)) == 0xe003c00) {
                if (D) System.out.println("   trying UMOV <Wd>,<Vn>.<Ts>[<index-if1>]");
                int imm5 = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                // S elements are left to the MOV alias above
                if ((imm5 & 0b111) != 0b100) {
                    sfb.opcode = "UMOV";
                    sfb.key = "opcode & 0xffe0fc00 = 0xe003c00";
                    sfb.arg1 = h.getRegisterName("W", Rd, false, -1);
                    sfb.arg2 = h.decodeVectorRegWithIndex1(Rn, imm5, true, true, true, false);
                    return sfb;
                }
            }
            // Bit 30 (Q) is left out of the compare, so the 64-bit and 128-bit forms share this
            // pattern and Q picks the arrangement.
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe402400) {
                if (D) System.out.println("   trying FCMEQ <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                sfb.opcode = "FCMEQ";
                sfb.key = "opcode & 0xbfe0fc00 = 0xe402400";
                // All three operands use the same Q, so they always show the same half-precision
                // arrangement.
                sfb.arg1 = h.decodeVectorRegHWithQ(Q, Rd);
                sfb.arg2 = h.decodeVectorRegHWithQ(Q, Rn);
                sfb.arg3 = h.decodeVectorRegHWithQ(Q, Rm);
                return sfb;
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe403400) {
                if (D) System.out.println("   trying FMAX <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                sfb.opcode = "FMAX";
                sfb.key = "opcode & 0xbfe0fc00 = 0xe403400";
                sfb.arg1 = h.decodeVectorRegHWithQ(Q, Rd);
                sfb.arg2 = h.decodeVectorRegHWithQ(Q, Rn);
                sfb.arg3 = h.decodeVectorRegHWithQ(Q, Rm);
                return sfb;
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xec03400) {
                if (D) System.out.println("   trying FMIN <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                sfb.opcode = "FMIN";
                sfb.key = "opcode & 0xbfe0fc00 = 0xec03400";
                sfb.arg1 = h.decodeVectorRegHWithQ(Q, Rd);
                sfb.arg2 = h.decodeVectorRegHWithQ(Q, Rn);
                sfb.arg3 = h.decodeVectorRegHWithQ(Q, Rm);
                return sfb;
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe403c00) {
                if (D) System.out.println("   trying FRECPS <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                sfb.opcode = "FRECPS";
                sfb.key = "opcode & 0xbfe0fc00 = 0xe403c00";
                sfb.arg1 = h.decodeVectorRegHWithQ(Q, Rd);
                sfb.arg2 = h.decodeVectorRegHWithQ(Q, Rn);
                sfb.arg3 = h.decodeVectorRegHWithQ(Q, Rm);
                return sfb;
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xec03c00) {
                if (D) System.out.println("   trying FRSQRTS <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.<T-h>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                sfb.opcode = "FRSQRTS";
                sfb.key = "opcode & 0xbfe0fc00 = 0xec03c00";
                sfb.arg1 = h.decodeVectorRegHWithQ(Q, Rd);
                sfb.arg2 = h.decodeVectorRegHWithQ(Q, Rn);
                sfb.arg3 = h.decodeVectorRegHWithQ(Q, Rm);
                return sfb;
            }
            // The single-register and three-register table forms have no pattern here, so such
            // encodings are marked unknown.
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe002000) {
                if (D) System.out.println("   trying TBL <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B },<Vm>.<T-b>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                    {
                    sfb.opcode = "TBL";
                    sfb.key = "opcode & 0xbfe0fc00 = 0xe002000";
                    sfb.arg1 = h.decodeVectorRegBWithQ(Q, Rd);
                    // The list starts at Rn and takes two consecutive registers; the wrap past V31
                    // is left to decodeTbx.
                    int numRegs = 2;
                    sfb.arg2 = h.decodeTbx(Rn, numRegs);
                    sfb.arg3 = h.decodeVectorRegBWithQ(Q, Rm);
                    return sfb;
                }
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe006000) {
                // This differs from the two-register TBL only in bits 14:13 of the pattern, so the
                // register count comes from the pattern and is not read from the opcode.
                if (D) System.out.println("   trying TBL <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B,<Vn+2>.16B,<Vn+3>.16B },<Vm>.<T-b>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);

                {
                    sfb.opcode = "TBL";
                    sfb.key = "opcode & 0xbfe0fc00 = 0xe006000";
                    sfb.arg1 = h.decodeVectorRegBWithQ(Q, Rd);
                    int numRegs = 4;
                    sfb.arg2 = h.decodeTbx(Rn, numRegs);
                    sfb.arg3 = h.decodeVectorRegBWithQ(Q, Rm);
                    return sfb;
                }
            }

            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe003000) {
                if (D) System.out.println("   trying TBX <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B },<Vm>.<T-b>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);

                // TBX uses the same list layout as TBL; only the opcode name and the pattern
                // differ.
                int numRegs = 2;
                {
                    sfb.opcode = "TBX";
                    sfb.key = "opcode & 0xbfe0fc00 = 0xe003000";
                    sfb.arg1 = h.decodeVectorRegBWithQ(Q, Rd);
                    sfb.arg2 = h.decodeTbx(Rn, numRegs);
                    sfb.arg3 = h.decodeVectorRegBWithQ(Q, Rm);
                    return sfb;
                }
            }
            if ((opcode32Bit & ~(0b01000000000111110000001111111111)) == 0xe007000) {
                if (D) System.out.println("   trying TBX <Vd>.<T-b>,{ <Vn>.16B,<Vn+1>.16B,<Vn+2>.16B,<Vn+3>.16B },<Vm>.<T-b>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);

                int numRegs = 4;
                {
                    sfb.opcode = "TBX";
                    sfb.key = "opcode & 0xbfe0fc00 = 0xe007000";
                    sfb.arg1 = h.decodeVectorRegBWithQ(Q, Rd);
                    sfb.arg2 = h.decodeTbx(Rn, numRegs);
                    sfb.arg3 = h.decodeVectorRegBWithQ(Q, Rm);
                    return sfb;
                }
            }
            // Permute:
            // 0 Q 001110 size 0 Rm 0 opcode 10 Rn Rd

            if ((opcode32Bit & ~(0b01000000110111110000001111111111)) == 0xe002800) {
                if (D) System.out.println("   trying TRN1 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int size = h.getPart(opcode32Bit, 22, 2);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                // The reserved spec is handed to decodeVectorReg_sizeQ together with size and Q.
                // It is the same for all four permute forms, and all three operands get it, so
                // every operand shows the same arrangement.
                String reservedSpec = "______r_";
                sfb.opcode = "TRN1";
                sfb.key = "opcode & 0xbf20fc00 = 0xe002800";
                sfb.arg1 = h.decodeVectorReg_sizeQ(size, Q, Rd, reservedSpec);
                sfb.arg2 = h.decodeVectorReg_sizeQ(size, Q, Rn, reservedSpec);
                sfb.arg3 = h.decodeVectorReg_sizeQ(size, Q, Rm, reservedSpec);
                return sfb;
            }
            if ((opcode32Bit & ~(0b01000000110111110000001111111111)) == 0xe006800) {
                if (D) System.out.println("   trying TRN2 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int size = h.getPart(opcode32Bit, 22, 2);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                String reservedSpec = "______r_";
                sfb.opcode = "TRN2";
                sfb.key = "opcode & 0xbf20fc00 = 0xe006800";
                sfb.arg1 = h.decodeVectorReg_sizeQ(size, Q, Rd, reservedSpec);
                sfb.arg2 = h.decodeVectorReg_sizeQ(size, Q, Rn, reservedSpec);
                sfb.arg3 = h.decodeVectorReg_sizeQ(size, Q, Rm, reservedSpec);
                return sfb;
            }

            if ((opcode32Bit & ~(0b01000000110111110000001111111111)) == 0xe003800) {
                if (D) System.out.println("   trying ZIP1 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int size = h.getPart(opcode32Bit, 22, 2);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                String reservedSpec = "______r_";
                {
                    sfb.opcode = "ZIP1";
                    sfb.key = "opcode & 0xbf20fc00 = 0xe003800";
                    sfb.arg1 = h.decodeVectorReg_sizeQ(size, Q, Rd, reservedSpec);
                    sfb.arg2 = h.decodeVectorReg_sizeQ(size, Q, Rn, reservedSpec);
                    sfb.arg3 = h.decodeVectorReg_sizeQ(size, Q, Rm, reservedSpec);
                    return sfb;
                }
            }
            if ((opcode32Bit & ~(0b01000000110111110000001111111111)) == 0xe007800) {
                if (D) System.out.println("   trying ZIP2 <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
                int Q = h.getPart(opcode32Bit, 30, 1);
                int size = h.getPart(opcode32Bit, 22, 2);
                int Rm = h.getPart(opcode32Bit, 16, 5);
                int Rn = h.getPart(opcode32Bit, 5, 5);
                int Rd = h.getPart(opcode32Bit, 0, 5);
                String reservedSpec = "______r_";
                {
                    sfb.opcode = "ZIP2";
                    sfb.key = "opcode & 0xbf20fc00 = 0xe007800";
                    sfb.arg1 = h.decodeVectorReg_sizeQ(size, Q, Rd, reservedSpec);
                    sfb.arg2 = h.decodeVectorReg_sizeQ(size, Q, Rn, reservedSpec);
                    sfb.arg3 = h.decodeVectorReg_sizeQ(size, Q, Rm, reservedSpec);
                    return sfb;
                }
            }
            // Logging only happens in verbose mode, while markAsUnknown always runs, so the caller
            // can tell an unmatched opcode from a decoded one either way.
            if (verbose) h.logUnknownOpcode(opcode32Bit);
            sfb.markAsUnknown(opcode32Bit);
        }
        return sfb;
    }
}
