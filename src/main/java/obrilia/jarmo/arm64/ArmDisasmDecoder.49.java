package obrilia.jarmo.arm64;

// Private decoders for 32-bit ARM64 load and store encodings (byte, halfword, signed and plain
// register/unscaled/pre-index/post-index forms, plus PC-relative and prefetch forms). Each
// decoder tests the opcode bits, fills in the statement when one matches, and otherwise marks
// it as unknown.
public class ArmDisasmDecoder {

    private final ArmDisasmHelper helper;
    private boolean verbose;

    /**
     * Register-offset byte loads. The checks go from the tightest mask to the loosest, so the
     * exact LDRB forms claim their encodings before the LDRSB and LDR patterns can.
     */
    private AsmStatement searchInLeaf58(long pc, int opcode32Bit, AsmStatement stmt) {
        // This mask fixes bits 21-23 and option bits 13-15 to 011, the LSL form. It must run
        // before the test below, because 0xff60ec00 leaves bit 23 free and would also accept every
        // word that matches here.
        if ((opcode32Bit & 0xffe0ec00) == 0x38606800) {
            if (verbose) {System.out.println("   trying LDRB <Wt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");}
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRB";
            stmt.key = "opcode & 0xffe0ec00 = 0x38606800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // The shift amount is size only when S is 1 and is 0 otherwise. For a byte access size
            // is 0, so the shift printed with S=1 is still 0.
            stmt.arg2 = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S==1?size:0, S);
            return stmt;
        }

