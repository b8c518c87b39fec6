package obrilia.jarmo.arm64;

/**
 * Disassembling ARM AArch64 binary code into pseudo-ARM assembler code.
 * <br/>
 * This class actually decodes opcodes and extract  sub values (e.g.: registers indexes) from opcodes.
 */
public class ArmDisasmDecoder {

   private boolean verbose;
   private final ArmDisasmHelper helper;

   /**
    * Tries each pattern in turn and fills the caller's statement from the first match. The order
    * is significant because later masks ignore bits that earlier ones test. Falls through to
    * marking the opcode unknown.
    */
   private AsmStatement searchInLeaf2(long address, int opcode32Bit, AsmStatement statement) {
      // CASB
      if ( ((opcode32Bit & (~0x1F03FF)) == 0x8A07C00) ) {
         if (verbose) System.out.println("   trying CASB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
         // CASB
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASB";
         statement.key = "opcode & 0xffe0fc00 = 0x8a07c00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         // The base register is always shown as a 64-bit X register with offset 0, whatever the
         // data size.
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CASH
      if ( ((opcode32Bit & (~0x1F03FF)) == 0x48A07C00) ) {
         if (verbose) System.out.println("   trying CASH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
         // CASH
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASH";
         statement.key = "opcode & 0xffe0fc00 = 0x48a07c00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CASLB
      if ( ((opcode32Bit & (~0x1F03FF)) == 0x8A0FC00) ) {
         if (verbose) System.out.println("   trying CASLB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
         // CASLB
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASLB";
         statement.key = "opcode & 0xffe0fc00 = 0x8a0fc00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CASLH
      if ( ((opcode32Bit & (~0x1F03FF)) == 0x48A0FC00) ) {
         if (verbose) System.out.println("   trying CASLH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
         // CASLH
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASLH";
         statement.key = "opcode & 0xffe0fc00 = 0x48a0fc00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CAS
      if ( ((opcode32Bit & (0x7FE0FC00)) == 0x8A07C00) ) {
         if (verbose) System.out.println("   trying CAS <Ws>,<Wt>,[<Xn|SP>]");
         // CAS
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CAS";
         statement.key = "opcode & 0x7fe0fc00 = 0x8a07c00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CAS
      if ( ((opcode32Bit & (0x7FE0FC00)) == 0x48A07C00) ) {
         if (verbose) System.out.println("   trying CAS <Xs>,<Xt>,[<Xn|SP>]");
         // CAS
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CAS";
         statement.key = "opcode & 0x7fe0fc00 = 0x48a07c00";
         statement.arg1 = helper.getRegisterName("X", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("X", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CASL
      if ( ((opcode32Bit & (0x7FE0FC00)) == 0x8A0FC00) ) {
         if (verbose) System.out.println("   trying CASL <Ws>,<Wt>,[<Xn|SP>{,#0}]");
         // CASL
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASL";
         statement.key = "opcode & 0x7fe0fc00 = 0x8a0fc00";
         statement.arg1 = helper.getRegisterName("W", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // CASL
      if ( ((opcode32Bit & (0x7FE0FC00)) == 0x48A0FC00) ) {
         if (verbose) System.out.println("   trying CASL <Xs>,<Xt>,[<Xn|SP>{,#0}]");
         // CASL
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "CASL";
         statement.key = "opcode & 0x7fe0fc00 = 0x48a0fc00";
         statement.arg1 = helper.getRegisterName("X", Rs, false, -1);
         statement.arg2 = helper.getRegisterName("X", Rt, false, -1);
         statement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLLR
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0x88800000) ) {
         if (verbose) System.out.println("   trying STLLR <Wt>,[<Xn|SP>{,#0}]");
         // STLLR
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         // Extracted fields that do not appear in the output do not affect the result. Only Rt and
         // Rn are printed.
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLLR";
         statement.key = "opcode & 0xffe08000 = 0x88800000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLLR
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0xC8800000) ) {
         if (verbose) System.out.println("   trying STLLR <Xt>,[<Xn|SP>{,#0}]");
         // STLLR
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLLR";
         statement.key = "opcode & 0xffe08000 = 0xc8800000";
         statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLLRB
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0x8800000) ) {
         if (verbose) System.out.println("   trying STLLRB <Wt>,[<Xn|SP>{,#0}]");
         // STLLRB
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLLRB";
         statement.key = "opcode & 0xffe08000 = 0x8800000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLLRH
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0x48800000) ) {
         if (verbose) System.out.println("   trying STLLRH <Wt>,[<Xn|SP>{,#0}]");
         // STLLRH
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLLRH";
         statement.key = "opcode & 0xffe08000 = 0x48800000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLRB
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0x8808000) ) {
         if (verbose) System.out.println("   trying STLRB <Wt>,[<Xn|SP>{,#0}]");
         // STLRB
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLRB";
         statement.key = "opcode & 0xffe08000 = 0x8808000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLRH
      if ( ((opcode32Bit & (~0x1F7FFF)) == 0x48808000) ) {
         if (verbose) System.out.println("   trying STLRH <Wt>,[<Xn|SP>{,#0}]");
         // STLRH
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLRH";
         statement.key = "opcode & 0xffe08000 = 0x48808000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLR
      if ( ((opcode32Bit & (0x7FE08000)) == 0x8808000) ) {
         if (verbose) System.out.println("   trying STLR <Wt>,[<Xn|SP>{,#0}]");
         // STLR
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLR";
         statement.key = "opcode & 0x7fe08000 = 0x8808000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STLR
      if ( ((opcode32Bit & (0x7FE08000)) == 0x48808000) ) {
         if (verbose) System.out.println("   trying STLR <Xt>,[<Xn|SP>{,#0}]");
         // STLR
         int size = helper.getPart(opcode32Bit, 30, 2);
         int Rs = helper.getPart(opcode32Bit, 16, 5);
         int o0 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         statement.opcode = "STLR";
         statement.key = "opcode & 0x7fe08000 = 0x48808000";
         statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
         statement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
         return statement;
      }

      // STP
      if ( ((opcode32Bit & (~0x3FFFFF)) == 0x28800000) ) {
         if (verbose) System.out.println("   trying STP <Wt1>,<Wt2>,[<Xn|SP>],#<imm>");
         // STP
         int opc = helper.getPart(opcode32Bit, 30, 2);
         // op3 holds bits 21-15, the 7-bit signed immediate. It counts in units of the register
         // size, not bytes.
         int op3 = helper.getPart(opcode32Bit, 15, 7);
         int Rt2 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         int imm7 = op3;
         // The 7 bits are sign-extended, giving a range of -64..63. For example, raw 0x7F becomes
         // -1.
         int imm7Signed = helper.asSigned(imm7, 7);
         statement.opcode = "STP";
         statement.key = "opcode & 0xffc00000 = 0x28800000";
         statement.arg1 = helper.getRegisterName("W", Rt, false, -1);
         statement.arg2 = helper.getRegisterName("W", Rt2, false, -1);
         // The scale shift is 2 + opc/2. This pattern fixes opc (bits 31-30) to 0, so the shift is
         // 2, meaning 4-byte units. Raw imm7 0x7F gives -1 << 2 = -4, and raw imm7 3 gives 12.
         statement.arg3 = helper.formatPostIndexMemAccess("X", Rn, imm7Signed << (2 + opc / 2));
         return statement;
      }

      // STP
      if ( ((opcode32Bit & (~0x3FFFFF)) == 0xA8800000) ) {
         if (verbose) System.out.println("   trying STP <Xt1>,<Xt2>,[<Xn|SP>],#<imm>");
         // STP
         int opc = helper.getPart(opcode32Bit, 30, 2);
         int op3 = helper.getPart(opcode32Bit, 15, 7);
         int Rt2 = helper.getPart(opcode32Bit, 10, 5);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rt = helper.getPart(opcode32Bit, 0, 5);
         int imm7 = op3;
         int imm7Signed = helper.asSigned(imm7, 7);
         statement.opcode = "STP";
         statement.key = "opcode & 0xffc00000 = 0xa8800000";
         statement.arg1 = helper.getRegisterName("X", Rt, false, -1);
         statement.arg2 = helper.getRegisterName("X", Rt2, false, -1);
         // This pattern has bits 31-30 = 10, so opc = 2 and the shift is 3, meaning 8-byte units.
         // Raw imm7 0x7F gives -8, and raw imm7 2 gives 16.
         statement.arg3 = helper.formatPostIndexMemAccess("X", Rn, imm7Signed << (2 + opc / 2));
         return statement;
      }

      // Reached only when no pattern matched. Logging happens only in verbose mode, but the
      // statement is always marked unknown and returned, never null.
      if (verbose) {
         helper.logUnknownOpcode(opcode32Bit);
      }
      statement.markAsUnknown(opcode32Bit);
      return statement;
   }

}
