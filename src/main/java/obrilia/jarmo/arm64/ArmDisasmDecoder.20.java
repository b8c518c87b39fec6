package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    private AsmStatement searchInLeaf20(long pc, int opcode32Bit, AsmStatement stmt) {/*20*/
        // Masks are tested in order and the first match wins, so narrower masks must come before
        // broader ones that also cover them. Every SM3TT encoding also matches the EOR3 and SM3SS1
        // test below, since those ignore bits 10 to 14; moving the SM3TT branches after them would
        // decode SM3TT as EOR3 or SM3SS1.
        if ((opcode32Bit & 0xFFFFFC00) == 0xCEC08000) {
            if (verbose) {
                System.out.println("   trying SHA512SU0 <Vd>.2D,<Vn>.2D");
            }//0xCEC08000
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SHA512SU0";
            stmt.key = "opcode & 0xfffffc00 = 0xcec08000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "2D");
            stmt.arg2 = helper.formatVectorRegister(Rn, "2D");
            return stmt;
        } else if ((opcode32Bit & 0xFFFFFC00) == 0xCEC08400) {
            if (verbose) {
                System.out.println("   trying SM4E <Vd>.4S,<Vn>.4S");
            }//0xCEC08400
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM4E";
            stmt.key = "opcode & 0xfffffc00 = 0xcec08400";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            return stmt;
        } else if ((opcode32Bit & 0xFFE0CC00) == 0xCE408000) {
            if (verbose) {
                System.out.println("   trying SM3TT1A <Vd>.4S,<Vn>.4S,<Vm>.S[<imm2>]");
            }//0xCE408000
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm2 = helper.getPart(opcode32Bit, 12, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3TT1A";
            stmt.key = "opcode & 0xffe0cc00 = 0xce408000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.decodeVectorRegWithIndex12(Rm, imm2);
            return stmt;
        } else if ((opcode32Bit & 0xFFE0CC00) == 0xCE408400) {
            if (verbose) {
                System.out.println("   trying SM3TT1B <Vd>.4S,<Vn>.4S,<Vm>.S[<imm2>]");
            }//0xCE408400
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm2 = helper.getPart(opcode32Bit, 12, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3TT1B";
            stmt.key = "opcode & 0xffe0cc00 = 0xce408400";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.decodeVectorRegWithIndex12(Rm, imm2);
            return stmt;
        } else if ((opcode32Bit & 0xFFE0CC00) == 0xCE408800) {
            if (verbose) {
                System.out.println("   trying SM3TT2A <Vd>.4S,<Vn>.4S,<Vm>.S[<imm2>]");
            }//0xCE408800
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm2 = helper.getPart(opcode32Bit, 12, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3TT2A";
            stmt.key = "opcode & 0xffe0cc00 = 0xce408800";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.decodeVectorRegWithIndex12(Rm, imm2);
            return stmt;
        } else if ((opcode32Bit & 0xFFE0CC00) == 0xCE408C00) {
            if (verbose) {
                System.out.println("   trying SM3TT2B <Vd>.4S,<Vn>.4S,<Vm>.S[<imm2>]");
            }//0xCE408C00
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm2 = helper.getPart(opcode32Bit, 12, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3TT2B";
            stmt.key = "opcode & 0xffe0cc00 = 0xce408c00";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.decodeVectorRegWithIndex12(Rm, imm2);
            return stmt;
        } else if ((opcode32Bit & 0xFFE08000) == 0xCE000000) {
            if (verbose) {
                System.out.println("   trying EOR3 <Vd>.16B,<Vn>.16B,<Vm>.16B,<Va>.16B");
            }//0xCE000000
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "EOR3";
            stmt.key = "opcode & 0xffe08000 = 0xce000000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "16B");
            stmt.arg2 = helper.formatVectorRegister(Rn, "16B");
            stmt.arg3 = helper.formatVectorRegister(Rm, "16B");
            stmt.arg4 = helper.formatVectorRegister(Ra, "16B");
            return stmt;
        } else if ((opcode32Bit & 0xFFE08000) == 0xCE400000) {
            if (verbose) {
                System.out.println("   trying SM3SS1 <Vd>.4S,<Vn>.4S,<Vm>.4S,<Va>.4S");
            }//0xCE400000
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SM3SS1";
            stmt.key = "opcode & 0xffe08000 = 0xce400000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
            stmt.arg2 = helper.formatVectorRegister(Rn, "4S");
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S");
            stmt.arg4 = helper.formatVectorRegister(Ra, "4S");
            return stmt;
        } else if ((opcode32Bit & 0xFFE00000) == 0xCE800000) {
            if (verbose) {
                System.out.println("   trying XAR <Vd>.2D,<Vn>.2D,<Vm>.2D,#<imm6>");
            }//0xCE800000
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "XAR";
            stmt.key = "opcode & 0xffe00000 = 0xce800000";
            stmt.arg1 = helper.formatVectorRegister(Rd, "2D");
            stmt.arg2 = helper.formatVectorRegister(Rn, "2D");
            stmt.arg3 = helper.formatVectorRegister(Rm, "2D");
            stmt.arg4 = helper.formatDecimalImm(imm6);
            return stmt;
        } else if ((opcode32Bit & 0xFF200000) == 0x8A000000) {
            if (verbose) {
                System.out.println("   trying AND <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            }//0x8A000000
            // Bits 22 and 23 select the shift type and bits 10 to 15 give the amount. Both go to
            // decodeShiftedRegister together with Rm, so arg3 holds the register and its optional
            // shift, for example "X3, LSL #4".
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "AND";
            stmt.key = "opcode & 0xff200000 = 0x8a000000";
            // The X prefix matches the 64-bit form chosen by bit 31 of the matched pattern.
            // Register 31 is passed on as 31 unchanged, and getRegisterName decides how it is
            // named.
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
            return stmt;
        } else if ((opcode32Bit & 0xFF200000) == 0xCA000000) {
            if (verbose) {
                System.out.println("   trying EOR <Xd>,<Xn>,<Xm>{,<shift> #<amount>}");
            }//0xCA000000
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "EOR";
            stmt.key = "opcode & 0xff200000 = 0xca000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("X", Rm, shift, imm6, true);
            return stmt;
        }
        //finally log that this was unknown opcode
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        // The caller's stmt is changed in place and then returned, so any fields set before this
        // call stay as they were unless markAsUnknown resets them.
        stmt.markAsUnknown(opcode32Bit);//20
        return stmt;
    }

    /**
     * This leaf handles the 32-bit W-register logical forms with bit 21 set, which means the
     * second operand is inverted. The pc argument is not read.
     */
    private AsmStatement searchInLeaf21(long pc, int opcode32Bit, AsmStatement stmt) {/*21*/
        // Bits 29 and 30 pick the operation: 0x0A200000 is BIC and 0x4A200000 is EON. Bit 31 clear
        // gives the 32-bit form. In this form an amount of 32 or more in imm6 is not a valid
        // encoding, but it is still handed to decodeShiftedRegister without a check.
        if ((opcode32Bit & 0xFF200000) == 0x0A200000) {
            if (verbose) {
                System.out.println("   trying BIC <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
            }//0x0A200000
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "BIC";
            // The key text drops the leading zero of the pattern, so "0xa200000" here means the
            // same value as 0x0A200000 in the test.
            stmt.key = "opcode & 0xff200000 = 0xa200000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
            return stmt;
        } else if ((opcode32Bit & 0xFF200000) == 0x4A200000) {
            if (verbose) {
                System.out.println("   trying EON <Wd>,<Wn>,<Wm>{,<shift> #<amount>}");
            }//0x4A200000
            int shift = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int imm6 = helper.getPart(opcode32Bit, 10, 6);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "EON";
            stmt.key = "opcode & 0xff200000 = 0x4a200000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeShiftedRegister("W", Rm, shift, imm6, true);
            return stmt;
        }
        //finally log that this was unknown opcode
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        stmt.markAsUnknown(opcode32Bit);//21
        return stmt;
    }
}
