package obrilia.jarmo.arm64;

// ARM64 decoding routines that match 32-bit opcodes against floating-point, SIMD
// and SHA patterns and fill in an AsmStatement when one matches.
public class ArmDisasmDecoder
{
    /**
     * When set, each tried pattern and any unmatched opcode are printed to standard output.
     */
    private       boolean            verbose;
    private final ArmDisasmHelper    helper;

    /**
     * Tries each mask/value pair in turn and fills the first match into stmt, returning the same
     * object; bits shown as x in a pattern's binary comment are operand fields, cleared by the
     * mask. The order matters where patterns overlap: the H-form FCMLT value 0x5EF8E800 also
     * matches the sz-form mask 0xFFBFFC00 against 0x5EA0E800 only if bit 22 differs, so keeping
     * the fixed-size forms first decides which wins.
     */
    private AsmStatement searchInLeaf122( long pc, int opcode32Bit, AsmStatement stmt )
    {
        // Not every field is set on every path; each branch assigns only the fields it reads.
        int Rn, Rd, Rm, size, sz;

        // Mask 0xFFFFFC00 leaves only Rn and Rd free, so each of these patterns fixes every other
        // bit.
        if ( ( opcode32Bit & 0xFFFFFC00 ) == 0x5EF8E800 ) // 0101_1110_1111_1000_1110_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCMLT <Hd>,<Hn>,#0.0" );
            Rn = helper.getPart( opcode32Bit, 5, 5 );
            Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "FCMLT";
            // key records the mask and value that matched, in the same form as the if test.
            stmt.key    = "opcode & 0xfffffc00 = 0x5ef8e800";
            stmt.arg1   = helper.getRegisterName( "H", Rd, false, -1 );
            stmt.arg2   = helper.getRegisterName( "H", Rn, false, -1 );
            stmt.arg3   = "#0.0";

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFFFFC00 ) == 0x5E79A800 ) // 0101_1110_0111_1001_1010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCVTNS <Hd>,<Hn>" );
            Rn = helper.getPart( opcode32Bit, 5, 5 );
            Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "FCVTNS";
            stmt.key    = "opcode & 0xfffffc00 = 0x5e79a800";
            stmt.arg1   = helper.getRegisterName( "H", Rd, false, -1 );
            stmt.arg2   = helper.getRegisterName( "H", Rn, false, -1 );

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFFFFC00 ) == 0x5EF9A800 ) // 0101_1110_1111_1001_1010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCVTPS <Hd>,<Hn>" );
            Rn = helper.getPart( opcode32Bit, 5, 5 );
            Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "FCVTPS";
            stmt.key    = "opcode & 0xfffffc00 = 0x5ef9a800";
            stmt.arg1   = helper.getRegisterName( "H", Rd, false, -1 );
            stmt.arg2   = helper.getRegisterName( "H", Rn, false, -1 );

            return stmt;
        }

        // SHA256SU0 names vector registers with the fixed 4S arrangement rather than a scalar
        // prefix.
        if ( ( opcode32Bit & 0xFFFFFC00 ) == 0x5E282800 ) // 0101_1110_0010_1000_0010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying SHA256SU0 <Vd>.4S,<Vn>.4S" );
            Rn = helper.getPart( opcode32Bit, 5, 5 );
            Rd = helper.getPart( opcode32Bit, 0, 5 );

            stmt.opcode = "SHA256SU0";
            stmt.key    = "opcode & 0xfffffc00 = 0x5e282800";
            stmt.arg1   = helper.formatVectorRegister( Rd, "4S" );
            stmt.arg2   = helper.formatVectorRegister( Rn, "4S" );

            return stmt;
        }

        // Mask 0xFFBFFC00 clears only bit 22, so this one pattern covers both the single and
        // double precision forms.
        if ( ( opcode32Bit & 0xFFBFFC00 ) == 0x5EA0E800 ) // 0101_1110_1x10_0000_1110_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCMLT <V><d>,<V><n>,#0.0" );
            // sz is bit 22; 0 selects S registers and 1 selects D registers in the calls below.
            sz = helper.getPart( opcode32Bit, 22, 1 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "FCMLT";
            stmt.key    = "opcode & 0xffbffc00 = 0x5ea0e800";
            stmt.arg1   = helper.decodeFpuRegister_sz( Rd, sz, "S", "D" );
            stmt.arg2   = helper.decodeFpuRegister_sz( Rn, sz, "S", "D" );
            stmt.arg3   = "#0.0";

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFBFFC00 ) == 0x5E21A800 ) // 0101_1110_0x10_0001_1010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCVTNS <V><d>,<V><n>" );
            sz = helper.getPart( opcode32Bit, 22, 1 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "FCVTNS";
            stmt.key    = "opcode & 0xffbffc00 = 0x5e21a800";
            stmt.arg1   = helper.decodeFpuRegister_sz( Rd, sz, "S", "D" );
            stmt.arg2   = helper.decodeFpuRegister_sz( Rn, sz, "S", "D" );

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFBFFC00 ) == 0x5EA1A800 ) // 0101_1110_1x10_0001_1010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCVTPS <V><d>,<V><n>" );
            sz = helper.getPart( opcode32Bit, 22, 1 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "FCVTPS";
            stmt.key    = "opcode & 0xffbffc00 = 0x5ea1a800";
            stmt.arg1   = helper.decodeFpuRegister_sz( Rd, sz, "S", "D" );
            stmt.arg2   = helper.decodeFpuRegister_sz( Rn, sz, "S", "D" );

            return stmt;
        }

        // Only size 3 has a register prefix here; the other sizes are passed as null and left to
        // decodeFpuRegister_size.
        if ( ( opcode32Bit & 0xFF3FFC00 ) == 0x5E20A800 ) // 0101_1110_xx10_0000_1010_10xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying CMLT <V><d>,<V><n>,#0" );
            // size is the two-bit field at bits 22-23, so it ranges from 0 to 3.
            size = helper.getPart( opcode32Bit, 22, 2 );
            Rn   = helper.getPart( opcode32Bit,  5, 5 );
            Rd   = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "CMLT";
            stmt.key    = "opcode & 0xff3ffc00 = 0x5e20a800";
            stmt.arg1   = helper.decodeFpuRegister_size( size, Rd, null, null, null, "D" );
            stmt.arg2   = helper.decodeFpuRegister_size( size, Rn, null, null, null, "D" );
            stmt.arg3   = "#0";

            return stmt;
        }

        // Mask 0xFFE0FC00 frees bits 16-20, so Rm can be any register 0-31.
        if ( ( opcode32Bit & 0xFFE0FC00 ) == 0x5E402400 ) // 0101_1110_010x_xxxx_0010_01xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCMEQ <Hd>,<Hn>,<Hm>" );
            // Rm is bits 16-20, Rn bits 5-9 and Rd bits 0-4, each five bits wide.
            Rm = helper.getPart( opcode32Bit, 16, 5 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "FCMEQ";
            stmt.key    = "opcode & 0xffe0fc00 = 0x5e402400";
            stmt.arg1   = helper.getRegisterName( "H", Rd, false, -1 );
            stmt.arg2   = helper.getRegisterName( "H", Rn, false, -1 );
            stmt.arg3   = helper.getRegisterName( "H", Rm, false, -1 );

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFE0FC00 ) == 0x5E002000 ) // 0101_1110_000x_xxxx_0010_00xx_xxxx_xxxx
        {
            // The three operands use different widths, Q, S and a 4S vector, though all come from
            // five-bit fields.
            if ( verbose ) System.out.println( "   trying SHA1M <Qd>,<Sn>,<Vm>.4S" );
            Rm = helper.getPart( opcode32Bit, 16, 5 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "SHA1M";
            stmt.key    = "opcode & 0xffe0fc00 = 0x5e002000";
            stmt.arg1   = helper.getRegisterName( "Q", Rd, false, -1 );
            stmt.arg2   = helper.getRegisterName( "S", Rn, false, -1 );
            stmt.arg3   = helper.formatVectorRegister( Rm, "4S" );

            return stmt;
        }

        if ( ( opcode32Bit & 0xFFE0FC00 ) == 0x5E006000 ) // 0101_1110_000x_xxxx_0110_00xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying SHA256SU1 <Vd>.4S,<Vn>.4S,<Vm>.4S" );
            Rm = helper.getPart( opcode32Bit, 16, 5 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "SHA256SU1";
            stmt.key    = "opcode & 0xffe0fc00 = 0x5e006000";
            stmt.arg1   = helper.formatVectorRegister( Rd, "4S" );
            stmt.arg2   = helper.formatVectorRegister( Rn, "4S" );
            stmt.arg3   = helper.formatVectorRegister( Rm, "4S" );

            return stmt;
        }

        // Mask 0xFFA0FC00 frees bit 22 for sz as well as bits 16-20 for Rm.
        if ( ( opcode32Bit & 0xFFA0FC00 ) == 0x5E20E400 ) // 0101_1110_0x1x_xxxx_1110_01xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying FCMEQ <V><d>,<V><n>,<V><m>" );
            sz = helper.getPart( opcode32Bit, 22, 1 );
            Rm = helper.getPart( opcode32Bit, 16, 5 );
            Rn = helper.getPart( opcode32Bit,  5, 5 );
            Rd = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "FCMEQ";
            stmt.key    = "opcode & 0xffa0fc00 = 0x5e20e400";
            stmt.arg1   = helper.decodeFpuRegister_sz( Rd, sz, "S", "D" );
            stmt.arg2   = helper.decodeFpuRegister_sz( Rn, sz, "S", "D" );
            stmt.arg3   = helper.decodeFpuRegister_sz( Rm, sz, "S", "D" );

            return stmt;
        }

        // Mask 0xFF20FC00 leaves bits 22-23 free, so all four size values 0-3 decode, giving B, H,
        // S or D registers.
        if ( ( opcode32Bit & 0xFF20FC00 ) == 0x5E202C00 ) // 0101_1110_xx1x_xxxx_0010_11xx_xxxx_xxxx
        {
            if ( verbose ) System.out.println( "   trying SQSUB <V-si4><d>,<V-si4><n>,<V-si4><m>" );
            size = helper.getPart( opcode32Bit, 22, 2 );
            Rm   = helper.getPart( opcode32Bit, 16, 5 );
            Rn   = helper.getPart( opcode32Bit,  5, 5 );
            Rd   = helper.getPart( opcode32Bit,  0, 5 );

            stmt.opcode = "SQSUB";
            stmt.key    = "opcode & 0xff20fc00 = 0x5e202c00";
            stmt.arg1   = helper.decodeFpuRegister_size( size, Rd, "B", "H", "S", "D" );
            stmt.arg2   = helper.decodeFpuRegister_size( size, Rn, "B", "H", "S", "D" );
            stmt.arg3   = helper.decodeFpuRegister_size( size, Rm, "B", "H", "S", "D" );

            return stmt;
        }

        // Reached only when no pattern matched; stmt is still returned, marked unknown, so callers
        // always get a non-null result.
        if ( verbose ) helper.logUnknownOpcode( opcode32Bit );
        stmt.markAsUnknown( opcode32Bit );
        return stmt;
    }
}
