package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Decodes one 32-bit word into stmt by trying fixed mask/value pairs in order; pc is not read
     * here. Any word matching none of them leaves stmt marked unknown, so the method always
     * returns the same stmt object it was given.
     */
    private AsmStatement searchInLeaf38(long pc, int opcode32Bit, AsmStatement stmt) {
        // Each test masks away only the operand fields and compares the fixed bits; bit 30 (Q) is
        // masked out everywhere, so one branch covers both the 64-bit and 128-bit forms. The first
        // branch whose pattern matches wins, so a new pattern that overlaps an existing one must
        // be placed according to which instruction should take precedence.
        if ((opcode32Bit & 0xBF3FFC00) == 0x2E213800) {
            if (verbose) System.out.println("   trying SHLL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,#<shift>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            // Q selects the upper-half form, so Q=1 appends "2" to the mnemonic and the source
            // register is read from its high half.
            stmt.opcode = "SHLL" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e213800";
            // The destination elements are one size step wider than the source elements, which is
            // why Rd goes through decodeVectorReg_size1 while Rn uses the size/Q form.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            // The shift amount is not an encoded field here; it is derived from size alone.
            stmt.arg3 = helper.decodeShift2(size);
            return stmt;
        }

        // This pattern differs from the SHLL one only in bits 16 to 20, so both can sit in the
        // same leaf without either one hiding the other.
        if ((opcode32Bit & 0xBF3FFC00) == 0x2E303800) {
            if (verbose) System.out.println("   trying UADDLV <V-si5><d>,<Vn>.<T-siq6>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "UADDLV";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e303800";
            // The scalar destination register's letter comes from size: H, S or D for size 0, 1 or
            // 2. The null in the fourth position leaves size 3 without a letter.
            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "H", "S", "D", null);
            // The pattern string is read against the size/Q arrangement; its underscores appear to
            // mark the combinations that yield no valid arrangement for this instruction.
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
            return stmt;
        }

        if ((opcode32Bit & 0xBF3FFC00) == 0x2E203800) {
            if (verbose) System.out.println("   trying USQADD <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "USQADD";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e203800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            return stmt;
        }

        // BIF, BIT, BSL and EOR share one mask and differ only in bits 22 and 23. For example,
        // 0x2EE01C00 has both bits set, 0x2EA01C00 only bit 23, 0x2E601C00 only bit 22 and
        // 0x2E201C00 neither. Those bits are opcode bits rather than a size field, so the operands
        // are always byte vectors and only Q is passed on.
        if ((opcode32Bit & 0xBFE0FC00) == 0x2EE01C00) {
            if (verbose) System.out.println("   trying BIF <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "BIF";
            stmt.key = "opcode & 0xbfe0fc00 = 0x2ee01c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }

        if ((opcode32Bit & 0xBFE0FC00) == 0x2EA01C00) {
            if (verbose) System.out.println("   trying BIT <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "BIT";
            stmt.key = "opcode & 0xbfe0fc00 = 0x2ea01c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }

        if ((opcode32Bit & 0xBFE0FC00) == 0x2E601C00) {
            if (verbose) System.out.println("   trying BSL <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "BSL";
            stmt.key = "opcode & 0xbfe0fc00 = 0x2e601c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }

        if ((opcode32Bit & 0xBFE0FC00) == 0x2E201C00) {
            if (verbose) System.out.println("   trying EOR <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "EOR";
            stmt.key = "opcode & 0xbfe0fc00 = 0x2e201c00";
            stmt.arg1 = helper.decodeVectorRegBWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegBWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegBWithQ(Q, Rm);
            return stmt;
        }

        // This mask leaves bits 16 to 20 (Rm) and bits 22 and 23 (size) free. The pattern has bit
        // 21 set, while the earlier SHLL, UADDLV and USQADD patterns have bit 21 set as well but
        // fix bits 16 to 20, so the earlier, more specific tests must remain ahead of this group.
        if ((opcode32Bit & 0xBF20FC00) == 0x2E203400) {
            if (verbose) System.out.println("   trying CMHI <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "CMHI";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e203400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E203C00) {
            if (verbose) System.out.println("   trying CMHS <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "CMHS";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e203c00";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E201000) {
            if (verbose) System.out.println("   trying UADDW{2} <Vd>.<T-si1>,<Vn>.<T-si1>,<Vm>.<T-siq1>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "UADDW" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0x2e201000";
            // For the wide forms, Rd and Rn are read at the widened element size and only Rm at
            // the narrow size/Q arrangement; Q=1 selects the "2" form that takes Rm's upper half.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E201400) {
            if (verbose) System.out.println("   trying URHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "URHADD";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e201400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E203000) {
            if (verbose) System.out.println("   trying USUBW{2} <Vd>.<T-si1>,<Vn>.<T-si1>,<Vm>.<T-siq1>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "USUBW" + (Q == 0 ? "" : "2");
            stmt.key = "opcode & 0xbf20fc00 = 0x2e203000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }

        // Reached only when no pattern above matched; the word is logged only in verbose mode, but
        // it is always marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * This leaf uses the same first-match rule as searchInLeaf38, and pc is likewise unused.
     */
    private AsmStatement searchInLeaf39(long pc, int opcode32Bit, AsmStatement stmt) {
        // The half-precision forms are tested before the single/double forms that share the same
        // mnemonics. Their masks fix bit 22 and bits 16 to 21, which the wider forms leave partly
        // free, so these tests must stay first.
        if ((opcode32Bit & 0xBFFFFC00) == 0x2E79B800) {
            if (verbose) System.out.println("   trying FCVTMU <Vd>.<T-h>,<Vn>.<T-h>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTMU";
            stmt.key = "opcode & 0xbffffc00 = 0x2e79b800";
            // Half-precision elements carry no size field, so only Q picks between the 4-lane and
            // 8-lane arrangements.
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFFFC00) == 0x2EF9B800) {
            if (verbose) System.out.println("   trying FCVTZU <Vd>.<T-h>,<Vn>.<T-h>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTZU";
            stmt.key = "opcode & 0xbffffc00 = 0x2ef9b800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFFFC00) == 0x2EF99800) {
            if (verbose) System.out.println("   trying FRINTI <Vd>.<T-h>,<Vn>.<T-h>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FRINTI";
            stmt.key = "opcode & 0xbffffc00 = 0x2ef99800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFFFC00) == 0x2E799800) {
            if (verbose) System.out.println("   trying FRINTX <Vd>.<T-h>,<Vn>.<T-h>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FRINTX";
            stmt.key = "opcode & 0xbffffc00 = 0x2e799800";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return stmt;
        }

        // Bit 22 is left free here as the sz bit, and decodeVectorReg6 uses sz together with Q to
        // choose the single or double arrangement.
        if ((opcode32Bit & 0xBFBFFC00) == 0x2E21B800) {
            if (verbose) System.out.println("   trying FCVTMU <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTMU";
            stmt.key = "opcode & 0xbfbffc00 = 0x2e21b800";
            // Rd and Rn share the same sz and Q, so source and destination always have the same
            // arrangement.
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFBFFC00) == 0x2EA1B800) {
            if (verbose) System.out.println("   trying FCVTZU <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTZU";
            stmt.key = "opcode & 0xbfbffc00 = 0x2ea1b800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFBFFC00) == 0x2EA19800) {
            if (verbose) System.out.println("   trying FRINTI <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FRINTI";
            stmt.key = "opcode & 0xbfbffc00 = 0x2ea19800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }

        if ((opcode32Bit & 0xBFBFFC00) == 0x2E219800) {
            if (verbose) System.out.println("   trying FRINTX <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FRINTX";
            stmt.key = "opcode & 0xbfbffc00 = 0x2e219800";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return stmt;
        }

        // CMLE compares against zero and has no Rm field, so its third operand is the fixed text
        // "#0".
        if ((opcode32Bit & 0xBF3FFC00) == 0x2E209800) {
            if (verbose) System.out.println("   trying CMLE <Vd>.<T>,<Vn>.<T>,#0");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "CMLE";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e209800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            stmt.arg3 = "#0";
            return stmt;
        }

        if ((opcode32Bit & 0xBF3FFC00) == 0x2E20B800) {
            if (verbose) System.out.println("   trying NEG <Vd>.<T>,<Vn>.<T>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "NEG";
            stmt.key = "opcode & 0xbf3ffc00 = 0x2e20b800";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E209400) {
            if (verbose) System.out.println("   trying MLS <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "MLS";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e209400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E209C00) {
            if (verbose) System.out.println("   trying PMUL <Vd>.<T-siq7>,<Vn>.<T-siq7>,<Vm>.<T-siq7>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "PMUL";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e209c00";
            // The pattern strings are position-sensitive per size/Q combination and vary by
            // instruction. For example, PMUL's "__rrrrrr" and SQRDMULH's "rr____rr" mark different
            // arrangements as unusable, so copying another branch's pattern would accept or reject
            // the wrong element sizes.
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "__rrrrrr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "__rrrrrr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "__rrrrrr");
            return stmt;
        }

        if ((opcode32Bit & 0xBF20FC00) == 0x2E20B400) {
            if (verbose) System.out.println("   trying SQRDMULH <Vd>.<T-siq3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQRDMULH";
            stmt.key = "opcode & 0xbf20fc00 = 0x2e20b400";
            stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____rr");
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____rr");
            stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____rr");
            return stmt;
        }

        // This is the same fallback as in searchInLeaf38: stmt is returned marked unknown rather
        // than as null.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
