package obrilia.jarmo.arm64;

// This part of the ArmDisasmDecoder class tries a series of
// 32-bit ARM64 opcode patterns (sign/zero extensions, bitfield moves and logical
// immediates) and fills in an AsmStatement for the first one that matches.
public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tries each opcode pattern in a fixed order and fills state from the first that matches, so
     * order decides which alias wins when patterns overlap. Aliases such as SXTB, BFC, MOV and TST
     * are tested before the general forms (SBFM, BFI, ORR, ANDS) whose mask they also satisfy. If
     * nothing matches, state is marked unknown and still returned, never null. The same state
     * object is mutated and returned.
     */
    private AsmStatement searchInLeaf75(long pc, int opcode, AsmStatement state) {
        // The mask leaves only Rn (bits 5..9) and Rd (bits 0..4) free. For example, 0x93401c00 has
        // immr at bits 16..21 equal to 0 and imms at bits 10..15 equal to 0x1c00 >> 10 = 7.
        if ((opcode & 0xffff_fc00) == 0x93401c00) {
            if (verbose) System.out.println("   trying SXTB <Xd>,<Wn>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (immr == 0 && imms == 0b000111) {
                state.opcode = "SXTB";
                state.key = "opcode & 0xfffffc00 = 0x93401c00";
                // Names the 64-bit destination X and the 32-bit source W, since the source is
                // sign-extended into the full register.
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("W", Rn, false, -1);
                return state;
            }
        }
        // SXTH
        if ((opcode & 0xffff_fc00) == 0x93403c00) {
            if (verbose) System.out.println("   trying SXTH <Xd>,<Wn>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (immr == 0 && imms == 0b001111) {
                state.opcode = "SXTH";
                state.key = "opcode & 0xfffffc00 = 0x93403c00";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("W", Rn, false, -1);
                return state;
            }
        }
        // SXTW
        if ((opcode & 0xffff_fc00) == 0x93407c00) {
            if (verbose) System.out.println("   trying SXTW <Xd>,<Wn>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (immr == 0 && imms == 0b011111) {
                state.opcode = "SXTW";
                state.key = "opcode & 0xfffffc00 = 0x93407c00";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("W", Rn, false, -1);
                return state;
            }
        }
        // BFC
        if ((opcode & 0xffc0_03e0) == 0xb34003e0) {
            if (verbose) System.out.println("   trying BFC <Xd>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // imms < immr is the insert form, where lsb and width derive from immr and imms. The
            // false flag selects that form in decodeLsb and decodeWidth, while BFXIL passes true
            // for the extract form.
            if (Rn == 0b11111 && imms < immr) {
                state.opcode = "BFC";
                state.key = "opcode & 0xffc003e0 = 0xb34003e0";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, false);
                state.arg3 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, false);
                return state;
            }
        }
        // MOV
        if ((opcode & 0xff80_03e0) == 0xb20003e0) {
            if (verbose) System.out.println("   trying MOV <Xd|SP>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rd = helper.getPart(opcode, 0, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "MOV";
            state.key = "opcode & 0xff8003e0 = 0xb20003e0";
            // The true flag is passed for destinations written as <Xd|SP>, as in AND, EOR and ORR.
            // ANDS and TST pass false.
            state.arg1 = helper.getRegisterName("X", Rd, true, -1);
            state.arg2 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // TST
        if ((opcode & 0xff80_001f) == 0xf200001f) {
            if (verbose) System.out.println("   trying TST <Xn>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "TST";
            state.key = "opcode & 0xff80001f = 0xf200001f";
            state.arg1 = helper.getRegisterName("X", Rn, false, -1);
            state.arg2 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // ASR
        if ((opcode & 0xffc0_8000) == 0x93408000) {
            if (verbose) System.out.println("   trying ASR <Xd>,<Xn>,#<shift>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (imms == 0b111111) {
                state.opcode = "ASR";
                state.key = "opcode & 0xffc08000 = 0x93408000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeShift(immr, imms, 64);
                return state;
            }
        }
        // LSR (immediate)
        if ((opcode & 0xffc0_8000) == 0xd3408000) {
            if (verbose) System.out.println("   trying LSR <Xd>,<Xn>,#<shift>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int n = helper.getPart(opcode, 22, 1);
            // With imms fixed at 63 by the first test, the alternation can only hold when n is 1.
            // So this matches only with imms 63 and N 1, and immr gives the shift.
            if (imms == 0b111111 && ((n == 0 && imms == 0b011111) ||
                (n == 1 && imms == 0b111111))) {
                state.opcode = "LSR";
                state.key = "opcode & 0xffc08000 = 0xd3408000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeShift(immr, imms, 64);
                return state;
            }
        }
        // BFI
        if ((opcode & 0xffc0_0000) == 0xb3400000) {
            if (verbose) System.out.println("   trying BFI <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // Rn 31 is left to BFC above, so BFI takes every other register when imms < immr.
            if (Rn != 0b11111 && imms < immr) {
                state.opcode = "BFI";
                state.key = "opcode & 0xffc00000 = 0xb3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, false);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, false);
                return state;
            }
        }
        // BFM (only when neither the BFC nor the BFI alias applies)
        if ((opcode & 0xffc0_0000) == 0xb3400000) {
            if (verbose) System.out.println("   trying BFM <Xd>,<Xn>,#<immr>,#<imms>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (!(Rn == 0b11111 && imms < immr) && !(Rn != 0b11111 && imms < immr)
                && imms < immr) {
                state.opcode = "BFM";
                state.key = "opcode & 0xffc00000 = 0xb3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.formatDecimalImm(immr);
                state.arg4 = helper.formatDecimalImm(imms);
                return state;
            }
        }
        // BFXIL
        if ((opcode & 0xffc0_0000) == 0xb3400000) {
            if (verbose) System.out.println("   trying BFXIL <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // imms >= immr is the extract form, so lsb and width are decoded with the extract flag
            // set to true.
            if (imms >= immr) {
                state.opcode = "BFXIL";
                state.key = "opcode & 0xffc00000 = 0xb3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, true);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, true);
                return state;
            }
        }
        // LSL
        if ((opcode & 0xffc0_0000) == 0xd3400000) {
            if (verbose) System.out.println("   trying LSL <Xd>,<Xn>,#<shift>");
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int n = helper.getPart(opcode, 22, 1);
            // imms 63 is left to the LSR and UBFX patterns. Otherwise LSL needs immr == imms + 1,
            // e.g. imms 59 and immr 60 give a 64-bit left shift of 63 - 59 = 4.
            if (imms == 0b111111) {}
            else if (imms + 1 == immr && imms + 1 == immr && !((n == 0 && imms == 0b011111)
                || (n == 1 && imms == 0b111111))) {
                state.opcode = "LSL";
                state.key = "opcode & 0xffc00000 = 0xd3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeShift(immr, imms, 64);
                return state;
            }
        }
        // SBFIZ
        if ((opcode & 0xffc0_0000) == 0x93400000) {
            if (verbose) System.out.println("   trying SBFIZ <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // The insert alias covers every imms < immr. SBFM below therefore only sees imms >=
            // immr.
            if (imms < immr) {
                state.opcode = "SBFIZ";
                state.key = "opcode & 0xffc00000 = 0x93400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, false);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, false);
                return state;
            }
        }
        // SBFM
        if ((opcode & 0xffc0_0000) == 0x93400000) {
            if (verbose) System.out.println("   trying SBFM <Xd>,<Xn>,#<immr>,#<imms>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // Excludes the SXTB, SXTH and SXTW encodings, the imms values 31 and 63 used by shift
            // forms, and whatever isBfxPreferred claims for SBFX. Because of this, SBFM is printed
            // only when no alias applies.
            if (imms != 0b011111 && imms != 0b111111 && imms >= immr
                && !helper.isBfxPreferred(sf, 0, imms, immr)
                && !(immr == 0 && imms == 0b000111)
                && !(immr == 0 && imms == 0b001111)
                && !(immr == 0 && imms == 0b011111)
            ) {
                state.opcode = "SBFM";
                state.key = "opcode & 0xffc00000 = 0x93400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.formatDecimalImm(immr);
                state.arg4 = helper.formatDecimalImm(imms);
                return state;
            }
        }
        // SBFX
        if ((opcode & 0xffc0_0000) == 0x93400000) {
            if (verbose) System.out.println("   trying SBFX <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // The 0 argument is passed as the signed/unsigned selector to isBfxPreferred, the same
            // value used in the SBFM, UBFM and UBFX checks.
            if (helper.isBfxPreferred(sf, 0, imms, immr)) {
                state.opcode = "SBFX";
                state.key = "opcode & 0xffc00000 = 0x93400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, true);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, true);
                return state;
            }
        }
        // UBFIZ
        if ((opcode & 0xffc0_0000) == 0xd3400000) {
            if (verbose) System.out.println("   trying UBFIZ <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // immr == imms + 1 is left to LSL above, so UBFIZ takes the remaining insert cases.
            if (imms < immr && imms + 1 != immr) {
                state.opcode = "UBFIZ";
                state.key = "opcode & 0xffc00000 = 0xd3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, false);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, false);
                return state;
            }
        }
        // UBFM
        if ((opcode & 0xffc0_0000) == 0xd3400000) {
            if (verbose) System.out.println("   trying UBFM <Xd>,<Xn>,#<immr>,#<imms>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            // The clauses rule out, in order: the LSL case immr == imms + 1 (unless imms is 31 or
            // 63), the shift values 31 and 63, any pair isBfxPreferred accepts, and the two
            // zero-extension style pairs with immr 0.
            if ((imms == 0b011111 || (imms + 1 != immr)) &&
                    (imms == 0b111111 || (imms + 1 != immr)) &&
                    (imms != 0b011111) &&
                    (imms != 0b111111) &&
                    (imms >= immr || imms+ 1 == immr) &&
                    !helper.isBfxPreferred(sf, 0, imms, immr) &&
                    !(immr == 0 && imms == 0b000111) &&
                    !(immr == 0 && imms == 0b001111)
            ) {
                state.opcode = "UBFM";
                state.key = "opcode & 0xffc00000 = 0xd3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.formatDecimalImm(immr);
                state.arg4 = helper.formatDecimalImm(imms);
                return state;
            }
        }
        // UBFX
        if ((opcode & 0xffc0_0000) == 0xd3400000) {
            if (verbose) System.out.println("   trying UBFX <Xd>,<Xn>,#<lsb>,#<width>");
            int sf = helper.getPart(opcode, 31, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            if (helper.isBfxPreferred(sf, 0, imms, immr)) {
                state.opcode = "UBFX";
                state.key = "opcode & 0xffc00000 = 0xd3400000";
                state.arg1 = helper.getRegisterName("X", Rd, false, -1);
                state.arg2 = helper.getRegisterName("X", Rn, false, -1);
                state.arg3 = helper.decodeLsb(immr, imms, sf == 0 ? 32 : 64, true);
                state.arg4 = helper.decodeWidth(immr, imms, sf == 0 ? 32 : 64, true);
                return state;
            }
        }
        // AND (immediate)
        if ((opcode & 0xff80_0000) == 0x92000000) {
            if (verbose) System.out.println("   trying AND <Xd|SP>,<Xn>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "AND";
            state.key = "opcode & 0xff800000 = 0x92000000";
            state.arg1 = helper.getRegisterName("X", Rd, true, -1);
            state.arg2 = helper.getRegisterName("X", Rn, false, -1);
            // decodeAluImm expands the N:immr:imms bitmask encoding. The element size is taken
            // from sf: 32 when sf is 0, 64 otherwise.
            state.arg3 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // ANDS (immediate)
        if ((opcode & 0xff80_0000) == 0xf2000000) {
            if (verbose) System.out.println("   trying ANDS <Xd>,<Xn>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "ANDS";
            state.key = "opcode & 0xff800000 = 0xf2000000";
            // The destination is printed without the SP option because ANDS writes flags, unlike
            // AND, EOR and ORR.
            state.arg1 = helper.getRegisterName("X", Rd, false, -1);//different args as in
            // AND
            state.arg2 = helper.getRegisterName("X", Rn, false, -1);
            state.arg3 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // EOR (immediate)
        if ((opcode & 0xff80_0000) == 0xd2000000) {
            if (verbose) System.out.println("   trying EOR <Xd|SP>,<Xn>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "EOR";
            state.key = "opcode & 0xff800000 = 0xd2000000";
            state.arg1 = helper.getRegisterName("X", Rd, true, -1);
            state.arg2 = helper.getRegisterName("X", Rn, false, -1);
            state.arg3 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // ORR (immediate)
        if ((opcode & 0xff80_0000) == 0xb2000000) {
            if (verbose) System.out.println("   trying ORR <Xd|SP>,<Xn>,#<imm>");
            int N = helper.getPart(opcode, 22, 1);
            int immr = helper.getPart(opcode, 16, 6);
            int imms = helper.getPart(opcode, 10, 6);
            int Rn = helper.getPart(opcode, 5, 5);
            int Rd = helper.getPart(opcode, 0, 5);
            int sf = helper.getPart(opcode, 31, 1);
            state.opcode = "ORR";
            state.key = "opcode & 0xff800000 = 0xb2000000";
            state.arg1 = helper.getRegisterName("X", Rd, true, -1);
            state.arg2 = helper.getRegisterName("X", Rn, false, -1);
            state.arg3 = helper.decodeAluImm(N, immr, imms, sf == 0 ? 32 : 64);
            return state;
        }
        // Reached only when no pattern above matched. The caller gets the same state object back,
        // marked with the raw opcode.
        if (verbose) helper.logUnknownOpcode(opcode);
        state.markAsUnknown(opcode);
        return state;
    }
}
