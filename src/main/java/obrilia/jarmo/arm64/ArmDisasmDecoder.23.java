package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;

    private final ArmDisasmHelper helper;

    // Tries several SIMD opcode patterns against a 32-bit instruction word and fills in the
    // AsmStatement for the first pattern that matches; otherwise marks it as unknown.
    private AsmStatement searchInLeaf24(long aPC, int opcode_32bit, AsmStatement stat) {
        // Each pattern is a mask/value pair: bits cleared in the mask are operand fields and are
        // ignored, so the Q bit (30) and register fields never affect which branch matches.
        // Patterns are tried in order and the first hit wins.
        if ((opcode_32bit & 0xBFFFFC00) == 0xE79A800) {
            if (verbose) System.out.println("   trying FCVTNS <Vd>.<T-h>,<Vn>.<T-h>");
            // Q is bit 30; it is left out of every mask here, so both the 64-bit and the 128-bit
            // vector forms reach the same branch and Q only selects the arrangement.
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "FCVTNS";
            // The key records the exact mask and value that matched, kept in step with the test
            // above so a decode can be traced back to its pattern.
            stat.key = "opcode & 0xbffffc00 = 0xe79a800";
            stat.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stat.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stat;
        } else if ((opcode_32bit & 0xBFFFFC00) == 0xEF9A800) {
            if (verbose) System.out.println("   trying FCVTPS <Vd>.<T-h>,<Vn>.<T-h>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "FCVTPS";
            stat.key = "opcode & 0xbffffc00 = 0xef9a800";
            stat.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stat.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stat;
        } else if ((opcode_32bit & 0xBFBFFC00) == 0xE21A800) {
            if (verbose) System.out.println("   trying FCVTNS <Vd>.<T>,<Vn>.<T>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            // sz is the single bit 22 and picks between two element sizes for the arrangement.
            int sz = helper.getPart(opcode_32bit, 22, 1);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "FCVTNS";
            stat.key = "opcode & 0xbfbffc00 = 0xe21a800";
            stat.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stat.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stat;
        } else if ((opcode_32bit & 0xBFBFFC00) == 0xEA1A800) {
            if (verbose) System.out.println("   trying FCVTPS <Vd>.<T>,<Vn>.<T>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int sz = helper.getPart(opcode_32bit, 22, 1);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "FCVTPS";
            stat.key = "opcode & 0xbfbffc00 = 0xea1a800";
            stat.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stat.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stat;
        } else if ((opcode_32bit & 0xBF3FFC00) == 0xE20A800) {
            if (verbose) System.out.println("   trying CMLT <Vd>.<T>,<Vn>.<T>,#0");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "CMLT";
            stat.key = "opcode & 0xbf3ffc00 = 0xe20a800";
            // The pattern string appears to give, per size and Q combination, which arrangements
            // are accepted; 'r' and '_' positions differ from branch to branch, so copy the string
            // together with its instruction.
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stat.arg3 = "#0";
            return stat;
        } else if ((opcode_32bit & 0xBF3FFC00) == 0xE202800) {
            if (verbose) System.out.println("   trying SADDLP <Vd>.<T-siq10>,<Vn>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SADDLP";
            stat.key = "opcode & 0xbf3ffc00 = 0xe202800";
            // The destination uses its own custom decoder instead of the shared size/Q one because
            // its arrangement does not follow the source's size directly.
            stat.arg1 = helper.decodeVectorReg_sizeQ_custom1(Rd, Q, size);
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            return stat;
        } else if ((opcode_32bit & 0xBF3FFC00) == 0xE30A800) {
            if (verbose) System.out.println("   trying SMAXV <V-si1><d>,<Vn>.<T-siq6>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SMAXV";
            stat.key = "opcode & 0xbf3ffc00 = 0xe30a800";
            // A scalar register is chosen by size: 0 gives B, 1 gives H, 2 gives S, and 3 passes
            // null because that size has no name.
            stat.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
            return stat;
        } else if ((opcode_32bit & 0xBF3FFC00) == 0xE31A800) {
            if (verbose) System.out.println("   trying SMINV <V-si1><d>,<Vn>.<T-siq6>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SMINV";
            stat.key = "opcode & 0xbf3ffc00 = 0xe31a800";
            stat.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
            return stat;
        } else if ((opcode_32bit & 0xBF3FFC00) == 0xE212800) {
            if (verbose) System.out.println("   trying XTN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            // Q=1 selects the upper-half form, which gets the suffix 2; for example Q=0 prints XTN
            // and Q=1 prints XTN2. The same rule applies to SMLSL and SSUBL below.
            stat.opcode = "XTN" + (Q == 0 ? "" : "2");
            stat.key = "opcode & 0xbf3ffc00 = 0xe212800";
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            // The source register is decoded from size alone, with no Q, because it is the
            // full-width operand that does not depend on the half selected.
            stat.arg2 = helper.decodeVectorReg_size1(size, Rn);
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE202400) {
            if (verbose) System.out.println("   trying SHSUB <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            // Rm is bits 16-20, the third register operand, found only in the three-register
            // patterns.
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SHSUB";
            stat.key = "opcode & 0xbf20fc00 = 0xe202400";
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE20A400) {
            if (verbose) System.out.println("   trying SMAXP <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SMAXP";
            stat.key = "opcode & 0xbf20fc00 = 0xe20a400";
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE20AC00) {
            if (verbose) System.out.println("   trying SMINP <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SMINP";
            stat.key = "opcode & 0xbf20fc00 = 0xe20ac00";
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE20A000) {
            if (verbose) System.out.println("   trying SMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SMLSL" + (Q == 0 ? "" : "2");
            stat.key = "opcode & 0xbf20fc00 = 0xe20a000";
            // The destination is the widened result, so it is decoded from size only, like the XTN
            // source, while the narrower sources use size and Q.
            stat.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE202C00) {
            if (verbose) System.out.println("   trying SQSUB <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SQSUB";
            stat.key = "opcode & 0xbf20fc00 = 0xe202c00";
            stat.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stat;
        } else if ((opcode_32bit & 0xBF20FC00) == 0xE202000) {
            if (verbose) System.out.println("   trying SSUBL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            int Q = helper.getPart(opcode_32bit, 30, 1);
            int size = helper.getPart(opcode_32bit, 22, 2);
            int Rm = helper.getPart(opcode_32bit, 16, 5);
            int Rn = helper.getPart(opcode_32bit, 5, 5);
            int Rd = helper.getPart(opcode_32bit, 0, 5);
            stat.opcode = "SSUBL" + (Q == 0 ? "" : "2");
            stat.key = "opcode & 0xbf20fc00 = 0xe202000";
            stat.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stat.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stat.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stat;
        }

        // This point is reached only when no pattern matched; the logging is diagnostic, and the
        // statement is still returned with markAsUnknown set.
        if (verbose) helper.logUnknownOpcode(opcode_32bit);
        stat.markAsUnknown(opcode_32bit);
        return stat;
    }
}
