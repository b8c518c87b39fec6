package obrilia.jarmo.arm64;

/**
 * ArmDisasmDecoder - decoder for ARM64 instructions.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Decodes the branch, exception-generation and return group by testing masks from the most
     * specific to the least; a word matching several entries takes the first one, so exact matches
     * must stay ahead of the masked forms that also cover them.
     */
    private AsmStatement searchInLeaf114(long pc, int opcode32Bit, AsmStatement stmt) {
        // A full mask of 0xffffffff means the entire 32-bit word must equal the constant exactly;
        // the int casts keep values with the top bit set comparable as signed ints.
        if ((opcode32Bit & (int)0xffffffff) == (int)0xd6bf03e0) {
            if (verbose) System.out.println("   trying DRPS");
            stmt.opcode = "DRPS";
            stmt.key = "opcode & 0xffffffff = 0xd6bf03e0";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd69f03e0) {
            if (verbose) System.out.println("   trying ERET");
            stmt.opcode = "ERET";
            stmt.key = "opcode & 0xffffffff = 0xd69f03e0";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd69f0bff) {
            if (verbose) System.out.println("   trying ERETAA");
            stmt.opcode = "ERETAA";
            stmt.key = "opcode & 0xffffffff = 0xd69f0bff";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd69f0fff) {
            if (verbose) System.out.println("   trying ERETAB");
            stmt.opcode = "ERETAB";
            stmt.key = "opcode & 0xffffffff = 0xd69f0fff";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd65f0bff) {
            if (verbose) System.out.println("   trying RETAA");
            stmt.opcode = "RETAA";
            stmt.key = "opcode & 0xffffffff = 0xd65f0bff";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd65f0fff) {
            if (verbose) System.out.println("   trying RETAB");
            stmt.opcode = "RETAB";
            stmt.key = "opcode & 0xffffffff = 0xd65f0fff";
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd63f0000) {
            if (verbose) System.out.println("   trying BLR <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BLR";
            stmt.key = "opcode & 0xfffffc1f = 0xd63f0000";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd63f081f) {
            if (verbose) System.out.println("   trying BLRAAZ <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BLRAAZ";
            stmt.key = "opcode & 0xfffffc1f = 0xd63f081f";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd63f0c1f) {
            if (verbose) System.out.println("   trying BLRABZ <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BLRABZ";
            stmt.key = "opcode & 0xfffffc1f = 0xd63f0c1f";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd61f0000) {
            if (verbose) System.out.println("   trying BR <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BR";
            stmt.key = "opcode & 0xfffffc1f = 0xd61f0000";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd61f081f) {
            if (verbose) System.out.println("   trying BRAAZ <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BRAAZ";
            stmt.key = "opcode & 0xfffffc1f = 0xd61f081f";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd61f0c1f) {
            if (verbose) System.out.println("   trying BRABZ <Xn>");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "BRABZ";
            stmt.key = "opcode & 0xfffffc1f = 0xd61f0c1f";
            stmt.arg1 = helper.getRegisterName("X", Rn, false, -1);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffffc1f) == (int)0xd65f0000) {
            if (verbose) System.out.println("   trying RET {<Xn>}");
            int Rn = helper.getPart(opcode32Bit, 5, 5);

            // extract arguments
            stmt.opcode = "RET";
            stmt.key = "opcode & 0xfffffc1f = 0xd65f0000";
            // For example, 0xd65f03c0 has Rn = 30, the default register.
            stmt.arg1 = helper.getRegisterName("X", Rn, false, 30);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4200000) {
            if (verbose) System.out.println("   trying BRK #<imm>");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "BRK";
            stmt.key = "opcode & 0xffe0001f = 0xd4200000";
            // The immediate is shown in hex; for example, 0xd4200020 gives imm16 = 1.
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4a00001) {
            if (verbose) System.out.println("   trying DCPS1 {#<imm>}");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "DCPS1";
            stmt.key = "opcode & 0xffe0001f = 0xd4a00001";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4a00002) {
            if (verbose) System.out.println("   trying DCPS2 {#<imm>}");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "DCPS2";
            stmt.key = "opcode & 0xffe0001f = 0xd4a00002";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4a00003) {
            if (verbose) System.out.println("   trying DCPS3 {#<imm>}");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "DCPS3";
            stmt.key = "opcode & 0xffe0001f = 0xd4a00003";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4400000) {
            if (verbose) System.out.println("   trying HLT #<imm>");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "HLT";
            stmt.key = "opcode & 0xffe0001f = 0xd4400000";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4000002) {
            if (verbose) System.out.println("   trying HVC #<imm>");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "HVC";
            stmt.key = "opcode & 0xffe0001f = 0xd4000002";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4000003) {
            if (verbose) System.out.println("   trying SMC #<imm>");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "SMC";
            stmt.key = "opcode & 0xffe0001f = 0xd4000003";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xffe0001f) == (int)0xd4000001) {
            if (verbose) System.out.println("   trying SVC #<imm>");
            int imm16 = helper.getPart(opcode32Bit, 5, 16);

            // extract arguments
            stmt.opcode = "SVC";
            stmt.key = "opcode & 0xffe0001f = 0xd4000001";
            stmt.arg1 = helper.formatHexImm(imm16);
            return stmt;
        } else if ((opcode32Bit & (int)0xff000010) == (int)0x54000000) {
            if (verbose) System.out.println("   trying B.<cond> <label>");
            int imm19 = helper.getPart(opcode32Bit, 5, 19);
            // The condition code is the low 4 bits; decodeBranchCondition turns it into the suffix
            // after "B.".
            int cond = helper.getPart(opcode32Bit, 0, 4);

            // extract arguments - PC-relative offset as 19 bits signed value, in words
            int imm19Signed = helper.asSigned(imm19, 19);
            stmt.opcode = "B." + helper.decodeBranchCondition(cond);
            stmt.key = "opcode & 0xff000010 = 0x54000000";
            stmt.arg1 = helper.decodePcRelativeLabel(pc, 4 * imm19Signed);
            return stmt;
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
            return stmt;
        }
    }

    /**
     * Decodes the hint and PSTATE group. Every named hint is an exact encoding inside the generic
     * HINT mask, so all of them must be tested before HINT or they would print as HINT #n.
     */
    private AsmStatement searchInLeaf115(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & (int)0xffffffff) == (int)0xd503219f) {
            if (verbose) System.out.println("   trying AUTIA1716");
            // These getPart results are discarded; with an exact match the fields are constant, so
            // the extracted values change nothing.
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIA1716";
            stmt.key = "opcode & 0xffffffff = 0xd503219f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50323bf) {
            if (verbose) System.out.println("   trying AUTIASP");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIASP";
            stmt.key = "opcode & 0xffffffff = 0xd50323bf";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503239f) {
            if (verbose) System.out.println("   trying AUTIAZ");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIAZ";
            stmt.key = "opcode & 0xffffffff = 0xd503239f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50321df) {
            if (verbose) System.out.println("   trying AUTIB1716");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIB1716";
            stmt.key = "opcode & 0xffffffff = 0xd50321df";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50323ff) {
            if (verbose) System.out.println("   trying AUTIBSP");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIBSP";
            stmt.key = "opcode & 0xffffffff = 0xd50323ff";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50323df) {
            if (verbose) System.out.println("   trying AUTIBZ");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "AUTIBZ";
            stmt.key = "opcode & 0xffffffff = 0xd50323df";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503221f) {
            if (verbose) System.out.println("   trying ESB");
            stmt.opcode = "ESB";
            stmt.key = "opcode & 0xffffffff = 0xd503221f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503201f) {
            if (verbose) System.out.println("   trying NOP");
            stmt.opcode = "NOP";
            stmt.key = "opcode & 0xffffffff = 0xd503201f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503211f) {
            if (verbose) System.out.println("   trying PACIA1716");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIA1716";
            stmt.key = "opcode & 0xffffffff = 0xd503211f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503233f) {
            if (verbose) System.out.println("   trying PACIASP");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIASP";
            stmt.key = "opcode & 0xffffffff = 0xd503233f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503231f) {
            if (verbose) System.out.println("   trying PACIAZ");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIAZ";
            stmt.key = "opcode & 0xffffffff = 0xd503231f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503215f) {
            if (verbose) System.out.println("   trying PACIB1716");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIB1716";
            stmt.key = "opcode & 0xffffffff = 0xd503215f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503237f) {
            if (verbose) System.out.println("   trying PACIBSP");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIBSP";
            stmt.key = "opcode & 0xffffffff = 0xd503237f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503235f) {
            if (verbose) System.out.println("   trying PACIBZ");
            helper.getPart(opcode32Bit, 8, 4);
            helper.getPart(opcode32Bit, 5, 3);
            stmt.opcode = "PACIBZ";
            stmt.key = "opcode & 0xffffffff = 0xd503235f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503223f) {
            // PSB takes a fixed operand; CSYNC is the only value this encoding carries.
            if (verbose) System.out.println("   trying PSB CSYNC");
            stmt.opcode = "PSB";
            stmt.key = "opcode & 0xffffffff = 0xd503223f";
            stmt.arg1 = "CSYNC";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503209f) {
            if (verbose) System.out.println("   trying SEV");
            stmt.opcode = "SEV";
            stmt.key = "opcode & 0xffffffff = 0xd503209f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50320bf) {
            if (verbose) System.out.println("   trying SEVL");
            stmt.opcode = "SEVL";
            stmt.key = "opcode & 0xffffffff = 0xd50320bf";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503205f) {
            if (verbose) System.out.println("   trying WFE");
            stmt.opcode = "WFE";
            stmt.key = "opcode & 0xffffffff = 0xd503205f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503207f) {
            if (verbose) System.out.println("   trying WFI");
            stmt.opcode = "WFI";
            stmt.key = "opcode & 0xffffffff = 0xd503207f";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd50320ff) {
            if (verbose) System.out.println("   trying XPACLRI");
            stmt.opcode = "XPACLRI";
            stmt.key = "opcode & 0xffffffff = 0xd50320ff";
            return stmt;
        } else if ((opcode32Bit & (int)0xffffffff) == (int)0xd503203f) {
            if (verbose) System.out.println("   trying YIELD");
            stmt.opcode = "YIELD";
            stmt.key = "opcode & 0xffffffff = 0xd503203f";
            return stmt;
        } else if ((opcode32Bit & (int)0xfffff01f) == (int)0xd503201f) {
            if (verbose) System.out.println("   trying HINT #<immh>");
            int CRm = helper.getPart(opcode32Bit, 8, 4);
            int op2 = helper.getPart(opcode32Bit, 5, 3);

            // extract arguments - hint number is CRm:op2
            stmt.opcode = "HINT";
            stmt.key = "opcode & 0xfffff01f = 0xd503201f";
            // The hint number is CRm:op2, with op2 in the low 3 bits. For example, CRm = 2 and op2
            // = 5 give (2 << 3) + 5 = 21.
            stmt.arg1 = helper.formatHexImm((CRm << 3) + op2);
            return stmt;
        } else if ((opcode32Bit & (int)0xfff8f01f) == (int)0xd500401f) {
            if (verbose) System.out.println("   trying MSR <pstatefield>,#<imm>");
            int op1 = helper.getPart(opcode32Bit, 16, 3);
            int CRm = helper.getPart(opcode32Bit, 8, 4);
            int op2 = helper.getPart(opcode32Bit, 5, 3);

            // extract arguments; an immediate of 15 is left out
            stmt.opcode = "MSR";
            stmt.key = "opcode & 0xfff8f01f = 0xd500401f";
            stmt.arg1 = helper.decodePstatefield(op1, op2);
            // When CRm is 15, arg2 is set to an empty string rather than left unset, so the
            // immediate is dropped from the output.
            stmt.arg2 = (CRm == 15) ? "" : helper.formatHexImm(CRm);
            return stmt;
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
            return stmt;
        }
    }

    /**
     * Decodes the barrier group; each test fixes everything except CRm in bits 8 to 11, and op2 in
     * bits 5 to 7 tells the instructions apart.
     */
    private AsmStatement searchInLeaf116(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & (int)0xfffff0ff) == (int)0xd503305f) {
            if (verbose) System.out.println("   trying CLREX {#<imm>}");
            int CRm = helper.getPart(opcode32Bit, 8, 4);

            // extract arguments; the default immediate 15 is left out
            stmt.opcode = "CLREX";
            stmt.key = "opcode & 0xfffff0ff = 0xd503305f";
            // The default immediate 15 is printed as an empty argument, so plain CLREX and CLREX
            // #15 look the same.
            stmt.arg1 = (CRm == 15) ? "" : helper.formatHexImm(CRm);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffff0ff) == (int)0xd50330bf) {
            if (verbose) System.out.println("   trying DMB <option>|#<imm>");
            int CRm = helper.getPart(opcode32Bit, 8, 4);

            // extract arguments
            stmt.opcode = "DMB";
            stmt.key = "opcode & 0xfffff0ff = 0xd50330bf";
            stmt.arg1 = helper.decodeDmbOption(CRm);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffff0ff) == (int)0xd503309f) {
            if (verbose) System.out.println("   trying DSB <option>|#<imm>");
            int CRm = helper.getPart(opcode32Bit, 8, 4);

            // extract arguments
            stmt.opcode = "DSB";
            stmt.key = "opcode & 0xfffff0ff = 0xd503309f";
            // DSB uses the same option decoder as DMB, so both share one table for CRm.
            stmt.arg1 = helper.decodeDmbOption(CRm);
            return stmt;
        } else if ((opcode32Bit & (int)0xfffff0ff) == (int)0xd50330df) {
            if (verbose) System.out.println("   trying ISB {<option>|#<imm>}");
            int CRm = helper.getPart(opcode32Bit, 8, 4);

            // extract arguments
            stmt.opcode = "ISB";
            stmt.key = "opcode & 0xfffff0ff = 0xd50330df";
            // ISB uses its own option decoder, separate from the one DMB and DSB share.
            stmt.arg1 = helper.decodeIsbOption(CRm);
            return stmt;
        } else {
            if (verbose) {
                helper.logUnknownOpcode(opcode32Bit);
            }
            stmt.markAsUnknown(opcode32Bit);
            return stmt;
        }
    }
}