        // Bit 23 is left open here, so this catches the register-offset byte loads with bit 22 set
        // that the LDRB test did not take.
        if ((opcode32Bit & 0xff60ec00) == 0x38606800) {
            if (verbose) {System.out.println("   trying LDRSB <Wt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff60ec00 = 0x38606800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S==1?size:0, S);
            return stmt;
        }

        // The same LDRB pattern as above, but the option bits are free. It comes after the
        // LSL-only test so that option 011 is always printed as LSL and never as an extend.
        if ((opcode32Bit & 0xffe00c00) == 0x38600800) {
            if (verbose) {System.out.println("   trying LDRB <Wt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");}
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            // Bits 13-15 are the extend option and are passed straight to the formatter.
            int ext9_13 = helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRB";
            stmt.key = "opcode & 0xffe00c00 = 0x38600800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, ext9_13, S==1?size:0, false, S, false);
            return stmt;
        }

        // Bits 30-31 are free, so this also matches wider sizes with the same layout, and it
        // reaches every such word that the byte-sized test above left. For example, with size 3
        // and S 1 the index shift printed is 3.
        if ((opcode32Bit & 0x7fe00c00) == 0x38600800) {
            if (verbose) {System.out.println("   trying LDR <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");}
            int size = helper.getPart(opcode32Bit, 30, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int ext14_12 = helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x38600800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, ext14_12, S==1?size:0, false, S, false);
            return stmt;
        }

        // Reached only for words whose bit 31 is set. Any word with bits 30-31 clear that would
        // fit this mask has already been taken by the LDR test above, which accepts every size.
        if ((opcode32Bit & 0xff600c00) == 0x38600800) {
            if (verbose) {System.out.println("   trying LDRSB <Wt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int ext9_13 = helper.getPart(opcode32Bit, 13, 3);
            int S = helper.getPart(opcode32Bit, 12, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int size = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSB";
            stmt.key = "opcode & 0xff600c00 = 0x38600800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, ext9_13, S==1?size:0, false, S, false);
            return stmt;
        }

        if (verbose) {helper.logUnknownOpcode(opcode32Bit);}
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * PC-relative forms. The PRFM test must run first: 0xd8000000 & 0x7f000000 equals 0x58000000,
     * so the LDR literal mask would also accept PRFM words.
     */
    private AsmStatement searchInLeaf59(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & 0xff000000) == 0xd8000000) {
            if (verbose) {System.out.println("   trying PRFM (<prfop>|#<imm5>),<label>");}
            // imm19 counts words. After sign extension it is multiplied by 4, which gives a byte
            // reach of about plus or minus 1 MiB (2^18 * 4 = 1048576).
            int imm19 = helper.getPart(opcode32Bit, 5, 19);
            int Rt = helper.getPart(opcode32Bit, 0, 5);//prfop
            // An imm19 of 0x7ffff becomes -1, so the label is pc - 4.
            int imm19Signed = helper.asSigned(imm19, 19);
            stmt.opcode = "PRFM";
            stmt.key = "opcode & 0xff000000 = 0xd8000000";
            stmt.arg1 = helper.decodePrefetchOp(Rt);
            stmt.arg2 = helper.decodePcRelativeLabel(pc, 4*imm19Signed);
            return stmt;
        }

        // Bit 31 is free, so both size variants fall here and both are printed with an X register.
        if ((opcode32Bit & 0x7f000000) == 0x58000000) {
            if (verbose) {System.out.println("   trying LDR <Xt>,<label>");}
            int opc = helper.getPart(opcode32Bit, 30, 2);
            int imm19 = helper.getPart(opcode32Bit, 5, 19);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm19Signed = helper.asSigned(imm19, 19);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7f000000 = 0x58000000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.decodePcRelativeLabel(pc, 4*imm19Signed);
            return stmt;
        }

        if (verbose) {helper.logUnknownOpcode(opcode32Bit);}
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    /**
     * Unscaled, pre-index, post-index and unprivileged halfword and word accesses. The low bits
     * 10-11 pick the form: 00 is unscaled, 01 is post-index, 10 is unprivileged and 11 is
     * pre-index.
     */
    private AsmStatement searchInLeaf60(long pc, int opcode32Bit, AsmStatement stmt) {
        if ((opcode32Bit & 0xffe00c00) == 0xf8800000) {
            if (verbose) {System.out.println("   trying PRFUM (<prfop>|#<imm5>),[<Xn|SP>{,#<simm>}]");}
            // imm9 sits in bits 12-20 and is a byte offset that is not scaled by the access size.
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);//prfop
            // The signed range is -256..255. For example, 0x1ff gives -1 and 0x100 gives -256.
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "PRFUM";
            stmt.key = "opcode & 0xffe00c00 = 0xf8800000";
            stmt.arg1 = helper.decodePrefetchOp(Rt);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        // The exact STRH masks fix bits 22-23 to 0. They must come before the LDRSH tests, which
        // use 0xff600c00 and also accept words with bit 22 clear.
        if ((opcode32Bit & 0xffe00c00) == 0x78000c00) {
            if (verbose) {System.out.println("   trying STRH <Wt>,[<Xn|SP>,#<simm>]!");}
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78000c00";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xffe00c00) == 0x78000400) {
            if (verbose) {System.out.println("   trying STRH <Wt>,[<Xn|SP>],#<simm>");}
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78000400";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xffe00c00) == 0x78000800) {
            if (verbose) {System.out.println("   trying STTRH <Wt>,[<Xn|SP>{,#<simm>}]");}
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STTRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78000800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xffe00c00) == 0x78000000) {
            if (verbose) {System.out.println("   trying STURH <Wt>,[<Xn|SP>{,#<simm>}]");}
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STURH";
            stmt.key = "opcode & 0xffe00c00 = 0x78000000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        // Bit 23 is free and bit 22 must be clear. Words that also have bit 23 clear were already
        // taken by the matching STRH or STURH/STTRH test, so only the remaining ones reach this
        // one.
        if ((opcode32Bit & 0xff600c00) == 0x78000c00) {
            if (verbose) {System.out.println("   trying LDRSH <Xt>,[<Xn|SP>,#<simm>]!");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78000c00";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xff600c00) == 0x78000400) {
            if (verbose) {System.out.println("   trying LDRSH <Xt>,[<Xn|SP>],#<simm>");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78000400";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xff600c00) == 0x78000800) {
            if (verbose) {System.out.println("   trying LDTRSH <Xt>,[<Xn|SP>{,#<simm>}]");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDTRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78000800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0xff600c00) == 0x78000000) {
            if (verbose) {System.out.println("   trying LDURSH <Xt>,[<Xn|SP>{,#<simm>}]");}
            int opc = helper.getPart(opcode32Bit, 22, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "LDURSH";
            stmt.key = "opcode & 0xff600c00 = 0x78000000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        // Bit 31 is left free. The half with bit 31 clear is fully covered by the exact 0xffe00c00
        // test at the same value above, so in practice this matches only the 0xf8... encodings.
        if ((opcode32Bit & 0x7fe00c00) == 0x78000c00) {
            if (verbose) {System.out.println("   trying STR <Xt>,[<Xn|SP>,#<simm>]!");}
            // Every form here reads size, but none of them uses it. The register is always named
            // with X.
            int size = helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78000c00";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0x7fe00c00) == 0x78000400) {
            if (verbose) {System.out.println("   trying STR <Xt>,[<Xn|SP>],#<simm>");}
            int size = helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78000400";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0x7fe00c00) == 0x78000800) {
            if (verbose) {System.out.println("   trying STTR <Xt>,[<Xn|SP>{,#<simm>}]");}
            int size = helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STTR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78000800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        if ((opcode32Bit & 0x7fe00c00) == 0x78000000) {
            if (verbose) {System.out.println("   trying STUR <Xt>,[<Xn|SP>{,#<simm>}]");}
            int size = helper.getPart(opcode32Bit, 30, 2);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm9Signed = helper.asSigned(imm9, 9);
            stmt.opcode = "STUR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78000000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
            return stmt;
        }

        // Falling through every pattern leaves the statement marked unknown. The caller gets back
        // the same object, not null.
        if (verbose) {helper.logUnknownOpcode(opcode32Bit);}
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
