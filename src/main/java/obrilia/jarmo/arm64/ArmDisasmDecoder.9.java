package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

  private boolean verbose;
  private final ArmDisasmHelper helper;


  /**
   * Decodes the AArch64 SIMD structure loads LD1 to LD4 (multiple structures, post-index by
   * immediate or by register) and the post-index LDP forms for D, Q and S registers.
   * Unmatched opcodes mark the statement as unknown.
   */
  private AsmStatement searchInLeaf7(long pc, int opcode32Bit, AsmStatement stmt) {

    // Masks 0xBFFFF000 leave bit 30 (Q) and bits 0-11 (size, Rn, Rt) free, so one pattern covers
    // both the 64-bit and 128-bit register forms; Rm is fixed to 31 here, which selects the
    // immediate post-index form.
    if( (opcode32Bit & 0xBFFFF000) == 0xCDF7000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T> },[<Xn|SP>],<imm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      // opcode is read but not used; the register count comes from numRegs, which this branch sets
      // to match the bits tested in the mask.
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbffff000 = 0xcdf7000";

      // numRegs must agree with the pattern tested above: 0x7 in bits 12-15 is one register, 0xA
      // two, 0x6 three, 0x2 four.
      int numRegs = 1;
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      // The post-index immediate is not stored in the opcode; it is derived from Q and the
      // register count, so the bytes written after the base register depend only on those two
      // values.
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDFA000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<imm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbffff000 = 0xcdfa000";

      int numRegs = 2;
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDF6000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<imm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbffff000 = 0xcdf6000";

      int numRegs = 3;
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDF2000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<imm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbffff000 = 0xcdf2000";

      int numRegs = 4;
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDF8000 ) {
      // For LD2, LD3 and LD4 the bits 12-15 values are 0x8, 0x4 and 0x0, so the structure count
      // and register count are the same number.
      if( verbose ) System.out.println("   trying LD2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<imm>");

      // LD2 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD2";
      stmt.key = "opcode & 0xbffff000 = 0xcdf8000";
      int numRegs = 2;

      // The last argument is false for LD2, LD3 and LD4 and true for every LD1 branch, so
      // decodeLd1 is told whether the list is plain consecutive registers or an interleaved
      // structure load.
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDF4000 ) {
      if( verbose ) System.out.println("   trying LD3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<imm>");

      // LD3 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD3";
      stmt.key = "opcode & 0xbffff000 = 0xcdf4000";
      int numRegs = 3;

      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFFFF000) == 0xCDF0000 ) {
      if( verbose ) System.out.println("   trying LD4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<imm>");

      // LD4 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD4";
      stmt.key = "opcode & 0xbffff000 = 0xcdf0000";

      int numRegs = 4;
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatPostIndexMemAccess( "X", Rn, helper.decodeLd1Offset( Q, numRegs ) );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC07000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T> },[<Xn|SP>],<Xm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc07000";
      int numRegs = 1;

      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      // The register post-index form shows the base with a zero offset and puts Xm in arg3, unlike
      // the immediate form, which folds the increment into arg2.
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      // Rm is printed as an X register and is never a byte count, so no scaling by Q or numRegs
      // applies here.
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC0A000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<Xm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc0a000";
      int numRegs = 2;

      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC06000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<Xm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc06000";
      int numRegs = 3;

      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC02000 ) {
      if( verbose ) System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<Xm>");

      // LD1 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int opcode = helper.getPart( opcode32Bit, 12, 4);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD1";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc02000";
      int numRegs = 4;
      
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, true );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC08000 ) {
      if( verbose ) System.out.println("   trying LD2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<Xm>");

      // LD2 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD2";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc08000";
      int numRegs = 2;
      
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC04000 ) {
      if( verbose ) System.out.println("   trying LD3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<Xm>");

      // LD3 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD3";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc04000";
      int numRegs = 3;
      
      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xBFE0F000) == 0xCC00000 ) {
      if( verbose ) System.out.println("   trying LD4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<Xm>");

      // LD4 (multiple structures)
      int Q = helper.getPart( opcode32Bit, 30, 1);
      int Rm = helper.getPart( opcode32Bit, 16, 5);
      int size = helper.getPart( opcode32Bit, 10, 2);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      stmt.opcode = "LD4";
      stmt.key = "opcode & 0xbfe0f000 = 0xcc00000";
      int numRegs = 4;

      stmt.arg1 = helper.decodeLd1( Q, size, Rt, numRegs, false );
      stmt.arg2 = helper.formatMemAccessWithOffset( "X", Rn, 0 );
      stmt.arg3 = helper.getRegisterName( "X", Rm, false, -1 );
      return stmt;
    }
    else if( (opcode32Bit & 0xFFC00000) == 0x6CC00000 ) {
      if( verbose ) System.out.println("   trying LDP <Dt1>,<Dt2>,[<Xn|SP>],#<imm2>");

      // LDP (SIMD&FP), post-index; offset scaled by 4 << opc
      int opc = helper.getPart( opcode32Bit, 30, 2);
      int imm7 = helper.getPart( opcode32Bit, 15, 7);
      int Rt2 = helper.getPart( opcode32Bit, 10, 5);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      // imm7 is a 7-bit two's complement field, so it must be sign-extended before scaling or
      // negative post-index offsets would print as large positive values.
      int imm7Signed = helper.asSigned(imm7, 7);

      stmt.opcode = "LDP";
      stmt.key = "opcode & 0xffc00000 = 0x6cc00000";
      stmt.arg1 = helper.getRegisterName( "D", Rt, false, -1 );
      stmt.arg2 = helper.getRegisterName( "D", Rt2, false, -1 );
      // The offset shift is 2 + opc, so opc 0 (S) scales imm7 by 4, opc 1 (D) by 8 and opc 2 (Q)
      // by 16; imm7 = 0x7F becomes -1 and gives -8 for D.
      stmt.arg3 = helper.formatPostIndexMemAccess( "X", Rn, imm7Signed << (2 + opc) );

      return stmt;
    }
    else if( (opcode32Bit & 0xFFC00000) == 0xACC00000 ) {
      if( verbose ) System.out.println("   trying LDP <Qt1>,<Qt2>,[<Xn|SP>],#<imm2>");

      // LDP (SIMD&FP), post-index; offset scaled by 4 << opc
      int opc = helper.getPart( opcode32Bit, 30, 2);
      int imm7 = helper.getPart( opcode32Bit, 15, 7);
      int Rt2 = helper.getPart( opcode32Bit, 10, 5);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      int imm7Signed = helper.asSigned(imm7, 7);

      stmt.opcode = "LDP";
      stmt.key = "opcode & 0xffc00000 = 0xacc00000";
      stmt.arg1 = helper.getRegisterName( "Q", Rt, false, -1 );
      stmt.arg2 = helper.getRegisterName( "Q", Rt2, false, -1 );
      stmt.arg3 = helper.formatPostIndexMemAccess( "X", Rn, imm7Signed << (2 + opc) );

      return stmt;
    }
    else if( (opcode32Bit & 0xFFC00000) == 0x2CC00000 ) {
      if( verbose ) System.out.println("   trying LDP <St1>,<St2>,[<Xn|SP>],#<imm2>");

      // LDP (SIMD&FP), post-index; offset scaled by 4 << opc
      int opc = helper.getPart( opcode32Bit, 30, 2);
      int imm7 = helper.getPart( opcode32Bit, 15, 7);
      int Rt2 = helper.getPart( opcode32Bit, 10, 5);
      int Rn = helper.getPart( opcode32Bit, 5, 5);
      int Rt = helper.getPart( opcode32Bit, 0, 5);

      int imm7Signed = helper.asSigned(imm7, 7);

      stmt.opcode = "LDP";
      stmt.key = "opcode & 0xffc00000 = 0x2cc00000";
      stmt.arg1 = helper.getRegisterName( "S", Rt, false, -1 );
      stmt.arg2 = helper.getRegisterName( "S", Rt2, false, -1 );
      stmt.arg3 = helper.formatPostIndexMemAccess( "X", Rn, imm7Signed << (2 + opc) );

      return stmt;
    }

    // Any opcode that none of the branches above matches ends here; the statement is marked
    // unknown and returned, not null, so callers always receive a statement.
    if( verbose ) helper.logUnknownOpcode( opcode32Bit );

    // markAsUnknown keeps the raw opcode so that the caller can still show the word that could not
    // be decoded.
    stmt.markAsUnknown( opcode32Bit );
    return stmt;
  }
}
