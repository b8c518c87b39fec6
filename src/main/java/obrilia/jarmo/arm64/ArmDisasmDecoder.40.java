package obrilia.jarmo.arm64;

/**
 * Decoder for 32-bit opcodes of 64-bit ARM instructions.
 */
public class ArmDisasmDecoder {
    /**
     * Enable verbose output
     */
    private boolean verbose;

    /**
     * Helper class with util functions
     */
    private final ArmDisasmHelper helper;

    /**
     * Decodes the flag-setting add/subtract register forms (ADDS, SUBS and their CMN, CMP and NEGS
     * aliases). It fills the given asmStmt and returns it. If no pattern matches, it returns the
     * same object marked unknown. The tests run in order and the first one that matches returns,
     * so the alias patterns must stay ahead of the general ADDS/SUBS patterns they overlap. Bit 31
     * selects W or X registers, for example 0x2b versus 0xab. Bit 30 selects add or subtract, for
     * example 0x2b versus 0x6b.
     */
    private AsmStatement searchInLeaf43(long pc, int opcode, AsmStatement asmStmt) {
        // CMN <Wn|WSP>,<Wm>{,<extend> {#<amount>}}
        // Compare negative
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0001_1111) == 0b00101011001000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMN <Wn|WSP>,<Wm>{,<extend> {#<amount>}}");
            }
            int wm = helper.getPart(opcode, 16, 5);
            // The extend field is 3 bits (0 to 7). The amount field is 3 bits (0 to 7) and is
            // passed through unchanged.
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMN";
            // The key records the mask and value that matched. It must stay in step with the
            // binary literal in the test above.
            asmStmt.key = "opcode & 0xffe0001f = 0x2b20001f";

            asmStmt.arg1 = helper.getRegisterName("W", wn, true, -1);
            // The flag tells the helper whether Rn is register 31. Only Rn is checked, because Rd
            // is fixed at 31 by the mask.
            asmStmt.arg2 = helper.decodeRegisterWithExtend("W", wm, extend, amount, wn == 31, false);
            return asmStmt;
        }

