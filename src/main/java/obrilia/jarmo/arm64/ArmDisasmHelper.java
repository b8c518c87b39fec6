package obrilia.jarmo.arm64;

// Bit-field extraction and operand formatting for ArmDisasmDecoder. Registers, arrangements,
// immediates and addresses are written in the syntax of the decoder's patterns (for example
// "X0", "V1.4S", "[SP,#-16]!", "{ V0.16B,V1.16B }"); labels go through the Formatter. A field value
// that the architecture reserves throws UndefinedInstructionException.
public class ArmDisasmHelper {
    private static final String[] ARRANGEMENTS = {"8B", "16B", "4H", "8H", "2S", "4S", "1D", "2D"};
    private static final String[] CONDITIONS = {"EQ", "NE", "CS", "CC", "MI", "PL", "VS", "VC",
            "HI", "LS", "GE", "LT", "GT", "LE", "AL", "NV"};
    private static final String[] SHIFTS = {"LSL", "LSR", "ASR", "ROR"};
    private static final String[] EXTENDS = {"UXTB", "UXTH", "UXTW", "UXTX", "SXTB", "SXTH", "SXTW", "SXTX"};
    private static final String[] BARRIER_OPTIONS = {null, "OSHLD", "OSHST", "OSH", null, "NSHLD", "NSHST", "NSH",
            null, "ISHLD", "ISHST", "ISH", null, "LD", "ST", "SY"};
    private static final String[] ELEMENTS = {"B", "H", "S", "D"};

    private final Formatter formatter;

    public ArmDisasmHelper(Formatter formatter) {
        this.formatter = formatter;
    }

    //------------------------------------------------------------------------------------------
    // fields and values

    /**
     * Returns width bits of word from bit start upward, e.g. getPart(w, 5, 5) is bits 9..5.
     */
    public int getPart(int word, int start, int width) {
        int shifted = word >>> start;
        return width >= 32 ? shifted : shifted & ((1 << width) - 1);
    }

    /**
     * Sign-extends the low bits of value, e.g. asSigned(0x1ff, 9) is -1.
     */
    public int asSigned(int value, int bits) {
        return (value << (32 - bits)) >> (32 - bits);
    }

    public int bitCount(int value) {
        return Integer.bitCount(value);
    }

    public void logUnknownOpcode(int opcode32Bit) {
        System.out.println(String.format("   unknown opcode 0x%08x", opcode32Bit));
    }

    public String formatHexImm(int value) {
        return "#0x" + Integer.toHexString(value);
    }

    public String formatDecimalImm(int value) {
        return "#" + value;
    }

    //------------------------------------------------------------------------------------------
    // general-purpose and scalar registers

    /**
     * Returns prefix + number. Register 31 is SP/WSP where canBeSP, else XZR/WZR for the X and W
     * prefixes. A register equal to defaultReg is an omitted optional operand and gives null (RET
     * with X30 prints as plain RET). A null prefix is an encoding with no register: reserved.
     */
    public String getRegisterName(String prefix, int reg, boolean canBeSP, int defaultReg) {
        if (prefix == null) {
            throw new UndefinedInstructionException("reserved register size");
        }
        if (reg == defaultReg) {
            return null;
        }
        if (reg == 31 && (prefix.equals("X") || prefix.equals("W"))) {
            if (canBeSP) {
                return prefix.equals("X") ? "SP" : "WSP";
            }
            return prefix + "ZR";
        }
        return prefix + reg;
    }

    /**
     * The scalar register whose prefix is chosen by size (0..3 pick b, h, s, d).
     */
    public String decodeFpuRegister_size(int size, int reg, String b, String h, String s, String d) {
        return getRegisterName(new String[] {b, h, s, d}[size], reg, false, -1);
    }

    /**
     * The scalar register whose prefix is chosen by sz (0 picks p0, 1 picks p1).
     */
    public String decodeFpuRegister_sz(int reg, int sz, String p0, String p1) {
        return getRegisterName(sz == 0 ? p0 : p1, reg, false, -1);
    }

    /**
     * The scalar register whose prefix is chosen by the highest set bit of immh (0001 b, 001x h,
     * 01xx s, 1xxx d).
     */
    public String decodeFpuRegister_leadingZeros(int immh, int reg, String b, String h, String s, String d) {
        return getRegisterName(new String[] {b, h, s, d}[immhElement(immh)], reg, false, -1);
    }

    /**
     * The scalar register of the element size that imm5 selects (DUP/MOV scalar from element).
     */
    public String decodeFpuRegister_custom1(int imm5, int reg) {
        return ELEMENTS[imm5Element(imm5)] + reg;
    }

    /**
     * The general register of DUP (general): X for a 64-bit element, W otherwise.
     */
    public String decodeBaseRegister(int imm5, int reg) {
        return getRegisterName(imm5Element(imm5) == 3 ? "X" : "W", reg, false, -1);
    }

