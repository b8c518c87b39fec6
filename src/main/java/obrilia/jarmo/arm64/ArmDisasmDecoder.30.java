package obrilia.jarmo.arm64;

/**
 * Decodes one 32-bit opcode by testing mask/value pairs in a fixed order and filling the given
 * statement. The first pattern that matches wins, so a more specific pattern must be tested before
 * any looser one that would also accept its opcodes.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    // The class is a leaf. Search directly inside.
    private AsmStatement searchInLeaf32(long pc, int opcode32Bit, AsmStatement stmt) {

        // MOVI <Vd>.<T-s>,#<imm8>{, LSL #<amount>}
        if ((opcode32Bit & 0xbff89c00) == 0xf000400) {
            if (verbose) {
                System.out.println("   trying MOVI <Vd>.<T-s>,#<imm8>{,LSL #<amount>}");
            }
            // getPart is called as (opcode, lowest bit, width), so (30, 1) takes bit 30 alone.
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int op = helper.getPart(opcode32Bit, 29, 1);
            // The immediate byte is split across two fields: a:b:c sit at bits 18..16 and d..h at
            // bits 9..5. Both parts are passed to the helper to rebuild imm8.
            int bitA = helper.getPart(opcode32Bit, 18, 1);
            int bitB = helper.getPart(opcode32Bit, 17, 1);
            int bitC = helper.getPart(opcode32Bit, 16, 1);
            int cmode = helper.getPart(opcode32Bit, 12, 4);
            int bitD = helper.getPart(opcode32Bit, 9, 1);
            int bitE = helper.getPart(opcode32Bit, 8, 1);
            int bitF = helper.getPart(opcode32Bit, 7, 1);
            int bitG = helper.getPart(opcode32Bit, 6, 1);
            int bitH = helper.getPart(opcode32Bit, 5, 1);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "MOVI";
            // The key records the exact mask and value that matched, so it must be edited together
            // with the if condition above. Otherwise verbose traces and diagnostics will name the
            // wrong pattern.
            stmt.key = "opcode & 0xbff89c00 = 0xf000400";
            stmt.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
            stmt.arg2 = helper.decodeImm8WithLsl(bitA, bitB, bitC, bitD, bitE, bitF, bitG, bitH, op, cmode);
            return stmt;
        }
        // ORR <Vd>.<T-s>,#<imm8>{, LSL #<amount>}
        if ((opcode32Bit & 0xbff88c00) == 0xf000400) {
            if (verbose) {
                System.out.println("   trying ORR <Vd>.<T-s>,#<imm8>{,LSL #<amount>}");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int op = helper.getPart(opcode32Bit, 29, 1);
            int bitA = helper.getPart(opcode32Bit, 18, 1);
            int bitB = helper.getPart(opcode32Bit, 17, 1);
            int bitC = helper.getPart(opcode32Bit, 16, 1);
            int cmode = helper.getPart(opcode32Bit, 12, 4);
            int bitD = helper.getPart(opcode32Bit, 9, 1);
            int bitE = helper.getPart(opcode32Bit, 8, 1);
            int bitF = helper.getPart(opcode32Bit, 7, 1);
            int bitG = helper.getPart(opcode32Bit, 6, 1);
            int bitH = helper.getPart(opcode32Bit, 5, 1);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "ORR";
            stmt.key = "opcode & 0xbff88c00 = 0xf000400";
            stmt.arg1 = helper.decodeVectorRegSWithQ(Q, Rd);
            stmt.arg2 = helper.decodeImm8WithLsl(bitA, bitB, bitC, bitD, bitE, bitF, bitG, bitH, op, cmode);
            return stmt;
        }

        // FMLA <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]
        if ((opcode32Bit & 0xbfc0f400) == 0xf001000) {
            if (verbose) {
                System.out.println("   trying FMLA <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            // The element index comes from H, L and M, while Rm is only 4 bits wide, taken from
            // bits 19..16. M at bit 20 is passed separately so the helper can combine the register
            // number with the index.
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMLA";
            stmt.key = "opcode & 0xbfc0f400 = 0xf001000";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
            return stmt;
        }
        // FMLS <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]
        if ((opcode32Bit & 0xbfc0f400) == 0xf005000) {
            if (verbose) {
                System.out.println("   trying FMLS <Vd>.<T-h>,<Vn>.<T-h>,<Vm>.H[<index>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMLS";
            stmt.key = "opcode & 0xbfc0f400 = 0xf005000";
            stmt.arg1 = helper.decodeVectorRegHWithQ(Q, Rd);
            stmt.arg2 = helper.decodeVectorRegHWithQ(Q, Rn);
            stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
            return stmt;
        }

        // SHL <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>
        if ((opcode32Bit & 0xbf80fc00) == 0xf005400) {
            if (verbose) {
                System.out.println("   trying SHL <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            // immh (4 bits) and immb (3 bits) together form the 7-bit immh:immb field. immh
            // selects the element arrangement for both registers and the shift base.
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SHL";
            stmt.key = "opcode & 0xbf80fc00 = 0xf005400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            // Left shifts (SHL, SQSHL) pass immh:immb to decodeShift_immMinusConst. The right
            // shifts below use decodeShift_constMinusImm with the same fields, so the two helpers
            // must not be swapped between groups.
            stmt.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
            return stmt;
        }
        // SQSHL <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>
        if ((opcode32Bit & 0xbf80fc00) == 0xf007400) {
            if (verbose) {
                System.out.println("   trying SQSHL <Vd>.<T11>,<Vn>.<T11>,#<shift-hb3>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQSHL";
            stmt.key = "opcode & 0xbf80fc00 = 0xf007400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            stmt.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
            return stmt;
        }
        // SRSHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>
        if ((opcode32Bit & 0xbf80fc00) == 0xf002400) {
            if (verbose) {
                System.out.println("   trying SRSHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SRSHR";
            stmt.key = "opcode & 0xbf80fc00 = 0xf002400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            // Right shifts (SRSHR, SRSRA, SSHR, SSRA) decode the amount with the constMinusImm
            // form of the helper.
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
            return stmt;
        }
        // SRSRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>
        if ((opcode32Bit & 0xbf80fc00) == 0xf003400) {
            if (verbose) {
                System.out.println("   trying SRSRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SRSRA";
            stmt.key = "opcode & 0xbf80fc00 = 0xf003400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
            return stmt;
        }
        // SSHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>
        if ((opcode32Bit & 0xbf80fc00) == 0xf000400) {
            if (verbose) {
                System.out.println("   trying SSHR <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SSHR";
            stmt.key = "opcode & 0xbf80fc00 = 0xf000400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
            return stmt;
        }
        // SSRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>
        if ((opcode32Bit & 0xbf80fc00) == 0xf001400) {
            if (verbose) {
                System.out.println("   trying SSRA <Vd>.<T11>,<Vn>.<T11>,#<shift-hb5>");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int immh = helper.getPart(opcode32Bit, 19, 4);
            int immb = helper.getPart(opcode32Bit, 16, 3);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SSRA";
            stmt.key = "opcode & 0xbf80fc00 = 0xf001400";
            stmt.arg1 = helper.decodeVectorReg12(immh, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg12(immh, Q, Rn);
            stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, true);
            return stmt;
        }

        // FMLA <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]
        if ((opcode32Bit & 0xbf80f400) == 0xf801000) {
            if (verbose) {
                System.out.println("   trying FMLA <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            // sz picks the element size, and it is passed both to the vector arrangement and to
            // the index helper, since the usable index bits depend on it.
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMLA";
            stmt.key = "opcode & 0xbf80f400 = 0xf801000";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm, sz, H, L, M);
            return stmt;
        }
        // FMLS <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]
        if ((opcode32Bit & 0xbf80f400) == 0xf805000) {
            if (verbose) {
                System.out.println("   trying FMLS <Vd>.<T>,<Vn>.<T>,<Vm>.<Ts>[<index-sz1>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int sz = helper.getPart(opcode32Bit, 22, 1);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMLS";
            stmt.key = "opcode & 0xbf80f400 = 0xf805000";
            stmt.arg1 = helper.decodeVectorReg6(sz, Q, Rd);
            stmt.arg2 = helper.decodeVectorReg6(sz, Q, Rn);
            stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm, sz, H, L, M);
            return stmt;
        }
        // SMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
        if ((opcode32Bit & 0xbf00f400) == 0xf002000) {
            if (verbose) {
                System.out.println("   trying SMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            // Q set selects the upper-half "2" variant. Q is also passed with Rn so the source
            // arrangement follows the same half.
            stmt.opcode = "SMLAL" + (Q == 0? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf002000";
            // The destination arrangement depends only on size, without Q, because the widened
            // result always fills the full vector.
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            // The literal string is handed as-is to decodeVectorReg_sizeQ to control how size and
            // Q are mapped. It is shared by all four widening patterns here.
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L ,M);
            return stmt;
        }
        // SMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
        if ((opcode32Bit & 0xbf00f400) == 0xf006000) {
            if (verbose) {
                System.out.println("   trying SMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SMLSL" + (Q == 0? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf006000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L ,M);
            return stmt;
        }
        // SQDMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
        if ((opcode32Bit & 0xbf00f400) == 0xf003000) {
            if (verbose) {
                System.out.println("   trying SQDMLAL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQDMLAL" + (Q == 0? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf003000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L ,M);
            return stmt;
        }
        // SQDMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]
        if ((opcode32Bit & 0xbf00f400) == 0xf007000) {
            if (verbose) {
                System.out.println("   trying SQDMLSL{2} <Vd>.<T-si1>,<Vn>.<T-siq1>,<Vm>.<Ts>[<index-si2>]");
            }
            int Q = helper.getPart(opcode32Bit, 30, 1);
            int size = helper.getPart(opcode32Bit, 22, 2);
            int L = helper.getPart(opcode32Bit, 21, 1);
            int M = helper.getPart(opcode32Bit, 20, 1);
            int Rm = helper.getPart(opcode32Bit, 16, 4);
            int H = helper.getPart(opcode32Bit, 11, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQDMLSL" + (Q == 0? "" : "2");
            stmt.key = "opcode & 0xbf00f400 = 0xf007000";
            stmt.arg1 = helper.decodeVectorReg_size1(size, Rd);
            stmt.arg2 = helper.decodeVectorReg_sizeQ(size, Q, Rn, "______rr");
            stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm, size, H, L ,M);
            return stmt;
        }

        // Reached only when none of the patterns above matched. The opcode is logged only in
        // verbose mode, but it is always marked unknown.
        if (verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
