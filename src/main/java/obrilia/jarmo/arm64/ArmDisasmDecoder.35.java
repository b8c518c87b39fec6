package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
 private boolean verbose;
 private final ArmDisasmHelper helper;

 // Matches the remaining two-register and three-register vector forms; marks the statement as unknown if none fits.
 private AsmStatement searchInLeaf37(long pc, int opcode32Bit, AsmStatement statement) {
  // This mask leaves only bit 30 and the two register fields free, so the half-precision form has
  // no size operand and takes its element type from Q alone.
  if ((opcode32Bit & 0xbffffc00)==0x2e79a800) {
   if (verbose) System.out.println("   trying FCVTNU <Vd>.<T-h>,<Vn>.<T-h>");
   // getPart is called as (word, lowest bit, width), so Q is the single bit 30, Rn is bits 9..5
   // and Rd is bits 4..0, each register number in 0..31.
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FCVTNU";
   statement.key = "opcode & 0xbffffc00 = 0x2e79a800";
   statement.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
   statement.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
   return statement;
  }
  if ((opcode32Bit & 0xbffffc00)==0x2ef9a800) {
   if (verbose) System.out.println("   trying FCVTPU <Vd>.<T-h>,<Vn>.<T-h>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FCVTPU";
   statement.key = "opcode & 0xbffffc00 = 0x2ef9a800";
   statement.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
   statement.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
   return statement;
  }
  if ((opcode32Bit & 0xbffffc00)==0x2e798800) {
   if (verbose) System.out.println("   trying FRINTA <Vd>.<T-h>,<Vn>.<T-h>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FRINTA";
   statement.key = "opcode & 0xbffffc00 = 0x2e798800";
   statement.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
   statement.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
   return statement;
  }
  // Bit 22 is left out of this mask as well as Q, so sz and Q together choose the element
  // arrangement passed to decodeVectorReg6.
  if ((opcode32Bit & 0xbfbffc00)==0x2e21a800) {
   if (verbose) System.out.println("   trying FCVTNU <Vd>.<T>,<Vn>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int sz = helper.getPart(opcode32Bit, 22, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FCVTNU";
   statement.key = "opcode & 0xbfbffc00 = 0x2e21a800";
   statement.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
   statement.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
   return statement;
  }
  if ((opcode32Bit & 0xbfbffc00)==0x2ea1a800) {
   if (verbose) System.out.println("   trying FCVTPU <Vd>.<T>,<Vn>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int sz = helper.getPart(opcode32Bit, 22, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FCVTPU";
   statement.key = "opcode & 0xbfbffc00 = 0x2ea1a800";
   statement.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
   statement.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
   return statement;
  }
  if ((opcode32Bit & 0xbfbffc00)==0x2e218800) {
   if (verbose) System.out.println("   trying FRINTA <Vd>.<T>,<Vn>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int sz = helper.getPart(opcode32Bit, 22, 1);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "FRINTA";
   statement.key = "opcode & 0xbfbffc00 = 0x2e218800";
   statement.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
   statement.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
   return statement;
  }
  // The mask 0xbf3ffc00 frees bits 23..22 as a two-bit size. This form has no Rm, and its third
  // operand is always the literal "#0".
  if ((opcode32Bit & 0xbf3ffc00)==0x2e208800) {
   if (verbose) System.out.println("   trying CMGE <Vd>.<T>,<Vn>.<T>,#0");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "CMGE";
   statement.key = "opcode & 0xbf3ffc00 = 0x2e208800";
   // The eight-character pattern goes to the helper with size and Q, and the same pattern is used
   // for both operands so they get the same arrangement.
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
   statement.arg3 = "#0";
   return statement;
  }
  // This pattern differs from the CMGE one, so REV32 may accept a different set of size and Q
  // combinations.
  if ((opcode32Bit & 0xbf3ffc00)==0x2e200800) {
   if (verbose) System.out.println("   trying REV32 <Vd>.<T-siq8>,<Vn>.<T-siq8>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "REV32";
   statement.key = "opcode & 0xbf3ffc00 = 0x2e200800";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "____rrrr");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____rrrr");
   return statement;
  }
  // The result is the narrowing form. Q = 1 appends "2" to the mnemonic, and the source register
  // is decoded from size alone, without Q.
  if ((opcode32Bit & 0xbf3ffc00)==0x2e212800) {
   if (verbose) System.out.println("   trying SQXTUN{2} <Vd>.<T-siq1>,<Vn>.<T-si1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   // Only the mnemonic suffix shows which half of the destination is written. The source operand
   // does not vary with Q.
   statement.opcode = "SQXTUN" + (Q == 0 ? "" : "2");
   statement.key = "opcode & 0xbf3ffc00 = 0x2e212800";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
   statement.arg2 = helper.decodeVectorReg_size1(size, Rn);
   return statement;
  }
  // The destination elements are wider than the source, so the destination goes through
  // decodeVectorReg_sizeQ_custom1. Its arguments come in the order (Rd, Q, size), not the (size,
  // Q, reg) order used by the other helpers.
  if ((opcode32Bit & 0xbf3ffc00)==0x2e202800) {
   if (verbose) System.out.println("   trying UADDLP <Vd>.<T-siq10>,<Vn>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UADDLP";
   statement.key = "opcode & 0xbf3ffc00 = 0x2e202800";
   statement.arg1 = helper.decodeVectorReg_sizeQ_custom1(Rd, Q, size);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   return statement;
  }
  // This is an across-lanes reduction. The destination is a scalar register whose letter comes
  // from size.
  if ((opcode32Bit & 0xbf3ffc00)==0x2e30a800) {
   if (verbose) System.out.println("   trying UMAXV <V-si1><d>,<Vn>.<T-siq6>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMAXV";
   statement.key = "opcode & 0xbf3ffc00 = 0x2e30a800";
   // Size values 0, 1 and 2 give B, H and S. Size 3 passes null, so whatever that yields for a
   // 64-bit element is left to the helper.
   statement.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
   // The pattern "____r_rr" differs from the one for the scalar destination, so which size and Q
   // combinations the helper accepts for this operand is set only by that string.
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf3ffc00)==0x2e31a800) {
   if (verbose) System.out.println("   trying UMINV <V-si1><d>,<Vn>.<T-siq6>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMINV";
   statement.key = "opcode & 0xbf3ffc00 = 0x2e31a800";
   statement.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "____r_rr");
   return statement;
  }
  // From here on, the three-register forms keep bit 21 set and read Rm from bits 20..16. The
  // blocks differ only in bits 15..10, so a pattern must keep those opcode bits exact.
  if ((opcode32Bit & 0xbf20fc00)==0x2e208c00) {
   if (verbose) System.out.println("   trying CMEQ <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "CMEQ";
   statement.key = "opcode & 0xbf20fc00 = 0x2e208c00";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e208400) {
   if (verbose) System.out.println("   trying SUB <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "SUB";
   statement.key = "opcode & 0xbf20fc00 = 0x2e208400";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
   return statement;
  }
  // In the widening long forms, Q chooses the "2" suffix. The destination is decoded from size
  // alone, while both sources use size and Q.
  if ((opcode32Bit & 0xbf20fc00)==0x2e200000) {
   if (verbose) System.out.println("   trying UADDL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   // The suffix is "2" exactly when Q is 1. Q = 0 gives the bare mnemonic.
   statement.opcode = "UADDL" + (Q == 0 ? "" : "2");
   statement.key = "opcode & 0xbf20fc00 = 0x2e200000";
   statement.arg1 = helper.decodeVectorReg_size1(size, Rd);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e200400) {
   if (verbose) System.out.println("   trying UHADD <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UHADD";
   statement.key = "opcode & 0xbf20fc00 = 0x2e200400";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e202400) {
   if (verbose) System.out.println("   trying UHSUB <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UHSUB";
   statement.key = "opcode & 0xbf20fc00 = 0x2e202400";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e20a400) {
   if (verbose) System.out.println("   trying UMAXP <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMAXP";
   statement.key = "opcode & 0xbf20fc00 = 0x2e20a400";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e20ac00) {
   if (verbose) System.out.println("   trying UMINP <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMINP";
   statement.key = "opcode & 0xbf20fc00 = 0x2e20ac00";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______rr");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  // UMLAL and UMLSL share the operand layout of UADDL. Only bits 15..10 tell the three apart.
  if ((opcode32Bit & 0xbf20fc00)==0x2e208000) {
   if (verbose) System.out.println("   trying UMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMLAL" + (Q == 0 ? "" : "2");
   statement.key = "opcode & 0xbf20fc00 = 0x2e208000";
   statement.arg1 = helper.decodeVectorReg_size1(size, Rd);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e20a000) {
   if (verbose) System.out.println("   trying UMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UMLSL" + (Q == 0 ? "" : "2");
   statement.key = "opcode & 0xbf20fc00 = 0x2e20a000";
   statement.arg1 = helper.decodeVectorReg_size1(size, Rd);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  // The saturating add and subtract use the "______r_" pattern, like CMEQ and SUB, rather than the
  // "______rr" pattern of the halving and pairwise forms.
  if ((opcode32Bit & 0xbf20fc00)==0x2e200c00) {
   if (verbose) System.out.println("   trying UQADD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UQADD";
   statement.key = "opcode & 0xbf20fc00 = 0x2e200c00";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e202c00) {
   if (verbose) System.out.println("   trying UQSUB <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "UQSUB";
   statement.key = "opcode & 0xbf20fc00 = 0x2e202c00";
   statement.arg1 = helper.decodeVectorReg_sizeQ(size, Q, Rd, "______r_");
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______r_");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______r_");
   return statement;
  }
  if ((opcode32Bit & 0xbf20fc00)==0x2e202000) {
   if (verbose) System.out.println("   trying USUBL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
   int Q = helper.getPart(opcode32Bit, 30, 1);
   int size = helper.getPart(opcode32Bit, 22, 2);
   int Rm = helper.getPart(opcode32Bit, 16, 5);
   int Rn = helper.getPart(opcode32Bit, 5, 5);
   int Rd = helper.getPart(opcode32Bit, 0, 5);
   
   statement.opcode = "USUBL" + (Q == 0 ? "" : "2");
   statement.key = "opcode & 0xbf20fc00 = 0x2e202000";
   statement.arg1 = helper.decodeVectorReg_size1(size, Rd);
   statement.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
   statement.arg3 = helper.decodeVectorReg_sizeQ(size, Q, Rm, "______rr");
   return statement;
  }
  
  // The statement is marked as unknown when no block matches, and it is still returned, so callers
  // always get the same object back and must check whether it was marked.
  if (verbose) helper.logUnknownOpcode(opcode32Bit);
  // Any opcode, arg1, arg2 or arg3 values already in the statement are not cleared here. What
  // markAsUnknown does with them is up to that method.
  statement.markAsUnknown(opcode32Bit);
  return statement;
 }
}