    /**
     * The general register of INS (general), sized like decodeBaseRegister.
     */
    public String decodeBaseRegister2(int imm5, int reg) {
        return decodeBaseRegister(imm5, reg);
    }

    /**
     * A register with an optional shift, e.g. "X2,LSL #3". ROR is allowed only for the logical
     * instructions.
     */
    public String decodeShiftedRegister(String prefix, int reg, int shift, int amount, boolean rorAllowed) {
        if (shift == 3 && !rorAllowed || prefix.equals("W") && amount >= 32) {
            throw new UndefinedInstructionException("reserved shift");
        }
        String name = getRegisterName(prefix, reg, false, -1);
        return shift == 0 && amount == 0 ? name : name + "," + SHIFTS[shift] + " #" + amount;
    }

    /**
     * A register with an extend, e.g. "W2,UXTW #2". When Rd or Rn is SP the extend that matches
     * the operation size (UXTW, or UXTX for 64 bits) is written as LSL, and left out with amount 0.
     */
    public String decodeRegisterWithExtend(String prefix, int reg, int option, int amount, boolean spUsed,
            boolean is64) {
        if (amount > 4) {
            throw new UndefinedInstructionException("reserved extend amount");
        }
        String name = getRegisterName(prefix, reg, false, -1);
        if (spUsed && option == (is64 ? 3 : 2)) {
            return amount == 0 ? name : name + ",LSL #" + amount;
        }
        return name + "," + EXTENDS[option] + (amount == 0 ? "" : " #" + amount);
    }

    //------------------------------------------------------------------------------------------
    // vector registers

    public String formatVectorRegister(int reg, String arrangement) {
        return "V" + reg + "." + arrangement;
    }

    /**
     * The vector register with the arrangement size:Q selects (8B, 16B, 4H, 8H, 2S, 4S, 1D, 2D).
     * pattern holds one character per size:Q value; an 'r' marks the value as reserved.
     */
    public String decodeVectorReg_sizeQ(int size, int Q, int reg, String pattern) {
        int index = size * 2 + Q;
        if (pattern.charAt(index) == 'r') {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, ARRANGEMENTS[index]);
    }

    public String decodeVectorRegBWithQ(int Q, int reg) {
        return formatVectorRegister(reg, Q == 0 ? "8B" : "16B");
    }

    public String decodeVectorRegHWithQ(int Q, int reg) {
        return formatVectorRegister(reg, Q == 0 ? "4H" : "8H");
    }

    public String decodeVectorRegSWithQ(int Q, int reg) {
        return formatVectorRegister(reg, Q == 0 ? "2S" : "4S");
    }

    /**
     * Floating-point vector: sz:Q gives 2S, 4S, reserved, 2D.
     */
    public String decodeVectorReg6(int sz, int Q, int reg) {
        return vector(reg, new String[] {"2S", "4S", null, "2D"}[sz * 2 + Q]);
    }

    /**
     * The arrangement given for sz (0 picks a0, 1 picks a1); null is reserved.
     */
    public String decodeVectorReg_sz(int reg, int sz, String a0, String a1) {
        return vector(reg, sz == 0 ? a0 : a1);
    }

    /**
     * The narrow half of FCVTN/FCVTL: sz:Q gives 4H, 8H, 2S, 4S.
     */
    public String decodeVectorReg_szQ1(int reg, int sz, int Q) {
        return formatVectorRegister(reg, new String[] {"4H", "8H", "2S", "4S"}[sz * 2 + Q]);
    }

    /**
     * Single-precision only (URECPE, URSQRTE): 2S or 4S, sz 1 is reserved.
     */
    public String decodeVectorReg_szQ2(int sz, int Q, int reg) {
        return vector(reg, sz == 0 ? (Q == 0 ? "2S" : "4S") : null);
    }

    /**
     * The single-precision across-lanes source: only 4S exists.
     */
    public String decodeVectorReg_szQ3(int reg, int sz, int Q) {
        return vector(reg, sz == 0 && Q == 1 ? "4S" : null);
    }

    /**
     * The narrow half of FCVTXN: 2S or 4S, sz 0 is reserved.
     */
    public String decodeVectorReg_szQ4(int sz, int Q, int reg) {
        return vector(reg, sz == 1 ? (Q == 0 ? "2S" : "4S") : null);
    }

    /**
     * The wide operand of a lengthening or narrowing instruction: 8H, 4S, 2D by size.
     */
    public String decodeVectorReg_size1(int size, int reg) {
        return vector(reg, new String[] {"8H", "4S", "2D", null}[size]);
    }

    /**
     * The PMULL destination: 8H for size 0, 1Q for size 3.
     */
    public String decodeVectorReg_size2(int size, int reg) {
        return vector(reg, new String[] {"8H", null, null, "1Q"}[size]);
    }

    /**
     * The destination of the saturating doubling multiplies: 4S or 2D.
     */
    public String decodeVectorReg_size3(int size, int reg) {
        return vector(reg, new String[] {null, "4S", "2D", null}[size]);
    }

