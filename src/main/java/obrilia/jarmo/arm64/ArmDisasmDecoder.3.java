package obrilia.jarmo.arm64;

/**
 * Decodes ARM64 instructions into {@link AsmStatement}s.
 */
public class ArmDisasmDecoder {
    private final ArmDisasmHelper helper;
    private boolean verbose;

    /**
     * Tries the store forms (ST1 to ST4 and STNP) against a 32-bit opcode, fills in the
     * statement when one matches, and marks it as unknown otherwise.
     */
    private AsmStatement searchInLeaf1(long pc, int opcode32Bit, AsmStatement stmt) {

        // Each mask clears bit 30 (Q) and bits 11..0 (size, Rn, Rt), so only bits 15..12 tell the
        // ST1 to ST4 forms apart. For example, 0x4c007000 & 0xbffff000 = 0x0c007000, which is ST1
        // with one register and Q=1.
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_01110000_00000000 ) {
            if( verbose ) System.out.println("   trying ST1 { <Vt>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            helper.getPart(opcode32Bit,12,4);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST1";
            // The key records the mask and match value in hex so a decoded statement can be traced
            // back to the branch that produced it. Keep it in step with the binary constants
            // above.
            stmt.key = "opcode & 0xbffff000 = 0xc007000";
            int numRegs = 1;
            // numRegs has to agree with the register count in the matched form. Here it is 1, and
            // the branches below use 2, 3 and 4.
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            // These forms have no immediate, so the address is always the base register alone,
            // with offset 0.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_10100000_00000000 ) {
            if( verbose ) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            helper.getPart(opcode32Bit,12,4);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbffff000 = 0xc00a000";
            int numRegs = 2;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_01100000_00000000 ) {
            if( verbose ) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            helper.getPart(opcode32Bit,12,4);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbffff000 = 0xc006000";
            int numRegs = 3;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_00100000_00000000 ) {
            if( verbose ) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            helper.getPart(opcode32Bit,12,4);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST1";
            stmt.key = "opcode & 0xbffff000 = 0xc002000";
            int numRegs = 4;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        // The ST2 to ST4 forms share the ST1 mask and differ only in the bits 15..12 value. No two
        // branches can match the same opcode, so their order here does not change the result.
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_10000000_00000000 ) {
            if( verbose ) System.out.println("   trying ST2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST2";
            stmt.key = "opcode & 0xbffff000 = 0xc008000";
            int numRegs = 2;
            // ST1 passes true as the last argument and ST2 to ST4 pass false. Copying a branch
            // means copying the right flag for its form.
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_01000000_00000000 ) {
            if( verbose ) System.out.println("   trying ST3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST3";
            stmt.key = "opcode & 0xbffff000 = 0xc004000";
            int numRegs = 3;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        if( (opcode32Bit & 0b10111111_11111111_11110000_00000000) == 0b00001100_00000000_00000000_00000000 ) {
            if( verbose ) System.out.println("   trying ST4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>]");
            int Q = helper.getPart(opcode32Bit,30,1);
            int size = helper.getPart(opcode32Bit,10,2);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            stmt.opcode = "ST4";
            stmt.key = "opcode & 0xbffff000 = 0xc000000";
            int numRegs = 4;
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;

        }
        // The STNP masks fix bits 31..22, so bits 31..30 select the register width. 0x6c gives D,
        // 0xac gives Q and 0x2c gives S. None of these top bytes can meet the ST patterns, whose
        // top byte is 0x0c or 0x4c.
        if( (opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01101100_00000000_00000000_00000000 ) {
            if( verbose ) System.out.println("   trying STNP <Dt1>,<Dt2>,[<Xn|SP>{,#<imm2>}]");
            // The mask fixes bits 31..30, so opc is constant within each branch. It is 1 for the D
            // form, 2 for the Q form and 0 for the S form.
            int opc = helper.getPart(opcode32Bit,30,2);
            int imm7 = helper.getPart(opcode32Bit,15,7);
            int Rt2 = helper.getPart(opcode32Bit,10,5);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            // imm7 is read as a signed 7-bit value, so the stored offset can point before the base
            // register. For example, a raw 0x7f gives -1.
            int imm7Signed = helper.asSigned(imm7, 7);
            stmt.opcode = "STNP";
            stmt.key = "opcode & 0xffc00000 = 0x6c000000";
            // Rt and Rt2 are independent 5-bit fields, so the two registers may be equal.
            stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << 2 + opc);
            return stmt;

        }
        if( (opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b10101100_00000000_00000000_00000000 ) {
            if( verbose ) System.out.println("   trying STNP <Qt1>,<Qt2>,[<Xn|SP>{,#<imm2>}]");
            int opc = helper.getPart(opcode32Bit,30,2);
            int imm7 = helper.getPart(opcode32Bit,15,7);
            int Rt2 = helper.getPart(opcode32Bit,10,5);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            int imm7Signed = helper.asSigned(imm7, 7);
            stmt.opcode = "STNP";
            stmt.key = "opcode & 0xffc00000 = 0xac000000";
            stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << 2 + opc);
            return stmt;

        }
        if( (opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b00101100_00000000_00000000_00000000 ) {
            if( verbose ) System.out.println("   trying STNP <St1>,<St2>,[<Xn|SP>{,#<imm2>}]");
            int opc = helper.getPart(opcode32Bit,30,2);
            int imm7 = helper.getPart(opcode32Bit,15,7);
            int Rt2 = helper.getPart(opcode32Bit,10,5);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rt = helper.getPart(opcode32Bit,0,5);

            int imm7Signed = helper.asSigned(imm7, 7);
            stmt.opcode = "STNP";
            stmt.key = "opcode & 0xffc00000 = 0x2c000000";
            stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7Signed << 2 + opc);
            return stmt;

        }
        // This is reached only when no branch matched. The statement is still returned, marked
        // unknown, rather than null, so callers always get a statement back.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
