package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

  private final ArmDisasmHelper helper;
  private boolean verbose;

  /**
   * Decodes the D and H register loads and stores, in both the register-offset forms (LDR, STR)
   * and the unscaled signed-offset forms (LDUR, STUR), into asmBuf. The caller's asmBuf is filled
   * in and returned; it is not a new object.
   */
  private AsmStatement searchInLeaf125(long address, int opcode32Bit, AsmStatement asmBuf) {
    // The branches are tried in order and the first match returns. This order matters: the STUR
    // masks further down ignore bit 22, so an LDUR encoding would also match STUR if the LDUR
    // tests did not come first.
    if ((opcode32Bit & 0xFFE00C00) == 0xFC600800) {
      if (verbose)
        System.out.println("   trying LDR <Dt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
      int opc2 = helper.getPart(opcode32Bit, 22, 2);
      int Rm = helper.getPart(opcode32Bit, 16, 5);
      int option = helper.getPart(opcode32Bit, 13, 3);
      int S = helper.getPart(opcode32Bit, 12, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int size = helper.getPart(opcode32Bit, 30, 2);
      asmBuf.opcode = "LDR";
      // The key records the mask and value that matched, so a decoded statement can be traced back
      // to the test that produced it.
      asmBuf.key = "opcode & 0xffe00c00 = 0xfc600800";
      asmBuf.arg1 = helper.getRegisterName("D", Rt, false, -1);
      // The register-offset shift amount is size + 4 * (opc2 / 2) when S is 1, and 0 otherwise.
      // The mask fixes opc2 to 01 here, so opc2 / 2 is 0 and the amount equals size. For this D
      // form, size is 3, so the shown shift is 3.
      asmBuf.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, (S == 1) ? size + (4 * (opc2 / 2)) : 0, false, S, false);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFE00C00) == 0x7C600800) {
      if (verbose)
        System.out.println("   trying LDR <Ht>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
      int opc2 = helper.getPart(opcode32Bit, 22, 2);
      int Rm = helper.getPart(opcode32Bit, 16, 5);
      int option = helper.getPart(opcode32Bit, 13, 3);
      int S = helper.getPart(opcode32Bit, 12, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int size = helper.getPart(opcode32Bit, 30, 2);
      asmBuf.opcode = "LDR";
      asmBuf.key = "opcode & 0xffe00c00 = 0x7c600800";
      asmBuf.arg1 = helper.getRegisterName("H", Rt, false, -1);
      // As in the D form, the mask fixes opc2 to 01, so opc2 / 2 is 0. With size 1 for H, an S of
      // 1 gives a shift of 1 and an S of 0 gives 0.
      asmBuf.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, (S == 1) ? size + (4 * (opc2 / 2)) : 0, false, S, false);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFE00C00) == 0xFC400000) {
      if (verbose)
        System.out.println("   trying LDUR <Dt>,[<Xn|SP>{,#<simm>}]");
      helper.getPart(opcode32Bit, 22, 2);
      // imm9 sits in bits 12..20 and becomes a signed byte offset through asSigned with a width of
      // 9. It is passed to formatMemAccessWithOffset as is, with no scaling by the access size.
      int imm9 = helper.getPart(opcode32Bit, 12, 9);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int simm = helper.asSigned(imm9, 9);
      asmBuf.opcode = "LDUR";
      asmBuf.key = "opcode & 0xffe00c00 = 0xfc400000";
      asmBuf.arg1 = helper.getRegisterName("D", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFE00C00) == 0x7C400000) {
      if (verbose)
        System.out.println("   trying LDUR <Ht>,[<Xn|SP>{,#<simm>}]");
      helper.getPart(opcode32Bit, 22, 2);
      int imm9 = helper.getPart(opcode32Bit, 12, 9);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int simm = helper.asSigned(imm9, 9);
      asmBuf.opcode = "LDUR";
      asmBuf.key = "opcode & 0xffe00c00 = 0x7c400000";
      asmBuf.arg1 = helper.getRegisterName("H", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFE00C00) == 0xFC200800) {
      if (verbose)
        System.out.println("   trying STR <Dt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
      int opc2 = helper.getPart(opcode32Bit, 22, 2);
      int Rm = helper.getPart(opcode32Bit, 16, 5);
      int option = helper.getPart(opcode32Bit, 13, 3);
      int S = helper.getPart(opcode32Bit, 12, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int size = helper.getPart(opcode32Bit, 30, 2);
      asmBuf.opcode = "STR";
      asmBuf.key = "opcode & 0xffe00c00 = 0xfc200800";
      asmBuf.arg1 = helper.getRegisterName("D", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, (S == 1) ? size + (4 * (opc2 / 2)) : 0, false, S, false);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFE00C00) == 0x7C200800) {
      if (verbose)
        System.out.println("   trying STR <Ht>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
      int opc2 = helper.getPart(opcode32Bit, 22, 2);
      int Rm = helper.getPart(opcode32Bit, 16, 5);
      int option = helper.getPart(opcode32Bit, 13, 3);
      int S = helper.getPart(opcode32Bit, 12, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int size = helper.getPart(opcode32Bit, 30, 2);
      asmBuf.opcode = "STR";
      asmBuf.key = "opcode & 0xffe00c00 = 0x7c200800";
      asmBuf.arg1 = helper.getRegisterName("H", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, (S == 1) ? size + (4 * (opc2 / 2)) : 0, false, S, false);
      return asmBuf;
    }
    // This mask is 0xFFA00C00 rather than 0xFFE00C00, so bit 22 is not tested here. It relies on
    // the LDUR D test above having already taken the encodings with bit 22 set.
    if ((opcode32Bit & 0xFFA00C00) == 0xFC000000) {
      if (verbose)
        System.out.println("   trying STUR <Dt>,[<Xn|SP>{,#<simm>}]");
      helper.getPart(opcode32Bit, 22, 2);
      int imm9 = helper.getPart(opcode32Bit, 12, 9);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int simm = helper.asSigned(imm9, 9);
      asmBuf.opcode = "STUR";
      asmBuf.key = "opcode & 0xffa00c00 = 0xfc000000";
      asmBuf.arg1 = helper.getRegisterName("D", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm);
      return asmBuf;
    }
    // This mask also leaves bit 22 untested, so it depends on the LDUR H test running first.
    if ((opcode32Bit & 0xFFA00C00) == 0x7C000000) {
      if (verbose)
        System.out.println("   trying STUR <Ht>,[<Xn|SP>{,#<simm>}]");
      helper.getPart(opcode32Bit, 22, 2);
      int imm9 = helper.getPart(opcode32Bit, 12, 9);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rt = helper.getPart(opcode32Bit, 0, 5);
      int simm = helper.asSigned(imm9, 9);
      asmBuf.opcode = "STUR";
      asmBuf.key = "opcode & 0xffa00c00 = 0x7c000000";
      asmBuf.arg1 = helper.getRegisterName("H", Rt, false, -1);
      asmBuf.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm);
      return asmBuf;
    }
    // Every encoding not matched above ends here. The buffer is marked unknown and still returned,
    // never null. The log is written only in verbose mode.
    if (verbose) helper.logUnknownOpcode(opcode32Bit);
    asmBuf.markAsUnknown(opcode32Bit);
    return asmBuf;
  }

  /**
   * Decodes scalar half, single and double floating-point compares against zero, conversions,
   * reciprocal square root estimates and pairwise reductions, plus the integer compares with zero
   * and UQXTN. As above, the first matching mask wins.
   */
  private AsmStatement searchInLeaf126(long address, int opcode32Bit, AsmStatement asmBuf) {
    // The half-precision forms come first and match the full upper bits, so their sz and size bits
    // are fixed. The later masks leave bit 22 free and select S or D from it.
    if ((opcode32Bit & 0xFFFFFC00) == 0x7EF8C800) {
      if (verbose)
        System.out.println("   trying FCMGE <Hd>,<Hn>,#0.0");
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCMGE";
      asmBuf.key = "opcode & 0xfffffc00 = 0x7ef8c800";
      asmBuf.arg1 = helper.getRegisterName("H", Rd, false, -1);
      asmBuf.arg2 = helper.getRegisterName("H", Rn, false, -1);
      asmBuf.arg3 = "#0.0";
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFFFFC00) == 0x7EF8D800) {
      if (verbose)
        System.out.println("   trying FCMLE <Hd>,<Hn>,#0.0");
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCMLE";
      asmBuf.key = "opcode & 0xfffffc00 = 0x7ef8d800";
      asmBuf.arg1 = helper.getRegisterName("H", Rd, false, -1);
      asmBuf.arg2 = helper.getRegisterName("H", Rn, false, -1);
      asmBuf.arg3 = "#0.0";
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFFFFC00) == 0x7E79C800) {
      if (verbose)
        System.out.println("   trying FCVTAU <Hd>,<Hn>");
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCVTAU";
      asmBuf.key = "opcode & 0xfffffc00 = 0x7e79c800";
      asmBuf.arg1 = helper.getRegisterName("H", Rd, false, -1);
      asmBuf.arg2 = helper.getRegisterName("H", Rn, false, -1);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFFFFC00) == 0x7EF9D800) {
      if (verbose)
        System.out.println("   trying FRSQRTE <Hd>,<Hn>");
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FRSQRTE";
      asmBuf.key = "opcode & 0xfffffc00 = 0x7ef9d800";
      asmBuf.arg1 = helper.getRegisterName("H", Rd, false, -1);
      asmBuf.arg2 = helper.getRegisterName("H", Rn, false, -1);
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFFFFC00) == 0x7E79D800) {
      if (verbose)
        System.out.println("   trying UCVTF <Hd>,<Hn>");
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "UCVTF";
      asmBuf.key = "opcode & 0xfffffc00 = 0x7e79d800";
      asmBuf.arg1 = helper.getRegisterName("H", Rd, false, -1);
      asmBuf.arg2 = helper.getRegisterName("H", Rn, false, -1);
      return asmBuf;
    }
    // Bit 22 (sz) picks S or D for the scalar result and 2S or 2D for the source vector. The
    // source is two lanes of the result's width, which the pairwise operation reduces to one.
    if ((opcode32Bit & 0xFFBFFC00) == 0x7E30D800) {
      if (verbose)
        System.out.println("   trying FADDP <V-sz2><d>,<Vn>.<T-sz2>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FADDP";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7e30d800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2S", "2D");
      return asmBuf;
    }
    // In these sz-based forms, sz 0 gives S registers and sz 1 gives D, for both the destination
    // and the source.
    if ((opcode32Bit & 0xFFBFFC00) == 0x7EA0C800) {
      if (verbose)
        System.out.println("   trying FCMGE <V><d>,<V><n>,#0.0");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCMGE";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7ea0c800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      asmBuf.arg3 = "#0.0";
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7EA0D800) {
      if (verbose)
        System.out.println("   trying FCMLE <V><d>,<V><n>,#0.0");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCMLE";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7ea0d800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      asmBuf.arg3 = "#0.0";
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7E21C800) {
      if (verbose)
        System.out.println("   trying FCVTAU <V><d>,<V><n>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FCVTAU";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7e21c800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7E30C800) {
      if (verbose)
        System.out.println("   trying FMAXNMP <V-sz2><d>,<Vn>.<T-sz2>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FMAXNMP";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7e30c800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2S", "2D");
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7EB0C800) {
      if (verbose)
        System.out.println("   trying FMINNMP <V-sz2><d>,<Vn>.<T-sz2>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FMINNMP";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7eb0c800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2S", "2D");
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7EA1D800) {
      if (verbose)
        System.out.println("   trying FRSQRTE <V><d>,<V><n>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "FRSQRTE";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7ea1d800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      return asmBuf;
    }
    if ((opcode32Bit & 0xFFBFFC00) == 0x7E21D800) {
      if (verbose)
        System.out.println("   trying UCVTF <V><d>,<V><n>");
      int sz = helper.getPart(opcode32Bit, 22, 1);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "UCVTF";
      asmBuf.key = "opcode & 0xffbffc00 = 0x7e21d800";
      asmBuf.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      asmBuf.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      return asmBuf;
    }
    // The mask leaves bits 22..23 (size) free. Only the D name is supplied; the other three size
    // values are passed as null.
    if ((opcode32Bit & 0xFF3FFC00) == 0x7E208800) {
      if (verbose)
        System.out.println("   trying CMGE <V><d>,<V><n>,#0");
      int size = helper.getPart(opcode32Bit, 22, 2);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "CMGE";
      asmBuf.key = "opcode & 0xff3ffc00 = 0x7e208800";
      asmBuf.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      asmBuf.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      // The integer compare writes "#0" while the floating-point forms write "#0.0", so the text
      // stays in the right form for each.
      asmBuf.arg3 = "#0";
      return asmBuf;
    }
    if ((opcode32Bit & 0xFF3FFC00) == 0x7E209800) {
      if (verbose)
        System.out.println("   trying CMLE <V><d>,<V><n>,#0");
      int size = helper.getPart(opcode32Bit, 22, 2);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "CMLE";
      asmBuf.key = "opcode & 0xff3ffc00 = 0x7e209800";
      asmBuf.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      asmBuf.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      asmBuf.arg3 = "#0";
      return asmBuf;
    }
    // UQXTN narrows its operand, so the source names are one step wider than the destination's at
    // the same size. For example, size 0 gives a B destination from an H source, and size 2 gives
    // S from D. A size of 3 is passed as null for both.
    if ((opcode32Bit & 0xFF3FFC00) == 0x7E214800) {
      if (verbose)
        System.out.println("   trying UQXTN <V-si1><d>,<V-si5><n>");
      int size = helper.getPart(opcode32Bit, 22, 2);
      int Rn = helper.getPart(opcode32Bit, 5, 5);
      int Rd = helper.getPart(opcode32Bit, 0, 5);
      asmBuf.opcode = "UQXTN";
      asmBuf.key = "opcode & 0xff3ffc00 = 0x7e214800";
      asmBuf.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
      asmBuf.arg2 = helper.decodeFpuRegister_size(size, Rn, "H", "S", "D", null);
      return asmBuf;
    }
    // As in the other decoder, any encoding not matched above is returned marked unknown rather
    // than null, and logging happens only in verbose mode.
    if (verbose) helper.logUnknownOpcode(opcode32Bit);
    asmBuf.markAsUnknown(opcode32Bit);
    return asmBuf;
  }

}
