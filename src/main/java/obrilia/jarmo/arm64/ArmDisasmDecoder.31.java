package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
    private boolean verbose;
    
    private final ArmDisasmHelper helper;

    /**
     * Tries each mask/value pair in order and fills the first match into stmt; a word matching
     * none is marked unknown. Order matters because several patterns overlap: a test that fixes
     * more bits must run before a looser test that would also accept the same word.
     */
    private AsmStatement searchInLeaf33(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask requires bits 19..22 to be zero. That same bit range is immh in the
        // shift-immediate forms further down, so an immh of zero always lands in this
        // modified-immediate group first.
        if ((opcode32Bit & 0xbff8fc00) == 0xf00f400) {//FMOV <Vd>.<T-s>,#<imm>
            if (verbose) System.out.println("   trying FMOV <Vd>.<T-s>,#<imm>");
        
            // Each getPart call takes (word, lowest bit, width). The eight single-bit fields a..h
            // are bits 18..16 and 9..5, which form the 8-bit immediate abc:defgh.
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xbff8fc00 = 0xf00f400";
        
            stmt.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeFmovConstant(immA, immB, immC, immD, immE, immF, immG, immH);
        
            return stmt;
        }
        // The same word also satisfies the looser FCVTZS test below (0xbf80fc00 == 0xf00fc00),
        // which leaves bits 19..22 unchecked. This branch has to stay ahead of FCVTZS, or a
        // zero-immh word would print as FCVTZS.
        if ((opcode32Bit & 0xbff8fc00) == 0xf00fc00) {//FMOV <Vd>.<T-h>,#<imm>
            if (verbose) System.out.println("   trying FMOV <Vd>.<T-h>,#<imm>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "FMOV";
            stmt.key = "opcode & 0xbff8fc00 = 0xf00fc00";
        
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeFmovConstant(immA, immB, immC, immD, immE, immF, immG, immH);
        
            return stmt;
        }
        // This overlaps the SCVTF test (0xbf80fc00 == 0xf00e400) for words with bits 19..22 clear,
        // so it must come before SCVTF.
        if ((opcode32Bit & 0xbff8fc00) == 0xf00e400) {//MOVI <Vd>.<T-b>,#<imm8>
            if (verbose) System.out.println("   trying MOVI <Vd>.<T-b>,#<imm8>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "MOVI";
            stmt.key = "opcode & 0xbff8fc00 = 0xf00e400";
        
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeMovi8Constant(immA, immB, immC, immD, immE, immF, immG, immH);
        
            return stmt;
        }
        // Mask 0xec00 leaves bit 12 free, so this branch accepts both cmode 1100 and cmode 1101.
        // decodeMslAmount receives the full cmode so it can tell the two shift amounts apart.
        if ((opcode32Bit & 0xbff8ec00) == 0xf00c400) {//MOVI <Vd>.<T-s>,#<imm8>,MSL #<amount>
            if (verbose) System.out.println("   trying MOVI <Vd>.<T-s>,#<imm8>,MSL #<amount>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int cmode = helper.getPart(opcode32Bit, 12, 4); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "MOVI";
            stmt.key = "opcode & 0xbff8ec00 = 0xf00c400";
        
            stmt.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeMovi8Constant(immA, immB, immC, immD, immE, immF, immG, immH);
        
            // MSL is emitted as a third operand, while the LSL variants below fold their shift
            // into arg2.
            stmt.arg3 = helper.decodeMslAmount(cmode);
        
            return stmt;
        }
        // Mask 0xdc00 fixes bits 15, 14, 12, 11 and 10 and leaves bit 13 free, so this accepts
        // cmode 10x0. ORR below accepts cmode 10xx, which includes these words. Keeping MOVI first
        // is what routes the even cmode values to MOVI, leaving ORR with only the odd ones.
        if ((opcode32Bit & 0xbff8dc00) == 0xf008400) {//MOVI <Vd>.<T-h>,#<imm8>{,LSL #<amount>}
            if (verbose) System.out.println("   trying MOVI <Vd>.<T-h>,#<imm8>{,LSL #<amount>}");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            // Bit 29 is included in the mask and must be zero here, yet op is still passed on so
            // decodeImm8WithLsl gets the same inputs as in the ORR case.
            final int op = helper.getPart(opcode32Bit, 29, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int cmode = helper.getPart(opcode32Bit, 12, 4); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "MOVI";
            stmt.key = "opcode & 0xbff8dc00 = 0xf008400";
        
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeImm8WithLsl(immA, immB, immC, immD, immE, immF, immG, immH, op, cmode);
        
            return stmt;
        }
        // SXTL and SSHLL share mask and value. SXTL is tried first and claims only immb == 0 with
        // exactly one bit set in immh. Any other word drops out of this branch and continues to
        // the following tests, where SSHLL takes it.
        if ((opcode32Bit & 0xbf87fc00) == 0xf00a400) {//SXTL{2} <Vd>.<T-cu1>,<Vn>.<T10>
            if (verbose) System.out.println("   trying SXTL{2} <Vd>.<T-cu1>,<Vn>.<T10>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            if (
                immb == 0 &&
                helper.bitCount(immh) == 1
                ) {
            
                // Q = 1 selects the "2" form, which uses the upper half of the source register.
                // The same suffix rule is used for every "{2}" mnemonic in this method.
                stmt.opcode = "SXTL" + (Q == 0 ? "" : "2");
                stmt.key = "opcode & 0xbf87fc00 = 0xf00a400";
            
                // Destination and source are both sized from immh: arg1 uses the wide element
                // size, and arg2 uses the narrow size together with Q.
                stmt.arg1 = helper.decodeVectorReg10(immh, Rd);
            
                stmt.arg2 = helper.decodeVectorReg11(immh, Q, Rn);
            
                return stmt;
            }
        }
        // Reached only for words the MOVI test above rejected, which in practice means cmode with
        // bit 12 set.
        if ((opcode32Bit & 0xbff8cc00) == 0xf008400) {//ORR <Vd>.<T-h>,#<imm8>{,LSL #<amount>}
            if (verbose) System.out.println("   trying ORR <Vd>.<T-h>,#<imm8>{,LSL #<amount>}");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int op = helper.getPart(opcode32Bit, 29, 1); 
            final int immA = helper.getPart(opcode32Bit, 18, 1); 
            final int immB = helper.getPart(opcode32Bit, 17, 1); 
            final int immC = helper.getPart(opcode32Bit, 16, 1); 
            final int cmode = helper.getPart(opcode32Bit, 12, 4); 
            final int immD = helper.getPart(opcode32Bit, 9, 1); 
            final int immE = helper.getPart(opcode32Bit, 8, 1); 
            final int immF = helper.getPart(opcode32Bit, 7, 1); 
            final int immG = helper.getPart(opcode32Bit, 6, 1); 
            final int immH = helper.getPart(opcode32Bit, 5, 1); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "ORR";
            stmt.key = "opcode & 0xbff8cc00 = 0xf008400";
        
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeImm8WithLsl(immA, immB, immC, immD, immE, immF, immG, immH, op, cmode);
        
            return stmt;
        }
        // Bits 19..22 are not masked, so an immh of zero would also match. Those words are already
        // taken by the FMOV branch above.
        if ((opcode32Bit & 0xbf80fc00) == 0xf00fc00) {//FCVTZS <Vd>.<T>,<Vn>.<T>,#<fbits2>
            if (verbose) System.out.println("   trying FCVTZS <Vd>.<T>,<Vn>.<T>,#<fbits2>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "FCVTZS";
            stmt.key = "opcode & 0xbf80fc00 = 0xf00fc00";
        
            stmt.arg1 = helper.decodeVectorReg9(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg9(immh, Q, Rn);
        
            // Both immh and immb are needed for fbits because the element size and the fraction
            // width share the combined immh:immb field.
            stmt.arg3 = helper.decodeFbits2(immh, immb);
        
            return stmt;
        }
        // Bits 22 and 23 must both be zero for the half-precision form. The general FMUL below
        // requires bit 23 set, so the two tests never match the same word. Bit 10 must be zero in
        // every by-element test, which separates them from the shift-immediate tests where bit 10
        // is one.
        if ((opcode32Bit & 0xbfc0f400) == 0xf009000) {//FMUL <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]
            if (verbose) System.out.println("   trying FMUL <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            // The value read from bit 22 is discarded.
            helper.getPart(opcode32Bit, 22, 1); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            // Rm is only four bits wide because bit 20 (M) is handed to the index decoder
            // separately. Depending on element size, M either extends the register number or
            // extends the index.
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "FMUL";
            stmt.key = "opcode & 0xbfc0f400 = 0xf009000";
        
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
        
            // The half-precision lane index is built from H:L:M, which gives lanes 0..7.
            stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
        
            return stmt;
        }
        // Differs from SHRN only in bit 11 (0x8c00 vs 0x8400). ORR's mask requires bit 11 to be
        // zero, so these words never reach ORR.
        if ((opcode32Bit & 0xbf80fc00) == 0xf008c00) {//RSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>
            if (verbose) System.out.println("   trying RSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "RSHRN" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf80fc00 = 0xf008c00";
        
            stmt.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg10(immh, Rn);
        
            // This is a right shift, so the amount is counted down from the element size.
            // decodeShift_constMinusImm derives it from immh:immb rather than printing the raw
            // field.
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf80fc00) == 0xf00e400) {//SCVTF <Vd>.<T>,<Vn>.<T>,#<fbits2>
            if (verbose) System.out.println("   trying SCVTF <Vd>.<T>,<Vn>.<T>,#<fbits2>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SCVTF";
            stmt.key = "opcode & 0xbf80fc00 = 0xf00e400";
        
            stmt.arg1 = helper.decodeVectorReg9(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg9(immh, Q, Rn);
        
            stmt.arg3 = helper.decodeFbits2(immh, immb);
        
            return stmt;
        }
        // Bit 23 must be set and bit 22 must be clear, so this does not collide with the FMUL
        // forms that share the 0xf00 opcode space.
        if ((opcode32Bit & 0xbfc0f400) == 0xf80e000) {//SDOT <Vd>.<T-s>,<Vn>.<T-b>,<Vm>.4B[<index>]
            if (verbose) System.out.println("   trying SDOT <Vd>.<T-s>,<Vn>.<T-b>,<Vm>.4B[<index>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            // The value read from bits 22..23 is discarded.
            helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SDOT";
            stmt.key = "opcode & 0xbfc0f400 = 0xf80e000";
        
            stmt.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
        
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
        
            // The index decoder receives its arguments in the order M, H, L, unlike the FMUL
            // half-precision call, which passes H, L, M.
            stmt.arg3 = helper.decodeVectorRegWithIndex11(Rm, M, H, L);
        
            return stmt;
        }
        // Shares its value with MOVI/ORR (0xf008400) but uses a looser mask. Words with immh == 0
        // have already been taken above, so only a nonzero immh reaches this branch.
        if ((opcode32Bit & 0xbf80fc00) == 0xf008400) {//SHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>
            if (verbose) System.out.println("   trying SHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SHRN" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf80fc00 = 0xf008400";
        
            stmt.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg10(immh, Rn);
        
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf80fc00) == 0xf009c00) {//SQRSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>
            if (verbose) System.out.println("   trying SQRSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SQRSHRN" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf80fc00 = 0xf009c00";
        
            stmt.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg10(immh, Rn);
        
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf80fc00) == 0xf009400) {//SQSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>
            if (verbose) System.out.println("   trying SQSHRN{2} <Vd>.<T10>,<Vn>.<T-cu1>,#<shift>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SQSHRN" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf80fc00 = 0xf009400";
        
            stmt.arg1 = helper.decodeVectorReg11(immh, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg10(immh, Rn);
        
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
        
            return stmt;
        }
        // Runs after SXTL so that the alias wins whenever its condition holds.
        if ((opcode32Bit & 0xbf80fc00) == 0xf00a400) {//SSHLL{2} <Vd>.<T-cu1>,<Vn>.<T10>,#<shift>
            if (verbose) System.out.println("   trying SSHLL{2} <Vd>.<T-cu1>,<Vn>.<T10>,#<shift-hb6>");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int immh = helper.getPart(opcode32Bit, 19, 4); 
            final int immb = helper.getPart(opcode32Bit, 16, 3); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            // the SXTL alias (immb == 0 and a single bit in immh) is handled above
            if (
                immb != 0 ||
                helper.bitCount(immh) != 1
                ) {
            
                stmt.opcode = "SSHLL" + (Q == 0 ? "" : "2");
                stmt.key = "opcode & 0xbf80fc00 = 0xf00a400";
            
                stmt.arg1 = helper.decodeVectorReg10(immh, Rd);
            
                stmt.arg2 = helper.decodeVectorReg11(immh, Q, Rn);
            
                // This is a left shift, so the amount is immh:immb minus the element size. That is
                // the reverse of the narrowing right shifts above.
                stmt.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, false);
            
                return stmt;
            }
        }
        // Bit 22 (sz) selects single or double precision, and it affects both the arrangement and
        // how H, L and M form the index.
        if ((opcode32Bit & 0xbf80f400) == 0xf809000) {//FMUL <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]
            if (verbose) System.out.println("   trying FMUL <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int sz = helper.getPart(opcode32Bit, 22, 1); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "FMUL";
            stmt.key = "opcode & 0xbf80f400 = 0xf809000";
        
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
        
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
        
            stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm, sz, H, L, M);
        
            return stmt;
        }
        // Mask 0xbf00 leaves both size bits free. The "______r_" pattern passed to the register
        // decoder appears to mark which size/Q combinations are reserved. SMULL and the saturating
        // forms pass different patterns.
        if ((opcode32Bit & 0xbf00f400) == 0xf008000) {//MUL <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si3>]
            if (verbose) System.out.println("   trying MUL <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si3>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int size = helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "MUL";
            stmt.key = "opcode & 0xbf00f400 = 0xf008000";
        
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        
            // With size 16 bits, the index is H:L:M and Rm is limited to V0..V15. With size 32
            // bits, the index is H:L and M becomes the top bit of Rm. That is why all five fields
            // go to the decoder.
            stmt.arg3 = helper.decodeVectorRegWithIndex7(Rm, size, H, L, M);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf00f400) == 0xf00a000) {//SMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
            if (verbose) System.out.println("   trying SMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int size = helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SMULL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf00a000";
        
            // A widening result has no Q dependence: its arrangement follows from size alone.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
        
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
        
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
        
            return stmt;
        }
        // Returns the high half of the doubled product, so the destination uses the same
        // arrangement as the source, unlike SQDMULL.
        if ((opcode32Bit & 0xbf00f400) == 0xf00c000) {//SQDMULH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]
            if (verbose) System.out.println("   trying SQDMULH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int size = helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SQDMULH";
            stmt.key = "opcode & 0xbf00f400 = 0xf00c000";
        
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf00f400) == 0xf00b000) {//SQDMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
            if (verbose) System.out.println("   trying SQDMULL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int size = helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SQDMULL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf00b000";
        
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
        
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
        
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
        
            return stmt;
        }
        if ((opcode32Bit & 0xbf00f400) == 0xf00d000) {//SQRDMULH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]
            if (verbose) System.out.println("   trying SQRDMULH <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-si2>]");
        
            final int Q = helper.getPart(opcode32Bit, 30, 1); 
            final int size = helper.getPart(opcode32Bit, 22, 2); 
            final int L = helper.getPart(opcode32Bit, 21, 1); 
            final int M = helper.getPart(opcode32Bit, 20, 1); 
            final int Rm = helper.getPart(opcode32Bit, 16, 4); 
            final int H = helper.getPart(opcode32Bit, 11, 1); 
            final int Rn = helper.getPart(opcode32Bit, 5, 5); 
            final int Rd = helper.getPart(opcode32Bit, 0, 5); 
        
            stmt.opcode = "SQRDMULH";
            stmt.key = "opcode & 0xbf00f400 = 0xf00d000";
        
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
        
            return stmt;
        }
        // This point is reached when no pattern matched, or when a matching pattern's inner guard
        // rejected the word. The same stmt is returned so the caller can still see its opcode
        // field.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
