package obrilia.jarmo.arm64;

// This file is part of the ARM64 disassembler decoder class. It holds the private search
// routines that recognise floating-point to integer and integer to floating-point conversion,
// FMOV and fixed-point scaled forms, plus compare-and-branch and test-bit-and-branch opcodes.
// Bit fields, register names, labels and immediates are formatted through the helper.
public class ArmDisasmDecoder {

	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Tries each single-register conversion or move pattern in turn and returns on the first
	 * match, filling opcode, key and operands into the caller's result. Every pattern is distinct
	 * under its mask, so order only matters if a new pattern overlaps an existing one. The method
	 * never returns null; a miss marks the same object as unknown.
	 */
	private AsmStatement searchInLeaf108(long pos, int opcode, AsmStatement result)
	{
		int Rn, Rd;
		//*try* FCVTAU <Xd>,<Dn> ** A64
		//opcode & 0xfffffc00 = 0x9E650000
		if ( ( opcode & 0xfffffc00 ) == 0x9E650000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTAU <Xd>,<Dn>" );

			// Rn is the 5-bit source field from bit 5, and Rd is the 5-bit destination from bit 0.
			// The register prefix depends on which pattern matched, not on these fields.
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTAU";
			// key records the mask rule that matched, so it must stay in step with the if test
			// above it when a pattern is edited.
			result.key = "opcode & 0xfffffc00 = 0x9e650000";
			// The destination is always an X register in these conversions, and the source width
			// comes from the matched pattern (D here, S or H in the others).
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
			return result;
		}
		//*try* FCVTAU <Xd>,<Sn> ** A64
		//opcode & 0xfffffc00 = 0x9E250000
		if ( ( opcode & 0xfffffc00 ) == 0x9E250000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTAU <Xd>,<Sn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTAU";
			result.key = "opcode & 0xfffffc00 = 0x9e250000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
			return result;
		}
		//*try* FCVTMU <Xd>,<Dn> ** A64
		//opcode & 0xfffffc00 = 0x9E710000
		if ( ( opcode & 0xfffffc00 ) == 0x9E710000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTMU <Xd>,<Dn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTMU";
			result.key = "opcode & 0xfffffc00 = 0x9e710000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
			return result;
		}
		//*try* FCVTMU <Xd>,<Sn> ** A64
		//opcode & 0xfffffc00 = 0x9E310000
		if ( ( opcode & 0xfffffc00 ) == 0x9E310000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTMU <Xd>,<Sn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTMU";
			result.key = "opcode & 0xfffffc00 = 0x9e310000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
			return result;
		}
		//*try* FCVTNU <Xd>,<Dn> ** A64
		//opcode & 0xfffffc00 = 0x9E610000
		if ( ( opcode & 0xfffffc00 ) == 0x9E610000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTNU <Xd>,<Dn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTNU";
			result.key = "opcode & 0xfffffc00 = 0x9e610000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
			return result;
		}
		//*try* FCVTNU <Xd>,<Sn> ** A64
		//opcode & 0xfffffc00 = 0x9E210000
		if ( ( opcode & 0xfffffc00 ) == 0x9E210000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTNU <Xd>,<Sn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTNU";
			result.key = "opcode & 0xfffffc00 = 0x9e210000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
			return result;
		}
		//*try* FCVTPU <Xd>,<Dn> ** A64
		//opcode & 0xfffffc00 = 0x9E690000
		if ( ( opcode & 0xfffffc00 ) == 0x9E690000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTPU <Xd>,<Dn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTPU";
			result.key = "opcode & 0xfffffc00 = 0x9e690000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
			return result;
		}
		//*try* FCVTPU <Xd>,<Sn> ** A64
		//opcode & 0xfffffc00 = 0x9E290000
		if ( ( opcode & 0xfffffc00 ) == 0x9E290000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTPU <Xd>,<Sn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTPU";
			result.key = "opcode & 0xfffffc00 = 0x9e290000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
			return result;
		}
		//*try* FCVTZU <Xd>,<Dn> ** A64
		//opcode & 0xfffffc00 = 0x9E790000
		if ( ( opcode & 0xfffffc00 ) == 0x9E790000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Dn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTZU";
			result.key = "opcode & 0xfffffc00 = 0x9e790000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
			return result;
		}
		//*try* FCVTZU <Xd>,<Sn> ** A64
		//opcode & 0xfffffc00 = 0x9E390000
		if ( ( opcode & 0xfffffc00 ) == 0x9E390000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Sn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTZU";
			result.key = "opcode & 0xfffffc00 = 0x9e390000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
			return result;
		}
		//*try* FMOV <Dd>,<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9E670000
		if ( ( opcode & 0xfffffc00 ) == 0x9E670000 )
		{
			if ( verbose ) System.out.println( "   trying FMOV <Dd>,<Xn>" );

			helper.getPart( opcode, 19, 2 );
			helper.getPart( opcode, 16, 3 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FMOV";
			result.key = "opcode & 0xfffffc00 = 0x9e670000";
			// FMOV runs in the opposite direction to the conversions: the destination is the
			// floating-point register and the source is X.
			result.arg1 = helper.getRegisterName( "D", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* UCVTF <Dd>,<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9E630000
		if ( ( opcode & 0xfffffc00 ) == 0x9E630000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Dd>,<Xn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "UCVTF";
			result.key = "opcode & 0xfffffc00 = 0x9e630000";
			result.arg1 = helper.getRegisterName( "D", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* UCVTF <Sd>,<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9E230000
		if ( ( opcode & 0xfffffc00 ) == 0x9E230000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Sd>,<Xn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "UCVTF";
			result.key = "opcode & 0xfffffc00 = 0x9e230000";
			result.arg1 = helper.getRegisterName( "S", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* FCVTZU <Xd>,<Dn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9E590000
		if ( ( opcode & 0xffff0000 ) == 0x9E590000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Dn>,#<fbits>" );

			// scale is the 6-bit field from bit 10. decodeFbitsFromScale turns it into the fbits
			// operand shown as the third argument.
			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			// The scaled form is emitted only when this check holds. Otherwise control falls
			// through to the remaining patterns and, at the end, to unknown.
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "FCVTZU";
				result.key = "opcode & 0xffff0000 = 0x9e590000";
				result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "D", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		//*try* FCVTZU <Xd>,<Sn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9E190000
		if ( ( opcode & 0xffff0000 ) == 0x9E190000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Sn>,#<fbits>" );

			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "FCVTZU";
				result.key = "opcode & 0xffff0000 = 0x9e190000";
				result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "S", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		//*try* UCVTF <Dd>,<Xn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9E430000
		if ( ( opcode & 0xffff0000 ) == 0x9E430000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Dd>,<Xn>,#<fbits>" );

			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "UCVTF";
				result.key = "opcode & 0xffff0000 = 0x9e430000";
				result.arg1 = helper.getRegisterName( "D", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		//*try* UCVTF <Sd>,<Xn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9E030000
		if ( ( opcode & 0xffff0000 ) == 0x9E030000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Sd>,<Xn>,#<fbits>" );

			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "UCVTF";
				result.key = "opcode & 0xffff0000 = 0x9e030000";
				result.arg1 = helper.getRegisterName( "S", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		// Reached only when no pattern matched. The result object is still returned so the caller
		// can show the raw opcode.
		if ( verbose ) helper.logUnknownOpcode( opcode );
		result.markAsUnknown( opcode );
		return result;
	}

	/**
	 * Half-precision (H) conversions and the FMOV forms that write an X value into a vector
	 * register. The structure matches searchInLeaf108: first match wins, and a miss is marked
	 * unknown.
	 */
	private AsmStatement searchInLeaf109(long pos, int opcode, AsmStatement result)
	{
		int Rn, Rd;
		//*try* FCVTAU <Xd>,<Hn> ** A64
		//opcode & 0xfffffc00 = 0x9EE50000
		if ( ( opcode & 0xfffffc00 ) == 0x9EE50000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTAU <Xd>,<Hn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTAU";
			result.key = "opcode & 0xfffffc00 = 0x9ee50000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
			return result;
		}
		//*try* FCVTMU <Xd>,<Hn> ** A64
		//opcode & 0xfffffc00 = 0x9EF10000
		if ( ( opcode & 0xfffffc00 ) == 0x9EF10000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTMU <Xd>,<Hn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTMU";
			result.key = "opcode & 0xfffffc00 = 0x9ef10000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
			return result;
		}
		//*try* FCVTNU <Xd>,<Hn> ** A64
		//opcode & 0xfffffc00 = 0x9EE10000
		if ( ( opcode & 0xfffffc00 ) == 0x9EE10000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTNU <Xd>,<Hn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTNU";
			result.key = "opcode & 0xfffffc00 = 0x9ee10000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
			return result;
		}
		//*try* FCVTPU <Xd>,<Hn> ** A64
		//opcode & 0xfffffc00 = 0x9EE90000
		if ( ( opcode & 0xfffffc00 ) == 0x9EE90000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTPU <Xd>,<Hn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTPU";
			result.key = "opcode & 0xfffffc00 = 0x9ee90000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
			return result;
		}
		//*try* FCVTZU <Xd>,<Hn> ** A64
		//opcode & 0xfffffc00 = 0x9EF90000
		if ( ( opcode & 0xfffffc00 ) == 0x9EF90000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Hn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FCVTZU";
			result.key = "opcode & 0xfffffc00 = 0x9ef90000";
			result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
			return result;
		}
		//*try* FMOV <Hd>,<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9EE70000
		if ( ( opcode & 0xfffffc00 ) == 0x9EE70000 )
		{
			if ( verbose ) System.out.println( "   trying FMOV <Hd>,<Xn>" );

			helper.getPart( opcode, 19, 2 );
			helper.getPart( opcode, 16, 3 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FMOV";
			result.key = "opcode & 0xfffffc00 = 0x9ee70000";
			result.arg1 = helper.getRegisterName( "H", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* FMOV <Vd>.D[1],<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9EAF0000
		if ( ( opcode & 0xfffffc00 ) == 0x9EAF0000 )
		{
			if ( verbose ) System.out.println( "   trying FMOV <Vd>.D[1],<Xn>" );

			helper.getPart( opcode, 19, 2 );
			helper.getPart( opcode, 16, 3 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "FMOV";
			result.key = "opcode & 0xfffffc00 = 0x9eaf0000";
			// This FMOV writes only the upper 64-bit lane of the vector register, so it is printed
			// as element D[1] rather than a plain D register.
			result.arg1 = helper.formatVectorRegister( Rd, "D[1]" );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* UCVTF <Hd>,<Xn> ** A64
		//opcode & 0xfffffc00 = 0x9EE30000
		if ( ( opcode & 0xfffffc00 ) == 0x9EE30000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Hd>,<Xn>" );

			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			result.opcode = "UCVTF";
			result.key = "opcode & 0xfffffc00 = 0x9ee30000";
			result.arg1 = helper.getRegisterName( "H", Rd, false, -1 );
			result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
			return result;
		}
		//*try* FCVTZU <Xd>,<Hn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9ED90000
		if ( ( opcode & 0xffff0000 ) == 0x9ED90000 )
		{
			if ( verbose ) System.out.println( "   trying FCVTZU <Xd>,<Hn>,#<fbits>" );

			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "FCVTZU";
				result.key = "opcode & 0xffff0000 = 0x9ed90000";
				result.arg1 = helper.getRegisterName( "X", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "H", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		//*try* UCVTF <Hd>,<Xn>,#<fbits> ** A64
		//opcode & 0xffff0000 = 0x9EC30000
		if ( ( opcode & 0xffff0000 ) == 0x9EC30000 )
		{
			if ( verbose ) System.out.println( "   trying UCVTF <Hd>,<Xn>,#<fbits>" );

			int scale = helper.getPart( opcode, 10, 6 );
			Rn = helper.getPart( opcode, 5, 5 );
			Rd = helper.getPart( opcode, 0, 5 );
			int sf = helper.getPart( opcode, 31, 1 );
			if ( sf == 1 || scale >> 5 > 0 )
			{
				result.opcode = "UCVTF";
				result.key = "opcode & 0xffff0000 = 0x9ec30000";
				result.arg1 = helper.getRegisterName( "H", Rd, false, -1 );
				result.arg2 = helper.getRegisterName( "X", Rn, false, -1 );
				result.arg3 = helper.decodeFbitsFromScale( scale );
				return result;
			}
		}
		if ( verbose ) helper.logUnknownOpcode( opcode );
		result.markAsUnknown( opcode );
		return result;
	}

	/**
	 * Decodes compare-and-branch and test-bit-and-branch forms. The branch target is worked out
	 * from pos, so pos must be the address of this instruction. A miss marks the result unknown
	 * rather than returning null.
	 */
	private AsmStatement searchInLeaf110(long pos, int opcode, AsmStatement result)
	{
		int Rt;
		//*try* CBZ <Wt>,<label> ** A64
		//opcode & 0xff000000 = 0x34000000
		if ( ( opcode & 0xff000000 ) == 0x34000000 )
		{
			if ( verbose ) System.out.println( "   trying CBZ <Wt>,<label>" );

			int imm19 = helper.getPart( opcode, 5, 19 );
			Rt = helper.getPart( opcode, 0, 5 );
			// imm19 must be sign-extended from its own 19 bits before scaling, or backward
			// branches would come out as large forward offsets. For example, 0x7FFFF is -1.
			int imm19Signed = helper.asSigned( imm19, 19 );
			result.opcode = "CBZ";
			result.key = "opcode & 0xff000000 = 0x34000000";
			result.arg1 = helper.getRegisterName( "W", Rt, false, -1 );
			// The byte offset is 4 times the word count, so the reach is about plus or minus 1
			// MiB. The largest value, 4 * 2^18, fits easily in an int.
			result.arg2 = helper.decodePcRelativeLabel( pos, 4 * imm19Signed );
			return result;
		}
		//*try* CBZ <Xt>,<label> ** A64
		//opcode & 0xff000000 = 0xB4000000
		if ( ( opcode & 0xff000000 ) == 0xB4000000 )
		{
			if ( verbose ) System.out.println( "   trying CBZ <Xt>,<label>" );

			int imm19 = helper.getPart( opcode, 5, 19 );
			Rt = helper.getPart( opcode, 0, 5 );
			int imm19Signed = helper.asSigned( imm19, 19 );
			result.opcode = "CBZ";
			result.key = "opcode & 0xff000000 = 0xb4000000";
			result.arg1 = helper.getRegisterName( "X", Rt, false, -1 );
			result.arg2 = helper.decodePcRelativeLabel( pos, 4 * imm19Signed );
			return result;
		}
		//*try* TBZ <R><t>,#<imm>,<label> ** A64
		//opcode & 0x7f000000 = 0x36000000
		if ( ( opcode & 0x7f000000 ) == 0x36000000 )
		{
			if ( verbose ) System.out.println( "   trying TBZ <R><t>,#<imm>,<label>" );

			// The tested bit number is b5:b40, from bit 31 and bits 19 to 23, in the range 0 to
			// 63. For example, b5 = 1 and b40 = 3 give bit 35 of an X register.
			int b5 = helper.getPart( opcode, 31, 1 );
			int b40 = helper.getPart( opcode, 19, 5 );
			int imm14 = helper.getPart( opcode, 5, 14 );
			Rt = helper.getPart( opcode, 0, 5 );
			// imm14 is a signed word count, so the reach is -8192 to 8191 instructions, about plus
			// or minus 32 KiB.
			int imm14Signed = helper.asSigned( imm14, 14 );
			result.opcode = "TBZ";
			result.key = "opcode & 0x7f000000 = 0x36000000";
			// b5 also picks the register width: 0 means a W register, whose bits are 0 to 31, and
			// 1 means X.
			result.arg1 = helper.getRegisterName( b5 == 0 ? "W" : "X", Rt, false, -1 );
			result.arg2 = helper.formatDecimalImm( ( b5 << 5 ) + b40 );
			// Scaling by 4 turns the word count into a byte offset, because instructions are 4
			// bytes. For example, imm14 = 0x3FFF is -1 and gives pos - 4.
			result.arg3 = helper.decodePcRelativeLabel( pos, 4 * imm14Signed );
			return result;
		}
		if ( verbose ) helper.logUnknownOpcode( opcode );
		result.markAsUnknown( opcode );
		return result;
	}


}
