package obrilia.jarmo.arm64;

/**
 * Decoder for ARM64 instructions.
 */
public class ArmDisasmDecoder {

    // region -------------------------------------------- FIELDS

    /** Variable to set sub-decoder to be more verbose */
    private boolean verbose;
    /**
     * Supplies field extraction, register naming and unknown-opcode logging for every pattern
     * below.
     */
    private final ArmDisasmHelper helper;

    // endregion


    // region -------------------------------------------- DECODER


    /**
     * Tries the opcode patterns of one leaf group in turn and fills in the matching statement,
     * or marks it as unknown when none match.
     */
    private AsmStatement searchInLeaf123(long pc, int opcode32Bit, AsmStatement stmt) {
        // variables
        int Rd, Rn, Rm;                     // register numbers
        // sz is one bit, so it is only 0 or 1.
        int sz;                             // 0=float, 1=double
        // size is two bits, from 0 to 3; how each value is named depends on the instruction.
        int size;                           // size of operations (00=8bit, 01=16bit, 10=32bit, 11=64bit)

        // FCVTMS <Hd>,<Hn> (half precision)
        if ((opcode32Bit & ~0x000003ff) == 0x5e79b800) {
            if (verbose) System.out.println("   trying FCVTMS <Hd>,<Hn>");
            // getPart takes a start bit and a width; Rn is bits 5-9 and Rd is bits 0-4, each 0 to
            // 31.
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FCVTMS";                                   // <-- FCVTMS
            // key records the match test in its positive-mask form for output; keep it in step
            // with the if condition above.
            stmt.key      = "opcode & 0xfffffc00 = 0x5e79b800";
            stmt.arg1     = helper.getRegisterName("H",Rd,false,-1);
            stmt.arg2     = helper.getRegisterName("H",Rn,false,-1);

            //done
            return stmt;
        }

        // FCVTZS <Hd>,<Hn> (half-precision)
        if ((opcode32Bit & ~0x000003ff) == 0x5ef9b800) {
            if (verbose) System.out.println("   trying FCVTZS <Hd>,<Hn>");
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FCVTZS";                                   // <-- FCVTZS
            stmt.key      = "opcode & 0xfffffc00 = 0x5ef9b800";
            stmt.arg1     = helper.getRegisterName("H",Rd,false,-1);
            stmt.arg2     = helper.getRegisterName("H",Rn,false,-1);

            //done
            return stmt;
        }

        // FMAXP <V-sz1><d>,<Vn>.<T-sz1> (half-precision)
        if ((opcode32Bit & ~0x000003ff) == 0x5e30f800) {
            if (verbose) System.out.println("   trying FMAXP <V-sz1><d>,<Vn>.<T-sz1>");
            // Bit 22 is fixed at 0 by this pattern (0x5e30f800) because the mask keeps it, so sz
            // always reads 0 here and only the "H" name can be chosen.
            sz       = helper.getPart(opcode32Bit, 22, 1);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FMAXP";                                   // <-- FMAXP
            stmt.key      = "opcode & 0xfffffc00 = 0x5e30f800";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"H",null);
            stmt.arg2     = helper.decodeVectorReg_sz(Rn,sz,"2H",null);

            //done
            return stmt;
        }

        // FMINP <V-sz1><d>,<Vn>.<T-sz1> (half-precision)
        if ((opcode32Bit & ~0x000003ff) == 0x5eb0f800) {
            if (verbose) System.out.println("   trying FMINP <V-sz1><d>,<Vn>.<T-sz1>");
            // As with FMAXP, the pattern 0x5eb0f800 fixes bit 22 at 0, so sz is always 0 here.
            sz       = helper.getPart(opcode32Bit, 22, 1);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FMINP";                                   // <-- FMINP
            stmt.key      = "opcode & 0xfffffc00 = 0x5eb0f800";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"H",null);
            stmt.arg2     = helper.decodeVectorReg_sz(Rn,sz,"2H",null);

