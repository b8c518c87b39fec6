package obrilia.jarmo.arm64;

// This part of ArmDisasmDecoder tries to decode 32-bit ARM64 floating-point
// and SIMD vector opcodes, filling in a statement with the opcode name, a key
// mask and up to three operands.
@SuppressWarnings({"unused", "PointlessBitwiseExpression", "PointlessArithmeticExpression"})
public class ArmDisasmDecoder {
    // field used only for debugging
    private boolean verbose = false;

    private final ArmDisasmHelper helper;       // Assembly operation helper

    // Tries each mask/value pair in turn and fills the caller's statement on the first match. The
    // same object is returned on a match and also when nothing matches, so callers always get back
    // the object they passed in. Every mask clears bit 30 (top byte 0xbf, not 0xff), so Q never
    // decides whether a pattern matches. Q is only read after a match, to choose the arrangement.
    private AsmStatement searchInLeaf42(long addr, int opcode32Bit, AsmStatement out) {
        // The half-precision form fixes bit 22 as well. The later FNEG/FSQRT pairs clear it
        // (0xbfbffc00) and read it as sz instead. The two fixed values differ in other bits, so
        // the forms do not overlap.
        if ((opcode32Bit & 0xbffffc00) == 0x2ef8f800) {
            if (verbose) {
                System.out.println("   trying FNEG <Vd>.<T-h>,<Vn>.<T-h>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FNEG";
            out.key = "opcode & 0xbffffc00 = 0x2ef8f800";
            // The same Q applies to destination and source, so both operands always show one
            // arrangement.
            out.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            out.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return out;
        }
        if ((opcode32Bit & 0xbffffc00) == 0x2ef9f800) {
            if (verbose) {
                System.out.println("   trying FSQRT <Vd>.<T-h>,<Vn>.<T-h>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FSQRT";
            out.key = "opcode & 0xbffffc00 = 0x2ef9f800";
            out.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            out.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            return out;
        }
        // The mask clears bit 22 so that single and double precision share one pattern, with sz
        // telling them apart.
        if ((opcode32Bit & 0xbfbffc00) == 0x2e30f800) {
            if (verbose) {
                System.out.println("   trying FMAXV <V-sz5><d>,<Vn>.<T-szq3>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FMAXV";
            out.key = "opcode & 0xbfbffc00 = 0x2e30f800";
            // The scalar destination width follows sz. The source is a whole vector whose
            // arrangement comes from sz and Q together.
            out.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", null);
            out.arg2 = helper.decodeVectorReg_szQ3(Rn, sz, Q);
            return out;
        }
        if ((opcode32Bit & 0xbfbffc00) == 0x2eb0f800) {
            if (verbose) {
                System.out.println("   trying FMINV <V-sz5><d>,<Vn>.<T-szq3>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FMINV";
            out.key = "opcode & 0xbfbffc00 = 0x2eb0f800";
            out.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", null);
            out.arg2 = helper.decodeVectorReg_szQ3(Rn, sz, Q);
            return out;
        }
        if ((opcode32Bit & 0xbfbffc00) == 0x2ea0f800) {
            if (verbose) {
                System.out.println("   trying FNEG <Vd>.<T>,<Vn>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FNEG";
            out.key = "opcode & 0xbfbffc00 = 0x2ea0f800";
            out.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            out.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return out;
        }
        if ((opcode32Bit & 0xbfbffc00) == 0x2ea1f800) {
            if (verbose) {
                System.out.println("   trying FSQRT <Vd>.<T>,<Vn>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FSQRT";
            out.key = "opcode & 0xbfbffc00 = 0x2ea1f800";
            out.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            out.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            return out;
        }
        // The mask clears bits 22 and 23 so that all four element sizes match. The two-bit size
        // field then picks the arrangement, and the same pattern string is used for destination
        // and source.
        if ((opcode32Bit & 0xbf3ffc00) == 0x2e207800) {
            if (verbose) {
                System.out.println("   trying SQNEG <Vd>.<T>,<Vn>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "SQNEG";
            out.key = "opcode & 0xbf3ffc00 = 0x2e207800";
            out.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
            out.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
            return out;
        }
        // The mask clears bit 22 (sz) and bits 16-20, which hold Rm, the third register. All
        // register numbers can therefore pass through the match.
        if ((opcode32Bit & 0xbfa0fc00) == 0x2e20fc00) {
            if (verbose) {
                System.out.println("   trying FDIV <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FDIV";
            out.key = "opcode & 0xbfa0fc00 = 0x2e20fc00";
            out.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            out.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            out.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return out;
        }
        if ((opcode32Bit & 0xbfa0fc00) == 0x2e20f400) {
            if (verbose) {
                System.out.println("   trying FMAXP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FMAXP";
            out.key = "opcode & 0xbfa0fc00 = 0x2e20f400";
            out.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            out.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            out.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return out;
        }
        if ((opcode32Bit & 0xbfa0fc00) == 0x2ea0f400) {
            if (verbose) {
                System.out.println("   trying FMINP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "FMINP";
            out.key = "opcode & 0xbfa0fc00 = 0x2ea0f400";
            out.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            out.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            out.arg3 = helper.decodeVectorReg6(sz, Q, Rm);
            return out;
        }
        // In the third byte the mask keeps only bit 21. That clears both size bits (22-23) and the
        // Rm field, so one pattern covers every element size and every third register.
        if ((opcode32Bit & 0xbf20fc00) == 0x2e207c00) {
            if (verbose) {
                System.out.println("   trying UABA <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "UABA";
            out.key = "opcode & 0xbf20fc00 = 0x2e207c00";
            // All three operands share size, Q and the same pattern string, so they always agree
            // on arrangement.
            out.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            out.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            out.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return out;
        }
        if ((opcode32Bit & 0xbf20fc00) == 0x2e207400) {
            if (verbose) {
                System.out.println("   trying UABD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            out.opcode = "UABD";
            out.key = "opcode & 0xbf20fc00 = 0x2e207400";
            out.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
            out.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            out.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return out;
        }
        // This is the widening form. The opcode only differs from UABD above in bits that both
        // masks keep, so neither pattern can claim the other's encodings.
        if ((opcode32Bit & 0xbf20fc00) == 0x2e207000) {
            if (verbose) {
                System.out.println("   trying UABDL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            // Q chooses between the lower-half and upper-half variants. With Q = 1 the name gets
            // the suffix "2"; with Q = 0 it is left bare.
            out.opcode = "UABDL" + (Q == 0 ? "" : "2");
            out.key = "opcode & 0xbf20fc00 = 0x2e207000";
            // The destination arrangement depends only on size, not on Q, because both variants
            // write a full widened vector. The sources still use Q to pick their half.
            out.arg1 = helper.decodeVectorReg_size1(size, Rd);
            out.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            out.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
            return out;
        }
        // Only reached when no pattern matched. The statement is still marked unknown and returned
        // rather than left as null, so the caller always gets a result to inspect.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        out.markAsUnknown(opcode32Bit);
        return out;
    }
}