        // CMN <Xn|SP>,<R><m>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0001_1111) == 0b10101011001000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMN <Xn|SP>,<R><m>{,<extend> {#<amount>}}");
            }
            int xm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMN";
            asmStmt.key = "opcode & 0xffe0001f = 0xab20001f";

            asmStmt.arg1 = helper.getRegisterName("X", xn, true, -1);
            // Only extend values with low bits 11 (UXTX 0b011, SXTX 0b111) name an X source
            // register. Every other extend reads a W register, so 0b010 gives "W".
            String regR = (extend & 3) == 3 ? "X" : "W";
            asmStmt.arg2 = helper.decodeRegisterWithExtend(regR, xm, extend, amount, xn == 31, true);
            return asmStmt;
        }

        // CMP <Wn|WSP>,<Wm>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0001_1111) == 0b01101011001000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMP <Wn|WSP>,<Wm>{,<extend> {#<amount>}}");
            }
            int wm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMP";
            asmStmt.key = "opcode & 0xffe0001f = 0x6b20001f";

            asmStmt.arg1 = helper.getRegisterName("W", wn, true, -1);
            asmStmt.arg2 = helper.decodeRegisterWithExtend("W", wm, extend, amount, wn == 31, false);
            return asmStmt;
        }

        // CMP <Xn|SP>,<R><m>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0001_1111) == 0b11101011001000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMP <Xn|SP>,<R><m>{,<extend> {#<amount>}}");
            }
            int xm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMP";
            asmStmt.key = "opcode & 0xffe0001f = 0xeb20001f";

            asmStmt.arg1 = helper.getRegisterName("X", xn, true, -1);
            // Same rule as the 64-bit CMN: extend 0b011 or 0b111 gives an X register for Rm, and
            // any other value gives W.
            String regR = (extend & 3) == 3 ? "X" : "W";
            asmStmt.arg2 = helper.decodeRegisterWithExtend(regR, xm, extend, amount, xn == 31, true);
            return asmStmt;
        }

        // CMN <Wn>,<Wm>{,<shift2> #<amount>}
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0001_1111) == 0b00101011000000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMN <Wn>,<Wm>{,<shift2> #<amount>}");
            }
            // The 2-bit shift type (bits 22 and 23) gives values 0 to 3. imm6 (bits 10 to 15)
            // gives shift amounts 0 to 63.
            int shift = helper.getPart(opcode, 22, 2);
            int wm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int wn = helper.getPart(opcode, 5, 5);
            int sf_wd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMN";
            asmStmt.key = "opcode & 0xff20001f = 0x2b00001f";

            // Shifted-register forms pass false where the extended forms pass true, because
            // register 31 in Rn is not written as WSP/SP here.
            asmStmt.arg1 = helper.getRegisterName("W", wn, false, -1);

            asmStmt.arg2 = helper.decodeShiftedRegister("W", wm, shift, imm6, false);
            return asmStmt;
        }

        // CMN <Xn>,<Xm>{,<shift2> #<amount>}
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0001_1111) == 0b10101011000000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMN <Xn>,<Xm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int xm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "CMN";
            asmStmt.key = "opcode & 0xff20001f = 0xab00001f";

            asmStmt.arg1 = helper.getRegisterName("X", xn, false, -1);

            asmStmt.arg2 = helper.decodeShiftedRegister("X", xm, shift, imm6, false);
            return asmStmt;
        }

        // CMP <Wn>,<Wm>{,<shift2> #<amount>}, only when wd is 31 and wn is not
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0001_1111) == 0b01101011000000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMP <Wn>,<Wm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int wm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            // CMP is only the alias when the destination is register 31. If wn is also 31, the
            // opcode does not return here and falls through to the NEGS test.
            if (wd == 0b11111 && wn != 0b11111) {
                asmStmt.opcode = "CMP";
                asmStmt.key = "opcode & 0xff20001f = 0x6b00001f";

                asmStmt.arg1 = helper.getRegisterName("W", wn, false, -1);

                asmStmt.arg2 = helper.decodeShiftedRegister("W", wm, shift, imm6, false);
                return asmStmt;
            }
        }

        // CMP <Xn>,<Xm>{,<shift2> #<amount>}, only when xd is 31 and xn is not
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0001_1111) == 0b11101011000000000000000000011111) {
            if (verbose) {
                System.out.println("   trying CMP <Xn>,<Xm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int xm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            if (xd == 0b11111 && xn != 0b11111) {
                asmStmt.opcode = "CMP";
                asmStmt.key = "opcode & 0xff20001f = 0xeb00001f";

                asmStmt.arg1 = helper.getRegisterName("X", xn, false, -1);

                asmStmt.arg2 = helper.decodeShiftedRegister("X", xm, shift, imm6, false);
                return asmStmt;
            }
        }

        // NEGS <Wd>,<Wm>{,<shift2> #<amount>}, only when wn is 31
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0011_1110_0000) == 0b01101011000000000000001111100000) {
            if (verbose) {
                System.out.println("   trying NEGS <Wd>,<Wm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int wm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            // The mask already fixes bits 5 to 9 at 31, so this check always holds once the mask
            // matches. An opcode with both Rd and Rn equal to 31 also fails the CMP guard above
            // and falls through to here. So it prints as NEGS, not CMP.
            if (wn == 0b11111) {
                asmStmt.opcode = "NEGS";
                asmStmt.key = "opcode & 0xff2003e0 = 0x6b0003e0";

                asmStmt.arg1 = helper.getRegisterName("W", wd, false, -1);

                asmStmt.arg2 = helper.decodeShiftedRegister("W", wm, shift, imm6, false);
                return asmStmt;
            }
        }

        // NEGS <Xd>,<Xm>{,<shift2> #<amount>}, only when xn is 31
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0011_1110_0000) == 0b11101011000000000000001111100000) {
            if (verbose) {
                System.out.println("   trying NEGS <Xd>,<Xm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int xm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            if (xn == 0b11111) {
                asmStmt.opcode = "NEGS";
                asmStmt.key = "opcode & 0xff2003e0 = 0xeb0003e0";

                asmStmt.arg1 = helper.getRegisterName("X", xd, false, -1);
                asmStmt.arg2 = helper.decodeShiftedRegister("X", xm, shift, imm6, false);
                return asmStmt;
            }
        }

        // ADDS <Wd>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0000_0000) == 0b00101011001000000000000000000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Wd>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}");
            }

            int wm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);
            asmStmt.opcode = "ADDS";
            asmStmt.key = "opcode & 0xffe00000 = 0x2b200000";

            asmStmt.arg1 = helper.getRegisterName("W", wd, false, -1);
            // Rn may be register 31 in the extended form, so it is named with the stack-pointer
            // spelling allowed.
            asmStmt.arg2 = helper.getRegisterName("W", wn, true, -1);
            // Register 31 in either Rn or Rd is reported to the helper. Here Rd is free, unlike
            // the CMN/CMP forms, where it is fixed at 31.
            asmStmt.arg3 = helper.decodeRegisterWithExtend("W", wm, extend, amount, wn == 31 || wd == 31, false);
            return asmStmt;
        }

        // ADDS <Xd>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0000_0000) == 0b10101011001000000000000000000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Xd>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}");
            }
            int xm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "ADDS";
            asmStmt.key = "opcode & 0xffe00000 = 0xab200000";

            asmStmt.arg1 = helper.getRegisterName("X", xd, false, -1);
            asmStmt.arg2 = helper.getRegisterName("X", xn, true, -1);

            // Same W/X choice for Rm as in the extended CMN/CMP forms. This choice applies to ADDS
            // only when no alias test above has matched.
            String regR = (extend & 3) == 3 ? "X" : "W";
            asmStmt.arg3 = helper.decodeRegisterWithExtend(regR, xm, extend, amount, xn == 31 || xd == 31, true);
            return asmStmt;
        }

        // SUBS <Wd>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0000_0000) == 0b01101011001000000000000000000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Wd>,<Wn|WSP>,<Wm>{,<extend> {#<amount>}}");
            }

            int wm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "SUBS";
            asmStmt.key = "opcode & 0xffe00000 = 0x6b200000";

            String regSSP_wd = helper.getRegisterName("W", wd, false, -1);
            asmStmt.arg1 = regSSP_wd;
            String regSSP_wn = helper.getRegisterName("W", wn, true, -1);
            asmStmt.arg2 = regSSP_wn;
            asmStmt.arg3 = helper.decodeRegisterWithExtend("W", wm, extend, amount, wn == 31 || wd == 31, false);
            return asmStmt;
        }

        // SUBS <Xd>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}
        if ((opcode & 0b1111_1111_1110_0000_0000_0000_0000_0000) == 0b11101011001000000000000000000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Xd>,<Xn|SP>,<R><m>{,<extend> {#<amount>}}");
            }
            int xm = helper.getPart(opcode, 16, 5);
            int extend = helper.getPart(opcode, 13, 3);
            int amount = helper.getPart(opcode, 10, 3);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "SUBS";
            asmStmt.key = "opcode & 0xffe00000 = 0xeb200000";

            asmStmt.arg1 = helper.getRegisterName("X", xd, false, -1);
            asmStmt.arg2 = helper.getRegisterName("X", xn, true, -1);

            // Same W/X choice for Rm as in the extended CMN/CMP forms. Here it decides the
            // register letter of the third operand.
            String regR = (extend & 3) == 3 ? "X" : "W";
            asmStmt.arg3 = helper.decodeRegisterWithExtend(regR, xm, extend, amount, xn == 31 || xd == 31, true);
            return asmStmt;
        }

        // ADDS <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0000_0000) == 0b00101011000000000000000000000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}");
            }

            int shift = helper.getPart(opcode, 22, 2);
            int wm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "ADDS";
            asmStmt.key = "opcode & 0xff200000 = 0x2b000000";

            asmStmt.arg1 = helper.getRegisterName("W", wd, false, -1);
            asmStmt.arg2 = helper.getRegisterName("W", wn, false, -1);
            asmStmt.arg3 = helper.decodeShiftedRegister("W", wm, shift, imm6, false);
            return asmStmt;
        }

        // ADDS <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0000_0000) == 0b10101011000000000000000000000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int xm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            asmStmt.opcode = "ADDS";
            asmStmt.key = "opcode & 0xff200000 = 0xab000000";

            asmStmt.arg1 = helper.getRegisterName("X", xd, false, -1);
            asmStmt.arg2 = helper.getRegisterName("X", xn, false, -1);
            asmStmt.arg3 = helper.decodeShiftedRegister("X", xm, shift, imm6, false);
            return asmStmt;
        }

        // SUBS <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}, only when neither wd nor wn is 31
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0000_0000) == 0b01101011000000000000000000000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Wd>,<Wn>,<Wm>{,<shift2> #<amount>}");
            }

            int shift = helper.getPart(opcode, 22, 2);
            int wm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int wn = helper.getPart(opcode, 5, 5);
            int wd = helper.getPart(opcode, 0, 5);

            // This can only be reached after the shifted CMP test (wd 31, wn not 31) and the NEGS
            // test (wn 31) have returned for their cases. So with the current order the condition
            // holds for every opcode that gets here. If those blocks are moved below this one,
            // this test decides which encodings stay SUBS.
            if ((wd != 0b11111 || wn == 0b11111) && wn != 0b11111) {
                asmStmt.opcode = "SUBS";
                asmStmt.key = "opcode & 0xff200000 = 0x6b000000";

                asmStmt.arg1 = helper.getRegisterName("W", wd, false, -1);
                asmStmt.arg2 = helper.getRegisterName("W", wn, false, -1);
                asmStmt.arg3 = helper.decodeShiftedRegister("W", wm, shift, imm6, false);
                return asmStmt;
            }
        }

        // SUBS <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}, only when neither xd nor xn is 31
        // shift2 {<LSL|LSR|ASR>} Logical Shift Left, Logical Shift Right or Arithmetic Shift Right.
        if ((opcode & 0b1111_1111_0010_0000_0000_0000_0000_0000) == 0b11101011000000000000000000000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Xd>,<Xn>,<Xm>{,<shift2> #<amount>}");
            }
            int shift = helper.getPart(opcode, 22, 2);
            int xm = helper.getPart(opcode, 16, 5);
            int imm6 = helper.getPart(opcode, 10, 6);
            int xn = helper.getPart(opcode, 5, 5);
            int xd = helper.getPart(opcode, 0, 5);

            // This is the 64-bit form of the guard above. The earlier shifted CMP and NEGS tests
            // on X registers have already returned for xd 31 with xn not 31, and for xn 31.
            if ((xd != 0b11111 || xn == 0b11111) && xn != 0b11111) {
                asmStmt.opcode = "SUBS";
                asmStmt.key = "opcode & 0xff200000 = 0xeb000000";

                asmStmt.arg1 = helper.getRegisterName("X", xd, false, -1);
                asmStmt.arg2 = helper.getRegisterName("X", xn, false, -1);
                asmStmt.arg3 = helper.decodeShiftedRegister("X", xm, shift, imm6, false);
                return asmStmt;
            }
        }

        // Every pattern has failed. The statement is still returned and marked unknown, and
        // logging happens only in verbose mode.
        if (verbose) {
            helper.logUnknownOpcode(opcode);
        }
        asmStmt.markAsUnknown(opcode);
        return asmStmt;
    }

}
