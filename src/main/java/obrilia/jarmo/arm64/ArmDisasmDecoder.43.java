package obrilia.jarmo.arm64;

/**
 * Decodes single 32-bit AArch64 instruction words. Each searchInLeafNN method tests masked bit
 * patterns in order. The first match fills the caller's AsmStatement and returns it. If none
 * match, the statement is marked unknown.
 */
public class ArmDisasmDecoder {

   private final ArmDisasmHelper helper;

   private boolean verbose;


   // PC-relative address forms: ADR and ADRP
   private AsmStatement searchInLeaf46(long currentAddr, int opcode32Bit, AsmStatement stmt) {
      // Bit 31 is left out of the comparison value here and is set in the next test, so the two
      // branches never overlap.
      if ((opcode32Bit & 0x9f000000) == 0x10000000) {
         if (verbose) System.out.println("   trying ADR <Xd>,<label>");
         int immlo = helper.getPart(opcode32Bit, 29,2);
         int immhi = helper.getPart(opcode32Bit, 5,19);
         int Rd = helper.getPart(opcode32Bit, 0,5);
         stmt.opcode = "ADR";
         stmt.key = "opcode & 0x9f000000 = 0x10000000";
         stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
         // immhi supplies the upper 19 bits and immlo the lower 2. For example, immhi=1 and
         // immlo=3 give 7. All 21 bits set (immhi=0x7FFFF, immlo=3) give -1 after asSigned.
         stmt.arg2 = helper.decodeAdrLabel(currentAddr, helper.asSigned((immhi<<2) + immlo, 21), false);
         return stmt;
      }
      else if ((opcode32Bit & 0x9f000000) == 0x90000000) {
         if (verbose) System.out.println("   trying ADRP <Xd>,<label>");
         int immlo = helper.getPart(opcode32Bit, 29,2);
         int immhi = helper.getPart(opcode32Bit, 5,19);
         int Rd = helper.getPart(opcode32Bit, 0,5);
         stmt.opcode = "ADRP";
         stmt.key = "opcode & 0x9f000000 = 0x90000000";
         stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
         stmt.arg2 = helper.decodeAdrLabel(currentAddr, helper.asSigned((immhi<<2) + immlo, 21), true);
         return stmt;
      }
      else {
         // Reached for any word in this group whose masked bits match neither value. The statement
         // is returned marked unknown rather than throwing.
         if (verbose) helper.logUnknownOpcode(opcode32Bit);
         stmt.markAsUnknown(opcode32Bit);
         return stmt;
      }
   }

   // PC-relative literal loads: LDRSW and LDR
   private AsmStatement searchInLeaf47(long currentAddr, int opcode32Bit, AsmStatement stmt) {
      // This must stay ahead of the LDR test. 0x98000000 masked with 0x7f000000 is 0x18000000, so
      // an LDRSW word would otherwise be reported as LDR.
      if ((opcode32Bit & 0xff000000) == 0x98000000) {
         if (verbose) System.out.println("   trying LDRSW <Xt>,<label>");
         int imm19 = helper.getPart(opcode32Bit, 5,19);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm19Signed = helper.asSigned(imm19, 19);
         stmt.opcode = "LDRSW";
         stmt.key = "opcode & 0xff000000 = 0x98000000";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         // imm19=0x7FFFF becomes -1, so the label lies 4 bytes before currentAddr. imm19=1 places
         // it 4 bytes after.
         stmt.arg2 = helper.decodePcRelativeLabel(currentAddr, 4*imm19Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0x7f000000) == 0x18000000) {
         if (verbose) System.out.println("   trying LDR <Wt>,<label>");
         // opc is read but not used further in this branch.
         int opc = helper.getPart(opcode32Bit, 30,2);
         int imm19 = helper.getPart(opcode32Bit, 5,19);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm19Signed = helper.asSigned(imm19, 19);
         stmt.opcode = "LDR";
         stmt.key = "opcode & 0x7f000000 = 0x18000000";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.decodePcRelativeLabel(currentAddr, 4*imm19Signed);
         return stmt;
      } else {
         if (verbose) helper.logUnknownOpcode(opcode32Bit);
         stmt.markAsUnknown(opcode32Bit);
         return stmt;
      }
   }

