package obrilia.jarmo.arm64;

// Decoder steps that match 32-bit ARM64 floating-point and fixed-point conversion encodings and fill
// an AsmStatement with the mnemonic and operands when a pattern matches.
public class ArmDisasmDecoder {
    /**
     * Debugging messages flag.
     * Messages are printed to sysout.
     */
    private boolean verbose;
    /**
     * A helper class with various tools.
     */
    private final ArmDisasmHelper helper;

    // =============================================================================================
    // --- Leaf block switches
    // =============================================================================================

    // ---------------------------------------------------------------------------------------------
    // leaf block
    // ---------------------------------------------------------------------------------------------

    private AsmStatement searchInLeaf93(long virtualAddress, int opcode32Bit, AsmStatement statement) {
        // The mask leaves bits 0-9 free: Rn in bits 5-9 and Rd in bits 0-4. Every other bit must
        // equal the pattern exactly. The 2-register patterns in this method differ only in bits
        // 15-20, so at most one branch matches.
        if ((opcode32Bit & 0xfffffc00) == 0x1e60c000) { /* 0x1e60c000 00011110 01100000 11000000 00000000 */
            if (verbose) System.out.println("   trying FABS <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FABS";
            // The key records the mask and value that produced the match, in the same text form as
            // the test above. It should be kept in sync with the condition if the pattern changes.
            statement.key = "opcode & 0xfffffc00 = 0x1e60c000";
            // The destination comes first and the source second, following the assembler order
            // shown in the trace message.
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e63c000) { /* 0x1e63c000 00011110 01100011 11000000 00000000 */
            if (verbose) System.out.println("   trying FCVT <Hd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FCVT";
            statement.key = "opcode & 0xfffffc00 = 0x1e63c000";
            statement.arg1 = helper.getRegisterName("H", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e624000) { /* 0x1e624000 00011110 01100010 01000000 00000000 */
            if (verbose) System.out.println("   trying FCVT <Sd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FCVT";
            statement.key = "opcode & 0xfffffc00 = 0x1e624000";
            statement.arg1 = helper.getRegisterName("S", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e604000) { /* 0x1e604000 00011110 01100000 01000000 00000000 */
            // The register-to-register FMOV shares its top bits with FABS and FNEG. Only bits
            // 15-16 tell the three apart.
            if (verbose) System.out.println("   trying FMOV <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMOV";
            statement.key = "opcode & 0xfffffc00 = 0x1e604000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e614000) { /* 0x1e614000 00011110 01100001 01000000 00000000 */
            if (verbose) System.out.println("   trying FNEG <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FNEG";
            statement.key = "opcode & 0xfffffc00 = 0x1e614000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e664000) { /* 0x1e664000 00011110 01100110 01000000 00000000 */
            // The FRINT variants (A, I, M, N, P, X, Z) are told apart only by bits 15-17. All
            // other fields are laid out the same way.
            if (verbose) System.out.println("   trying FRINTA <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTA";
            statement.key = "opcode & 0xfffffc00 = 0x1e664000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e67c000) { /* 0x1e67c000 00011110 01100111 11000000 00000000 */
            if (verbose) System.out.println("   trying FRINTI <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTI";
            statement.key = "opcode & 0xfffffc00 = 0x1e67c000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e654000) { /* 0x1e654000 00011110 01100101 01000000 00000000 */
            if (verbose) System.out.println("   trying FRINTM <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTM";
            statement.key = "opcode & 0xfffffc00 = 0x1e654000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e644000) { /* 0x1e644000 00011110 01100100 01000000 00000000 */
            if (verbose) System.out.println("   trying FRINTN <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTN";
            statement.key = "opcode & 0xfffffc00 = 0x1e644000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e64c000) { /* 0x1e64c000 00011110 01100100 11000000 00000000 */
            if (verbose) System.out.println("   trying FRINTP <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTP";
            statement.key = "opcode & 0xfffffc00 = 0x1e64c000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e674000) { /* 0x1e674000 00011110 01100111 01000000 00000000 */
            if (verbose) System.out.println("   trying FRINTX <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTX";
            statement.key = "opcode & 0xfffffc00 = 0x1e674000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e65c000) { /* 0x1e65c000 00011110 01100101 11000000 00000000 */
            if (verbose) System.out.println("   trying FRINTZ <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FRINTZ";
            statement.key = "opcode & 0xfffffc00 = 0x1e65c000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xfffffc00) == 0x1e61c000) { /* 0x1e61c000 00011110 01100001 11000000 00000000 */
            if (verbose) System.out.println("   trying FSQRT <Dd>,<Dn>");
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FSQRT";
            statement.key = "opcode & 0xfffffc00 = 0x1e61c000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            return statement;
        }
        // Logging an unknown opcode happens only in verbose mode. Marking the statement as unknown
        // happens either way.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }

    private AsmStatement searchInLeaf94(long virtualAddress, int opcode32Bit, AsmStatement statement) {
        // The mask frees bits 13-20 for the 8-bit immediate and bits 0-4 for Rd. Bits 5-12 must
        // equal the pattern, so they must all be zero.
        if ((opcode32Bit & 0xffe01fe0) == 0x1e601000) { /* 0x1e601000 00011110 01100000 00010000 00000000 */
            if (verbose) System.out.println("   trying FMOV <Dd>,#<imm>");
            // imm8 is passed as a raw 8-bit value from 0 to 255. Turning it into a printable
            // constant is left to decodeFmovConstant.
            int imm8 = helper.getPart(opcode32Bit, 13, 8);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMOV";
            statement.key = "opcode & 0xffe01fe0 = 0x1e601000";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            // The second operand is a decoded constant, not a register, so the operand stays a
            // string built by the helper.
            statement.arg2 = helper.decodeFmovConstant(imm8);
            return statement;
        }
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }

    private AsmStatement searchInLeaf95(long virtualAddress, int opcode32Bit, AsmStatement statement) {
        // The mask leaves Rm (bits 16-20), cond (bits 12-15), Rn (bits 5-9) and nzcv (bits 0-3)
        // free, but keeps bit 4 fixed. Bit 4 is 0 for FCCMP and 1 for FCCMPE, so exactly one of
        // the two branches can match a given word.
        if ((opcode32Bit & 0xffe00c10) == 0x1e600400) { /* 0x1e600400 00011110 01100000 00000100 00000000 */
            if (verbose) System.out.println("   trying FCCMP <Dn>,<Dm>,#<nzcv>,<cond>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* condition */
            int cond = helper.getPart(opcode32Bit, 12, 4);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* immediate */
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            /* build the instruction */
            statement.opcode = "FCCMP";
            statement.key = "opcode & 0xffe00c10 = 0x1e600400";
            statement.arg1 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rm, false, -1);
            // The nzcv immediate is the 4-bit flag value the compare writes when cond fails. It is
            // shown as a hex immediate, so 0b1010 becomes 0xa.
            statement.arg3 = helper.formatHexImm(nzcv);
            statement.arg4 = helper.decodeBranchCondition(cond);
            return statement;
        } else if ((opcode32Bit & 0xffe00c10) == 0x1e600410) { /* 0x1e600410 00011110 01100000 00000100 00010000 */
            if (verbose) System.out.println("   trying FCCMPE <Dn>,<Dm>,#<nzcv>,<cond>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* condition */
            int cond = helper.getPart(opcode32Bit, 12, 4);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* immediate */
            int nzcv = helper.getPart(opcode32Bit, 0, 4);
            /* build the instruction */
            statement.opcode = "FCCMPE";
            statement.key = "opcode & 0xffe00c10 = 0x1e600410";
            statement.arg1 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rm, false, -1);
            statement.arg3 = helper.formatHexImm(nzcv);
            statement.arg4 = helper.decodeBranchCondition(cond);
            return statement;
        }
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }

    private AsmStatement searchInLeaf96(long virtualAddress, int opcode32Bit, AsmStatement statement) {
        // The mask frees Rm (bits 16-20), Rn (bits 5-9) and Rd (bits 0-4). The operation is
        // selected by bits 12-15, with bits 10-11 fixed at 10.
        if ((opcode32Bit & 0xffe0fc00) == 0x1e602800) { /* 0x1e602800 00011110 01100000 00101000 00000000 */
            if (verbose) System.out.println("   trying FADD <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FADD";
            statement.key = "opcode & 0xffe0fc00 = 0x1e602800";
            // The operands are listed as Rd, Rn, Rm, while the fields are read in the order Rm,
            // Rn, Rd. Only the assignment order sets what is printed.
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e601800) { /* 0x1e601800 00011110 01100000 00011000 00000000 */
            if (verbose) System.out.println("   trying FDIV <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FDIV";
            statement.key = "opcode & 0xffe0fc00 = 0x1e601800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e604800) { /* 0x1e604800 00011110 01100000 01001000 00000000 */
            if (verbose) System.out.println("   trying FMAX <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMAX";
            statement.key = "opcode & 0xffe0fc00 = 0x1e604800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e606800) { /* 0x1e606800 00011110 01100000 01101000 00000000 */
            // FMAXNM and FMAX differ only in bit 13 (0x6800 versus 0x4800). FMINNM and FMIN follow
            // the same split.
            if (verbose) System.out.println("   trying FMAXNM <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMAXNM";
            statement.key = "opcode & 0xffe0fc00 = 0x1e606800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e605800) { /* 0x1e605800 00011110 01100000 01011000 00000000 */
            if (verbose) System.out.println("   trying FMIN <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMIN";
            statement.key = "opcode & 0xffe0fc00 = 0x1e605800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e607800) { /* 0x1e607800 00011110 01100000 01111000 00000000 */
            if (verbose) System.out.println("   trying FMINNM <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMINNM";
            statement.key = "opcode & 0xffe0fc00 = 0x1e607800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e600800) { /* 0x1e600800 00011110 01100000 00001000 00000000 */
            if (verbose) System.out.println("   trying FMUL <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FMUL";
            statement.key = "opcode & 0xffe0fc00 = 0x1e600800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e608800) { /* 0x1e608800 00011110 01100000 10001000 00000000 */
            // FNMUL differs from FMUL only in bit 15 (0x8800 versus 0x0800).
            if (verbose) System.out.println("   trying FNMUL <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FNMUL";
            statement.key = "opcode & 0xffe0fc00 = 0x1e608800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe0fc00) == 0x1e603800) { /* 0x1e603800 00011110 01100000 00111000 00000000 */
            if (verbose) System.out.println("   trying FSUB <Dd>,<Dn>,<Dm>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FSUB";
            statement.key = "opcode & 0xffe0fc00 = 0x1e603800";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            return statement;
        } else if ((opcode32Bit & 0xffe00c00) == 0x1e600c00) { /* 0x1e600c00 00011110 01100000 00001100 00000000 */
            if (verbose) System.out.println("   trying FCSEL <Dd>,<Dn>,<Dm>,<cond>");
            /* register */
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            /* condition */
            int cond = helper.getPart(opcode32Bit, 12, 4);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            statement.opcode = "FCSEL";
            statement.key = "opcode & 0xffe00c00 = 0x1e600c00";
            statement.arg1 = helper.getRegisterName("D", Rd, false, -1);
            statement.arg2 = helper.getRegisterName("D", Rn, false, -1);
            statement.arg3 = helper.getRegisterName("D", Rm, false, -1);
            // The condition goes last, after the three registers, so it follows the same operand
            // order as the FCCMP forms.
            statement.arg4 = helper.decodeBranchCondition(cond);
            return statement;
        }
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }

    private AsmStatement searchInLeaf97(long virtualAddress, int opcode32Bit, AsmStatement statement) {
        // The mask fixes the top 16 bits, including bit 31. Bits 10-15 hold the scale, and bits
        // 0-9 hold Rn and Rd.
        if ((opcode32Bit & 0xffff0000) == 0x1ed80000) { /* 0x1ed80000 00011110 11011000 00000000 00000000 */
            if (verbose) System.out.println("   trying FCVTZS <Wd>,<Hn>,#<fbits>");
            // The scale is six bits wide, from 0 to 63. It is turned into the fbits operand only
            // after the width check below passes.
            int scale = helper.getPart(opcode32Bit, 10, 6);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            int sf = helper.getPart(opcode32Bit, 31, 1);
            // a scale below 32 is only allowed with a 64-bit register
            if (sf == 1 || (scale >> 5) > 0) {
                // Reaching this line needs sf set or scale bit 5 set. Because the mask already
                // pins bit 31 to 0, sf is 0 here and only scale counts. For example, 0x1ed80000
                // with scale 40 passes, while scale 31 falls through to markAsUnknown.
                statement.opcode = "FCVTZS";
                statement.key = "opcode & 0xffff0000 = 0x1ed80000";
                statement.arg1 = helper.getRegisterName("W", Rd, false, -1);
                statement.arg2 = helper.getRegisterName("H", Rn, false, -1);
                // The fbits operand is derived from the raw 6-bit scale, never from the register
                // width.
                statement.arg3 = helper.decodeFbitsFromScale(scale);
                return statement;
            }
        } else if ((opcode32Bit & 0xffff0000) == 0x1ed90000) { /* 0x1ed90000 00011110 11011001 00000000 00000000 */
            // This is the unsigned counterpart of the pattern above. Its encoding differs only in
            // bit 16 (0x1ed9 versus 0x1ed8), and the same scale rule applies.
            if (verbose) System.out.println("   trying FCVTZU <Wd>,<Hn>,#<fbits>");
            int scale = helper.getPart(opcode32Bit, 10, 6);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            int sf = helper.getPart(opcode32Bit, 31, 1);
            // a scale below 32 is only allowed with a 64-bit register
            if (sf == 1 || (scale >> 5) > 0) {
                statement.opcode = "FCVTZU";
                statement.key = "opcode & 0xffff0000 = 0x1ed90000";
                statement.arg1 = helper.getRegisterName("W", Rd, false, -1);
                statement.arg2 = helper.getRegisterName("H", Rn, false, -1);
                statement.arg3 = helper.decodeFbitsFromScale(scale);
                return statement;
            }
        } else if ((opcode32Bit & 0xffff0000) == 0x1ec20000) { /* 0x1ec20000 00011110 11000010 00000000 00000000 */
            // The direction is reversed here: the destination is the H register and the W register
            // is the source. The scale rule is the same.
            if (verbose) System.out.println("   trying SCVTF <Hd>,<Wn>,#<fbits>");
            int scale = helper.getPart(opcode32Bit, 10, 6);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            int sf = helper.getPart(opcode32Bit, 31, 1);
            // a scale below 32 is only allowed with a 64-bit register
            if (sf == 1 || (scale >> 5) > 0) {
                statement.opcode = "SCVTF";
                statement.key = "opcode & 0xffff0000 = 0x1ec20000";
                statement.arg1 = helper.getRegisterName("H", Rd, false, -1);
                statement.arg2 = helper.getRegisterName("W", Rn, false, -1);
                statement.arg3 = helper.decodeFbitsFromScale(scale);
                return statement;
            }
        } else if ((opcode32Bit & 0xffff0000) == 0x1ec30000) { /* 0x1ec30000 00011110 11000011 00000000 00000000 */
            // This is the unsigned form of SCVTF. It differs only in bit 16 (0x1ec3 versus
            // 0x1ec2).
            if (verbose) System.out.println("   trying UCVTF <Hd>,<Wn>,#<fbits>");
            int scale = helper.getPart(opcode32Bit, 10, 6);
            /* register */
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            /* register */
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            /* build the instruction */
            int sf = helper.getPart(opcode32Bit, 31, 1);
            // a scale below 32 is only allowed with a 64-bit register
            if (sf == 1 || (scale >> 5) > 0) {
                statement.opcode = "UCVTF";
                statement.key = "opcode & 0xffff0000 = 0x1ec30000";
                statement.arg1 = helper.getRegisterName("H", Rd, false, -1);
                statement.arg2 = helper.getRegisterName("W", Rn, false, -1);
                statement.arg3 = helper.decodeFbitsFromScale(scale);
                return statement;
            }
        }
        // This point is reached when no pattern matched, and also when a pattern matched but its
        // scale check rejected the word.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        // The same statement object is returned either way. The caller tells a failed lookup apart
        // through the unknown mark, never through a null.
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }


}
