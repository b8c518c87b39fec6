package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tries each mask/value pair in turn and fills the given stmt from the first match, returning
     * the same object; an unmatched word leaves stmt marked unknown. The first match wins, so a
     * broader mask placed above a narrower one would hide it.
     */
    private AsmStatement searchInLeaf28(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask fixes every bit except Vd (bits 0-4) and Vn (bits 5-9), so only those two
        // fields vary. For example, 0x4E285800 | (3 << 5) | 1 gives Vd = 1 and Vn = 3.
        if ((opcode32Bit & 0xFFFFFC00)==0x4E285800) {
            if (verbose)
                System.out.println("   trying AESD <Vd>.16B,<Vn>.16B");
            int Vd_Vt = (opcode32Bit >> 0) & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "AESD";
            // The key string records the mask and value that matched, in lower case and without
            // leading zeros, so it should be kept in step with the test above it.
            stmt.key = "opcode & 0xfffffc00 = 0x4e285800";
            stmt.arg1 = helper.formatVectorRegister(Vd_Vt, "16B");
            stmt.arg2 = helper.formatVectorRegister(Vn, "16B");
            return stmt;
        }
        else if ((opcode32Bit & 0xBFFFFC00)==0x0EF8D800) {
            if (verbose)
                System.out.println("   trying FCMEQ <Vd>.<T-h>,<Vn>.<T-h>,#0.0");
            int Q = (opcode32Bit >> 30) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "FCMEQ";
            stmt.key = "opcode & 0xbffffc00 = 0xef8d800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Vd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Vn);
            stmt.arg3 = "#0.0";
            return stmt;
        }
        else if ((opcode32Bit & 0xBFFFFC00)==0x0EF9D800) {
            if (verbose)
                System.out.println("   trying FRECPE <Vd>.<T-h>,<Vn>.<T-h>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "FRECPE";
            stmt.key = "opcode & 0xbffffc00 = 0xef9d800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Vd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Vn);
            return stmt;
        }
        else if ((opcode32Bit & 0xBFFFFC00)==0x0E79D800) {
            if (verbose)
                System.out.println("   trying SCVTF <Vd>.<T-h>,<Vn>.<T-h>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "SCVTF";
            stmt.key = "opcode & 0xbffffc00 = 0xe79d800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Vd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Vn);
            return stmt;
        }

        else if ((opcode32Bit & 0xBFBFFC00)==0x0EA0D800) {
            if (verbose)
                System.out.println("   trying FCMEQ <Vd>.<T>,<Vn>.<T>,#0.0");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "FCMEQ";
            stmt.key = "opcode & 0xbfbffc00 = 0xea0d800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Vd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Vn);
            stmt.arg3 = "#0.0";
            return stmt;
        }
        else if ((opcode32Bit & 0xBFBFFC00)==0x0EA1D800) {
            if (verbose)
                System.out.println("   trying FRECPE <Vd>.<T>,<Vn>.<T>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "FRECPE";
            stmt.key = "opcode & 0xbfbffc00 = 0xea1d800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Vd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Vn);
            return stmt;
        }
        else if ((opcode32Bit & 0xBFBFFC00)==0x0E21D800) {
            if (verbose)
                System.out.println("   trying SCVTF <Vd>.<T>,<Vn>.<T>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "SCVTF";
            stmt.key = "opcode & 0xbfbffc00 = 0xe21d800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Vd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Vn);
            return stmt;
        }

        else if ((opcode32Bit & 0xBF3FFC00)==0x0E205800) {
            if (verbose)
                System.out.println("   trying CNT <Vd>.<T-siq7>,<Vn>.<T-siq7>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sizev = (opcode32Bit >> 22) & 0x3;
            int Vd = opcode32Bit & 0x1F;
            int Vn = (opcode32Bit >> 5) & 0x1F;

            stmt.opcode = "CNT";
            stmt.key = "opcode & 0xbf3ffc00 = 0xe205800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(sizev, Q, Vd, "__rrrrrr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(sizev, Q, Vn, "__rrrrrr");
            return stmt;
        }

        else if ((opcode32Bit & 0xBFA0FC00)==0x0E20D400) {
            if (verbose)
                System.out.println("   trying FADD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            // The register fields follow the same layout in every three-register branch: Rd in
            // bits 0-4, Rn in bits 5-9 and Rm in bits 16-20.
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "FADD";
            stmt.key = "opcode & 0xbfa0fc00 = 0xe20d400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        else if ((opcode32Bit & 0xBFA0FC00)==0x0E20DC00) {
            if (verbose)
                System.out.println("   trying FMULX <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "FMULX";
            stmt.key = "opcode & 0xbfa0fc00 = 0xe20dc00";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }
        else if ((opcode32Bit & 0xBFA0FC00)==0x0EA0D400) {
            if (verbose)
                System.out.println("   trying FSUB <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = (opcode32Bit >> 30) & 0x1;
            int sz = (opcode32Bit >> 22) & 0x1;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "FSUB";
            stmt.key = "opcode & 0xbfa0fc00 = 0xea0d400";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return stmt;
        }

        else if ((opcode32Bit & 0xBF20FC00)==0x0E205000) {
            if (verbose)
                System.out.println("   trying SABAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = ((opcode32Bit >> 30) & 0x1);
            int sizev = (opcode32Bit >> 22) & 0x3;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            // For the widening forms, Q = 1 appends "2" to the mnemonic, and the source operands
            // use the Q-dependent arrangement. The destination, however, is formatted from size
            // alone, through a separate helper.
            stmt.opcode = "SABAL" + (Q==0 ? "":"2");
            stmt.key = "opcode & 0xbf20fc00 = 0xe205000";
            stmt.arg1 = helper.decodeVectorReg_size1(sizev, Rd);
            // The pattern string passed with each operand differs between instructions and is
            // handed on unchanged to the helper.
            stmt.arg2 = helper.decodeVectorReg_sizeQ(sizev, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(sizev, Q, Rm, "______rr");
            return stmt;
        }
        else if ((opcode32Bit & 0xBF20FC00)==0x0E20D000) {
            if (verbose)
                System.out.println("   trying SQDMULL{2} <Vd>.<T-si3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
            int Q = ((opcode32Bit >> 30) & 0x1);
            int sizev = (opcode32Bit >> 22) & 0x3;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "SQDMULL" + (Q==0 ? "":"2");
            stmt.key = "opcode & 0xbf20fc00 = 0xe20d000";
            stmt.arg1 = helper.decodeVectorReg_size3(sizev, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(sizev, Q, Rn, "rr____rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(sizev, Q, Rm, "rr____rr");
            return stmt;
        }
        else if ((opcode32Bit & 0xBF20FC00)==0x0E205C00) {
            if (verbose)
                System.out.println("   trying SQRSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = ((opcode32Bit >> 30) & 0x1);
            int sizev = (opcode32Bit >> 22) & 0x3;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "SQRSHL";
            stmt.key = "opcode & 0xbf20fc00 = 0xe205c00";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(sizev, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(sizev, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(sizev, Q, Rm, "______r_");
            return stmt;
        }
        else if ((opcode32Bit & 0xBF20FC00)==0x0E205400) {
            if (verbose)
                System.out.println("   trying SRSHL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = ((opcode32Bit >> 30) & 0x1);
            int sizev = (opcode32Bit >> 22) & 0x3;
            int Rm = (opcode32Bit >> 16) & 0x1F;
            int Rn = (opcode32Bit >> 5) & 0x1F;
            int Rd = opcode32Bit & 0x1F;

            stmt.opcode = "SRSHL";
            stmt.key = "opcode & 0xbf20fc00 = 0xe205400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(sizev, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(sizev, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(sizev, Q, Rm, "______r_");
            return stmt;
        }
        else {
            if (verbose)
                helper.logUnknownOpcode(opcode32Bit);
            stmt.markAsUnknown(opcode32Bit);
            return stmt;
        }
    }
}