            //done
            return stmt;
        }

        // FRECPX <Hd>,<Hn> (half precision)
        if ((opcode32Bit & ~0x000003ff) == 0x5ef9f800) {
            if (verbose) System.out.println("   trying FRECPX <Hd>,<Hn>");
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRECPX";                                   // <-- FRECPX
            stmt.key      = "opcode & 0xfffffc00 = 0x5ef9f800";
            stmt.arg1     = helper.getRegisterName("H",Rd,false,-1);
            stmt.arg2     = helper.getRegisterName("H",Rn,false,-1);

            //done
            return stmt;
        }

        // FCVTMS <V><d>,<V><n> (single and double precision)
        if ((opcode32Bit & ~0x0040_03ff) == 0x5e21_b800) {
            if (verbose) System.out.println("   trying FCVTMS <V><d>,<V><n>");
            // sz is the single bit 22; 0 gives the S name and 1 gives the D name.
            sz       = helper.getPart(opcode32Bit, 22, 1);          // 0=float, 1=double
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FCVTMS";                                   // <-- FCVTMS
            // 0xffbffc00 is ~0x004003ff, the mask used in the test above.
            stmt.key      = "opcode & 0xffbffc00 = 0x5e21b800";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"S","D");
            stmt.arg2     = helper.decodeFpuRegister_sz(Rn,sz,"S","D");

            //done
            return stmt;
        }

        // FCVTZS <V><d>,<V><n> (single and double precision)
        if ((opcode32Bit & ~0x0040_03ff) == 0x5ea1_b800) {
            if (verbose) System.out.println("   trying FCVTZS <V><d>,<V><n>");
            sz       = helper.getPart(opcode32Bit, 22, 1);          // 0=float, 1=double
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FCVTZS";                                   // <-- FCVTZS
            stmt.key      = "opcode & 0xffbffc00 = 0x5ea1b800";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"S","D");
            stmt.arg2     = helper.decodeFpuRegister_sz(Rn,sz,"S","D");

            //done
            return stmt;
        }

        // FRECPX <V><d>,<V><n> (single and double precision)
        if ((opcode32Bit & ~0x0040_03ff) == 0x5ea1_f800) {
            if (verbose) System.out.println("   trying FRECPX <V><d>,<V><n>");
            sz       = helper.getPart(opcode32Bit, 22, 1);          // 0=float, 1=double
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRECPX";                                   // <-- FRECPX
            stmt.key      = "opcode & 0xffbffc00 = 0x5ea1f800";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"S","D");
            stmt.arg2     = helper.decodeFpuRegister_sz(Rn,sz,"S","D");

            //done
            return stmt;
        }

        // ABS <V><d>,<V><n>
        if ((opcode32Bit & ~0x00C0_03ff) == 0x5e20_b800) {
            if (verbose) System.out.println("   trying ABS <V><d>,<V><n>");
            // size is the two bits 22-23, a value from 0 to 3.
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "ABS";                                      // <-- ABS
            // 0xff3ffc00 is ~0x00c003ff, the mask used in the test above.
            stmt.key      = "opcode & 0xff3ffc00 = 0x5e20b800";
            // Only size 3 has a name ("D"); sizes 0-2 pass null for this scalar form.
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,null,null,"D");
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,null,null,null,"D");

            //done
            return stmt;
        }

        // ADDP <V><d>,<Vn>.<T>
        if ((opcode32Bit & ~0x00C0_03ff) == 0x5e31_b800) {
            if (verbose) System.out.println("   trying ADDP <V><d>,<Vn>.<T>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "ADDP";                                     // <-- ADDP
            stmt.key      = "opcode & 0xff3ffc00 = 0x5e31b800";
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,null,null,"D");
            // The source is a vector whose arrangement comes from size, while the destination is a
            // scalar and only size 3 gives a name.
            stmt.arg2     = helper.decodeVectorReg2(size,Rn);

            //done
            return stmt;
        }

        // SQABS <V-si4><d>,<V-si4><n>
        if ((opcode32Bit & ~0x00C0_03ff) == 0x5e20_7800) {
            if (verbose) System.out.println("   trying SQABS <V-si4><d>,<V-si4><n>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "SQABS";                                    // <-- SQABS
            stmt.key      = "opcode & 0xff3ffc00 = 0x5e207800";
            // All four sizes are named here: 0 is B, 1 is H, 2 is S, 3 is D.
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,"B","H","S","D");
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,"B","H","S","D");

            //done
            return stmt;
        }

        // SUQADD <V-si4><d>,<V-si4><n>
        if ((opcode32Bit & ~0x00C0_03ff) == 0x5e20_3800) {
            if (verbose) System.out.println("   trying SUQADD <V-si4><d>,<V-si4><n>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "SUQADD";                                   // <-- SUQADD
            stmt.key      = "opcode & 0xff3ffc00 = 0x5e203800";
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,"B","H","S","D");
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,"B","H","S","D");

            //done
            return stmt;
        }

        // FRECPS <Hd>,<Hn>,<Hm> (half precision)
        if ((opcode32Bit & ~0x001f_03ff) == 0x5e40_3c00) {
            if (verbose) System.out.println("   trying FRECPS <Hd>,<Hn>,<Hm>");
            // Rm is bits 16-20, the field the mask for this group leaves free.
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRECPS";                                   // <-- FRECPS
            stmt.key      = "opcode & 0xffe0fc00 = 0x5e403c00";
            stmt.arg1     = helper.getRegisterName("H",Rd,false,-1);
            stmt.arg2     = helper.getRegisterName("H",Rn,false,-1);
            stmt.arg3     = helper.getRegisterName("H",Rm,false,-1);

            //done
            return stmt;
        }

        // FRSQRTS <Hd>,<Hn>,<Hm> (half precision)
        if ((opcode32Bit & ~0x001f_03ff) == 0x5ec0_3c00) {
            if (verbose) System.out.println("   trying FRSQRTS <Hd>,<Hn>,<Hm>");
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRSQRTS";                                  // <-- FRSQRTS
            stmt.key      = "opcode & 0xffe0fc00 = 0x5ec03c00";
            stmt.arg1     = helper.getRegisterName("H",Rd,false,-1);
            stmt.arg2     = helper.getRegisterName("H",Rn,false,-1);
            stmt.arg3     = helper.getRegisterName("H",Rm,false,-1);

            //done
            return stmt;
        }

        // SHA1SU0 <Vd>.4S,<Vn>.4S,<Vm>.4S
        if ((opcode32Bit & ~0x001f03ff) == 0x5e003000) {
            if (verbose) System.out.println("   trying SHA1SU0 <Vd>.4S,<Vn>.4S,<Vm>.4S");
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "SHA1SU0";                                  // <-- SHA1SU0
            stmt.key      = "opcode & 0xffe0fc00 = 0x5e003000";
            // The arrangement is fixed at 4S, so no size bits are read for this form.
            stmt.arg1     = helper.formatVectorRegister(Rd,"4S");
            stmt.arg2     = helper.formatVectorRegister(Rn,"4S");
            stmt.arg3     = helper.formatVectorRegister(Rm,"4S");

            //done
            return stmt;
        }

        // FRECPS <V><d>,<V><n>,<V><m> (single and double precision)
        if ((opcode32Bit & ~0x005f_03ff) == 0x5e20_fc00) {
            if (verbose) System.out.println("   trying FRECPS <V><d>,<V><n>,<V><m>");
            sz       = helper.getPart(opcode32Bit, 22, 1);          // 0=float, 1=double
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRECPS";                                   // <-- FRECPS
            stmt.key      = "opcode & 0xffa0fc00 = 0x5e20fc00";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"S","D");
            stmt.arg2     = helper.decodeFpuRegister_sz(Rn,sz,"S","D");
            stmt.arg3     = helper.decodeFpuRegister_sz(Rm,sz,"S","D");

            //done
            return stmt;
        }

        // FRSQRTS <V><d>,<V><n>,<V><m> (single and double precision)
        if ((opcode32Bit & ~0x005f_03ff) == 0x5ea0_fc00) {
            if (verbose) System.out.println("   trying FRSQRTS <V><d>,<V><n>,<V><m>");
            sz       = helper.getPart(opcode32Bit, 22, 1);          // 0=float, 1=double
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "FRSQRTS";                                  // <-- FRSQRTS
            stmt.key      = "opcode & 0xffa0fc00 = 0x5ea0fc00";
            stmt.arg1     = helper.decodeFpuRegister_sz(Rd,sz,"S","D");
            stmt.arg2     = helper.decodeFpuRegister_sz(Rn,sz,"S","D");
            stmt.arg3     = helper.decodeFpuRegister_sz(Rm,sz,"S","D");

            //done
            return stmt;
        }

        // CMGE <V><d>,<V><n>,<V><m>
        if ((opcode32Bit & ~0x00DF_03ff) == 0x5e20_3c00) {
            if (verbose) System.out.println("   trying CMGE <V><d>,<V><n>,<V><m>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "CMGE";                                     // <-- CMGE
            stmt.key      = "opcode & 0xff20fc00 = 0x5e203c00";
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,null,null,"D");
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,null,null,null,"D");
            stmt.arg3     = helper.decodeFpuRegister_size(size,Rm,null,null,null,"D");

            //done
            return stmt;
        }

        // CMGT <V><d>,<V><n>,<V><m>
        if ((opcode32Bit & ~0x00DF_03ff) == 0x5e20_3400) {
            if (verbose) System.out.println("   trying CMGT <V><d>,<V><n>,<V><m>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "CMGT";                                     // <-- CMGT
            stmt.key      = "opcode & 0xff20fc00 = 0x5e203400";
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,null,null,"D");
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,null,null,null,"D");
            stmt.arg3     = helper.decodeFpuRegister_size(size,Rm,null,null,null,"D");

            //done
            return stmt;
        }

        // SQDMLSL <V-si2><d>,<V-si3><n>,<V-si3><m>
        if ((opcode32Bit & ~0x00DF_03ff) == 0x5e20_b000) {
            if (verbose) System.out.println("   trying SQDMLSL <V-si2><d>,<V-si3><n>,<V-si3><m>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "SQDMLSL";                                  // <-- SQDMLSL
            stmt.key      = "opcode & 0xff20fc00 = 0x5e20b000";
            // The destination is twice as wide as the sources. Size 1 gives S from H inputs, and
            // size 2 gives D from S inputs; sizes 0 and 3 have no names.
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,"S","D",null);
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,null,"H","S",null);
            stmt.arg3     = helper.decodeFpuRegister_size(size,Rm,null,"H","S",null);

            //done
            return stmt;
        }

        // SQDMULH <V-si3><d>,<V-si3><n>,<V-si3><m>
        if ((opcode32Bit & ~0x00DF_03ff) == 0x5e20_b400) {
            if (verbose) System.out.println("   trying SQDMULH <V-si3><d>,<V-si3><n>,<V-si3><m>");
            size     = helper.getPart(opcode32Bit, 22, 2);
            Rm       = helper.getPart(opcode32Bit, 16, 5);
            Rn       = helper.getPart(opcode32Bit,  5, 5);
            Rd       = helper.getPart(opcode32Bit,  0, 5);
            stmt.opcode   = "SQDMULH";                                  // <-- SQDMULH
            stmt.key      = "opcode & 0xff20fc00 = 0x5e20b400";
            // Size 1 names H and size 2 names S, for the destination and both sources alike; sizes
            // 0 and 3 have no names.
            stmt.arg1     = helper.decodeFpuRegister_size(size,Rd,null,"H","S",null);
            stmt.arg2     = helper.decodeFpuRegister_size(size,Rn,null,"H","S",null);
            stmt.arg3     = helper.decodeFpuRegister_size(size,Rm,null,"H","S",null);

            //done
            return stmt;
        }

        // unknown
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        // The same stmt object is filled in and returned on every path, so a caller always gets
        // back a statement, either decoded or marked unknown.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    // endregion


}
