package obrilia.jarmo.arm64;

/**
 * Decoder for ARM64 instructions. Tries to match 32-bit opcodes against groups of instructions, fills in
 * the statement when one matches, and marks the statement as unknown otherwise.
 */
public class ArmDisasmDecoder {
  private boolean verbose;
  private final ArmDisasmHelper helper;

  /**
   * Matches one scalar three-register instruction against this group and fills stmt with mnemonic,
   * key and three register operands. The first pattern that matches wins, so no two masks here may
   * accept the same opcode. On no match, stmt is marked unknown and still returned, never null.
   */
  private AsmStatement searchInLeaf129(long pc, int opcode32Bit, AsmStatement stmt) {
    // The inverted mask leaves Rd (bits 0-4), Rn (bits 5-9), Rm (bits 16-20) and sz (bit 22) free,
    // and every other bit must equal the pattern. This agrees with the key string: ~0x005f03ff is
    // 0xffa0fc00.
    if ((opcode32Bit & ~0b00000000010111110000001111111111) == 0b01111110101000001101010000000000) {
      // Floating-point Absolute Difference
      if (verbose) System.out.println("   trying FABD <V><d>,<V><n>,<V><m>");

      // sz is one bit, so only S or D can come out. Bit 21 is fixed at 1 by the pattern and is not
      // part of sz.
      final int sz = helper.getPart(opcode32Bit, 22, 1);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "FABD";
      stmt.key = "opcode & 0xffa0fc00 = 0x7ea0d400";
      // The same sz applies to all three operands, so they always share one width.
      stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000010111110000001111111111) == 0b01111110001000001110110000000000) {
      // Floating-point Absolute Compare Greater Than or Equal
      if (verbose) System.out.println("   trying FACGE <V><d>,<V><n>,<V><m>");

      final int sz = helper.getPart(opcode32Bit, 22, 1);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "FACGE";
      stmt.key = "opcode & 0xffa0fc00 = 0x7e20ec00";
      stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000010111110000001111111111) == 0b01111110101000001110110000000000) {
      // Floating-point Absolute Compare Greater Than
      if (verbose) System.out.println("   trying FACGT <V><d>,<V><n>,<V><m>");

      final int sz = helper.getPart(opcode32Bit, 22, 1);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "FACGT";
      stmt.key = "opcode & 0xffa0fc00 = 0x7ea0ec00";
      stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000010111110000001111111111) == 0b01111110001000001110010000000000) {
      // Floating-point Compare Greater Than or Equal
      if (verbose) System.out.println("   trying FCMGE <V><d>,<V><n>,<V><m>");

      final int sz = helper.getPart(opcode32Bit, 22, 1);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "FCMGE";
      stmt.key = "opcode & 0xffa0fc00 = 0x7e20e400";
      stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000010111110000001111111111) == 0b01111110101000001110010000000000) {
      // Floating-point Compare Greater Than
      if (verbose) System.out.println("   trying FCMGT <V><d>,<V><n>,<V><m>");

      final int sz = helper.getPart(opcode32Bit, 22, 1);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "FCMGT";
      stmt.key = "opcode & 0xffa0fc00 = 0x7ea0e400";
      stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000001000110000000000) {
      // Compare bitwise Equal
      if (verbose) System.out.println("   trying CMEQ <V><d>,<V><n>,<V><m>");

      // size ranges 0-3. The four trailing arguments of decodeFpuRegister_size give the register
      // prefix for size 0, 1, 2 and 3 in that order, going by the B, H, S, D lists further down.
      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "CMEQ";
      stmt.key = "opcode & 0xff20fc00 = 0x7e208c00";
      // Only size 3 has a prefix here, so for sizes 0-2 the operand text depends on what the
      // helper does with a null prefix.
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000011010000000000) {
      // Compare unsigned Higher
      if (verbose) System.out.println("   trying CMHI <V><d>,<V><n>,<V><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "CMHI";
      stmt.key = "opcode & 0xff20fc00 = 0x7e203400";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000011110000000000) {
      // Compare unsigned Higher or Same
      if (verbose) System.out.println("   trying CMHS <V><d>,<V><n>,<V><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "CMHS";
      stmt.key = "opcode & 0xff20fc00 = 0x7e203c00";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000001011010000000000) {
      // Signed Saturating Rounding Doubling Multiply returning High half
      if (verbose) System.out.println("   trying SQRDMULH <V-si3><d>,<V-si3><n>,<V-si3><m>");

      // SQRDMULH gives prefixes only for size 1 (H) and size 2 (S). Sizes 0 and 3 reach the helper
      // with null.
      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "SQRDMULH";
      stmt.key = "opcode & 0xff20fc00 = 0x7e20b400";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "H", "S", null);
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, "H", "S", null);
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000001000010000000000) {
      // Subtract
      if (verbose) System.out.println("   trying SUB <V><d>,<V><n>,<V><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "SUB";
      stmt.key = "opcode & 0xff20fc00 = 0x7e208400";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000000110000000000) {
      // Unsigned Saturating Add
      if (verbose) System.out.println("   trying UQADD <V-si4><d>,<V-si4><n>,<V-si4><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "UQADD";
      stmt.key = "opcode & 0xff20fc00 = 0x7e200c00";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000101110000000000) {
      // Unsigned Saturating Rounding Shift Left
      if (verbose) System.out.println("   trying UQRSHL <V-si4><d>,<V-si4><n>,<V-si4><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "UQRSHL";
      stmt.key = "opcode & 0xff20fc00 = 0x7e205c00";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000100110000000000) {
      // Unsigned Saturating Shift Left
      if (verbose) System.out.println("   trying UQSHL <V-si4><d>,<V-si4><n>,<V-si4><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "UQSHL";
      stmt.key = "opcode & 0xff20fc00 = 0x7e204c00";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000010110000000000) {
      // Unsigned Saturating Subtract
      if (verbose) System.out.println("   trying UQSUB <V-si4><d>,<V-si4><n>,<V-si4><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "UQSUB";
      stmt.key = "opcode & 0xff20fc00 = 0x7e202c00";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000101010000000000) {
      // Unsigned Rounding Shift Left
      if (verbose) System.out.println("   trying URSHL <V><d>,<V><n>,<V><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "URSHL";
      stmt.key = "opcode & 0xff20fc00 = 0x7e205400";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    } else if ((opcode32Bit & ~0b00000000110111110000001111111111) == 0b01111110001000000100010000000000) {
      // Unsigned Shift Left
      if (verbose) System.out.println("   trying USHL <V><d>,<V><n>,<V><m>");

      final int size = helper.getPart(opcode32Bit, 22, 2);
      final int Rm = helper.getPart(opcode32Bit, 16, 5);
      final int Rn = helper.getPart(opcode32Bit,  5, 5);
      final int Rd = helper.getPart(opcode32Bit,  0, 5);

      stmt.opcode = "USHL";
      stmt.key = "opcode & 0xff20fc00 = 0x7e204400";
      stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
      stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
      stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");
      return stmt;

    }

    // Logging of unmatched opcodes happens only in verbose mode. Marking as unknown happens
    // regardless.
    if (verbose) helper.logUnknownOpcode(opcode32Bit);
    stmt.markAsUnknown(opcode32Bit);
    return stmt;
  }

}
