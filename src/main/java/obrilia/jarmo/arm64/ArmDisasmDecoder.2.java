package obrilia.jarmo.arm64;

@SuppressWarnings("java:S6539")
public class ArmDisasmDecoder {

    //********************************************************************************
    //                          fields
    //********************************************************************************

    // Decode and disassemble instructions
    private final ArmDisasmHelper helper;

    /**
     * When set, each tried pattern and any unknown opcode are printed to stdout. It has no effect
     * on the decoded result.
     */
    private boolean verbose;

    //********************************************************************************
    //                          decoding
    //********************************************************************************

    // Tries the exclusive/compare-and-swap pair stores and non-temporal pair stores;
    // marks the statement as unknown when none of them matches.
    private AsmStatement searchInLeaf0(final long pc,
            final int opcode32Bit, final AsmStatement stmt) {
        // The masks here include bit 16 and bit 0, so a match needs even Rs and even Rt. For
        // example, Rs = 4 names the pair 4 and 5. The largest even value is 30, so Rs + 1 is at
        // most 31 and the "% 32" below never changes the value.
        if ((opcode32Bit & 0xffe1fc01) == 0x8207c00) {
            if (verbose) {
                System.out.println("   trying CASP <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]");
            }
            // CASP <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CASP";
            stmt.key = "opcode & 0xffe1fc01 = 0x8207c00";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            // The second register of each pair is the next number after the first one. For
            // example, Rs = 6 gives W6 and W7.
            stmt.arg2 = helper.getRegisterName("W", (Rs + 1)%32, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg4 = helper.getRegisterName("W", (Rt + 1)%32, false, -1);
            // These forms take no immediate in the encoding, so the offset passed is always 0.
            stmt.arg5 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // This differs from the W form only in bit 30, which selects 64-bit X registers.
        if ((opcode32Bit & 0xffe1fc01) == 0x48207c00) {
            if (verbose) {
                System.out.println("   trying CASP <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]");
            }
            // CASP <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CASP";
            stmt.key = "opcode & 0xffe1fc01 = 0x48207c00";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", (Rs + 1)%32, false, -1);
            stmt.arg3 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg4 = helper.getRegisterName("X", (Rt + 1)%32, false, -1);
            stmt.arg5 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // CASPL differs from CASP only in bit 15. Both variants of that bit are matched exactly,
        // so the CASP and CASPL tests can never both accept one word.
        if ((opcode32Bit & 0xffe1fc01) == 0x820fc00) {
            if (verbose) {
                System.out.println("   trying CASPL <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]");
            }
            // CASPL <Ws>,<W(s+1)>,<Wt>,<W(t+1)>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CASPL";
            stmt.key = "opcode & 0xffe1fc01 = 0x820fc00";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", (Rs + 1)%32, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg4 = helper.getRegisterName("W", (Rt + 1)%32, false, -1);
            stmt.arg5 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        if ((opcode32Bit & 0xffe1fc01) == 0x4820fc00) {
            if (verbose) {
                System.out.println("   trying CASPL <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]");
            }
            // CASPL <Xs>,<X(s+1)>,<Xt>,<X(t+1)>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CASPL";
            stmt.key = "opcode & 0xffe1fc01 = 0x4820fc00";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", (Rs + 1)%32, false, -1);
            stmt.arg3 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg4 = helper.getRegisterName("X", (Rt + 1)%32, false, -1);
            stmt.arg5 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // Bit 21 must be set here and bit 15 selects STLXP over STXP. Pair stores read a second
        // data register from bits 10..14.
        if ((opcode32Bit & 0xffe08000) == 0x88208000) {
            if (verbose) {
                System.out.println("   trying STLXP <Ws>,<Wt1>,<Wt2>,[<Xn|SP>{,#0}]");
            }
            // STLXP <Ws>,<Wt1>,<Wt2>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXP";
            stmt.key = "opcode & 0xffe08000 = 0x88208000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rt2, false, -1);
            stmt.arg4 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // Only Rt and Rt2 become X registers in this form. The status register Rs stays a W
        // register in both sizes.
        if ((opcode32Bit & 0xffe08000) == 0xc8208000) {
            if (verbose) {
                System.out.println("   trying STLXP <Ws>,<Xt1>,<Xt2>,[<Xn|SP>{,#0}]");
            }
            // STLXP <Ws>,<Xt1>,<Xt2>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXP";
            stmt.key = "opcode & 0xffe08000 = 0xc8208000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.getRegisterName("X", Rt2, false, -1);
            stmt.arg4 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // The byte and halfword forms must be tested before the STLXR/STXR tests further down.
        // Those later masks ignore bit 31, so 0x08008000 would also pass the STLXR W test at
        // 0x7fe08000 and be printed as STLXR instead of STLXRB.
        if ((opcode32Bit & 0xffe08000) == 0x8008000) {
            if (verbose) {
                System.out.println("   trying STLXRB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STLXRB <Ws>,<Wt>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXRB";
            stmt.key = "opcode & 0xffe08000 = 0x8008000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // This must also come before the STLXR X test. 0x48008000 satisfies both this full mask
        // and the later bit-31-free mask with the same constant.
        if ((opcode32Bit & 0xffe08000) == 0x48008000) {
            if (verbose) {
                System.out.println("   trying STLXRH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STLXRH <Ws>,<Wt>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXRH";
            stmt.key = "opcode & 0xffe08000 = 0x48008000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        if ((opcode32Bit & 0xffe08000) == 0x88200000) {
            if (verbose) {
                System.out.println("   trying STXP <Ws>,<Wt1>,<Wt2>,[<Xn|SP>{,#0}]");
            }
            // STXP <Ws>,<Wt1>,<Wt2>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXP";
            stmt.key = "opcode & 0xffe08000 = 0x88200000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rt2, false, -1);
            stmt.arg4 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        if ((opcode32Bit & 0xffe08000) == 0xc8200000) {
            if (verbose) {
                System.out.println("   trying STXP <Ws>,<Xt1>,<Xt2>,[<Xn|SP>{,#0}]");
            }
            // STXP <Ws>,<Xt1>,<Xt2>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXP";
            stmt.key = "opcode & 0xffe08000 = 0xc8200000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.getRegisterName("X", Rt2, false, -1);
            stmt.arg4 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        if ((opcode32Bit & 0xffe08000) == 0x8000000) {
            if (verbose) {
                System.out.println("   trying STXRB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STXRB <Ws>,<Wt>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXRB";
            stmt.key = "opcode & 0xffe08000 = 0x8000000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        if ((opcode32Bit & 0xffe08000) == 0x48000000) {
            if (verbose) {
                System.out.println("   trying STXRH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STXRH <Ws>,<Wt>,[<Xn|SP>{,#0}]
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXRH";
            stmt.key = "opcode & 0xffe08000 = 0x48000000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // The mask leaves bit 31 free, so it accepts both 0x08008000 and 0x88008000. Only the
        // second one reaches this point, because the earlier byte test has already taken the
        // first.
        if ((opcode32Bit & 0x7fe08000) == 0x8008000) {
            if (verbose) {
                System.out.println("   trying STLXR <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STLXR <Ws>,<Wt>,[<Xn|SP>{,#0}]
            helper.getPart(opcode32Bit, 30, 2);
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXR";
            stmt.key = "opcode & 0x7fe08000 = 0x8008000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // This accepts both 0x48008000 and 0xc8008000 patterns. 0x48008000 is caught earlier by
        // the STLXRH test, so only the 0xc8008000 case decodes as STLXR with X registers.
        if ((opcode32Bit & 0x7fe08000) == 0x48008000) {
            if (verbose) {
                System.out.println("   trying STLXR <Ws>,<Xt>,[<Xn|SP>{,#0}]");
            }
            // STLXR <Ws>,<Xt>,[<Xn|SP>{,#0}]
            helper.getPart(opcode32Bit, 30, 2);
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STLXR";
            stmt.key = "opcode & 0x7fe08000 = 0x48008000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // As with STLXR, the STXRB test above must stay ahead of this one. Otherwise STXRB
        // encodings would be reported as STXR.
        if ((opcode32Bit & 0x7fe08000) == 0x8000000) {
            if (verbose) {
                System.out.println("   trying STXR <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }
            // STXR <Ws>,<Wt>,[<Xn|SP>{,#0}]
            helper.getPart(opcode32Bit, 30, 2);
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXR";
            stmt.key = "opcode & 0x7fe08000 = 0x8000000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // 0x48000000 is matched first by STXRH. This therefore only handles the bit-31-set words
        // that carry an X data register.
        if ((opcode32Bit & 0x7fe08000) == 0x48000000) {
            if (verbose) {
                System.out.println("   trying STXR <Ws>,<Xt>,[<Xn|SP>{,#0}]");
            }
            // STXR <Ws>,<Xt>,[<Xn|SP>{,#0}]
            helper.getPart(opcode32Bit, 30, 2);
            final int Rs = helper.getPart(opcode32Bit, 16, 5);
            helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STXR";
            stmt.key = "opcode & 0x7fe08000 = 0x48000000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    0); // "{,#0}"
            return stmt;
        }

        // Bits 30..31 (opc) are 0 here, so the offset scale below is 4 bytes.
        if ((opcode32Bit & 0xffc00000) == 0x28000000) {
            if (verbose) {
                System.out.println("   trying STNP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]");
            }
            // STNP <Wt1>,<Wt2>,[<Xn|SP>{,#<imm>}]
            final int opc = helper.getPart(opcode32Bit, 30, 2);
            final int imm7 = helper.getPart(opcode32Bit, 15, 7);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            // The 7-bit field is sign-extended, so it ranges from -64 to 63 before scaling.
            final int imm7Signed = helper.asSigned(imm7, 7);
            stmt.opcode = "STNP";
            stmt.key = "opcode & 0xffc00000 = 0x28000000";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt2, false, -1);
            // The shift parses as "imm7Signed << (2 + opc/2)", because "+" binds tighter than
            // "<<". With opc = 0 the field is scaled by 4. For example, imm7 = 0x7f gives -1 and
            // an offset of -4, and imm7 = 0x3f gives 252.
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    imm7Signed << 2 + opc/2); // "{,#<imm>}"
            return stmt;
        }

        // Here opc is 2, so the shift is 2 + 1 = 3 and the offset is a multiple of 8. For example,
        // imm7 = 0x7f gives -8, and imm7 = 1 gives 8.
        if ((opcode32Bit & 0xffc00000) == 0xa8000000) {
            if (verbose) {
                System.out.println("   trying STNP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]");
            }
            // STNP <Xt1>,<Xt2>,[<Xn|SP>{,#<imm>}]
            final int opc = helper.getPart(opcode32Bit, 30, 2);
            final int imm7 = helper.getPart(opcode32Bit, 15, 7);
            final int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            final int Rn = helper.getPart(opcode32Bit, 5, 5);
            final int Rt = helper.getPart(opcode32Bit, 0, 5);
            final int imm7Signed = helper.asSigned(imm7, 7);
            stmt.opcode = "STNP";
            stmt.key = "opcode & 0xffc00000 = 0xa8000000";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X",
                    Rn,
                    imm7Signed << 2 + opc/2); // "{,#<imm>}"
            return stmt;
        }

        // unknown opcode
        if (verbose) {
            // Logging only happens in verbose mode. The statement is marked unknown either way.
            helper.logUnknownOpcode(opcode32Bit);
        }
        // Reaching here means no pattern in this leaf matched. The same stmt object is returned in
        // every case, filled in by whichever branch matched.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
