package obrilia.jarmo.arm64;

// Leaf searches for the indexed SIMD structure stores (ST2/ST4 with a lane index,
// post-indexed) and the pre-indexed STP pair stores.
public class ArmDisasmDecoder {
	private boolean verbose;
	private final ArmDisasmHelper helper;

    /**
     * Tests the indexed ST2/ST4 post-indexed store patterns in a fixed order and returns the first
     * match. If nothing matches, stmt is marked unknown. The order matters: each test below is
     * narrower than a later one that would also accept its words.
     */
    private AsmStatement searchInLeaf10( long currentPC, int opcode32Bit, AsmStatement stmt )
    {
        // ST2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],#16
        if ( (opcode32Bit & 0xBFFFFC00) == 0xDBF8400 )
        {
            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],#16%n");
                            // The lane index is not read here; decodeLd2Index receives the raw q,
                            // s and sz bits and derives it.
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbffffc00 = 0xdbf8400";
                            // "D" picks the element size. The same helper is used for the B, H and
                            // S variants, with only this letter changing.
                            stmt.arg1 = helper.decodeLd2Index("D", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // The post-index amount is fixed by the instruction: 2 registers times
                            // 8 bytes gives 16.
                            stmt.arg3 = "#16";
                            return stmt;
                        }

                        // ST2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],#8
                        if ( (opcode32Bit & 0xBFFFEC00) == 0xDBF8000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],#8%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfffec00 = 0xdbf8000";
                            stmt.arg1 = helper.decodeLd2Index("S", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 2 registers times 4 bytes gives 8.
                            stmt.arg3 = "#8";
                            return stmt;
                        }

                        // ST4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],#32
                        if ( (opcode32Bit & 0xBFFFDC00) == 0xDBF8400 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],#32%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfffdc00 = 0xdbf8400";
                            stmt.arg1 = helper.decodeLd4Index("D", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 4 registers times 8 bytes gives 32.
                            stmt.arg3 = "#32";
                            return stmt;
                        }

                        // ST2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],#4
                        if ( (opcode32Bit & 0xBFFFE400) == 0xDBF4000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],#4%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfffe400 = 0xdbf4000";
                            stmt.arg1 = helper.decodeLd2Index("H", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 2 registers times 2 bytes gives 4.
                            stmt.arg3 = "#4";
                            return stmt;
                        }

                        // ST4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],#16
                        if ( (opcode32Bit & 0xBFFFCC00) == 0xDBF8000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],#16%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfffcc00 = 0xdbf8000";
                            stmt.arg1 = helper.decodeLd4Index("S", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 4 registers times 4 bytes gives 16.
                            stmt.arg3 = "#16";
                            return stmt;
                        }

                        // ST2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],#2
                        if ( (opcode32Bit & 0xBFFFE000) == 0xDBF0000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],#2%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfffe000 = 0xdbf0000";
                            stmt.arg1 = helper.decodeLd2Index("B", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 2 registers times 1 byte gives 2.
                            stmt.arg3 = "#2";
                            return stmt;
                        }

                        // ST4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],#8
                        if ( (opcode32Bit & 0xBFFFC400) == 0xDBF4000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],#8%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfffc400 = 0xdbf4000";
                            stmt.arg1 = helper.decodeLd4Index("H", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 4 registers times 2 bytes gives 8.
                            stmt.arg3 = "#8";
                            return stmt;
                        }

                        // ST4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],#4
                        if ( (opcode32Bit & 0xBFFFC000) == 0xDBF0000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],#4%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfffc000 = 0xdbf0000";
                            stmt.arg1 = helper.decodeLd4Index("B", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            // 4 registers times 1 byte gives 4.
                            stmt.arg3 = "#4";
                            return stmt;
                        }

                        // ST2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0FC00) == 0xDA08400 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.D,<Vt2>.D }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              // Rm comes from bits 16 to 20 and is printed as the X register that
                              // supplies the post-increment.
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfe0fc00 = 0xda08400";
                            stmt.arg1 = helper.decodeLd2Index("D", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0EC00) == 0xDA08000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.S,<Vt2>.S }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfe0ec00 = 0xda08000";
                            stmt.arg1 = helper.decodeLd2Index("S", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0DC00) == 0xDA08400 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.D,<Vt2>.D,<Vt3>.D,<Vt4>.D }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfe0dc00 = 0xda08400";
                            stmt.arg1 = helper.decodeLd4Index("D", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0E400) == 0xDA04000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.H,<Vt2>.H }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfe0e400 = 0xda04000";
                            stmt.arg1 = helper.decodeLd2Index("H", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0CC00) == 0xDA08000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.S,<Vt2>.S,<Vt3>.S,<Vt4>.S }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfe0cc00 = 0xda08000";
                            stmt.arg1 = helper.decodeLd4Index("S", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0E000) == 0xDA00000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST2 { <Vt>.B,<Vt2>.B }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST2";
                            stmt.key = "opcode & 0xbfe0e000 = 0xda00000";
                            stmt.arg1 = helper.decodeLd2Index("B", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0C400) == 0xDA04000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.H,<Vt2>.H,<Vt3>.H,<Vt4>.H }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfe0c400 = 0xda04000";
                            stmt.arg1 = helper.decodeLd4Index("H", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

                        // ST4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],<Xm>
                        if ( (opcode32Bit & 0xBFE0C000) == 0xDA00000 )
                        {
                            if ( verbose ) System.out.printf("   trying ST4 { <Vt>.B,<Vt2>.B,<Vt3>.B,<Vt4>.B }[<index>],[<Xn|SP>],<Xm>%n");
                            int  q   = helper.getPart( opcode32Bit, 30,  1 );
                              int rm  = helper.getPart( opcode32Bit, 16,  5 );
                            int  s   = helper.getPart( opcode32Bit, 12,  1 );
                            helper.getPart( opcode32Bit, 13,  3 );
                            int  sz  = helper.getPart( opcode32Bit, 10,  2 );
                            int  rn  = helper.getPart( opcode32Bit, 5,   5 );
                             int rt   = helper.getPart( opcode32Bit, 0,   5 );

                            stmt.opcode = "ST4";
                            stmt.key = "opcode & 0xbfe0c000 = 0xda00000";
                            stmt.arg1 = helper.decodeLd4Index("B", rt, q, s, sz);
                            stmt.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
                            stmt.arg3 = helper.getRegisterName("X", rm, false, -1);
                            return stmt;
                        }

        // The leaf is reached only through the verbose trace or the unknown marking below. stmt is
        // still returned so the caller gets the same object in every case.
        if ( verbose ) helper.logUnknownOpcode( opcode32Bit );
        stmt.markAsUnknown( opcode32Bit );
        return stmt;
    }

    /**
     * Pre-indexed STP pair stores. Each mask fixes the top 10 bits, so at most one branch can
     * match any word and their order does not matter.
     */
    private AsmStatement searchInLeaf11( long currentPC, int opcode32Bit, AsmStatement stmt )
    {
        // STP <Dt1>,<Dt2>,[<Xn|SP>,#<imm2>]!
        if ( (opcode32Bit & 0xFFC00000) == 0x6D800000 )
        {
            if ( verbose ) System.out.printf("   trying STP <Dt1>,<Dt2>,[<Xn|SP>,#<imm2>]!%n");
            // Rt1 is in bits 0 to 4 and Rt2 in bits 10 to 14. Bits 5 to 9 hold the base register,
            // which sits between the two.
            int T1   = helper.getPart( opcode32Bit, 0,   5 );
            int T2   = helper.getPart( opcode32Bit, 10,  5 );
            int opc  = helper.getPart( opcode32Bit, 30,  2 );
            int Xn   = helper.getPart( opcode32Bit, 5,   5 );
            // imm7 is a signed 7-bit count of access-size units, so it is sign-extended before
            // scaling. For example, raw 0x7F becomes -1.
            int imm7 = helper.getPart( opcode32Bit, 15,  7 );
            imm7     = helper.asSigned( imm7, 7 );

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x6d800000";
            stmt.arg1 = helper.getRegisterName("D", T1, false, -1);
            stmt.arg2 = helper.getRegisterName("D", T2, false, -1);
            // In Java, + binds tighter than <<, so this is imm7 << (2 + opc). With opc = 1 this is
            // a shift by 3, so imm7 = -2 gives an offset of -16 bytes for 8-byte D registers.
            stmt.arg3 = helper.formatPreIndexMemAccess("X", Xn, imm7 << 2+opc);
            return stmt;
        }

        // STP <Qt1>,<Qt2>,[<Xn|SP>,#<imm2>]!
        if ( (opcode32Bit & 0xFFC00000) == 0xAD800000 )
        {
            if ( verbose ) System.out.printf("   trying STP <Qt1>,<Qt2>,[<Xn|SP>,#<imm2>]!%n");
            int T1   = helper.getPart( opcode32Bit, 0,   5 );
            int T2   = helper.getPart( opcode32Bit, 10,  5 );
            int opc  = helper.getPart( opcode32Bit, 30,  2 );
            int Xn   = helper.getPart( opcode32Bit, 5,   5 );
            int imm7 = helper.getPart( opcode32Bit, 15,  7 );
            imm7     = helper.asSigned( imm7, 7 );

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0xad800000";
            stmt.arg1 = helper.getRegisterName("Q", T1, false, -1);
            stmt.arg2 = helper.getRegisterName("Q", T2, false, -1);
            // With opc = 2 this is a shift by 4, so imm7 = 1 gives a 16-byte step for Q registers.
            stmt.arg3 = helper.formatPreIndexMemAccess("X", Xn, imm7 << 2+opc);
            return stmt;
        }

        // STP <St1>,<St2>,[<Xn|SP>,#<imm2>]!
        if ( (opcode32Bit & 0xFFC00000) == 0x2D800000 )
        {
            if ( verbose ) System.out.printf("   trying STP <St1>,<St2>,[<Xn|SP>,#<imm2>]!%n");
            int T1   = helper.getPart( opcode32Bit, 0,   5 );
            int T2   = helper.getPart( opcode32Bit, 10,  5 );
            int opc  = helper.getPart( opcode32Bit, 30,  2 );
            int Xn   = helper.getPart( opcode32Bit, 5,   5 );
            int imm7 = helper.getPart( opcode32Bit, 15,  7 );
            imm7     = helper.asSigned( imm7, 7 );

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x2d800000";
            stmt.arg1 = helper.getRegisterName("S", T1, false, -1);
            stmt.arg2 = helper.getRegisterName("S", T2, false, -1);
            // With opc = 0 this is a shift by 2, so imm7 = 3 gives 12 bytes for 4-byte S
            // registers.
            stmt.arg3 = helper.formatPreIndexMemAccess("X", Xn, imm7 << 2+opc);
            return stmt;
        }

        // STP <Wt1>,<Wt2>,[<Xn|SP>,#<imm>]!
        if ( (opcode32Bit & 0xFFC00000) == 0x29800000 )
        {
            if ( verbose ) System.out.printf("   trying STP <Wt1>,<Wt2>,[<Xn|SP>,#<imm>]!%n");
            int T1   = helper.getPart( opcode32Bit, 0,   5 );
            int T2   = helper.getPart( opcode32Bit, 10,  5 );
            int opc  = helper.getPart( opcode32Bit, 30,  2 );
            int Xn   = helper.getPart( opcode32Bit, 5,   5 );
            int imm7 = helper.getPart( opcode32Bit, 15,  7 );
            imm7     = helper.asSigned( imm7, 7 );

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0x29800000";
            stmt.arg1 = helper.getRegisterName("W", T1, false, -1);
            stmt.arg2 = helper.getRegisterName("W", T2, false, -1);
            // For integer pairs the shift is 2 + opc/2 with integer division. For W, opc = 0,
            // giving a shift of 2 (4 bytes per unit), so imm7 = -4 gives -16.
            stmt.arg3 = helper.formatPreIndexMemAccess("X", Xn, imm7 << 2+opc/2);
            return stmt;
        }

        // STP <Xt1>,<Xt2>,[<Xn|SP>,#<imm>]!
        if ( (opcode32Bit & 0xFFC00000) == 0xA9800000 )
        {
            if ( verbose ) System.out.printf("   trying STP <Xt1>,<Xt2>,[<Xn|SP>,#<imm>]!%n");
            int T1   = helper.getPart( opcode32Bit, 0,   5 );
            int T2   = helper.getPart( opcode32Bit, 10,  5 );
            int opc  = helper.getPart( opcode32Bit, 30,  2 );
            int Xn   = helper.getPart( opcode32Bit, 5,   5 );
            int imm7 = helper.getPart( opcode32Bit, 15,  7 );
            imm7     = helper.asSigned( imm7, 7 );

            stmt.opcode = "STP";
            stmt.key = "opcode & 0xffc00000 = 0xa9800000";
            stmt.arg1 = helper.getRegisterName("X", T1, false, -1);
            stmt.arg2 = helper.getRegisterName("X", T2, false, -1);
            // For X, opc = 2, so 2/2 = 1 and the shift is 3 (8 bytes per unit). imm7 = -2 gives
            // -16, the usual stack push of a register pair.
            stmt.arg3 = helper.formatPreIndexMemAccess("X", Xn, imm7 << 2+opc/2);
            return stmt;
        }

        // Any word that reaches this point matched none of the five STP patterns and is recorded
        // as unknown.
        if ( verbose ) helper.logUnknownOpcode( opcode32Bit );
        stmt.markAsUnknown( opcode32Bit );
        return stmt;
    }

}
