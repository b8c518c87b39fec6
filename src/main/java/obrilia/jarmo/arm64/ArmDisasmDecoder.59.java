package obrilia.jarmo.arm64;

/**
 * Decodes single 32-bit instruction words into AsmStatement opcode and argument text, one decoding
 * leaf per search method.
 */
public class ArmDisasmDecoder {

    private boolean verbose;

    private final ArmDisasmHelper helper;

    /**
     * Tries the 32-bit W-register encodings of this decoding leaf in order and fills in
     * the statement for the first one that matches; otherwise marks it as unknown.
     */
    private AsmStatement searchInLeaf73(long addr, int word, AsmStatement stmt) {
        // Example: 0x13001C20 & 0xFFFFFC00 = 0x13001C00, Rn = 1, Rd = 0, giving "SXTB W0, W1". The
        // mask fixes immr and imms, so the check below only repeats what the mask already
        // requires.
        if ((word & 0xFFFFFC00) == 0x13001C00) {
            if (verbose) System.out.println("   trying SXTB <Wd>,<Wn>");
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if ((immr == 0 && imms == 7)) {
                stmt.opcode = "SXTB";
                stmt.key = "opcode & 0xfffffc00 = 0x13001c00";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                return stmt;
            }
        }
        // Same layout as SXTB with imms = 15 instead of 7, so the two never both match. Both must
        // stay before the SBFM family that shares the 0x13 prefix.
        if ((word & 0xFFFFFC00) == 0x13003C00) {
            if (verbose) System.out.println("   trying SXTH <Wd>,<Wn>");
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if ((immr == 0 && imms == 15)) {
                stmt.opcode = "SXTH";
                stmt.key = "opcode & 0xfffffc00 = 0x13003c00";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                return stmt;
            }
        }
        // The mask leaves only the Rm, Rn and Rd fields free. Example: 0x1A020020 gives Rm = 2, Rn
        // = 1, Rd = 0, so "ADC W0, W1, W2".
        if ((word & 0xFFE0FC00) == 0x1A000000) {
            if (verbose) System.out.println("   trying ADC <Wd>,<Wn>,<Wm>");
            int Rm = helper.getPart(word, 16, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            stmt.opcode = "ADC";
            stmt.key = "opcode & 0xffe0fc00 = 0x1a000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
            return stmt;
        }
        // Differs from ADC only in bit 29, the flag-setting bit.
        if ((word & 0xFFE0FC00) == 0x3A000000) {
            if (verbose) System.out.println("   trying ADCS <Wd>,<Wn>,<Wm>");
            int Rm = helper.getPart(word, 16, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            stmt.opcode = "ADCS";
            stmt.key = "opcode & 0xffe0fc00 = 0x3a000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
            return stmt;
        }
        // Ra is fixed to 31 by the mask (bits 10..14 all set) with bit 15 set. This must precede
        // the MSUB test, which has no Ra check of its own and would otherwise claim this word.
        if ((word & 0xFFE0FC00) == 0x1B00FC00) {
            if (verbose) System.out.println("   trying MNEG <Wd>,<Wn>,<Wm>");
            int Rm = helper.getPart(word, 16, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            stmt.opcode = "MNEG";
            stmt.key = "opcode & 0xffe0fc00 = 0x1b00fc00";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
            return stmt;
        }
        // Ra is fixed to 31 with bit 15 clear. Because this runs before MADD, MADD only needs to
        // reject Ra == 31 as a fallback.
        if ((word & 0xFFE0FC00) == 0x1B007C00) {
            if (verbose) System.out.println("   trying MUL <Wd>,<Wn>,<Wm>");
            int Rm = helper.getPart(word, 16, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            stmt.opcode = "MUL";
            stmt.key = "opcode & 0xffe0fc00 = 0x1b007c00";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
            return stmt;
        }
        // Rn is fixed to 31 by the mask, so BFC is the Rn == 31 case of the 0x33 bitfield group.
        // It is tested before BFI, which requires Rn != 31. The imms < immr condition picks the
        // insert form; other values fall through to BFXIL.
        if ((word & 0xFFC003E0) == 0x330003E0) {
            if (verbose) System.out.println("   trying BFC <Wd>,#<lsb>,#<width>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if ((Rn == 31 && imms < immr)) {
                stmt.opcode = "BFC";
                stmt.key = "opcode & 0xffc003e0 = 0x330003e0";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                // The register size passed here follows sf, which the mask fixes to 0, so it is
                // always 32.
                stmt.arg2 = helper.decodeLsb(immr, imms, (sf == 0 ? 32 : 64), false);
                stmt.arg3 = helper.decodeWidth(immr, imms, (sf == 0 ? 32 : 64), false);
                return stmt;
            }
        }
        if ((word & 0xFFC003E0) == 0x320003E0) {
            // Rn is fixed to 31, so this takes ORR-immediate words with a zero source register
            // before the ORR pattern further down. The true flag lets Rd = 31 name the stack
            // pointer.
            if (verbose) System.out.println("   trying MOV <Wd|WSP>,#<imm>");
            int N = helper.getPart(word, 22, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rd = helper.getPart(word, 0, 5);
            int sf = helper.getPart(word, 31, 1);
            stmt.opcode = "MOV";
            stmt.key = "opcode & 0xffc003e0 = 0x320003e0";
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.decodeAluImm(N, immr, imms, (sf == 0 ? 32 : 64));
            return stmt;
        }
        // Bit 11 set selects the immediate form. The next pattern is the same with bit 11 clear,
        // which makes Rm a register. Bit 4 must be 0, and nzcv is the low four bits.
        if ((word & 0xFFE00C10) == 0x3A400800) {
            if (verbose) System.out.println("   trying CCMN <Wn>,#<imm>,#<nzcv>,<cond>");
            int imm5 = helper.getPart(word, 16, 5);
            int cond = helper.getPart(word, 12, 4);
            int Rn = helper.getPart(word, 5, 5);
            int nzcv = helper.getPart(word, 0, 4);
            stmt.opcode = "CCMN";
            stmt.key = "opcode & 0xffe00c10 = 0x3a400800";
            stmt.arg1 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg2 = helper.formatHexImm(imm5);
            stmt.arg3 = helper.formatHexImm(nzcv);
            stmt.arg4 = helper.decodeBranchCondition(cond);
            return stmt;
        }
        if ((word & 0xFFE00C10) == 0x3A400000) {
            if (verbose) System.out.println("   trying CCMN <Wn>,<Wm>,#<nzcv>,<cond>");
            int Rm = helper.getPart(word, 16, 5);
            int cond = helper.getPart(word, 12, 4);
            int Rn = helper.getPart(word, 5, 5);
            int nzcv = helper.getPart(word, 0, 4);
            stmt.opcode = "CCMN";
            stmt.key = "opcode & 0xffe00c10 = 0x3a400000";
            stmt.arg1 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rm, false, -1);
            stmt.arg3 = helper.formatHexImm(nzcv);
            stmt.arg4 = helper.decodeBranchCondition(cond);
            return stmt;
        }
        // Ra == 31 is the case MUL already owned. The check keeps those words out if the order
        // ever changes; they fall through instead of being printed as MADD.
        if ((word & 0xFFE08000) == 0x1B000000) {
            if (verbose) System.out.println("   trying MADD <Wd>,<Wn>,<Wm>,<Wa>");
            int Rm = helper.getPart(word, 16, 5);
            int Ra = helper.getPart(word, 10, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if (Ra != 31) {
                stmt.opcode = "MADD";
                stmt.key = "opcode & 0xffe08000 = 0x1b000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
                stmt.arg4 = helper.getRegisterName("W", Ra, false, -1);
                return stmt;
            }
        }
        if ((word & 0xFFE08000) == 0x1B008000) {
            if (verbose) System.out.println("   trying MSUB <Wd>,<Wn>,<Wm>,<Wa>");
            int Rm = helper.getPart(word, 16, 5);
            int Ra = helper.getPart(word, 10, 5);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            stmt.opcode = "MSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1b008000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("W", Ra, false, -1);
            return stmt;
        }
        // imms == 31 with a 32-bit register is the shift-right form of SBFM. It must come before
        // SBFIZ, SBFM and SBFX below, which share this mask and value.
        if ((word & 0xFFC08000) == 0x13000000) {
            if (verbose) System.out.println("   trying ASR <Wd>,<Wn>,#<shift>");
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if (imms == 31) {
                stmt.opcode = "ASR";
                stmt.key = "opcode & 0xffc08000 = 0x13000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.decodeShift(immr, imms, 32);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x12000000) {
            // Rd may be the stack pointer (the true flag), but Rn may not. This matches the AND
            // <Wd|WSP>,<Wn> operand form.
            if (verbose) System.out.println("   trying AND <Wd|WSP>,<Wn>,#<imm>");
            int N = helper.getPart(word, 22, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            int sf = helper.getPart(word, 31, 1);
            stmt.opcode = "AND";
            stmt.key = "opcode & 0xffc00000 = 0x12000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeAluImm(N, immr, imms, (sf == 0 ? 32 : 64));
            return stmt;
        }
        if ((word & 0xFFC00000) == 0x33000000) {
            // This is the Rn != 31 insert case. Rn == 31 with the same fields was already taken as
            // BFC above.
            if (verbose) System.out.println("   trying BFI <Wd>,<Wn>,#<lsb>,#<width>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if ((Rn != 31 && imms < immr)) {
                stmt.opcode = "BFI";
                stmt.key = "opcode & 0xffc00000 = 0x33000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0 ? 32 : 64), false);
                stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0 ? 32 : 64), false);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x33000000) {
            if (verbose) System.out.println("   trying BFM <Wd>,<Wn>,#<immr>,#<imms>");
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if (((Rn != 31 || imms >= immr) && (Rn == 31 || imms >= immr)) && (imms < immr)) {
                stmt.opcode = "BFM";
                stmt.key = "opcode & 0xffc00000 = 0x33000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.formatDecimalImm(immr);
                stmt.arg4 = helper.formatDecimalImm(imms);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x33000000) {
            // Catches the imms >= immr half of the 0x33 group. The true flag makes decodeLsb and
            // decodeWidth use the extract interpretation rather than the insert one.
            if (verbose) System.out.println("   trying BFXIL <Wd>,<Wn>,#<lsb>,#<width>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if (imms >= immr) {
                stmt.opcode = "BFXIL";
                stmt.key = "opcode & 0xffc00000 = 0x33000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0 ? 32 : 64), true);
                stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0 ? 32 : 64), true);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x32000000) {
            if (verbose) System.out.println("   trying ORR <Wd|WSP>,<Wn>,#<imm>");
            int N = helper.getPart(word, 22, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            int sf = helper.getPart(word, 31, 1);
            stmt.opcode = "ORR";
            stmt.key = "opcode & 0xffc00000 = 0x32000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeAluImm(N, immr, imms, (sf == 0 ? 32 : 64));
            return stmt;
        }
        if ((word & 0xFFC00000) == 0x13000000) {
            // imms < immr selects insert-in-zero. The imms >= immr cases fall to SBFM or SBFX.
            if (verbose) System.out.println("   trying SBFIZ <Wd>,<Wn>,#<lsb>,#<width>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            if (imms < immr) {
                stmt.opcode = "SBFIZ";
                stmt.key = "opcode & 0xffc00000 = 0x13000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0 ? 32 : 64), false);
                stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0 ? 32 : 64), false);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x13000000) {
            if (verbose) System.out.println("   trying SBFM <Wd>,<Wn>,#<immr>,#<imms>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            // SBFM is printed only when no alias applies. That excludes imms 31 or 63 (ASR),
            // extracts that helper.isBfxPreferred accepts (SBFX), and immr 0 with imms 7, 15 or 31
            // (the sign-extend forms). SXTB and SXTH were matched earlier, so the last three tests
            // only guard against reordering.
            if (((imms != 31 && imms != 63) && imms >= immr) && !helper.isBfxPreferred(sf, 0, imms, immr) && (!((immr == 0 && imms == 7))) && (!((immr == 0 && imms == 15))) && (!((immr == 0 && imms == 31)))) {
                stmt.opcode = "SBFM";
                stmt.key = "opcode & 0xffc00000 = 0x13000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.formatDecimalImm(immr);
                stmt.arg4 = helper.formatDecimalImm(imms);
                return stmt;
            }
        }
        if ((word & 0xFFC00000) == 0x13000000) {
            if (verbose) System.out.println("   trying SBFX <Wd>,<Wn>,#<lsb>,#<width>");
            int sf = helper.getPart(word, 31, 1);
            int immr = helper.getPart(word, 16, 6);
            int imms = helper.getPart(word, 10, 6);
            int Rn = helper.getPart(word, 5, 5);
            int Rd = helper.getPart(word, 0, 5);
            // Reached only for words that none of the earlier 0x13 checks accepted.
            if (helper.isBfxPreferred(sf, 0, imms, immr)) {
                stmt.opcode = "SBFX";
                stmt.key = "opcode & 0xffc00000 = 0x13000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0 ? 32 : 64), true);
                stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0 ? 32 : 64), true);
                return stmt;
            }
        }
        // Any word matching none of the patterns, including those that matched a mask but failed
        // its field condition, ends here. The same stmt object is returned, marked unknown.
        if (verbose) helper.logUnknownOpcode(word);
        stmt.markAsUnknown(word);
        return stmt;
    }
}
