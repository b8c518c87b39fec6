package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

  private boolean verbose;

  private final ArmDisasmHelper helper;

  /**
   * Tries each encoding pattern in turn and fills res from the first match; order matters because
   * patterns overlap, so narrower aliases must be tested before the general forms they belong to.
   * On no match, res is marked unknown and still returned, so callers never get null.
   */
  private AsmStatement searchInLeaf76(long pcAddr, int opcode, AsmStatement res) {
    // The mask clears only bits 16-20 (Rm) and 0-4 (Rd); every other bit, including Rn=11111 in
    // bits 5-9, must equal the pattern. Example: 0xda0303e1 masks to 0xda0003e0, giving NGC X1,X3.
    if ((opcode & (~0x1f001f)) == 0xda0003e0) {
      if (verbose) System.out.println("   trying NGC <Xd>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "NGC";
      res.key = "opcode & 0xffe0ffe0 = 0xda0003e0";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    // Rn is fixed to 31 by the pattern itself, so the Rn check below is always true here.
    if ((opcode & (~0x1f001f)) == 0xfa0003e0) {
      if (verbose) System.out.println("   trying NGCS <Xd>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      if (Rn == 31) {
        res.opcode = "NGCS";
        res.key = "opcode & 0xffe0ffe0 = 0xfa0003e0";
        res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
        res.arg2 = this.helper.getRegisterName("X", Rm, false, -1);
        return res;
      }
    }
    // Same Rm/Rn/Rd operand layout as SBC at 0xda000000; NGC above already took the Rn=31 case of
    // that pattern, so it must stay ahead of SBC.
    if ((opcode & (~0x1f03ff)) == 0x9a000000) {
      if (verbose) System.out.println("   trying ADC <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "ADC";
      res.key = "opcode & 0xffe0fc00 = 0x9a000000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    if ((opcode & (~0x1f03ff)) == 0xba000000) {
      if (verbose) System.out.println("   trying ADCS <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "ADCS";
      res.key = "opcode & 0xffe0fc00 = 0xba000000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    // MNEG and MUL sit inside the MSUB and MADD patterns with Ra=31 in bits 10-14; they must stay
    // before MADD/MSUB or they would print as four-operand forms.
    if ((opcode & (~0x1f03ff)) == 0x9b00fc00) {
      if (verbose) System.out.println("   trying MNEG <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "MNEG";
      res.key = "opcode & 0xffe0fc00 = 0x9b00fc00";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    if ((opcode & (~0x1f03ff)) == 0x9b007c00) {
      if (verbose) System.out.println("   trying MUL <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "MUL";
      res.key = "opcode & 0xffe0fc00 = 0x9b007c00";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    if ((opcode & (~0x1f03ff)) == 0xda000000) {
      if (verbose) System.out.println("   trying SBC <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SBC";
      res.key = "opcode & 0xffe0fc00 = 0xda000000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    // Also matches Rn=31 when NGCS was not taken above; that case is skipped here and falls
    // through to the later tests.
    if ((opcode & (~0x1f03ff)) == 0xfa000000) {
      if (verbose) System.out.println("   trying SBCS <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      // Rn=31 is the NGCS alias, so SBCS only accepts the other register values.
      if (Rn != 31) {
        res.opcode = "SBCS";
        res.key = "opcode & 0xffe0fc00 = 0xfa000000";
        res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
        res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
        res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
        return res;
      }
    }
    // Widening forms: destination is a 64-bit X register, sources are 32-bit W registers.
    if ((opcode & (~0x1f03ff)) == 0x9b20fc00) {
      if (verbose) System.out.println("   trying SMNEGL <Xd>,<Wn>,<Wm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SMNEGL";
      res.key = "opcode & 0xffe0fc00 = 0x9b20fc00";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("W", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("W", Rm, false, -1);
      return res;
    }
    if ((opcode & (~0x1f03ff)) == 0x9b207c00) {
      if (verbose) System.out.println("   trying SMULL <Xd>,<Wn>,<Wm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SMULL";
      res.key = "opcode & 0xffe0fc00 = 0x9b207c00";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("W", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("W", Rm, false, -1);
      return res;
    }
    // The mask clears bits 16-20, 12-15, 5-9 and 0-3, leaving bit 11 (immediate vs register form),
    // bit 10 and bit 4 fixed. Bit 11 set means bits 16-20 hold a 5-bit immediate instead of Rm.
    if ((opcode & (~0x1ff3ef)) == 0xba400800) {
      if (verbose) System.out.println("   trying CCMN <Xn>,#<imm>,#<nzcv>,<cond>");
      int imm = this.helper.getPart(opcode, 16, 5);
      int cond = this.helper.getPart(opcode, 12, 4);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int nzcv = this.helper.getPart(opcode, 0, 4);
      res.opcode = "CCMN";
      res.key = "opcode & 0xffe00c10 = 0xba400800";
      res.arg1 = this.helper.getRegisterName("X", Rn, false, -1);
      // The immediate is unsigned, 0..31.
      res.arg2 = this.helper.formatHexImm(imm);
      // nzcv is a 4-bit flag value, 0..15, printed as a hex immediate.
      res.arg3 = this.helper.formatHexImm(nzcv);
      // cond is the 4-bit condition field in bits 12-15.
      res.arg4 = this.helper.decodeBranchCondition(cond);
      return res;
    }
    if ((opcode & (~0x1ff3ef)) == 0xba400000) {
      if (verbose) System.out.println("   trying CCMN <Xn>,<Xm>,#<nzcv>,<cond>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int cond = this.helper.getPart(opcode, 12, 4);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int nzcv = this.helper.getPart(opcode, 0, 4);
      res.opcode = "CCMN";
      res.key = "opcode & 0xffe00c10 = 0xba400000";
      res.arg1 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rm, false, -1);
      res.arg3 = this.helper.formatHexImm(nzcv);
      res.arg4 = this.helper.decodeBranchCondition(cond);
      return res;
    }
    if ((opcode & (~0x1ff3ef)) == 0xfa400800) {
      if (verbose) System.out.println("   trying CCMP <Xn>,#<imm>,#<nzcv>,<cond>");
      int imm = this.helper.getPart(opcode, 16, 5);
      int cond = this.helper.getPart(opcode, 12, 4);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int nzcv = this.helper.getPart(opcode, 0, 4);
      res.opcode = "CCMP";
      res.key = "opcode & 0xffe00c10 = 0xfa400800";
      res.arg1 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg2 = this.helper.formatHexImm(imm);
      res.arg3 = this.helper.formatHexImm(nzcv);
      res.arg4 = this.helper.decodeBranchCondition(cond);
      return res;
    }
    if ((opcode & (~0x1ff3ef)) == 0xfa400000) {
      if (verbose) System.out.println("   trying CCMP <Xn>,<Xm>,#<nzcv>,<cond>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int cond = this.helper.getPart(opcode, 12, 4);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int nzcv = this.helper.getPart(opcode, 0, 4);
      res.opcode = "CCMP";
      res.key = "opcode & 0xffe00c10 = 0xfa400000";
      res.arg1 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rm, false, -1);
      res.arg3 = this.helper.formatHexImm(nzcv);
      res.arg4 = this.helper.decodeBranchCondition(cond);
      return res;
    }
    // The mask leaves bits 10-14 (Ra) and bit 15 free in the operand area; bit 15 is fixed by each
    // pattern and selects add (0) or subtract (1).
    if ((opcode & (~0x1f7fff)) == 0x9b000000) {
      if (verbose) System.out.println("   trying MADD <Xd>,<Xn>,<Xm>,<Xa>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Ra = this.helper.getPart(opcode, 10, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      // Ra=31 was already taken by MUL above; in case of reordering this check keeps MADD from
      // claiming it.
      if (Ra != 31) {
        res.opcode = "MADD";
        res.key = "opcode & 0xffe08000 = 0x9b000000";
        res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
        res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
        res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
        res.arg4 = this.helper.getRegisterName("X", Ra, false, -1);
        return res;
      }
    }
    // No Ra check here because MNEG is tested earlier with the same Ra=31 bits.
    if ((opcode & (~0x1f7fff)) == 0x9b008000) {
      if (verbose) System.out.println("   trying MSUB <Xd>,<Xn>,<Xm>,<Xa>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Ra = this.helper.getPart(opcode, 10, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "MSUB";
      res.key = "opcode & 0xffe08000 = 0x9b008000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      res.arg4 = this.helper.getRegisterName("X", Ra, false, -1);
      return res;
    }
    if ((opcode & (~0x1f7fff)) == 0x9b200000) {
      if (verbose) System.out.println("   trying SMADDL <Xd>,<Wn>,<Wm>,<Xa>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Ra = this.helper.getPart(opcode, 10, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SMADDL";
      res.key = "opcode & 0xffe08000 = 0x9b200000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("W", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("W", Rm, false, -1);
      res.arg4 = this.helper.getRegisterName("X", Ra, false, -1);
      return res;
    }
    if ((opcode & (~0x1f7fff)) == 0x9b208000) {
      if (verbose) System.out.println("   trying SMSUBL <Xd>,<Wn>,<Wm>,<Xa>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      int Ra = this.helper.getPart(opcode, 10, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SMSUBL";
      res.key = "opcode & 0xffe08000 = 0x9b208000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("W", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("W", Rm, false, -1);
      res.arg4 = this.helper.getRegisterName("X", Ra, false, -1);
      return res;
    }
    // The mask leaves bits 10-14 free even though this form has no Ra operand, so any value there
    // decodes as SMULH.
    if ((opcode & (~0x1f7fff)) == 0x9b400000) {
      if (verbose) System.out.println("   trying SMULH <Xd>,<Xn>,<Xm>");
      int Rm = this.helper.getPart(opcode, 16, 5);
      // Result is discarded; the field is read but not printed.
      this.helper.getPart(opcode, 10, 5);
      int Rn = this.helper.getPart(opcode, 5, 5);
      int Rd = this.helper.getPart(opcode, 0, 5);
      res.opcode = "SMULH";
      res.key = "opcode & 0xffe08000 = 0x9b400000";
      res.arg1 = this.helper.getRegisterName("X", Rd, false, -1);
      res.arg2 = this.helper.getRegisterName("X", Rn, false, -1);
      res.arg3 = this.helper.getRegisterName("X", Rm, false, -1);
      return res;
    }
    // Reached only when no pattern matched or a guarded pattern rejected its register value.
    if (verbose) this.helper.logUnknownOpcode(opcode);
    res.markAsUnknown(opcode);
    return res;
  }

}
