package obrilia.jarmo.arm64;

/** Instruction decoding body.
 */
public class ArmDisasmDecoder
{
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tries each mask/pattern pair in turn and fills the first match into stmt, so order matters
     * only where two patterns could both match; every pattern here fixes bits 10-15 and 21
     * differently enough that at most one hits. Unmatched words fall through to markAsUnknown, and
     * the same stmt object is always returned.
     */
    private AsmStatement searchInLeaf25(final long pc, final int opcode32Bit, final AsmStatement stmt)
    {
      // The mask 0xBFFFFC00 leaves bit 30 (Q) and bits 0-9 (Rn, Rd) free, so one test covers both
      // 64- and 128-bit forms of any register pair.
      if((opcode32Bit & 0xBFFFFC00)==0xE79B800) {
        if(verbose) System.out.println("   trying FCVTMS <Vd>.<T-h>,<Vn>.<T-h>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "FCVTMS";
        stmt.key = "opcode & 0xbffffc00 = 0xe79b800";
        stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
        return stmt;
      }
      if((opcode32Bit & 0xBFFFFC00)==0xEF9B800) {
        if(verbose) System.out.println("   trying FCVTZS <Vd>.<T-h>,<Vn>.<T-h>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "FCVTZS";
        stmt.key = "opcode & 0xbffffc00 = 0xef9b800";
        stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
        stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
        return stmt;
      }
      // Unlike the half-precision form above, this mask also clears bit 22, letting sz vary; that
      // is why sz is extracted here and not in the earlier FCVTMS branch.
      if((opcode32Bit & 0xBFBFFC00)==0xE21B800) {
        if(verbose) System.out.println("   trying FCVTMS <Vd>.<T>,<Vn>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int sz    = helper.getPart(opcode32Bit, 22, 1);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "FCVTMS";
        stmt.key = "opcode & 0xbfbffc00 = 0xe21b800";
        stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
        stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
        return stmt;
      }
      if((opcode32Bit & 0xBFBFFC00)==0xEA1B800) {
        if(verbose) System.out.println("   trying FCVTZS <Vd>.<T>,<Vn>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int sz    = helper.getPart(opcode32Bit, 22, 1);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "FCVTZS";
        stmt.key = "opcode & 0xbfbffc00 = 0xea1b800";
        stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
        stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
        return stmt;
      }
      // Mask 0xBF3FFC00 frees bits 22-23 as the two-bit size field in addition to Q, Rn and Rd.
      if((opcode32Bit & 0xBF3FFC00)==0xE20B800) {
        if(verbose) System.out.println("   trying ABS <Vd>.<T>,<Vn>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "ABS";
        stmt.key = "opcode & 0xbf3ffc00 = 0xe20b800";
        // The eight-character string is indexed by the combined size and Q value; an "r" marks an
        // arrangement that is rejected by the helper, here only size=3 with Q=0.
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        return stmt;
      }
      if((opcode32Bit & 0xBF3FFC00)==0xE31B800) {
        if(verbose) System.out.println("   trying ADDV <V-si1><d>,<Vn>.<T-siq6>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "ADDV";
        stmt.key = "opcode & 0xbf3ffc00 = 0xe31b800";
        // The destination is a scalar whose width follows size alone: 0 gives B, 1 gives H, 2
        // gives S, and size=3 has no name (null).
        stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
        // Rejects size=3 for both Q values and size=2 with Q=0, so a 2S source is not accepted.
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
        return stmt;
      }
      if((opcode32Bit & 0xBF3FFC00)==0xE303800) {
        if(verbose) System.out.println("   trying SADDLV <V-si5><d>,<Vn>.<T-siq6>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "SADDLV";
        stmt.key = "opcode & 0xbf3ffc00 = 0xe303800";
        // The long form writes a result one step wider than the source elements, so the names
        // shift up by one compared with ADDV: H, S, D.
        stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "H", "S", "D", null);
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
        return stmt;
      }
      if((opcode32Bit & 0xBF3FFC00)==0xE203800) {
        if(verbose) System.out.println("   trying SUQADD <Vd>.<T>,<Vn>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "SUQADD";
        stmt.key = "opcode & 0xbf3ffc00 = 0xe203800";
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        return stmt;
      }
      // Mask 0xBF20FC00 fixes bit 21 and bits 10-15 but frees bits 16-20 as Rm, making these the
      // three-register forms.
      if((opcode32Bit & 0xBF20FC00)==0xE20BC00) {
        if(verbose) System.out.println("   trying ADDP <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "ADDP";
        stmt.key = "opcode & 0xbf20fc00 = 0xe20bc00";
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
        return stmt;
      }
      if((opcode32Bit & 0xBF20FC00)==0xE203C00) {
        if(verbose) System.out.println("   trying CMGE <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "CMGE";
        stmt.key = "opcode & 0xbf20fc00 = 0xe203c00";
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
        return stmt;
      }
      if((opcode32Bit & 0xBF20FC00)==0xE203400) {
        if(verbose) System.out.println("   trying CMGT <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "CMGT";
        stmt.key = "opcode & 0xbf20fc00 = 0xe203400";
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
        return stmt;
      }
      if((opcode32Bit & 0xBF20FC00)==0xE20B000) {
        if(verbose) System.out.println("   trying SQDMLSL{2} <Vd>.<T-si3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        // Q selects the upper-half variant: Q=1 appends "2" to the mnemonic rather than changing
        // the destination width.
        stmt.opcode = "SQDMLSL"+(Q==0 ? "" : "2");
        stmt.key = "opcode & 0xbf20fc00 = 0xe20b000";
        // The destination arrangement depends only on size because it always spans the full
        // 128-bit register; Q is not passed.
        stmt.arg1 = helper.decodeVectorReg_size3(size, Rd);
        // Rejects size 0 and size 3 whatever Q is, leaving only the 16- and 32-bit source element
        // sizes.
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____rr");
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____rr");
        return stmt;
      }
      if((opcode32Bit & 0xBF20FC00)==0xE20B400) {
        if(verbose) System.out.println("   trying SQDMULH <Vd>.<T-siq3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "SQDMULH";
        stmt.key = "opcode & 0xbf20fc00 = 0xe20b400";
        stmt.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "rr____rr");
        stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "rr____rr");
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "rr____rr");
        return stmt;
      }
      if((opcode32Bit & 0xBF20FC00)==0xE203000) {
        if(verbose) System.out.println("   trying SSUBW{2} <Vd>.<T-si1>,<Vn>.<T-si1>,<Vm>.<T-siq1>");
        final int Q     = helper.getPart(opcode32Bit, 30, 1);
        final int size  = helper.getPart(opcode32Bit, 22, 2);
        final int Rm    = helper.getPart(opcode32Bit, 16, 5);
        final int Rn    = helper.getPart(opcode32Bit,  5, 5);
        final int Rd    = helper.getPart(opcode32Bit,  0, 5);
        stmt.opcode = "SSUBW"+(Q==0 ? "" : "2");
        stmt.key = "opcode & 0xbf20fc00 = 0xe203000";
        // Both Rd and Rn use the wide arrangement derived from size alone, while only Rm carries
        // the Q-dependent narrow arrangement.
        stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
        stmt.arg2 = helper.decodeVectorReg_size1(size, Rn);
        // Rejects size=3 for both Q values; sizes 0 to 2 are accepted.
        stmt.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
        return stmt;
      }
      // Reached only when none of the patterns above match; logging is limited to verbose mode,
      // but stmt is marked unknown in every case.
      if(verbose) helper.logUnknownOpcode(opcode32Bit);
      stmt.markAsUnknown(opcode32Bit);
      return stmt;
    }

}