    /**
     * The destination of the pairwise long adds: size:Q gives 4H, 8H, 2S, 4S, 1D, 2D.
     */
    public String decodeVectorReg_sizeQ_custom1(int reg, int Q, int size) {
        return vector(reg, new String[] {"4H", "8H", "2S", "4S", "1D", "2D", null, null}[size * 2 + Q]);
    }

    /**
     * The source of scalar ADDP: 2D only.
     */
    public String decodeVectorReg2(int size, int reg) {
        return vector(reg, size == 3 ? "2D" : null);
    }

    /**
     * The DUP destination, sized by the element imm5 selects.
     */
    public String decodeVectorReg5(int Q, int imm5, int reg) {
        int element = imm5Element(imm5);
        if (element == 3 && Q == 0) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, ARRANGEMENTS[element * 2 + Q]);
    }

    /**
     * The vector of a fixed-point conversion, sized by immh: 4H/8H, 2S/4S, 2D.
     */
    public String decodeVectorReg9(int immh, int Q, int reg) {
        int element = immhElement(immh);
        if (element == 0 || element == 3 && Q == 0) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, ARRANGEMENTS[element * 2 + Q]);
    }

    /**
     * The wide operand of a shift-long or shift-narrow: 8H, 4S, 2D by immh.
     */
    public String decodeVectorReg10(int immh, int reg) {
        return vector(reg, new String[] {"8H", "4S", "2D", null}[immhElement(immh)]);
    }

    /**
     * The narrow operand of a shift-long or shift-narrow: 8B/16B, 4H/8H, 2S/4S by immh.
     */
    public String decodeVectorReg11(int immh, int Q, int reg) {
        int element = immhElement(immh);
        if (element == 3) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, ARRANGEMENTS[element * 2 + Q]);
    }

    /**
     * The operands of a shift by immediate: 8B ... 2D by immh and Q.
     */
    public String decodeVectorReg12(int immh, int Q, int reg) {
        int element = immhElement(immh);
        if (element == 3 && Q == 0) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, ARRANGEMENTS[element * 2 + Q]);
    }

    /**
     * A vector element "Vn.S[1]" for the element size imm5 selects; the flags say which of the
     * sizes B, H, S and D the instruction takes.
     */
    public String decodeVectorRegWithIndex1(int reg, int imm5, boolean b, boolean h, boolean s, boolean d) {
        int element = imm5Element(imm5);
        if (!new boolean[] {b, h, s, d}[element]) {
            throw new UndefinedInstructionException("reserved element size");
        }
        return element(reg, ELEMENTS[element], imm5 >> (element + 1));
    }

    /**
     * The source element of INS (element): sized by imm5, indexed by imm4.
     */
    public String decodeVectorRegWithIndex10(int reg, int imm5, int imm4) {
        int element = imm5Element(imm5);
        return element(reg, ELEMENTS[element], imm4 >> element);
    }

    /**
     * The indexed operand of the dot products: "Vm.4B[H:L]" with M as the top register bit.
     */
    public String decodeVectorRegWithIndex11(int Rm, int M, int H, int L) {
        return element((M << 4) | Rm, "4B", (H << 1) | L);
    }

    /**
     * The indexed operand of SM3TT*: "Vm.S[imm2]".
     */
    public String decodeVectorRegWithIndex12(int Rm, int imm2) {
        return element(Rm, "S", imm2);
    }

    /**
     * The indexed operand of FCMLA: H elements indexed by H:L, S elements by H.
     */
    public String decodeVectorRegWithIndex2(int Rm, int size, int H, int L, int M) {
        int reg = (M << 4) | Rm;
        if (size == 1) {
            return element(reg, "H", (H << 1) | L);
        }
        if (size == 2 && L == 0) {
            return element(reg, "S", H);
        }
        throw new UndefinedInstructionException("reserved index");
    }

    /**
     * The indexed half-precision operand: V0..V15, index H:L:M.
     */
    public String decodeVectorRegWithIndex3(int Rm, int H, int L, int M) {
        return element(Rm, "H", (H << 2) | (L << 1) | M);
    }

    /**
     * The indexed operand of the long integer multiplies: H elements (V0..V15, index H:L:M) or S
     * elements (M:Rm, index H:L).
     */
    public String decodeVectorRegWithIndex6(int Rm, int size, int H, int L, int M) {
        if (size == 1) {
            return element(Rm, "H", (H << 2) | (L << 1) | M);
        }
        if (size == 2) {
            return element((M << 4) | Rm, "S", (H << 1) | L);
        }
        throw new UndefinedInstructionException("reserved element size");
    }

    /**
     * The indexed operand of MUL, MLA and MLS, laid out as for the long multiplies.
     */
    public String decodeVectorRegWithIndex7(int Rm, int size, int H, int L, int M) {
        return decodeVectorRegWithIndex6(Rm, size, H, L, M);
    }

    /**
     * The indexed floating-point operand: S elements indexed by H:L, D elements by H.
     */
    public String decodeVectorRegWithIndex_szHml1(int Rm, int sz, int H, int L, int M) {
        int reg = (M << 4) | Rm;
        if (sz == 0) {
            return element(reg, "S", (H << 1) | L);
        }
        if (L == 0) {
            return element(reg, "D", H);
        }
        throw new UndefinedInstructionException("reserved index");
    }

    /**
     * The EXT index, at most 7 for 64-bit vectors.
     */
    public String decodeIndex(int Q, int imm4) {
        if (Q == 0 && imm4 > 7) {
            throw new UndefinedInstructionException("reserved index");
        }
        return formatDecimalImm(imm4);
    }

    /**
     * The register list of LD1..LD4/ST1..ST4 (multiple structures), e.g. "{ V0.8B,V1.8B }". 1D is
     * allowed only for LD1/ST1.
     */
    public String decodeLd1(int Q, int size, int Rt, int numRegs, boolean oneDAllowed) {
        if (size == 3 && Q == 0 && !oneDAllowed) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return registerList(Rt, numRegs, "." + ARRANGEMENTS[size * 2 + Q], "");
    }

    /**
     * The bytes a post-indexed LD1..LD4/ST1..ST4 (multiple structures) moves on by.
     */
    public int decodeLd1Offset(int Q, int numRegs) {
        return (Q == 0 ? 8 : 16) * numRegs;
    }

    /**
     * The TBL/TBX table, numRegs registers of 16B.
     */
    public String decodeTbx(int Rn, int numRegs) {
        return registerList(Rn, numRegs, ".16B", "");
    }

    public String decodeLd1Index(String element, int Rt, int Q, int S, int size) {
        return registerList(Rt, 1, "." + element, "[" + laneIndex(element, Q, S, size) + "]");
    }

    public String decodeLd2Index(String element, int Rt, int Q, int S, int size) {
        return registerList(Rt, 2, "." + element, "[" + laneIndex(element, Q, S, size) + "]");
    }

    public String decodeLd3Index(String element, int Rt, int Q, int S, int size) {
        return registerList(Rt, 3, "." + element, "[" + laneIndex(element, Q, S, size) + "]");
    }

    public String decodeLd4Index(String element, int Rt, int Q, int S, int size) {
        return registerList(Rt, 4, "." + element, "[" + laneIndex(element, Q, S, size) + "]");
    }

    //------------------------------------------------------------------------------------------
    // immediates

    /**
     * The ADD/SUB immediate, e.g. "#0x18" or "#0x1,LSL #12".
     */
    public String decodeShiftedImm12(int imm12, int shift) {
        if (shift > 1) {
            throw new UndefinedInstructionException("reserved shift");
        }
        return formatHexImm(imm12) + (shift == 1 ? ",LSL #12" : "");
    }

    /**
     * The MOVZ/MOVN/MOVK immediate with its shift, e.g. "#0x1234,LSL #16".
     */
    public String decodeMovShiftedImm16(int imm16, int hw, int datasize) {
        if (datasize == 32 && hw > 1) {
            throw new UndefinedInstructionException("reserved shift");
        }
        return formatHexImm(imm16) + (hw == 0 ? "" : ",LSL #" + hw * 16);
    }

    /**
     * The value MOV (wide immediate) loads: imm16 shifted by hw * 16, inverted for MOVN.
     */
    public String decodeShiftedImm16(String prefix, int imm16, int hw, boolean inverted) {
        boolean is32 = prefix.equals("W");
        if (is32 && hw > 1) {
            throw new UndefinedInstructionException("reserved shift");
        }
        long value = (long) imm16 << (hw * 16);
        if (inverted) {
            value = ~value;
        }
        if (is32) {
            value &= 0xffffffffL;
        }
        return "#0x" + Long.toHexString(value);
    }

    /**
     * The bitmask immediate of the logical instructions (DecodeBitMasks of the ARM ARM).
     */
    public String decodeAluImm(int N, int immr, int imms, int datasize) {
        int len = 31 - Integer.numberOfLeadingZeros((N << 6) | (~imms & 0x3f));
        if (len < 1 || datasize == 32 && N == 1) {
            throw new UndefinedInstructionException("reserved bitmask immediate");
        }
        int esize = 1 << len;
        int levels = esize - 1;
        int s = imms & levels;
        int r = immr & levels;
        if (s == levels) {
            throw new UndefinedInstructionException("reserved bitmask immediate");
        }
        long welem = (1L << (s + 1)) - 1;
        long emask = esize == 64 ? -1L : (1L << esize) - 1;
        long rotated = r == 0 ? welem : ((welem >>> r) | (welem << (esize - r))) & emask;
        long value = 0;
        for (int i = 0; i < datasize; i += esize) {
            value |= rotated << i;
        }
        if (datasize == 32) {
            value &= 0xffffffffL;
        }
        return "#0x" + Long.toHexString(value);
    }

    /**
     * The shift of the LSL/LSR/ASR aliases of the bitfield moves: immr for a right shift (imms at
     * the top bit), datasize - 1 - imms for LSL.
     */
    public String decodeShift(int immr, int imms, int datasize) {
        checkBitfield(immr, imms, datasize);
        return formatDecimalImm(imms == datasize - 1 ? immr : datasize - 1 - imms);
    }

    /**
     * The lsb of a bitfield alias: immr for the extract forms (BFXIL, SBFX, UBFX), -immr modulo
     * datasize for the insert forms (BFI, BFC, SBFIZ, UBFIZ).
     */
    public String decodeLsb(int immr, int imms, int datasize, boolean extract) {
        checkBitfield(immr, imms, datasize);
        return formatDecimalImm(extract ? immr : (datasize - immr) % datasize);
    }

    /**
     * The width of a bitfield alias: imms - immr + 1 for the extract forms, imms + 1 for the insert
     * forms.
     */
    public String decodeWidth(int immr, int imms, int datasize, boolean extract) {
        checkBitfield(immr, imms, datasize);
        return formatDecimalImm(extract ? imms - immr + 1 : imms + 1);
    }

    /**
     * The lsb of EXTR/ROR.
     */
    public String decodeLsbRor(int imms, int datasize) {
        if (imms >= datasize) {
            throw new UndefinedInstructionException("reserved lsb");
        }
        return formatDecimalImm(imms);
    }

    /**
     * BFXPreferred of the ARM ARM: whether SBFM/UBFM prints as SBFX/UBFX.
     */
    public boolean isBfxPreferred(int sf, int uns, int imms, int immr) {
        if (imms < immr || imms == (sf == 1 ? 63 : 31)) {
            return false;
        }
        if (immr == 0) {
            if (sf == 0 && (imms == 7 || imms == 15)) {
                return false;
            }
            if (sf == 1 && uns == 0 && (imms == 7 || imms == 15 || imms == 31)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shift of SHL, SLI, SQSHL, SSHLL and the like: immh:immb - esize. The flags say which
     * element sizes (B, H, S, D) the instruction takes.
     */
    public String decodeShift_immMinusConst(int immh, int immb, boolean b, boolean h, boolean s, boolean d) {
        int element = immhElement(immh);
        checkElement(element, b, h, s, d);
        return formatDecimalImm(((immh << 3) | immb) - (8 << element));
    }

    /**
     * The shift of SSHR, SRI, RSHRN and the like: 2 * esize - immh:immb.
     */
    public String decodeShift_constMinusImm(int immh, int immb, boolean b, boolean h, boolean s, boolean d) {
        int element = immhElement(immh);
        checkElement(element, b, h, s, d);
        return formatDecimalImm((16 << element) - ((immh << 3) | immb));
    }

    /**
     * The shift of SHLL: the source element width.
     */
    public String decodeShift2(int size) {
        if (size == 3) {
            throw new UndefinedInstructionException("reserved size");
        }
        return formatDecimalImm(8 << size);
    }

    /**
     * The fraction bits of a vector fixed-point conversion: 2 * esize - immh:immb.
     */
    public String decodeFbits2(int immh, int immb) {
        int element = immhElement(immh);
        if (element == 0) {
            throw new UndefinedInstructionException("reserved element size");
        }
        return formatDecimalImm((16 << element) - ((immh << 3) | immb));
    }

    /**
     * The fraction bits of a scalar fixed-point conversion: 64 - scale.
     */
    public String decodeFbitsFromScale(int scale) {
        return formatDecimalImm(64 - scale);
    }

    /**
     * The LDRAA/LDRAB offset: S:imm9 sign-extended and scaled by 8.
     */
    public int decodeLdraaOffset(int imm9, int S) {
        return asSigned((S << 9) | imm9, 10) << 3;
    }

    /**
     * The floating-point constant of FMOV (immediate) from its eight bits a..h.
     */
    public String decodeFmovConstant(int a, int b, int c, int d, int e, int f, int g, int h) {
        return decodeFmovConstant(imm8(a, b, c, d, e, f, g, h));
    }

    /**
     * The floating-point constant of FMOV (immediate): +-(16 + efgh) / 16 * 2^n, VFPExpandImm.
     */
    public String decodeFmovConstant(int imm8) {
        int exponent = (imm8 & 0x40) == 0 ? 1 + ((imm8 >> 4) & 3) : ((imm8 >> 4) & 3) - 3;
        double value = (16 + (imm8 & 0xf)) / 16.0 * Math.pow(2, exponent);
        return "#" + ((imm8 & 0x80) == 0 ? value : -value);
    }

    /**
     * The byte of MOVI/MVNI (8-bit and MSL forms).
     */
    public String decodeMovi8Constant(int a, int b, int c, int d, int e, int f, int g, int h) {
        return formatHexImm(imm8(a, b, c, d, e, f, g, h));
    }

    /**
     * The 64-bit MOVI constant: each bit of a..h becomes a byte of ones or zeros.
     */
    public String decodeMovi64Constant(int a, int b, int c, int d, int e, int f, int g, int h) {
        int imm8 = imm8(a, b, c, d, e, f, g, h);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            if ((imm8 & (1 << i)) != 0) {
                value |= 0xffL << (8 * i);
            }
        }
        return "#0x" + Long.toHexString(value);
    }

    /**
     * The byte of MOVI/MVNI/ORR/BIC (shifted immediate) with its LSL amount from cmode (32-bit
     * elements 0xx0, 16-bit elements 10x0). op picks the instruction, not the value.
     */
    public String decodeImm8WithLsl(int a, int b, int c, int d, int e, int f, int g, int h, int op, int cmode) {
        int amount = (cmode & 8) == 0 ? 8 * ((cmode >> 1) & 3) : 8 * ((cmode >> 1) & 1);
        return formatHexImm(imm8(a, b, c, d, e, f, g, h)) + (amount == 0 ? "" : ",LSL #" + amount);
    }

    /**
     * The MSL operand of MOVI/MVNI: 8 or 16 by cmode<0>.
     */
    public String decodeMslAmount(int cmode) {
        return "MSL #" + ((cmode & 1) == 0 ? 8 : 16);
    }

    //------------------------------------------------------------------------------------------
    // addresses

    /**
     * "[X1]" or "[X1,#16]".
     */
    public String formatMemAccessWithOffset(String prefix, int Rn, int offset) {
        String base = getRegisterName(prefix, Rn, true, -1);
        return offset == 0 ? "[" + base + "]" : "[" + base + ",#" + offset + "]";
    }

    /**
     * "[X1,#-16]!".
     */
    public String formatPreIndexMemAccess(String prefix, int Rn, int offset) {
        return "[" + getRegisterName(prefix, Rn, true, -1) + ",#" + offset + "]!";
    }

    /**
     * "[X1],#16".
     */
    public String formatPostIndexMemAccess(String prefix, int Rn, int offset) {
        return "[" + getRegisterName(prefix, Rn, true, -1) + "],#" + offset;
    }

    /**
     * A register-offset address, e.g. "[X1,W2,UXTW #2]" or "[X1,X2,LSL #3]" or "[X1,X2]". The
     * index is W or X by option<0>; the amount is written when S is 1, and for S 1 with amount 0
     * only where showZeroAmount is set (the byte forms). alwaysShowExtend writes the extend of a
     * plain X index too.
     */
    public String formatMemAccessWithTwoRegisters(String prefix, int Rn, int Rm, int option, int amount,
            boolean alwaysShowExtend, int S, boolean showZeroAmount) {
        if ((option & 2) == 0) {
            throw new UndefinedInstructionException("reserved extend");
        }
        String base = getRegisterName(prefix, Rn, true, -1);
        String index = getRegisterName((option & 1) == 1 ? "X" : "W", Rm, false, -1);
        String extend = option == 3 ? "LSL" : EXTENDS[option];
        String shift = S == 1 && (amount != 0 || showZeroAmount) ? " #" + amount : "";
        if (option == 3 && shift.isEmpty() && !alwaysShowExtend) {
            return "[" + base + "," + index + "]";
        }
        return "[" + base + "," + index + "," + extend + shift + "]";
    }

    /**
     * A register-offset address with an X index, "[X1,X2]" or "[X1,X2,LSL #0]" when S is set.
     */
    public String formatMemAccessWithTwoRegistersLsl(String prefix, int Rn, int Rm, int amount, int S) {
        String base = getRegisterName(prefix, Rn, true, -1);
        String index = getRegisterName("X", Rm, false, -1);
        return S == 1 ? "[" + base + "," + index + ",LSL #" + amount + "]" : "[" + base + "," + index + "]";
    }

    /**
     * The target of a branch or literal load, pc + offset, through the formatter.
     */
    public String decodePcRelativeLabel(long pc, int offset) {
        return formatter.formatLabel(pc + offset);
    }

    /**
     * The target of ADR (pc + imm) or ADRP (the 4 KB page of pc + imm pages).
     */
    public String decodeAdrLabel(long pc, int imm, boolean page) {
        long target = page ? (pc & ~0xfffL) + ((long) imm << 12) : pc + imm;
        return formatter.formatLabel(target);
    }

    //------------------------------------------------------------------------------------------
    // names

    public String decodeBranchCondition(int cond) {
        return CONDITIONS[cond & 15];
    }

    /**
     * The PRFM operation, e.g. PLDL1KEEP, or "#0x18" where none is named.
     */
    public String decodePrefetchOp(int Rt) {
        int type = Rt >> 3;
        int target = (Rt >> 1) & 3;
        if (type == 3 || target == 3) {
            return formatHexImm(Rt);
        }
        return new String[] {"PLD", "PLI", "PST"}[type] + "L" + (target + 1) + ((Rt & 1) == 0 ? "KEEP" : "STRM");
    }

    /**
     * The option of DMB/DSB, e.g. ISH, or "#0x0" where none is named.
     */
    public String decodeDmbOption(int CRm) {
        String name = BARRIER_OPTIONS[CRm];
        return name != null ? name : formatHexImm(CRm);
    }

    /**
     * The option of ISB: left out for SY, else the number.
     */
    public String decodeIsbOption(int CRm) {
        return CRm == 15 ? null : formatHexImm(CRm);
    }

    /**
     * The PSTATE field of MSR (immediate).
     */
    public String decodePstatefield(int op1, int op2) {
        switch ((op1 << 3) | op2) {
            case 0x03: return "UAO";
            case 0x04: return "PAN";
            case 0x05: return "SPSel";
            case 0x19: return "SSBS";
            case 0x1a: return "DIT";
            case 0x1c: return "TCO";
            case 0x1e: return "DAIFSet";
            case 0x1f: return "DAIFClr";
            default: throw new UndefinedInstructionException("reserved PSTATE field");
        }
    }

    /**
     * The name of a system register, or its S<op0>_<op1>_C<n>_C<m>_<op2> form.
     */
    public String decodeSystemRegister(int op0, int op1, int CRn, int CRm, int op2) {
        String generic = "S" + op0 + "_" + op1 + "_C" + CRn + "_C" + CRm + "_" + op2;
        switch (generic) {
            case "S3_3_C4_C2_0": return "NZCV";
            case "S3_3_C4_C2_1": return "DAIF";
            case "S3_3_C4_C4_0": return "FPCR";
            case "S3_3_C4_C4_1": return "FPSR";
            case "S3_3_C0_C0_1": return "CTR_EL0";
            case "S3_3_C0_C0_7": return "DCZID_EL0";
            case "S3_3_C13_C0_2": return "TPIDR_EL0";
            case "S3_3_C13_C0_3": return "TPIDRRO_EL0";
            case "S3_3_C14_C0_0": return "CNTFRQ_EL0";
            case "S3_3_C14_C0_1": return "CNTPCT_EL0";
            case "S3_3_C14_C0_2": return "CNTVCT_EL0";
            case "S3_0_C0_C0_0": return "MIDR_EL1";
            case "S3_0_C0_C0_5": return "MPIDR_EL1";
            case "S3_0_C1_C0_0": return "SCTLR_EL1";
            case "S3_0_C2_C0_0": return "TTBR0_EL1";
            case "S3_0_C2_C0_1": return "TTBR1_EL1";
            case "S3_0_C2_C0_2": return "TCR_EL1";
            case "S3_0_C4_C0_0": return "SPSR_EL1";
            case "S3_0_C4_C0_1": return "ELR_EL1";
            case "S3_0_C4_C1_0": return "SP_EL0";
            case "S3_0_C4_C2_0": return "SPSel";
            case "S3_0_C4_C2_2": return "CurrentEL";
            case "S3_0_C5_C2_0": return "ESR_EL1";
            case "S3_0_C6_C0_0": return "FAR_EL1";
            case "S3_0_C10_C2_0": return "MAIR_EL1";
            case "S3_0_C12_C0_0": return "VBAR_EL1";
            case "S3_0_C13_C0_4": return "TPIDR_EL1";
            default: return generic;
        }
    }

    /**
     * Names the operation a SYS encoding stands for as "CLASS OP", e.g. "DC ZVA", "IC IALLU",
     * "AT S1E1R", "TLBI VMALLE1IS"; anything else is "SYS". Rt does not change the class.
     */
    public String getSysOp(int op1, int op2, int CRm, int CRn, int Rt) {
        int key = (op1 << 8) | (CRm << 4) | op2;
        if (CRn == 7) {
            switch (key) {
                case 0x010: return "IC IALLUIS";
                case 0x050: return "IC IALLU";
                case 0x351: return "IC IVAU";
                case 0x061: return "DC IVAC";
                case 0x062: return "DC ISW";
                case 0x0a2: return "DC CSW";
                case 0x0e2: return "DC CISW";
                case 0x341: return "DC ZVA";
                case 0x3a1: return "DC CVAC";
                case 0x3b1: return "DC CVAU";
                case 0x3c1: return "DC CVAP";
                case 0x3e1: return "DC CIVAC";
                case 0x080: return "AT S1E1R";
                case 0x081: return "AT S1E1W";
                case 0x082: return "AT S1E0R";
                case 0x083: return "AT S1E0W";
                case 0x090: return "AT S1E1RP";
                case 0x091: return "AT S1E1WP";
                case 0x480: return "AT S1E2R";
                case 0x481: return "AT S1E2W";
                case 0x484: return "AT S12E1R";
                case 0x485: return "AT S12E1W";
                case 0x486: return "AT S12E0R";
                case 0x487: return "AT S12E0W";
                case 0x680: return "AT S1E3R";
                case 0x681: return "AT S1E3W";
                default: return "SYS";
            }
        }
        if (CRn == 8) {
            String op = tlbiOp(key);
            return op == null ? "SYS" : "TLBI " + op;
        }
        return "SYS";
    }

    /**
     * The TLBI operation, with ",Xt" for the operations that take an address or ASID.
     */
    public String decodeTlbiRegister(int Rt, int op1, int CRm, int op2) {
        String op = tlbiOp((op1 << 8) | (CRm << 4) | op2);
        if (op == null) {
            throw new UndefinedInstructionException("reserved TLBI operation");
        }
        return op.contains("ALL") ? op : op + "," + getRegisterName("X", Rt, false, -1);
    }

    //------------------------------------------------------------------------------------------
    // private

    private static String tlbiOp(int key) {
        switch (key) {
            case 0x030: return "VMALLE1IS";
            case 0x031: return "VAE1IS";
            case 0x032: return "ASIDE1IS";
            case 0x033: return "VAAE1IS";
            case 0x035: return "VALE1IS";
            case 0x037: return "VAALE1IS";
            case 0x070: return "VMALLE1";
            case 0x071: return "VAE1";
            case 0x072: return "ASIDE1";
            case 0x073: return "VAAE1";
            case 0x075: return "VALE1";
            case 0x077: return "VAALE1";
            case 0x401: return "IPAS2E1IS";
            case 0x405: return "IPAS2LE1IS";
            case 0x430: return "ALLE2IS";
            case 0x431: return "VAE2IS";
            case 0x434: return "ALLE1IS";
            case 0x435: return "VALE2IS";
            case 0x436: return "VMALLS12E1IS";
            case 0x441: return "IPAS2E1";
            case 0x445: return "IPAS2LE1";
            case 0x470: return "ALLE2";
            case 0x471: return "VAE2";
            case 0x474: return "ALLE1";
            case 0x475: return "VALE2";
            case 0x476: return "VMALLS12E1";
            case 0x630: return "ALLE3IS";
            case 0x631: return "VAE3IS";
            case 0x635: return "VALE3IS";
            case 0x670: return "ALLE3";
            case 0x671: return "VAE3";
            case 0x675: return "VALE3";
            default: return null;
        }
    }

    // 0..3 for B, H, S, D from the lowest set bit of imm5 (xxxx1, xxx10, xx100, x1000)
    private static int imm5Element(int imm5) {
        int element = Integer.numberOfTrailingZeros(imm5);
        if (element > 3) {
            throw new UndefinedInstructionException("reserved element size");
        }
        return element;
    }

    // 0..3 for B, H, S, D from the highest set bit of immh (0001, 001x, 01xx, 1xxx)
    private static int immhElement(int immh) {
        if (immh == 0) {
            throw new UndefinedInstructionException("reserved element size");
        }
        return 31 - Integer.numberOfLeadingZeros(immh & 15);
    }

    private static void checkElement(int element, boolean b, boolean h, boolean s, boolean d) {
        if (!new boolean[] {b, h, s, d}[element]) {
            throw new UndefinedInstructionException("reserved element size");
        }
    }

    // a 32-bit bitfield move takes immr and imms below 32
    private static void checkBitfield(int immr, int imms, int datasize) {
        if (immr >= datasize || imms >= datasize) {
            throw new UndefinedInstructionException("reserved bitfield");
        }
    }

    private static int imm8(int a, int b, int c, int d, int e, int f, int g, int h) {
        return (a << 7) | (b << 6) | (c << 5) | (d << 4) | (e << 3) | (f << 2) | (g << 1) | h;
    }

    // the lane of a single-structure load/store: Q:S:size for B, Q:S:size<1> for H, Q:S for S, Q for D
    private static int laneIndex(String element, int Q, int S, int size) {
        switch (element) {
            case "B": return (Q << 3) | (S << 2) | size;
            case "H": return (Q << 2) | (S << 1) | (size >> 1);
            case "S": return (Q << 1) | S;
            default: return Q;
        }
    }

    private String vector(int reg, String arrangement) {
        if (arrangement == null) {
            throw new UndefinedInstructionException("reserved arrangement");
        }
        return formatVectorRegister(reg, arrangement);
    }

    private String element(int reg, String element, int index) {
        return "V" + reg + "." + element + "[" + index + "]";
    }

    // "{ V0.8B,V1.8B }" + suffix, register numbers wrapping after V31
    private String registerList(int first, int count, String arrangement, String suffix) {
        StringBuilder sb = new StringBuilder("{ ");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append('V').append((first + i) % 32).append(arrangement);
        }
        return sb.append(" }").append(suffix).toString();
    }
}
