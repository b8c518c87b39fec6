package obrilia.jarmo.arm64;

/**
 * Decodes 32-bit ARM64 instruction words into AsmStatement fields by testing fixed mask/value
 * pairs in order; the first match wins.
 */
public class ArmDisasmDecoder {

  private boolean verbose;
  private final ArmDisasmHelper helper;

  /**
   * Tries each known pattern against opcode32Bit and fills curStmt in place, returning the same
   * object. When nothing matches, curStmt is marked unknown instead of returning null, so callers
   * always get a statement back.
   */
  private AsmStatement searchInLeaf128(final long pc, final int opcode32Bit, final AsmStatement curStmt) {
    // Each test clears the operand bits with the mask and compares the rest with the value. For
    // mask 0xffe0fc00 the cleared bits are 16-20, 5-9 and 0-4, which are exactly the three
    // register fields read below.
    if ((opcode32Bit & 0xffe0fc00) == 0x7ec01400) {
      if (verbose) System.out.println("   trying FABD <Hd>,<Hn>,<Hm>");
      // getPart(word, start, width) takes width bits from bit start upward, so each 5-bit field
      // gives a register number from 0 to 31.
      final int regHm = helper.getPart(opcode32Bit, 16,5);
      final int regHn = helper.getPart(opcode32Bit,  5,5);
      final int regHd = helper.getPart(opcode32Bit,  0,5);
      curStmt.opcode = "FABD";
      // The key holds the matched mask/value text, so a decoded statement can be traced back to
      // the rule that produced it; it must stay in step with the condition above.
      curStmt.key = "opcode & 0xffe0fc00 = 0x7ec01400";
      // Operands are listed destination first (bits 0-4), then the first source (bits 5-9), then
      // the second (bits 16-20), following the syntax printed in the trace line.
      curStmt.arg1 = helper.getRegisterName("H", regHd, false, -1);
      curStmt.arg2 = helper.getRegisterName("H", regHn, false, -1);
      curStmt.arg3 = helper.getRegisterName("H", regHm, false, -1);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe0fc00) == 0x7e402c00) {
      if (verbose) System.out.println("   trying FACGE <Hd>,<Hn>,<Hm>");
      final int regHm = helper.getPart(opcode32Bit, 16,5);
      final int regHn = helper.getPart(opcode32Bit,  5,5);
      final int regHd = helper.getPart(opcode32Bit,  0,5);
      curStmt.opcode = "FACGE";
      curStmt.key = "opcode & 0xffe0fc00 = 0x7e402c00";
      curStmt.arg1 = helper.getRegisterName("H", regHd, false, -1);
      curStmt.arg2 = helper.getRegisterName("H", regHn, false, -1);
      curStmt.arg3 = helper.getRegisterName("H", regHm, false, -1);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe0fc00) == 0x7ec02c00) {
      if (verbose) System.out.println("   trying FACGT <Hd>,<Hn>,<Hm>");
      final int regHm = helper.getPart(opcode32Bit, 16,5);
      final int regHn = helper.getPart(opcode32Bit,  5,5);
      final int regHd = helper.getPart(opcode32Bit,  0,5);
      curStmt.opcode = "FACGT";
      curStmt.key = "opcode & 0xffe0fc00 = 0x7ec02c00";
      curStmt.arg1 = helper.getRegisterName("H", regHd, false, -1);
      curStmt.arg2 = helper.getRegisterName("H", regHn, false, -1);
      curStmt.arg3 = helper.getRegisterName("H", regHm, false, -1);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe0fc00) == 0x7e402400) {
      if (verbose) System.out.println("   trying FCMGE <Hd>,<Hn>,<Hm>");
      final int regHm = helper.getPart(opcode32Bit, 16,5);
      final int regHn = helper.getPart(opcode32Bit,  5,5);
      final int regHd = helper.getPart(opcode32Bit,  0,5);
      curStmt.opcode = "FCMGE";
      curStmt.key = "opcode & 0xffe0fc00 = 0x7e402400";
      curStmt.arg1 = helper.getRegisterName("H", regHd, false, -1);
      curStmt.arg2 = helper.getRegisterName("H", regHn, false, -1);
      curStmt.arg3 = helper.getRegisterName("H", regHm, false, -1);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe0fc00) == 0x7ec02400) {
      if (verbose) System.out.println("   trying FCMGT <Hd>,<Hn>,<Hm>");
      final int regHm = helper.getPart(opcode32Bit, 16,5);
      final int regHn = helper.getPart(opcode32Bit,  5,5);
      final int regHd = helper.getPart(opcode32Bit,  0,5);
      curStmt.opcode = "FCMGT";
      curStmt.key = "opcode & 0xffe0fc00 = 0x7ec02400";
      curStmt.arg1 = helper.getRegisterName("H", regHd, false, -1);
      curStmt.arg2 = helper.getRegisterName("H", regHn, false, -1);
      curStmt.arg3 = helper.getRegisterName("H", regHm, false, -1);
      return curStmt; // ========================================================
    }
    // This mask leaves bits 22-23 open as well as the register fields, so the size field picks the
    // register width instead of being part of the match.
    if ((opcode32Bit & 0xff20fc00) == 0x7e008400) {
      if (verbose) System.out.println("   trying SQRDMLAH <V-si3><d>,<V-si3><n>,<V-si3><m>");
      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int regm = helper.getPart(opcode32Bit, 16, 5);
      final int regn = helper.getPart(opcode32Bit,  5, 5);
      final int regd = helper.getPart(opcode32Bit,  0, 5);
      curStmt.opcode = "SQRDMLAH";
      curStmt.key = "opcode & 0xff20fc00 = 0x7e008400";
      // The size-indexed names are null, "H", "S", null, so size 1 gives H registers, size 2 gives
      // S registers, and sizes 0 and 3 have no name.
      curStmt.arg1 = helper.decodeFpuRegister_size(size,regd,null,"H","S",null);
      curStmt.arg2 = helper.decodeFpuRegister_size(size,regn,null,"H","S",null);
      curStmt.arg3 = helper.decodeFpuRegister_size(size,regm,null,"H","S",null);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xff20fc00) == 0x7e008c00) {
      if (verbose) System.out.println("   trying SQRDMLSH <V-si3><d>,<V-si3><n>,<V-si3><m>");
      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int regm = helper.getPart(opcode32Bit, 16, 5);
      final int regn = helper.getPart(opcode32Bit,  5, 5);
      final int regd = helper.getPart(opcode32Bit,  0, 5);
      curStmt.opcode = "SQRDMLSH";
      curStmt.key = "opcode & 0xff20fc00 = 0x7e008c00";
      curStmt.arg1 = helper.decodeFpuRegister_size(size,regd,null,"H","S",null);
      curStmt.arg2 = helper.decodeFpuRegister_size(size,regn,null,"H","S",null);
      curStmt.arg3 = helper.decodeFpuRegister_size(size,regm,null,"H","S",null);
      return curStmt; // ========================================================
    }
    // The eight load/store patterns differ only in bit 30 (D versus H register), bit 22 (load
    // versus store) and bits 10-11 (0b11 pre-index with writeback, 0b01 post-index). The tests are
    // exact, so their order among themselves does not change the result.
    if ((opcode32Bit & 0xffe00c00) == 0xfc400c00) {
      if (verbose) System.out.println("   trying LDR <Dt>,[<Xn|SP>,#<simm>]!");
      // Bits 22-23 are covered by the mask here, so size is always the same value for a given
      // pattern and does not affect the output.
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      // imm9 is a 9-bit two's complement offset, so the byte offset ranges from -256 to 255. For
      // example, 0x1f0 (496) becomes 496 - 512 = -16, while 0x010 stays 16.
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "LDR";
      curStmt.key = "opcode & 0xffe00c00 = 0xfc400c00";
      curStmt.arg1 = helper.getRegisterName("D", regt, false, -1);
      // The base register is formatted with the X prefix; register 31 in this field means SP, as
      // the <Xn|SP> syntax shows, and how that is shown depends on formatPreIndexMemAccess.
      curStmt.arg2 = helper.formatPreIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0xfc400400) {
      if (verbose) System.out.println("   trying LDR <Dt>,[<Xn|SP>],#<simm>");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "LDR";
      curStmt.key = "opcode & 0xffe00c00 = 0xfc400400";
      curStmt.arg1 = helper.getRegisterName("D", regt, false, -1);
      // Post-index puts the offset after the bracket, as in [Xn],#simm, while pre-index puts it
      // inside with a trailing "!". Swapping the two formatters would show a different addressing
      // mode.
      curStmt.arg2 = helper.formatPostIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    // These match the D-register forms with bit 30 cleared, which selects the 16-bit H register
    // instead of the 64-bit D register.
    if ((opcode32Bit & 0xffe00c00) == 0x7c400c00) {
      if (verbose) System.out.println("   trying LDR <Ht>,[<Xn|SP>,#<simm>]!");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "LDR";
      curStmt.key = "opcode & 0xffe00c00 = 0x7c400c00";
      curStmt.arg1 = helper.getRegisterName("H", regt, false, -1);
      curStmt.arg2 = helper.formatPreIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0x7c400400) {
      if (verbose) System.out.println("   trying LDR <Ht>,[<Xn|SP>],#<simm>");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "LDR";
      curStmt.key = "opcode & 0xffe00c00 = 0x7c400400";
      curStmt.arg1 = helper.getRegisterName("H", regt, false, -1);
      curStmt.arg2 = helper.formatPostIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0xfc000c00) {
      if (verbose) System.out.println("   trying STR <Dt>,[<Xn|SP>,#<simm>]!");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "STR";
      curStmt.key = "opcode & 0xffe00c00 = 0xfc000c00";
      curStmt.arg1 = helper.getRegisterName("D", regt, false, -1);
      curStmt.arg2 = helper.formatPreIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0xfc000400) {
      if (verbose) System.out.println("   trying STR <Dt>,[<Xn|SP>],#<simm>");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "STR";
      curStmt.key = "opcode & 0xffe00c00 = 0xfc000400";
      curStmt.arg1 = helper.getRegisterName("D", regt, false, -1);
      curStmt.arg2 = helper.formatPostIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0x7c000c00) {
      if (verbose) System.out.println("   trying STR <Ht>,[<Xn|SP>,#<simm>]!");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "STR";
      curStmt.key = "opcode & 0xffe00c00 = 0x7c000c00";
      curStmt.arg1 = helper.getRegisterName("H", regt, false, -1);
      curStmt.arg2 = helper.formatPreIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    if ((opcode32Bit & 0xffe00c00) == 0x7c000400) {
      if (verbose) System.out.println("   trying STR <Ht>,[<Xn|SP>],#<simm>");
      final int size  = helper.getPart(opcode32Bit,  22, 2);
      final int imm9  = helper.getPart(opcode32Bit,  12, 9);
      final int regn  = helper.getPart(opcode32Bit,   5, 5);
      final int regt  = helper.getPart(opcode32Bit,   0, 5);
      final int simm  = helper.asSigned(imm9, 9);
      curStmt.opcode = "STR";
      curStmt.key = "opcode & 0xffe00c00 = 0x7c000400";
      curStmt.arg1 = helper.getRegisterName("H", regt, false, -1);
      curStmt.arg2 = helper.formatPostIndexMemAccess("X", regn, simm);
      return curStmt; // ========================================================
    }
    // Only reached when no pattern matched; the word is recorded on the statement so the output
    // can still show it.
    if (verbose) helper.logUnknownOpcode(opcode32Bit);
    curStmt.markAsUnknown(opcode32Bit);
    return curStmt;
  }

}
