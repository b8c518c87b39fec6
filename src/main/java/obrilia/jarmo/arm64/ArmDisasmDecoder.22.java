package obrilia.jarmo.arm64;

public class ArmDisasmDecoder
{
  private boolean verbose;
  private final ArmDisasmHelper helper;
  
  
  /**
   * Matches the opcode against the vector floating-point round forms and the vector integer
   * compare, arithmetic and multiply-accumulate forms and fills in the statement on a match;
   * otherwise the statement is marked as unknown.
   */
  private AsmStatement searchInLeaf23( final long pc, final int opcode32Bit, final AsmStatement stmt )
  {
    // Bit 30 (Q) is the only opcode bit outside the mask, so one branch covers both the 64-bit and
    // 128-bit vector forms; the register fields are read from bits 0-4 (Rd) and 5-9 (Rn).
    if ( (opcode32Bit & 0b10111111_11111111_11111100_00000000) == 0b00001110_01111001_10011000_00000000 ) 
    {// 0x0E79_9800 --> FRINTM
      if ( verbose ) System.out.println("   trying FRINTM <Vd>.<T-h>,<Vn>.<T-h>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "4H", "1" --> <T> is "8H"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTM";
      // The key records the mask and value that selected this branch, written in hex without
      // leading zeros, so it can be traced back to the test above.
      stmt.key      = "opcode & 0xbffffc00 = 0xe799800";
      stmt.arg1     = helper.decodeVectorRegHWithQ(Q,Rd);
      stmt.arg2     = helper.decodeVectorRegHWithQ(Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_11111111_11111100_00000000) == 0b00001110_01111001_10001000_00000000 ) 
    {// 0x0E79_8800 --> FRINTN
      if ( verbose ) System.out.println("   trying FRINTN <Vd>.<T-h>,<Vn>.<T-h>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "4H", "1" --> <T> is "8H"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTN";
      stmt.key      = "opcode & 0xbffffc00 = 0xe798800";
      stmt.arg1     = helper.decodeVectorRegHWithQ(Q,Rd);
      stmt.arg2     = helper.decodeVectorRegHWithQ(Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_11111111_11111100_00000000) == 0b00001110_11111001_10001000_00000000 ) 
    {// 0x0EF9_8800 --> FRINTP
      if ( verbose ) System.out.println("   trying FRINTP <Vd>.<T-h>,<Vn>.<T-h>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "4H", "1" --> <T> is "8H"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTP";
      stmt.key      = "opcode & 0xbffffc00 = 0xef98800";
      stmt.arg1     = helper.decodeVectorRegHWithQ(Q,Rd);
      stmt.arg2     = helper.decodeVectorRegHWithQ(Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_11111111_11111100_00000000) == 0b00001110_11111001_10011000_00000000 ) 
    {// 0x0EF9_9800 --> FRINTZ
      if ( verbose ) System.out.println("   trying FRINTZ <Vd>.<T-h>,<Vn>.<T-h>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "4H", "1" --> <T> is "8H"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTZ";
      stmt.key      = "opcode & 0xbffffc00 = 0xef99800";
      stmt.arg1     = helper.decodeVectorRegHWithQ(Q,Rd);
      stmt.arg2     = helper.decodeVectorRegHWithQ(Q,Rn);
      return stmt;
    } 
    // This mask keeps bit 23 but frees bit 22 (sz), so only the single/double forms match here;
    // the half-precision forms above fix bits 22-23 and must be tested first or the masks would
    // not tell them apart.
    if ( (opcode32Bit & 0b10111111_10111111_11111100_00000000) == 0b00001110_00100001_10011000_00000000 ) 
    {// 0x0E21_9800 --> FRINTM
      if ( verbose ) System.out.println("   trying FRINTM <Vd>.<T>,<Vn>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "2S", "1" --> <T> is "4S"
      final int sz  = helper.getPart(opcode32Bit,22,1); // "0" --> <T> is "2S/4S", "1" --> <T> is "2D"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTM";
      stmt.key      = "opcode & 0xbfbffc00 = 0xe219800";
      stmt.arg1     = helper.decodeVectorReg6(sz,Q,Rd);
      stmt.arg2     = helper.decodeVectorReg6(sz,Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_10111111_11111100_00000000) == 0b00001110_00100001_10001000_00000000 ) 
    {// 0x0E21_8800 --> FRINTN
      if ( verbose ) System.out.println("   trying FRINTN <Vd>.<T>,<Vn>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "2S", "1" --> <T> is "4S"
      final int sz  = helper.getPart(opcode32Bit,22,1); // "0" --> <T> is "2S/4S", "1" --> <T> is "2D"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTN";
      stmt.key      = "opcode & 0xbfbffc00 = 0xe218800";
      stmt.arg1     = helper.decodeVectorReg6(sz,Q,Rd);
      stmt.arg2     = helper.decodeVectorReg6(sz,Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_10111111_11111100_00000000) == 0b00001110_10100001_10001000_00000000 ) 
    {// 0x0EA1_8800 --> FRINTP
      if ( verbose ) System.out.println("   trying FRINTP <Vd>.<T>,<Vn>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "2S", "1" --> <T> is "4S"
      final int sz  = helper.getPart(opcode32Bit,22,1); // "0" --> <T> is "2S/4S", "1" --> <T> is "2D"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTP";
      stmt.key      = "opcode & 0xbfbffc00 = 0xea18800";
      stmt.arg1     = helper.decodeVectorReg6(sz,Q,Rd);
      stmt.arg2     = helper.decodeVectorReg6(sz,Q,Rn);
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_10111111_11111100_00000000) == 0b00001110_10100001_10011000_00000000 ) 
    {// 0x0EA1_9800 --> FRINTZ
      if ( verbose ) System.out.println("   trying FRINTZ <Vd>.<T>,<Vn>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); // "0" --> <T> is "2S", "1" --> <T> is "4S"
      final int sz  = helper.getPart(opcode32Bit,22,1); // "0" --> <T> is "2S/4S", "1" --> <T> is "2D"
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "FRINTZ";
      stmt.key      = "opcode & 0xbfbffc00 = 0xea19800";
      stmt.arg1     = helper.decodeVectorReg6(sz,Q,Rd);
      stmt.arg2     = helper.decodeVectorReg6(sz,Q,Rn);
      return stmt;
    }
    // ---------------------------------------------------------------------------------------------------------
    if ( (opcode32Bit & 0b10111111_00111111_11111100_00000000) == 0b00001110_00100000_10011000_00000000 ) 
    {// 0x0E20_9800 --> CMEQ <Vd>.<T>, <Vn>.<T>, #0
      if ( verbose ) System.out.println("   trying CMEQ <Vd>.<T>,<Vn>.<T>,#0");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "CMEQ";
      stmt.key      = "opcode & 0xbf3ffc00 = 0xe209800";
      // The eight-character pattern selects, for each size/Q combination, how the register is
      // printed; these compare and add forms mark only one combination, the multiply forms below
      // mark two.
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______r_");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______r_");
      stmt.arg3     = "#0";
      return stmt;
    }
    if ( (opcode32Bit & 0b10111111_00111111_11111100_00000000) == 0b00001110_00100000_10001000_00000000 ) 
    {// 0x0E20_8800 --> CMGT <Vd>.<T>, <Vn>.<T>, #0
      if ( verbose ) System.out.println("   trying CMGT <Vd>.<T>,<Vn>.<T>,#0");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rn  = helper.getPart(opcode32Bit,5,5); final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "CMGT";
      stmt.key      = "opcode & 0xbf3ffc00 = 0xe208800";
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______r_");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______r_");
      stmt.arg3     = "#0";
      return stmt;
    } 
      // ---------------------------------------------------------------------------------------------------------
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10000100_00000000 ) 
    {// 0x0E20_8400 --> ADD <Vd>.<T>, <Vn>.<T>, <Vm>.<T>
      if ( verbose ) System.out.println("   trying ADD <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "ADD";
      stmt.key      = "opcode & 0xbf20fc00 = 0xe208400";
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______r_");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______r_");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"______r_");
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10001100_00000000 ) 
    {// 0x0E20_8C00 --> CMTST <Vd>.<T>, <Vn>.<T>, <Vm>.<T>
      if ( verbose ) System.out.println("   trying CMTST <Vd>.<T>,<Vn>.<T>,<Vm>.<T>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "CMTST";
      stmt.key      = "opcode & 0xbf20fc00 = 0xe208c00";
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______r_");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______r_");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"______r_");
      return stmt;
    } 
      // ---------------------------------------------------------------------------------------------------------
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10010100_00000000 ) 
    {// 0x0E20_9400 --> MLA <Vd>.<T-siq1>, <Vn>.<T-siq1>, <Vm>.<T-siq1>
      if ( verbose ) System.out.println("   trying MLA <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "MLA";
      stmt.key      = "opcode & 0xbf20fc00 = 0xe209400";
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______rr");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______rr");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"______rr");
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10011100_00000000 ) 
    {// 0x0E20_9C00 --> MUL <Vd>.<T-siq1>, <Vn>.<T-siq1>, <Vm>.<T-siq1>
      if ( verbose ) System.out.println("   trying MUL <Vd>.<T-siq1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      stmt.opcode   = "MUL";
      stmt.key      = "opcode & 0xbf20fc00 = 0xe209c00";
      stmt.arg1     = helper.decodeVectorReg_sizeQ(size,Q,Rd,"______rr");
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______rr");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"______rr");
      return stmt;
    } 
    // Bit 30 (Q) is left out of the match here as well, but it is also appended to the mnemonic:
    // Q=0 gives "SMLAL" and Q=1 gives "SMLAL2".
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10000000_00000000 ) 
    {// 0x0E20_8000 --> SMLAL{2} <Vd>.<T-si1>, <Vn>.<T-siq1>, <Vm>.<T-siq1>
      if ( verbose ) System.out.println("   trying SMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<T-siq1>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      // The destination is decoded from size alone, without Q, because its arrangement does not
      // depend on which half of the sources is used.
      stmt.opcode   = "SMLAL"+(Q==0 ? "" : "2");
      stmt.key      = "opcode & 0xbf20fc00 = 0xe208000";
      stmt.arg1     = helper.decodeVectorReg_size1(size,Rd);
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"______rr");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"______rr");
      return stmt;
    } 
    if ( (opcode32Bit & 0b10111111_00100000_11111100_00000000) == 0b00001110_00100000_10010000_00000000 ) 
    {// 0x0E20_9000 --> SQDMLAL{2} <Vd>.<T-si3>, <Vn>.<T-siq3>, <Vm>.<T-siq3>
      if ( verbose ) System.out.println("   trying SQDMLAL{2} <Vd>.<T-si3>,<Vn>.<T-siq3>,<Vm>.<T-siq3>");
      final int Q   = helper.getPart(opcode32Bit,30,1); 
      final int size= helper.getPart(opcode32Bit,22,2);
      final int Rm  = helper.getPart(opcode32Bit,16,5); 
      final int Rn  = helper.getPart(opcode32Bit,5,5);
      final int Rd  = helper.getPart(opcode32Bit,0,5); 
      // With Q=1 the mnemonic becomes "SQDMLAL2"; the destination again ignores Q and is decoded
      // from size only.
      stmt.opcode   = "SQDMLAL"+(Q==0 ? "" : "2");
      stmt.key      = "opcode & 0xbf20fc00 = 0xe209000";
      stmt.arg1     = helper.decodeVectorReg_size3(size,Rd);
      // The pattern marks both the first two and the last two size/Q combinations, unlike the
      // "______rr" used by the other multiply forms, so this form is printed differently from MLA
      // and MUL for those encodings.
      stmt.arg2     = helper.decodeVectorReg_sizeQ(size,Q,Rn,"rr____rr");
      stmt.arg3     = helper.decodeVectorReg_sizeQ(size,Q,Rm,"rr____rr");
      return stmt;
    } 
    // ---------------------------------------------------------------------------------------------------------
    if ( verbose )
    {
      // Unknown opcodes are logged only in verbose mode; marking the statement below happens
      // either way.
      helper.logUnknownOpcode(opcode32Bit);
    }
    // This is reached only when none of the masks above matched; the same statement object is
    // marked and returned rather than null, so callers always get a statement back.
    stmt.markAsUnknown(opcode32Bit);
    return stmt;
  }

}
