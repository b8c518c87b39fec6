package obrilia.jarmo.arm64;

/**
 * Decoder for ARM64 instructions. This method tries to match 32-bit opcodes against a series of
 * SIMD/FP shift, multiply, and load/store patterns, and fills in the statement for the first
 * pattern that matches.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tests the opcode against each pattern in turn and fills asmItem from the first one that
     * matches. Order matters only if two masks could accept the same word, since each branch
     * returns at once. A word that matches nothing is marked unknown, and the same asmItem is
     * returned in every case.
     */
    private AsmStatement searchInLeaf130(long pc, int opcode32Bit, AsmStatement asmItem)
    {
        int Rd, Rn, Rm, Rt;
        int H, L, M, size, sz, imm12;

        // ~0x7f03ff equals 0xff80fc00, the mask in the key string. Bits 22..16 (immh:immb) and
        // 9..0 (Rn, Rd) are left free, so every fixed bit of the pattern must match exactly. The
        // shift and convert patterns below use the same mask and differ only in bits 15..10.
        if ((opcode32Bit & ~0x7f03ff) == 0x7F00FC00) {
            if (verbose) {
                System.out.println("   trying FCVTZU <V><d>,<V><n>,#<fbits2>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "FCVTZU";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f00fc00";
            // immh selects the scalar width. The names passed as null mark widths this form does
            // not allow.
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
            // The fraction-bit count comes from immh and immb together, not from immh alone.
            asmItem.arg3 = helper.decodeFbits2(immh, immb);
            return asmItem;
        }

        // ~0x3f0bff equals 0xffc0f400, so bits 23 and 22 are both fixed at zero. The FMULX form
        // further down fixes bit 23 at one, so the two FMULX patterns never match the same word.
        if ((opcode32Bit & ~0x3f0bff) == 0x7F009000) {
            if (verbose) {
                System.out.println("   trying FMULX <Hd>,<Hn>,<Vm>.H[<index>]");
            }

            L = helper.getPart(opcode32Bit, 21, 1); // part of index
            M = helper.getPart(opcode32Bit, 20, 1); // part of Rm and index
            // Only four bits are read here because bit 20 (M) supplies the fifth bit of the
            // register number.
            Rm = helper.getPart(opcode32Bit, 16, 4);
            H = helper.getPart(opcode32Bit, 11, 1); // part of index
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "FMULX";
            asmItem.key = "opcode & 0xffc0f400 = 0x7f009000";
            asmItem.arg1 = helper.getRegisterName("H", Rd, false, -1);
            asmItem.arg2 = helper.getRegisterName("H", Rn, false, -1);
            // The element index is built from H, L and M, so all three must be passed alongside
            // Rm.
            asmItem.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F005400) {
            if (verbose) {
                System.out.println("   trying SLI <V><d>,<V><n>,#<shift-hb2>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SLI";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f005400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
            // Unlike the right shifts below, this one decodes the amount with the immMinusConst
            // variant.
            asmItem.arg3 = helper.decodeShift_immMinusConst(immh, immb, false, false, false, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F008C00) {
            if (verbose) {
                System.out.println("   trying SQRSHRUN <V-ih2><d>,<V-ih1><n>,#<shift>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SQRSHRUN";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f008c00";
            // This is a narrowing form: the destination names run B/H/S and the source names
            // H/S/D, so for the same immh the destination is one size smaller than the source.
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
            // The right shift amount is derived the other way round from the left shifts, using
            // constMinusImm.
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F006400) {
            if (verbose) {
                System.out.println("   trying SQSHLU <V-ih3><d>,<V-ih3><n>,#<shift-hb3>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SQSHLU";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f006400";
            // Source and destination have the same width here, so both accept all four sizes.
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "B", "H", "S", "D");
            asmItem.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F008400) {
            if (verbose) {
                System.out.println("   trying SQSHRUN <V-ih2><d>,<V-ih1><n>,#<shift>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SQSHRUN";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f008400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F004400) {
            if (verbose) {
                System.out.println("   trying SRI <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SRI";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f004400";
            // Only the D width is named, so every other immh setting yields no valid register name
            // for this form.
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F00E400) {
            if (verbose) {
                System.out.println("   trying UCVTF <V><d>,<V><n>,#<fbits2>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "UCVTF";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f00e400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
            asmItem.arg3 = helper.decodeFbits2(immh, immb);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F009C00) {
            if (verbose) {
                System.out.println("   trying UQRSHRN <V-ih2><d>,<V-ih1><n>,#<shift>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "UQRSHRN";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f009c00";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F007400) {
            if (verbose) {
                System.out.println("   trying UQSHL <V-ih3><d>,<V-ih3><n>,#<shift-hb3>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "UQSHL";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f007400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "B", "H", "S", "D");
            asmItem.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F009400) {
            if (verbose) {
                System.out.println("   trying UQSHRN <V-ih2><d>,<V-ih1><n>,#<shift>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "UQSHRN";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f009400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F002400) {
            if (verbose) {
                System.out.println("   trying URSHR <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "URSHR";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f002400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F003400) {
            if (verbose) {
                System.out.println("   trying URSRA <V><d>,<V><n>,#<shift-hb4>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "URSRA";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f003400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F000400) {
            if (verbose) {
                System.out.println("   trying USHR <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "USHR";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f000400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
            return asmItem;
        }

        if ((opcode32Bit & ~0x7f03ff) == 0x7F001400) {
            if (verbose) {
                System.out.println("   trying USRA <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
            }

            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "USRA";
            asmItem.key = "opcode & 0xff80fc00 = 0x7f001400";
            asmItem.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
            asmItem.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
            asmItem.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
            return asmItem;
        }

        // ~0x7f0bff equals 0xff80f400. Bit 23 is fixed at one, and bit 22 (sz) is left free to
        // choose between S and D.
        if ((opcode32Bit & ~0x7f0bff) == 0x7F809000) {
            if (verbose) {
                System.out.println("   trying FMULX <V><d>,<V><n>,<Vm>.<Ts>[<index-sz1>]");
            }

            sz = helper.getPart(opcode32Bit, 22, 1);
            L = helper.getPart(opcode32Bit, 21, 1); // part of index
            M = helper.getPart(opcode32Bit, 20, 1); // part of Rm and index
            Rm = helper.getPart(opcode32Bit, 16, 4);
            H = helper.getPart(opcode32Bit, 11, 1); // part of index
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "FMULX";
            asmItem.key = "opcode & 0xff80f400 = 0x7f809000";
            asmItem.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
            asmItem.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
            // sz is passed along with H, L and M because the index width depends on the element
            // size.
            asmItem.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm, sz, H, L, M);
            return asmItem;
        }

        // ~0xff0bff equals 0xff00f400, so both size bits 23..22 are free. Only the H and S names
        // are given, so size values 0 and 3 have no name here.
        if ((opcode32Bit & ~0xff0bff) == 0x7F00D000) {
            if (verbose) {
                System.out.println("   trying SQRDMLAH <V-si3><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
            }

            size = helper.getPart(opcode32Bit, 22, 2);
            L = helper.getPart(opcode32Bit, 21, 1); // part of index
            M = helper.getPart(opcode32Bit, 20, 1); // part of Rm and index
            Rm = helper.getPart(opcode32Bit, 16, 4);
            H = helper.getPart(opcode32Bit, 11, 1); // part of index
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SQRDMLAH";
            asmItem.key = "opcode & 0xff00f400 = 0x7f00d000";
            asmItem.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
            asmItem.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
            return asmItem;
        }

        if ((opcode32Bit & ~0xff0bff) == 0x7F00F000) {
            if (verbose) {
                System.out.println("   trying SQRDMLSH <V-si3><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
            }

            size = helper.getPart(opcode32Bit, 22, 2);
            L = helper.getPart(opcode32Bit, 21, 1); // part of index
            M = helper.getPart(opcode32Bit, 20, 1); // part of Rm and index
            Rm = helper.getPart(opcode32Bit, 16, 4);
            H = helper.getPart(opcode32Bit, 11, 1); // part of index
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rd = helper.getPart(opcode32Bit,  0, 5);

            asmItem.opcode = "SQRDMLSH";
            asmItem.key = "opcode & 0xff00f400 = 0x7f00f000";
            asmItem.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "H", "S", null);
            asmItem.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
            asmItem.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L, M);
            return asmItem;
        }

        // ~0x3fffff equals 0xffc00000, which fixes bits 31..22. size (bits 31..30) and bit 23 are
        // therefore constant within each of the four load/store patterns below.
        if ((opcode32Bit & ~0x3fffff) == 0xFD400000) {
            if (verbose) {
                System.out.println("   trying LDR <Dt>,[<Xn|SP>{,#<pimm>}]");
            }

            // The return value of this call is not stored.
            helper.getPart(opcode32Bit, 22, 2);
            imm12 = helper.getPart(opcode32Bit, 10, 12);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rt = helper.getPart(opcode32Bit,  0, 5);
            size = helper.getPart(opcode32Bit, 30, 2);
            int type = helper.getPart(opcode32Bit, 23, 1);

            asmItem.opcode = "LDR";
            asmItem.key = "opcode & 0xffc00000 = 0xfd400000";
            asmItem.arg1 = helper.getRegisterName("D", Rt, false, -1);
            // The unsigned offset is scaled by the access size. Here size is 3 and type is 0, so
            // the shift is 3: imm12 = 5 gives 40, and the largest imm12, 4095, gives 32760, which
            // fits easily in an int.
            asmItem.arg2 = helper.formatMemAccessWithOffset("X", Rn, (imm12 << ((type << 2) + size)));
            return asmItem;
        }

        if ((opcode32Bit & ~0x3fffff) == 0x7D400000) {
            if (verbose) {
                System.out.println("   trying LDR <Ht>,[<Xn|SP>{,#<pimm>}]");
            }

            helper.getPart(opcode32Bit, 22, 2);
            imm12 = helper.getPart(opcode32Bit, 10, 12);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rt = helper.getPart(opcode32Bit,  0, 5);
            size = helper.getPart(opcode32Bit, 30, 2);
            int type = helper.getPart(opcode32Bit, 23, 1);

            asmItem.opcode = "LDR";
            asmItem.key = "opcode & 0xffc00000 = 0x7d400000";
            asmItem.arg1 = helper.getRegisterName("H", Rt, false, -1);
            // With size 1 and type 0, the scale is 2: imm12 = 5 gives 10, and the maximum offset
            // is 8190.
            asmItem.arg2 = helper.formatMemAccessWithOffset("X", Rn, (imm12 << ((type << 2) + size)));
            return asmItem;
        }

        if ((opcode32Bit & ~0x3fffff) == 0xFD000000) {
            if (verbose) {
                System.out.println("   trying STR <Dt>,[<Xn|SP>{,#<pimm>}]");
            }

            helper.getPart(opcode32Bit, 22, 2);
            imm12 = helper.getPart(opcode32Bit, 10, 12);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rt = helper.getPart(opcode32Bit,  0, 5);
            size = helper.getPart(opcode32Bit, 30, 2);
            int type = helper.getPart(opcode32Bit, 23, 1);

            asmItem.opcode = "STR";
            asmItem.key = "opcode & 0xffc00000 = 0xfd000000";
            asmItem.arg1 = helper.getRegisterName("D", Rt, false, -1);
            // This uses the same encoding as the D-register LDR except that bit 22 is clear, so
            // the offset is likewise scaled by 8.
            asmItem.arg2 = helper.formatMemAccessWithOffset("X", Rn, (imm12 << ((type << 2) + size)));
            return asmItem;
        }

        if ((opcode32Bit & ~0x3fffff) == 0x7D000000) {
            if (verbose) {
                System.out.println("   trying STR <Ht>,[<Xn|SP>{,#<pimm>}]");
            }

            helper.getPart(opcode32Bit, 22, 2);
            imm12 = helper.getPart(opcode32Bit, 10, 12);
            Rn = helper.getPart(opcode32Bit,  5, 5);
            Rt = helper.getPart(opcode32Bit,  0, 5);
            size = helper.getPart(opcode32Bit, 30, 2);
            int type = helper.getPart(opcode32Bit, 23, 1);

            asmItem.opcode = "STR";
            asmItem.key = "opcode & 0xffc00000 = 0x7d000000";
            asmItem.arg1 = helper.getRegisterName("H", Rt, false, -1);
            // As with the H-register LDR, the offset is scaled by 2.
            asmItem.arg2 = helper.formatMemAccessWithOffset("X", Rn, (imm12 << ((type << 2) + size)));
            return asmItem;
        }

        // This is reached only when no pattern above matched. The log is written only in verbose
        // mode, but the word is always marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        asmItem.markAsUnknown(opcode32Bit);
        return asmItem;
    }

}