   // Loads and stores with a signed 9-bit immediate: pre-index, post-index, unprivileged and unscaled
   private AsmStatement searchInLeaf48(long currentAddr, int opcode32Bit, AsmStatement stmt) {
      // Branch order matters in this method. Each later mask drops bits that earlier masks
      // compare. Words meant for the earlier branches would also satisfy the later tests, so the
      // more specific masks must come first.
      if ((opcode32Bit & 0xffe00c00) == 0xb8800c00) {
         if (verbose) System.out.println("   trying LDRSW <Xt>,[<Xn|SP>,#<simm>]!");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDRSW";
         stmt.key = "opcode & 0xffe00c00 = 0xb8800c00";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         // The pre-index form writes back the base register, so it uses formatPreIndexMemAccess
         // rather than the plain offset formatter.
         stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0xb8800400) {
         if (verbose) System.out.println("   trying LDRSW <Xt>,[<Xn|SP>],#<simm>");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDRSW";
         stmt.key = "opcode & 0xffe00c00 = 0xb8800400";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         // In the post-index form the immediate sits outside the brackets and is applied after the
         // access.
         stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0xb8800800) {
         if (verbose) System.out.println("   trying LDTRSW <Xt>,[<Xn|SP>{,#<simm>}]");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDTRSW";
         stmt.key = "opcode & 0xffe00c00 = 0xb8800800";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         // The unprivileged and unscaled forms share one formatter. They differ only in the
         // mnemonic.
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0xb8800000) {
         if (verbose) System.out.println("   trying LDURSW <Xt>,[<Xn|SP>{,#<simm>}]");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDURSW";
         stmt.key = "opcode & 0xffe00c00 = 0xb8800000";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0x38000c00) {
         if (verbose) System.out.println("   trying STRB <Wt>,[<Xn|SP>,#<simm>]!");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STRB";
         stmt.key = "opcode & 0xffe00c00 = 0x38000c00";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0x38000400) {
         if (verbose) System.out.println("   trying STRB <Wt>,[<Xn|SP>],#<simm>");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STRB";
         stmt.key = "opcode & 0xffe00c00 = 0x38000400";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0x38000800) {
         if (verbose) System.out.println("   trying STTRB <Wt>,[<Xn|SP>{,#<simm>}]");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STTRB";
         stmt.key = "opcode & 0xffe00c00 = 0x38000800";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xffe00c00) == 0x38000000) {
         if (verbose) System.out.println("   trying STURB <Wt>,[<Xn|SP>{,#<simm>}]");
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STURB";
         stmt.key = "opcode & 0xffe00c00 = 0x38000000";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xff600c00) == 0x38000c00) {
         if (verbose) System.out.println("   trying LDRSB <Xt>,[<Xn|SP>,#<simm>]!");
         // opc is read but does not change the mnemonic or register width below.
         int opc = helper.getPart(opcode32Bit, 22,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDRSB";
         stmt.key = "opcode & 0xff600c00 = 0x38000c00";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xff600c00) == 0x38000400) {
         if (verbose) System.out.println("   trying LDRSB <Xt>,[<Xn|SP>],#<simm>");
         int opc = helper.getPart(opcode32Bit, 22,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDRSB";
         stmt.key = "opcode & 0xff600c00 = 0x38000400";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xff600c00) == 0x38000800) {
         if (verbose) System.out.println("   trying LDTRSB <Xt>,[<Xn|SP>{,#<simm>}]");
         int opc = helper.getPart(opcode32Bit, 22,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDTRSB";
         stmt.key = "opcode & 0xff600c00 = 0x38000800";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0xff600c00) == 0x38000000) {
         if (verbose) System.out.println("   trying LDURSB <Xt>,[<Xn|SP>{,#<simm>}]");
         int opc = helper.getPart(opcode32Bit, 22,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "LDURSB";
         stmt.key = "opcode & 0xff600c00 = 0x38000000";
         stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0x7fe00c00) == 0x38000c00) {
         if (verbose) System.out.println("   trying STR <Wt>,[<Xn|SP>,#<simm>]!");
         // size is read but does not change the mnemonic, and Rt is always named as a W register.
         int size = helper.getPart(opcode32Bit, 30,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STR";
         stmt.key = "opcode & 0x7fe00c00 = 0x38000c00";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0x7fe00c00) == 0x38000400) {
         if (verbose) System.out.println("   trying STR <Wt>,[<Xn|SP>],#<simm>");
         int size = helper.getPart(opcode32Bit, 30,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STR";
         stmt.key = "opcode & 0x7fe00c00 = 0x38000400";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0x7fe00c00) == 0x38000800) {
         if (verbose) System.out.println("   trying STTR <Wt>,[<Xn|SP>{,#<simm>}]");
         int size = helper.getPart(opcode32Bit, 30,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STTR";
         stmt.key = "opcode & 0x7fe00c00 = 0x38000800";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      }
      else if ((opcode32Bit & 0x7fe00c00) == 0x38000000) {
         if (verbose) System.out.println("   trying STUR <Wt>,[<Xn|SP>{,#<simm>}]");
         int size = helper.getPart(opcode32Bit, 30,2);
         int imm9 = helper.getPart(opcode32Bit, 12,9);
         int Rn = helper.getPart(opcode32Bit, 5,5);
         int Rt = helper.getPart(opcode32Bit, 0,5);
         int imm9Signed = helper.asSigned(imm9, 9);
         stmt.opcode = "STUR";
         stmt.key = "opcode & 0x7fe00c00 = 0x38000000";
         stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
         stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, imm9Signed);
         return stmt;
      } else {
         // Reached for any word in this group whose masked bits match none of the sixteen patterns
         // above.
         if (verbose) helper.logUnknownOpcode(opcode32Bit);
         stmt.markAsUnknown(opcode32Bit);
         return stmt;
      }
   }

}
