package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private final ArmDisasmHelper helper;
    private boolean verbose;
    
    /** Leaf #22 */
    private AsmStatement searchInLeaf22(long pc, int opcode32Bit, AsmStatement stmt) {
        // Mask 0xbf3ffc00 leaves Q (bit 30), size (bits 23:22), Rn and Rd free. The fixed bits
        // must equal the constant for the instruction to be REV16.
        if((opcode32Bit & 0xbf3ffc00) == 0x0e201800) {
            if(verbose) System.out.println("   trying REV16 <Vd>.<T-siq7>,<Vn>.<T-siq7>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "REV16";
            // The key records the matched mask and value. The constant is written without its
            // leading zero, so 0x0e201800 appears as 0xe201800.
            stmt.key = "opcode & 0xbf3ffc00 = 0xe201800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "__rrrrrr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "__rrrrrr");
            return stmt;
        }
        // REV64 differs from REV16 only in bit 11 (0x0800 versus 0x1800). It also passes a
        // different pattern string to the register decoder.
        if((opcode32Bit & 0xbf3ffc00) == 0x0e200800) {
            if(verbose) System.out.println("   trying REV64 <Vd>.<T-siq1>,<Vn>.<T-siq1>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "REV64";
            stmt.key = "opcode & 0xbf3ffc00 = 0xe200800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            return stmt;
        }
        // AND <Vd>.<T>,<Vn>.<T>,<Vm>.<T>
        if((opcode32Bit & 0xbfe0fc00) == 0x0e201c00) {
            if(verbose) System.out.println("   trying AND <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "AND";
            stmt.key = "opcode & 0xbfe0fc00 = 0xe201c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }
        // BIC <Vd>.<T>,<Vn>.<T>,<Vm>.<T>
        if((opcode32Bit & 0xbfe0fc00) == 0x0e601c00) {
            if(verbose) System.out.println("   trying BIC <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "BIC";
            stmt.key = "opcode & 0xbfe0fc00 = 0xe601c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }
        // MOV <Vd>.<T>,<Vn>.<T> (ORR alias when Rn == Rm)
        if((opcode32Bit & 0xbfe0fc00) == 0x0ea01c00) {
            if(verbose) System.out.println("   trying MOV <Vd>.<T>,<Vn>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            // Bits 23:22 = 10 with Rn equal to Rm is printed as the two-operand MOV alias. This
            // test must stay ahead of the ORR block below, which accepts the same mask and value
            // and takes only the Rn != Rm case.
            if(Rn == Rm) {
                stmt.opcode = "MOV";
                stmt.key = "opcode & 0xbfe0fc00 = 0xea01c00";
                stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
                stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);            
                return stmt;
            }
        }
        // ORN <Vd>.<T>,<Vn>.<T>,<Vm>.<T>
        if((opcode32Bit & 0xbfe0fc00) == 0x0ee01c00) {
            if(verbose) System.out.println("   trying ORN <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            
            stmt.opcode = "ORN";
            stmt.key = "opcode & 0xbfe0fc00 = 0xee01c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }
        // ORR <Vd>.<T>,<Vn>.<T>,<Vm>.<T>
        if((opcode32Bit & 0xbfe0fc00) == 0x0ea01c00) {
            if(verbose) System.out.println("   trying ORR <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);
            if(Rn != Rm) {
                stmt.opcode = "ORR";
                stmt.key = "opcode & 0xbfe0fc00 = 0xea01c00";
                stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
                stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
                stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
                return stmt;
            }
        }
        // SADDL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>
        if((opcode32Bit & 0xbf20fc00) == 0x0e200000) {
            if(verbose) System.out.println("   trying SADDL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            // When Q is 1, the mnemonic takes the "2" suffix, for example SADDL2. The destination
            // arrangement comes from size alone via decodeVectorReg_size1, while the sources still
            // depend on Q.
            stmt.opcode = "SADDL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0xe200000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        // SADDW{2} <Vd>.<T-si1>,<Vn>.<T-si1>,<Vm>.<T-siq1>
        if((opcode32Bit & 0xbf20fc00) == 0x0e201000) {
            if(verbose) System.out.println("   trying SADDW{2} <Vd>.<T-si1>,<Vn>.<T-si1>,<Vm>.<T-siq1>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SADDW" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0xe201000";
            // For SADDW, the destination and the first source both use the size-only form. Only Rm
            // goes through the size-and-Q decoder.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        // SHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>
        if((opcode32Bit & 0xbf20fc00) == 0x0e200400) {
            if(verbose) System.out.println("   trying SHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SHADD";
            stmt.key = "opcode & 0xbf20fc00 = 0xe200400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
        // SQADD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>
        if((opcode32Bit & 0xbf20fc00) == 0x0e200c00) {
            if(verbose) System.out.println("   trying SQADD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQADD";
            stmt.key = "opcode & 0xbf20fc00 = 0xe200c00";
            // SQADD passes a different pattern string from SHADD and SRHADD. Keep it as written
            // when editing the neighbouring blocks.
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stmt;
        }
        // SRHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>
        if((opcode32Bit & 0xbf20fc00) == 0x0e201400) {
            if(verbose) System.out.println("   trying SRHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q     = helper.getPart(opcode32Bit, 30, 1);
            int size  = helper.getPart(opcode32Bit, 22, 2);
            int Rm    = helper.getPart(opcode32Bit, 16, 5);
            int Rn    = helper.getPart(opcode32Bit, 5, 5);
            int Rd    = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SRHADD";
            stmt.key = "opcode & 0xbf20fc00 = 0xe201400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }
                
        // This point is reached when no pattern matched, or when the ORR-encoded word was rejected
        // by both Rn/Rm tests. The unknown-opcode log is written only in verbose mode.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        // The same stmt object is returned in both the matched and unknown cases. Callers must
        // check the unknown marking instead of testing for null.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
