package obrilia.jarmo.arm64;

/**
 * Dedicated class for decoding the ARM disassembly.
 */
public class ArmDisasmDecoder {
    private final ArmDisasmHelper helper;

    private boolean verbose;

    /**
     * Decodes the logical shifted-register group in which bit 21 (N) is set, i.e. the
     * inverted-operand forms MVN, BICS and ORN. The first matching test wins, and the shown code
     * always returns the same statement object. It is filled in on a match and marked unknown
     * otherwise.
     */
    private AsmStatement searchInLeaf36(long romOffset, int opcode32Bit, AsmStatement statement) {
        // MVN <Wd>,<Wm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF2003E0)==0x2A2003E0) {
            if (verbose) System.out.println("   trying MVN <Wd>,<Wm>{,<shift> #<amount>}");
            // Bits 22-23 (sh) select the shift type and bits 10-15 (imm6) the amount. The masks
            // leave both fields out, so every shift variant reaches the same branch. Example:
            // 0x2A2103E0 matches here with Rm=1, Rd=0, sh=0 and imm6=0.
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "MVN";
            statement.key = "opcode & 0xff2003e0 = 0x2a2003e0";
            statement.arg1 = helper.getRegisterName("W",Rd, false,-1);
            // MVN is ORN with Rn fixed to 31. Its mask also covers bits 5-9 and requires them all
            // set. That is why both MVN tests must stay ahead of the ORN tests: the wider ORN mask
            // 0xFF200000 would otherwise claim these opcodes as ORN with a zero-register operand.
            statement.arg2 = helper.decodeShiftedRegister("W", Rm, sh, imm6, true);
            return statement;
        }

        // MVN <Xd>,<Xm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF2003E0)==0xAA2003E0) {
            if (verbose) System.out.println("   trying MVN <Xd>,<Xm>{,<shift> #<amount>}");
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "MVN";
            statement.key = "opcode & 0xff2003e0 = 0xaa2003e0";
            statement.arg1 = helper.getRegisterName("X",Rd, false,-1);
            statement.arg2 = helper.decodeShiftedRegister("X", Rm, sh, imm6, true);
            return statement;
        }

        // BICS <Wd>,<Wn>,<Wm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF200000)==0x6a200000) {
            // BICS differs from ORN only in bits 29-30 (0x6A vs 0x2A), so the two never overlap
            // and their relative order does not matter.
            if (verbose) System.out.println("   trying BICS <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "BICS";
            statement.key = "opcode & 0xff200000 = 0x6a200000";
            statement.arg1 = helper.getRegisterName("W",Rd, false,-1);
            statement.arg2 = helper.getRegisterName("W",Rn, false,-1);
            statement.arg3 = helper.decodeShiftedRegister("W", Rm, sh, imm6, true);
            return statement;
        }

        // BICS <Xd>,<Xn>,<Xm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF200000)==0xea200000) {
            // Bit 31 (sf) picks the X form: 0xEA vs 0x6A here, and 0xAA vs 0x2A for ORN and MVN.
            // These literals are negative Java ints, which still compare correctly against the
            // masked int.
            if (verbose) System.out.println("   trying BICS <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "BICS";
            statement.key = "opcode & 0xff200000 = 0xea200000";
            statement.arg1 = helper.getRegisterName("X",Rd, false,-1);
            statement.arg2 = helper.getRegisterName("X",Rn, false,-1);
            statement.arg3 = helper.decodeShiftedRegister("X", Rm, sh, imm6, true);
            return statement;
        }

        // ORN <Wd>,<Wn>,<Wm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF200000)==0x2a200000) {
            if (verbose) System.out.println("   trying ORN <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "ORN";
            statement.key = "opcode & 0xff200000 = 0x2a200000";
            statement.arg1 = helper.getRegisterName("W",Rd, false,-1);
            statement.arg2 = helper.getRegisterName("W",Rn, false,-1);
            statement.arg3 = helper.decodeShiftedRegister("W", Rm, sh, imm6, true);
            return statement;
        }

        // ORN <Xd>,<Xn>,<Xm>{,<shift> #<amount>}
        if ((opcode32Bit & 0xFF200000)==0xaa200000) {
            if (verbose) System.out.println("   trying ORN <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            int sh = helper.getPart(opcode32Bit, 22,2);
            int Rm = helper.getPart(opcode32Bit, 16,5);
            int imm6 = helper.getPart(opcode32Bit,10,6);
            int Rn = helper.getPart(opcode32Bit,5,5);
            int Rd = helper.getPart(opcode32Bit,0,5);

            statement.opcode = "ORN";
            statement.key = "opcode & 0xff200000 = 0xaa200000";
            statement.arg1 = helper.getRegisterName("X",Rd, false,-1);
            statement.arg2 = helper.getRegisterName("X",Rn, false,-1);
            statement.arg3 = helper.decodeShiftedRegister("X", Rm, sh, imm6, true);
            return statement;
        }


        // Reached only when none of the six patterns match.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        statement.markAsUnknown(opcode32Bit);
        return statement;
    }
}
