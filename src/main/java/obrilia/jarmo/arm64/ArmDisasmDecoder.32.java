package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
   private boolean verbose;

   private final ArmDisasmHelper helper;

   /**
    * Tries fixed bit patterns in order and fills dec with the first match, otherwise marks it
    * unknown. Aliases must be tested before their general forms. MOV is ORR with Rn=31 and no
    * shift. TST is ANDS with Rd=31. Moving the ORR or ANDS checks earlier would hide the aliases.
    */
   private AsmStatement searchInLeaf34 (long offset, int opcode32Bit, AsmStatement dec) {
      // ~0x1f001f is 0xffe0ffe0, so only Rm (bits 16-20) and Rd (bits 0-4) may vary. The shift,
      // imm6 and Rn=31 (0x3e0) bits must match exactly.
      if ((opcode32Bit & ~0x1f001f) == /*MOV <Wd>,<Wm>*/ 0x2a0003e0) {
         if (verbose) System.out.println("   trying MOV <Wd>,<Wm>");
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "MOV";
         dec.key = "opcode & 0xffe0ffe0 = 0x2a0003e0";
      
         dec.arg1 = helper.getRegisterName("W", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("W", Rm, false, -1);
      } else if ((opcode32Bit & ~0x1f001f) == /*MOV <Xd>,<Xm>*/ 0xaa0003e0) {
         if (verbose) System.out.println("   trying MOV <Xd>,<Xm>");
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "MOV";
         dec.key = "opcode & 0xffe0ffe0 = 0xaa0003e0";
      
         dec.arg1 = helper.getRegisterName("X", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("X", Rm, false, -1);
      } else if ((opcode32Bit & ~0xdfffe0) == /*TST <Wn>,<Wm>{,<shift> #<amount> }*/ 0x6a00001f) {
         if (verbose) System.out.println("   trying TST <Wn>,<Wm>{,<shift> #<amount>}");
         // shift is bits 22-23 and imm6 is bits 10-15. Both go to decodeShiftedRegister, which
         // formats the optional shift suffix.
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
      
         dec.opcode = "TST";
         dec.key = "opcode & 0xff20001f = 0x6a00001f";
      
         dec.arg1 = helper.getRegisterName("W", Rn, false, -1);
         dec.arg2 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
      } else if ((opcode32Bit & ~0xdfffe0) == /*TST <Xn>,<Xm>{,<shift> #<amount> }*/ 0xea00001f) {
         if (verbose) System.out.println("   trying TST <Xn>,<Xm>{,<shift> #<amount>}");
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
      
         dec.opcode = "TST";
         dec.key = "opcode & 0xff20001f = 0xea00001f";
      
         dec.arg1 = helper.getRegisterName("X", Rn, false, -1);
         dec.arg2 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
      } else if ((opcode32Bit & ~0xdfffff) == /*ANDS <Wd>,<Wn>,<Wm>{,<shift> #<amount>}*/ 0x6a000000) {
         if (verbose) System.out.println("   trying ANDS <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "ANDS";
         dec.key = "opcode & 0xff200000 = 0x6a000000";
      
         dec.arg1 = helper.getRegisterName("W", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("W", Rn, false, -1);
         dec.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
      } else if ((opcode32Bit & ~0xdfffff) == /*ANDS <Xd>,<Xn>,<Xm>{,<shift> #<amount>}*/ 0xea000000) {
         if (verbose) System.out.println("   trying ANDS <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "ANDS";
         dec.key = "opcode & 0xff200000 = 0xea000000";
      
         dec.arg1 = helper.getRegisterName("X", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("X", Rn, false, -1);
         dec.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
      } else if ((opcode32Bit & ~0xdfffff) == /*ORR <Wd>,<Wn>,<Wm>{,<shift> #<amount>}*/ 0x2a000000) {
         if (verbose) System.out.println("   trying ORR <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "ORR";
         dec.key = "opcode & 0xff200000 = 0x2a000000";
      
         dec.arg1 = helper.getRegisterName("W", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("W", Rn, false, -1);
         dec.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
      } else if ((opcode32Bit & ~0xdfffff) == /*ORR <Xd>,<Xn>,<Xm>{,<shift> #<amount>}*/ 0xaa000000) {
         if (verbose) System.out.println("   trying ORR <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
         int shift = helper.getPart(opcode32Bit, 22, 2);
         int Rm = helper.getPart(opcode32Bit, 16, 5);
         int imm6 = helper.getPart(opcode32Bit, 10, 6);
         int Rn = helper.getPart(opcode32Bit, 5, 5);
         int Rd = helper.getPart(opcode32Bit, 0, 5);
      
         dec.opcode = "ORR";
         dec.key = "opcode & 0xff200000 = 0xaa000000";
      
         dec.arg1 = helper.getRegisterName("X", Rd, false, -1);
         dec.arg2 = helper.getRegisterName("X", Rn, false, -1);
         dec.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
      } else {
         // This is reached when no pattern matches. dec is still returned, marked unknown, and not
         // null.
         if (verbose) helper.logUnknownOpcode(opcode32Bit);
      
         dec.markAsUnknown(opcode32Bit);
      }
      return dec;
   }
}
