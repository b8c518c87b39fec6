package obrilia.jarmo.arm64;

/**
 * Decodes ARM64 load instructions into AsmStatement objects, using helper for bit-field extraction
 * and operand formatting.
 */
public class ArmDisasmDecoder {

    private boolean verbose = false;
    private final ArmDisasmHelper helper;

    /**
     * Tries to match a 32-bit ARM64 instruction against the LD1 to LD4 structure loads and the
     * LDNP pair loads and disassembles it.
     *
     * @param pc          The program counter address of the instruction.
     * @param opcode32Bit The 32-bit ARM64 machine code instruction to disassemble.
     * @param stmt        An {@link AsmStatement} object to store the resulting disassembled instruction.
     * @return The populated {@link AsmStatement} object, marked as unknown when no pattern matches.
     */
    private AsmStatement searchInLeaf5(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask leaves bit 30 (Q) out of the comparison, so the 64-bit and 128-bit vector forms
        // both match here; Q is then read separately to pick the arrangement.
        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_7000) {
            if (verbose)
                System.out.println("   trying LD1 { <Vt>.<T> },[<Xn|SP>]");

            // Q is the only varying bit above bit 15 in this pattern; size (bits 11:10) and Q
            // together choose the element arrangement in decodeLd1.
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int opcode = helper.getPart(opcode32Bit, 12, 4);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbffff000 = 0xc407000";

            // The four LD1 forms differ only in bits 15:12 of the match value (0x7, 0xA, 0x6,
            // 0x2), which fix how many consecutive registers follow Rt.
            int numRegs = 1; // will decode { <Vt>.<T> }
            // The final argument is true only for the LD1 forms and false for LD2 to LD4, so
            // decodeLd1 is told which family it is formatting.
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            // These structure loads have no immediate, so the memory operand is always formatted
            // with offset 0.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_A000) {
            if (verbose)
                System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int opcode = helper.getPart(opcode32Bit, 12, 4);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbffff000 = 0xc40a000";

            int numRegs = 2; // will decode { <Vt>.<T>,<Vt2>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_6000) {
            if (verbose)
                System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int opcode = helper.getPart(opcode32Bit, 12, 4);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbffff000 = 0xc406000";

            int numRegs = 3; // will decode { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_2000) {
            if (verbose)
                System.out.println("   trying LD1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int opcode = helper.getPart(opcode32Bit, 12, 4);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD1";
            stmt.key = "opcode & 0xbffff000 = 0xc402000";

            int numRegs = 4; // will decode { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // LD2, LD3 and LD4 share the LD1 mask and differ only in bits 15:12 (0x8, 0x4, 0x0), so
        // their branches stay exclusive with the LD1 ones.
        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_8000) {
            if (verbose)
                System.out.println("   trying LD2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD2";
            stmt.key = "opcode & 0xbffff000 = 0xc408000";

            int numRegs = 2; // will decode { <Vt>.<T>,<Vt2>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_4000) {
            if (verbose)
                System.out.println("   trying LD3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD3";
            stmt.key = "opcode & 0xbffff000 = 0xc404000";

            int numRegs = 3; // will decode { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        if ((opcode32Bit & 0xBFFF_F000) == 0x0C40_0000) {
            if (verbose)
                System.out.println("   trying LD4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>]");

            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 10, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "LD4";
            stmt.key = "opcode & 0xbffff000 = 0xc400000";

            int numRegs = 4; // will decode { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> }
            stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }

        // This mask fixes bits 31:22, including opc in bits 31:30, so opc is constant within each
        // LDNP branch: 01 here, giving D registers.
        if ((opcode32Bit & 0xFFC0_0000) == 0x6C40_0000) {
            if (verbose)
                System.out.println("   trying LDNP <Dt1>,<Dt2>,[<Xn|SP>{,#<imm2>}]");

            int opc = helper.getPart(opcode32Bit, 30, 2);
            int imm7 = helper.getPart(opcode32Bit, 15, 7);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            // imm7 is a 7-bit two's-complement field, so the signed value ranges from -64 to 63;
            // for example 0x7F becomes -1.
            int imm7_sign = helper.asSigned(imm7, 7);

            stmt.opcode = "LDNP";
            stmt.key = "opcode & 0xffc00000 = 0x6c400000";
            stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
            // The offset is scaled by the register size, 1 << (2 + opc). With opc 01 that is 8
            // bytes, so imm7 0x7F gives -8 and the range is -512 to 504.
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7_sign << (2 + opc));
            return stmt;
        }

        // Here opc is 10, giving Q registers and a scale of 16 bytes, so the offset ranges from
        // -1024 to 1008.
        if ((opcode32Bit & 0xFFC0_0000) == 0xAC40_0000) {
            if (verbose)
                System.out.println("   trying LDNP <Qt1>,<Qt2>,[<Xn|SP>{,#<imm2>}]");

            int opc = helper.getPart(opcode32Bit, 30, 2);
            int imm7 = helper.getPart(opcode32Bit, 15, 7);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm7_sign = helper.asSigned(imm7, 7);

            stmt.opcode = "LDNP";
            stmt.key = "opcode & 0xffc00000 = 0xac400000";
            stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7_sign << (2 + opc));
            return stmt;
        }

        // Here opc is 00, giving S registers and a scale of 4 bytes, so the offset ranges from
        // -256 to 252.
        if ((opcode32Bit & 0xFFC0_0000) == 0x2C40_0000) {
            if (verbose)
                System.out.println("   trying LDNP <St1>,<St2>,[<Xn|SP>{,#<imm2>}]");

            int opc = helper.getPart(opcode32Bit, 30, 2);
            int imm7 = helper.getPart(opcode32Bit, 15, 7);
            int Rt2 = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            int imm7_sign = helper.asSigned(imm7, 7);

            stmt.opcode = "LDNP";
            stmt.key = "opcode & 0xffc00000 = 0x2c400000";
            stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, imm7_sign << (2 + opc));
            return stmt;
        }

        // This is reached only when none of the patterns above match; the statement is still
        // returned, but marked unknown with the raw opcode.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);

        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
