package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /*
     * Decodes SIMD/FP single-register loads and stores of B, S and Q registers,
     * in post-index and unscaled offset forms.
     */
    private AsmStatement searchInLeaf111(long pc, int opcode32Bit, AsmStatement stmt) {
      int Rn, Rt;

      if ((opcode32Bit & 0xFFE00C00) == 0x3C400400) { /* LDR <Bt>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying LDR <Bt>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        // imm9 comes from bits 12..20 and is read as a 9-bit two's-complement value, giving
        // offsets from -256 to 255. For example, imm9 = 0x1F0 (496) becomes 496 - 512 = -16.
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        // Rn and Rt are 5-bit fields, so each is in the range 0..31. Rn is printed with the "X"
        // prefix for every form here, while Rt takes the B, Q or S prefix that its branch fixes.
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        // key records the mask and value that matched, so the output can be traced back to this
        // branch. It must be kept in step with the test in the if above.
        stmt.opcode = "LDR"; stmt.key = "opcode & 0xffe00c00 = 0x3c400400"; stmt.arg1 = helper.getRegisterName("B", Rt, false, -1);
        // In post-index form the offset sits outside the brackets: the base is used as the address
        // first and then adjusted.
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0x3CC00400) { /* LDR <Qt>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying LDR <Qt>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "LDR"; stmt.key = "opcode & 0xffe00c00 = 0x3cc00400"; stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0xBC400400) { /* LDR <St>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying LDR <St>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "LDR"; stmt.key = "opcode & 0xffe00c00 = 0xbc400400"; stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0x3C400000) { /* LDUR <Bt>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying LDUR <Bt>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "LDUR"; stmt.key = "opcode & 0xffe00c00 = 0x3c400000"; stmt.arg1 = helper.getRegisterName("B", Rt, false, -1);
        // In unscaled form the offset sits inside the brackets and is a byte count, not multiplied
        // by the access size.
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0x3CC00000) { /* LDUR <Qt>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying LDUR <Qt>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "LDUR"; stmt.key = "opcode & 0xffe00c00 = 0x3cc00000"; stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0xBC400000) { /* LDUR <St>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying LDUR <St>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "LDUR"; stmt.key = "opcode & 0xffe00c00 = 0xbc400000"; stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }
      // There is no STR Q post-index branch under the stricter 0xFFE00C00 mask for bit pattern
      // 0x3C000400. Bytes go through the looser branch further down, so these two tests must not
      // be reordered past it.
      if ((opcode32Bit & 0xFFE00C00) == 0x3C800400) { /* STR <Qt>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying STR <Qt>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STR"; stmt.key = "opcode & 0xffe00c00 = 0x3c800400"; stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFE00C00) == 0xBC000400) { /* STR <St>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying STR <St>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STR"; stmt.key = "opcode & 0xffe00c00 = 0xbc000400"; stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      // This mask leaves bit 22 out of the test, so the load encodings above also satisfy it. For
      // example, 0x3C400400 & 0xFFA00C00 = 0x3C000400. The load branches must therefore stay ahead
      // of this one and the remaining store branches, or loads would be reported as stores.
      if ((opcode32Bit & 0xFFA00C00) == 0x3C000400) { /* STR <Bt>,[<Xn|SP>],#<simm> */
        if (verbose) {
          System.out.println("   trying STR <Bt>,[<Xn|SP>],#<simm>");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STR"; stmt.key = "opcode & 0xffa00c00 = 0x3c000400"; stmt.arg1 = helper.getRegisterName("B", Rt, false, -1);
        stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, simm9);
        return stmt;
      }
      if ((opcode32Bit & 0xFFA00C00) == 0x3C000000) { /* STUR <Bt>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying STUR <Bt>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STUR"; stmt.key = "opcode & 0xffa00c00 = 0x3c000000"; stmt.arg1 = helper.getRegisterName("B", Rt, false, -1);
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }
      // This mask also ignores bit 22, so an LDUR Q word such as 0x3CC00000 masks to 0x3C800000.
      // The LDUR Q branch above must be tried first.
      if ((opcode32Bit & 0xFFA00C00) == 0x3C800000) { /* STUR <Qt>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying STUR <Qt>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STUR"; stmt.key = "opcode & 0xffa00c00 = 0x3c800000"; stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }
      // 0xBC400000 (LDUR S) masks to 0xBC000000 here. This branch is correct only because the LDUR
      // S test comes earlier.
      if ((opcode32Bit & 0xFFA00C00) == 0xBC000000) { /* STUR <St>,[<Xn|SP>{,#<simm>}] */
        if (verbose) {
          System.out.println("   trying STUR <St>,[<Xn|SP>{,#<simm>}]");
        }
        int size = helper.getPart(opcode32Bit, 22, 2); // read but not used
        int imm9 = helper.getPart(opcode32Bit, 12, 9);
        Rn = helper.getPart(opcode32Bit, 5, 5);  // location (base register)
        Rt = helper.getPart(opcode32Bit, 0, 5);  // transfer register
        int simm9 = helper.asSigned(imm9, 9);
        stmt.opcode = "STUR"; stmt.key = "opcode & 0xffa00c00 = 0xbc000000"; stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
        stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, simm9);
        return stmt;
      }

      // The verbose flag only controls diagnostic printing. The word is marked unknown whether or
      // not logging is on.
      if (verbose) {
        helper.logUnknownOpcode(opcode32Bit);
      }
      // This point is reached only when none of the encodings above matched. Callers get the same
      // stmt object back, now flagged with the raw word.
      stmt.markAsUnknown(opcode32Bit);
      return stmt;
    }

}
