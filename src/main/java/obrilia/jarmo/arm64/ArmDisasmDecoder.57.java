package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    
    
    /**
     * Decodes register-offset halfword loads and stores, PRFM, and LDRAA/LDRAB. The checks run in
     * order and the first match wins, so a narrow pattern must come before any wider mask it also
     * satisfies. When nothing matches, stmt is marked unknown and returned rather than null.
     */
    private AsmStatement searchInLeaf70(long pc, int opcode32Bit, AsmStatement stmt) {      
        // This must stay ahead of the LDR test below. That mask ignores bit 31, so 0x78600800 also
        // passes it and would be printed as LDR.
        if ((opcode32Bit & 0xFFE00C00) == 0x78600800) {
            if (verbose) {
                System.out.println("   trying LDRH <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            // size is bits 31..30, the top two bits. It is used only as the shift amount when S is
            // 1, and the amount is 0 otherwise.
            int size     = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78600800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            // Every register-offset form here passes the same trailing flags. Only the amount,
            // S==1 ? size : 0, depends on the instruction bits.
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // The PRFM base value, with bit 31 cleared, differs in bits 23..21 from the LDR base
        // 0x78600800. So the order against LDR does not matter for this test.
        if ((opcode32Bit & 0xFFE00C00) == 0xF8A00800) {
            if (verbose) {
                System.out.println("   trying PRFM (<prfop>|#<imm5>),[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            int size     = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "PRFM";
            stmt.key = "opcode & 0xffe00c00 = 0xf8a00800";
            // Rt is not a register here. Its 5 bits go to decodePrefetchOp instead.
            stmt.arg1 = helper.decodePrefetchOp(Rt);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // This must stay ahead of the STR test, whose mask drops bit 31 and would also accept
        // 0x78200800.
        if ((opcode32Bit & 0xFFE00C00) == 0x78200800) {
            if (verbose) {
                System.out.println("   trying STRH <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            int size     = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "STRH";
            stmt.key = "opcode & 0xffe00c00 = 0x78200800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // The mask clears bit 31, so any encoding with that bit set or clear matches here. That is
        // why LDRH, which is the bit-31-clear case, is tested first.
        if ((opcode32Bit & 0x7FE00C00) == 0x78600800) {
            if (verbose) {
                System.out.println("   trying LDR <Xt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int size     = helper.getPart(opcode32Bit, 30, 2);
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78600800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // The mask leaves out bit 22 (S) and bits 20..12 (imm9), so every offset reaches this
        // branch. Bits 11 and 10 must both be set. Bit 23 is clear here and set for LDRAB below,
        // which is the only thing that tells the two apart.
        if ((opcode32Bit & 0xFFA00C00) == 0xF8200C00) {
            if (verbose) {
                System.out.println("   trying LDRAA <Xt>,[<Xn|SP>{,#<simm2>}]!");
            }
            // S is bit 22 and is decoded together with imm9 by decodeLdraaOffset. It is not the
            // register-offset S at bit 12.
            int S        = helper.getPart(opcode32Bit, 22, 1);
            int imm9     = helper.getPart(opcode32Bit, 12, 9);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDRAA";
            stmt.key = "opcode & 0xffa00c00 = 0xf8200c00";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            // The output is always written in pre-index form, [Xn{,#imm}]!, for every encoding
            // this mask accepts.
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, helper.decodeLdraaOffset(imm9, S));
            return stmt;
        } 
        if ((opcode32Bit & 0xFFA00C00) == 0xF8A00C00) {
            if (verbose) {
                System.out.println("   trying LDRAB <Xt>,[<Xn|SP>{,#<simm2>}]!");
            }
            int S        = helper.getPart(opcode32Bit, 22, 1);
            int imm9     = helper.getPart(opcode32Bit, 12, 9);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDRAB";
            stmt.key = "opcode & 0xffa00c00 = 0xf8a00c00";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatPreIndexMemAccess("X", Rn, helper.decodeLdraaOffset(imm9, S));
            return stmt;
        } 
        // The mask 0xFF600C00 ignores bit 23, so this test would also accept the LDRH encoding. It
        // only reaches encodings with bit 23 set, such as 0x78E00800, because LDRH and LDR are
        // checked earlier.
        if ((opcode32Bit & 0xFF600C00) == 0x78600800) {
            if (verbose) {
                System.out.println("   trying LDRSH <Wt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            // opc is read but not used to pick the output. The W or X register name comes from
            // which branch matched.
            int opc      = helper.getPart(opcode32Bit, 22, 2);
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            int size     = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78600800";
            stmt.arg1 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // Like the LDRSH test above, this one ignores bit 23. STRH and STR come first and take the
        // bit-23-clear encodings, so only the bit-23-set ones, such as 0x78A00800, land here.
        if ((opcode32Bit & 0xFF600C00) == 0x78200800) {
            if (verbose) {
                System.out.println("   trying LDRSH <Xt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int opc      = helper.getPart(opcode32Bit, 22, 2);
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            int size     = helper.getPart(opcode32Bit, 30, 2);
            stmt.opcode = "LDRSH";
            stmt.key = "opcode & 0xff600c00 = 0x78200800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // This ignores bit 31 and must stay after STRH, which takes the bit-31-clear encoding
        // 0x78200800.
        if ((opcode32Bit & 0x7FE00C00) == 0x78200800) {
            if (verbose) {
                System.out.println("   trying STR <Xt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
            }
            int size     = helper.getPart(opcode32Bit, 30, 2);
            int Rm       = helper.getPart(opcode32Bit, 16, 5);
            int option   = helper.getPart(opcode32Bit, 13, 3);
            int S        = helper.getPart(opcode32Bit, 12, 1);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rt       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "STR";
            stmt.key = "opcode & 0x7fe00c00 = 0x78200800";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg2 = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S==1 ? size : 0, false, S, false);
            return stmt;
        } 
        // The logging happens only when verbose is set. Marking the statement unknown always
        // happens.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }



    /**
     * Decodes add and subtract with a 12-bit immediate, along with their aliases MOV (to or from
     * SP), CMN and CMP. The aliases are tested before the general forms because the general masks
     * also accept them. The first match wins.
     */
    private AsmStatement searchInLeaf71(long pc, int opcode32Bit, AsmStatement stmt) {
        // The mask already forces shift and imm12 to zero. The branch returns only when Rd or Rn
        // is 31. Any other case falls through to the ADD test below.
        if ((opcode32Bit & 0xFFFFFC00) == 0x11000000) {
            if (verbose) {
                System.out.println("   trying MOV <Wd|WSP>,<Wn|WSP>");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            // This is exactly the case the W-form ADD test rejects, so every 0x11000000 encoding
            // ends up as either MOV or ADD.
            if (shift == 0 && imm12 == 0 && (Rd == 31 || Rn == 31)) {
                stmt.opcode = "MOV";
                stmt.key = "opcode & 0xfffffc00 = 0x11000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
                return stmt;
            }
        } 
        if ((opcode32Bit & 0xFFFFFC00) == 0x91000000) {
            if (verbose) {
                System.out.println("   trying MOV <Xd|SP>,<Xn|SP>");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            // Besides the W-form rule, the X form also requires Rd != Rn. With a zero immediate
            // and Rd or Rn equal to 31, the ADD test below also fails, so such an encoding is not
            // printed as ADD.
            if (shift == 0 && imm12 == 0 && (Rd == 31 || Rn == 31) && Rd != Rn) {
                stmt.opcode = "MOV";
                stmt.key = "opcode & 0xfffffc00 = 0x91000000";
                stmt.arg1 = helper.getRegisterName("X", Rd, true, -1);
                stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
                return stmt;
            }
        } 
        // Rd == 31, the low 5 bits, is the CMN alias of ADDS. This test must come before the ADDS
        // test on 0x31000000, which would otherwise take these encodings. Only Rn and the
        // immediate are printed, and Rd is dropped.
        if ((opcode32Bit & 0xFF00001F) == 0x3100001F) {
            if (verbose) {
                System.out.println("   trying CMN <Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CMN";
            stmt.key = "opcode & 0xff00001f = 0x3100001f";
            stmt.arg1 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg2 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        // This is the X-form counterpart of the test above. It must precede ADDS on 0xB1000000.
        if ((opcode32Bit & 0xFF00001F) == 0xB100001F) {
            if (verbose) {
                System.out.println("   trying CMN <Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CMN";
            stmt.key = "opcode & 0xff00001f = 0xb100001f";
            stmt.arg1 = helper.getRegisterName("X", Rn, true, -1);
            stmt.arg2 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        // Rd == 31 makes this the CMP alias of SUBS. It has to be checked before the SUBS test on
        // 0x71000000.
        if ((opcode32Bit & 0xFF00001F) == 0x7100001F) {
            if (verbose) {
                System.out.println("   trying CMP <Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CMP";
            stmt.key = "opcode & 0xff00001f = 0x7100001f";
            stmt.arg1 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg2 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        // This is the X-form CMP. It must precede SUBS on 0xF1000000.
        if ((opcode32Bit & 0xFF00001F) == 0xF100001F) {
            if (verbose) {
                System.out.println("   trying CMP <Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "CMP";
            stmt.key = "opcode & 0xff00001f = 0xf100001f";
            stmt.arg1 = helper.getRegisterName("X", Rn, true, -1);
            stmt.arg2 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        // The mask keeps only the top byte, so shift at bits 23..22 and imm12 at bits 21..10 can
        // take any value. This test would also accept the MOV encodings, which are handled above.
        if ((opcode32Bit & 0xFF000000) == 0x11000000) {
            if (verbose) {
                System.out.println("   trying ADD <Wd|WSP>,<Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            // This is the logical complement of the MOV condition, so a zero-immediate move
            // involving register 31 is never printed as ADD. If the condition fails, the branch
            // falls through, and since no later test matches 0x11, the statement ends as unknown.
            if (shift != 0 || imm12 != 0 || (Rd != 31 && Rn != 31)) {
                stmt.opcode = "ADD";
                stmt.key = "opcode & 0xff000000 = 0x11000000";
                stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
                stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
                stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
                return stmt;
            }
        } 
        if ((opcode32Bit & 0xFF000000) == 0x91000000) {
            if (verbose) {
                System.out.println("   trying ADD <Xd|SP>,<Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            // This uses the same guard as the W form. Unlike the X MOV test, it does not look at
            // Rd != Rn.
            if (shift != 0 || imm12 != 0 || (Rd != 31 && Rn != 31)) {
                stmt.opcode = "ADD";
                stmt.key = "opcode & 0xff000000 = 0x91000000";
                stmt.arg1 = helper.getRegisterName("X", Rd, true, -1);
                stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
                stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
                return stmt;
            }
        } 
        if ((opcode32Bit & 0xFF000000) == 0x31000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Wd>,<Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "ADDS";
            stmt.key = "opcode & 0xff000000 = 0x31000000";
            // Rd is passed false where ADD passes true. The flag-setting forms name register 31
            // differently from the SP-capable ADD destination. Rn still passes true.
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        if ((opcode32Bit & 0xFF000000) == 0xB1000000) {
            if (verbose) {
                System.out.println("   trying ADDS <Xd>,<Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "ADDS";
            stmt.key = "opcode & 0xff000000 = 0xb1000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        if ((opcode32Bit & 0xFF000000) == 0x51000000) {
            if (verbose) {
                System.out.println("   trying SUB <Wd|WSP>,<Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xff000000 = 0x51000000";
            // Unlike SUBS, SUB has no alias tested here. Both Rd and Rn are named with the
            // SP-capable flag.
            stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        if ((opcode32Bit & 0xFF000000) == 0xD1000000) {
            if (verbose) {
                System.out.println("   trying SUB <Xd|SP>,<Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SUB";
            stmt.key = "opcode & 0xff000000 = 0xd1000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, true, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        if ((opcode32Bit & 0xFF000000) == 0x71000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Wd>,<Wn|WSP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SUBS";
            stmt.key = "opcode & 0xff000000 = 0x71000000";
            // An encoding reaches this branch only with Rd != 31, because Rd == 31 was already
            // taken as CMP.
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        if ((opcode32Bit & 0xFF000000) == 0xF1000000) {
            if (verbose) {
                System.out.println("   trying SUBS <Xd>,<Xn|SP>,#<imm>{,<shift>}");
            }
            int shift    = helper.getPart(opcode32Bit, 22, 2);
            int imm12    = helper.getPart(opcode32Bit, 10, 12);
            int Rn       = helper.getPart(opcode32Bit, 5, 5);
            int Rd       = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "SUBS";
            stmt.key = "opcode & 0xff000000 = 0xf1000000";
            stmt.arg1 = helper.getRegisterName("X", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rn, true, -1);
            stmt.arg3 = helper.decodeShiftedImm12(imm12, shift);
            return stmt;
        } 
        // This is the same fallback as in searchInLeaf70. An encoding that failed its MOV or ADD
        // guard also ends here.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
       
    }

}
