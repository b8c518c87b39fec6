package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	
	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Decodes the three-register single-precision arithmetic group and FCSEL. Each case tests a
	 * mask and value on the raw 32-bit opcode, fills stmt and returns it; the first match wins.
	 * The pc argument is not read.
	 */
	private AsmStatement searchInLeaf90(long pc, int opcode, AsmStatement stmt)
	{
		// case 0x1e202800:
		if ((opcode & 0xffe0fc00) == 0x1e202800)
		{
			if (verbose)
				System.out.println("   trying FADD <Sd>,<Sn>,<Sm>");
			
			// Register numbers are 5-bit fields, range 0..31. Example: 0x1e222820 gives Rm 2, Rn
			// 1, Rd 0, that is FADD S0,S1,S2.
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FADD";
			// key records the mask test that matched, so output can be traced back to its case.
			stmt.key= "opcode & 0xffe0fc00 = 0x1e202800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e201800:
		if ((opcode & 0xffe0fc00) == 0x1e201800)
		{
			if (verbose)
				System.out.println("   trying FDIV <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FDIV";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e201800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e204800:
		if ((opcode & 0xffe0fc00) == 0x1e204800)
		{
			if (verbose)
				System.out.println("   trying FMAX <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FMAX";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e204800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e206800:
		if ((opcode & 0xffe0fc00) == 0x1e206800)
		{
			if (verbose)
				System.out.println("   trying FMAXNM <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FMAXNM";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e206800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e205800:
		if ((opcode & 0xffe0fc00) == 0x1e205800)
		{
			if (verbose)
				System.out.println("   trying FMIN <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FMIN";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e205800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e207800:
		if ((opcode & 0xffe0fc00) == 0x1e207800)
		{
			if (verbose)
				System.out.println("   trying FMINNM <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FMINNM";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e207800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e200800:
		if ((opcode & 0xffe0fc00) == 0x1e200800)
		{
			if (verbose)
				System.out.println("   trying FMUL <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FMUL";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e200800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e208800:
		if ((opcode & 0xffe0fc00) == 0x1e208800)
		{
			if (verbose)
				System.out.println("   trying FNMUL <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FNMUL";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e208800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e203800:
		if ((opcode & 0xffe0fc00) == 0x1e203800)
		{
			if (verbose)
				System.out.println("   trying FSUB <Sd>,<Sn>,<Sm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FSUB";
			stmt.key= "opcode & 0xffe0fc00 = 0x1e203800";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);

			return stmt;
		}
		// case 0x1e200c00:
		if ((opcode & 0xffe00c00) == 0x1e200c00)
		{
			if (verbose)
				System.out.println("   trying FCSEL <Sd>,<Sn>,<Sm>,<cond>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			// cond is the 4-bit field at bits 12..15 and becomes the fourth operand through
			// decodeBranchCondition.
			int cond= helper.getPart(opcode, 12, 4);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			stmt.opcode= "FCSEL";
			stmt.key= "opcode & 0xffe00c00 = 0x1e200c00";
			stmt.arg1= helper.getRegisterName("S", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3= helper.getRegisterName("S", Rm, false, -1);
			stmt.arg4= helper.decodeBranchCondition(cond);

			return stmt;
		}
		
		
		// no pattern matched: mark the statement as unknown
		if (verbose)
			helper.logUnknownOpcode(opcode);
		// Reached only when no case returned. stmt is still returned so the caller always gets a
		// statement, never null.
		stmt.markAsUnknown(opcode);
		
		return stmt;
	}
	
	/**
	 * Decodes fixed-point conversions between the D and W registers. The mask 0xffff0000 leaves
	 * the scale field and the registers free.
	 */
	private AsmStatement searchInLeaf91(long pc, int opcode, AsmStatement stmt)
	{
		// case 0x1e580000:
		if ((opcode & 0xffff0000) == 0x1e580000)
		{
			if (verbose)
				System.out.println("   trying FCVTZS <Wd>,<Dn>,#<fbits>");
			
			// scale is the 6-bit field at bits 10..15; decodeFbitsFromScale turns it into the
			// #fbits operand. Example: opcode 0x1e58f820 gives scale 62, Rn 1, Rd 0.
			int scale= helper.getPart(opcode, 10, 6);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			int sf= helper.getPart(opcode, 31, 1);
			
			// Bit 31 is read into sf, which for these encodings is always 0 because the mask
			// compares the top 16 bits with a value whose bit 31 is clear, so only the scale test
			// decides. scale >> 5 is bit 15 of the opcode; when it is 0 no statement is filled in
			// and decoding falls through to the later cases and finally to the unknown marker.
			if ( (sf == 1) || (scale >> 5 > 0))
			{
				stmt.opcode= "FCVTZS";
				stmt.key= "opcode & 0xffff0000 = 0x1e580000";
				stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
				stmt.arg3= helper.decodeFbitsFromScale(scale);
	
				return stmt;
			}
		}
		// case 0x1e590000:
		if ((opcode & 0xffff0000) == 0x1e590000)
		{
			if (verbose)
				System.out.println("   trying FCVTZU <Wd>,<Dn>,#<fbits>");
			
			int scale= helper.getPart(opcode, 10, 6);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			int sf= helper.getPart(opcode, 31, 1);
			
			// Same guard as FCVTZS: a failed check does not return, so the opcode is still tried
			// against the remaining patterns before being marked unknown.
			if ( (sf == 1) || (scale >> 5 > 0))
			{
				stmt.opcode= "FCVTZU";
				stmt.key= "opcode & 0xffff0000 = 0x1e590000";
				stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
				stmt.arg3= helper.decodeFbitsFromScale(scale);
	
				return stmt;
			}
		}
		// case 0x1e420000:
		if ((opcode & 0xffff0000) == 0x1e420000)
		{
			if (verbose)
				System.out.println("   trying SCVTF <Dd>,<Wn>,#<fbits>");
			
			int scale= helper.getPart(opcode, 10, 6);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			int sf= helper.getPart(opcode, 31, 1);

			// Same scale guard; here the register widths are reversed, destination D and source W,
			// because SCVTF converts an integer to floating point.
			if ( (sf == 1) || (scale >> 5 > 0))
			{
				stmt.opcode= "SCVTF";
				stmt.key= "opcode & 0xffff0000 = 0x1e420000";
				stmt.arg1= helper.getRegisterName("D", Rd, false, -1);
				stmt.arg2= helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3= helper.decodeFbitsFromScale(scale);
	
				return stmt;
			}
		}
		// case 0x1e430000:
		if ((opcode & 0xffff0000) == 0x1e430000)
		{
			if (verbose)
				System.out.println("   trying UCVTF <Dd>,<Wn>,#<fbits>");
			
			int scale= helper.getPart(opcode, 10, 6);
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			int sf= helper.getPart(opcode, 31, 1);
			
			if ( (sf == 1) || (scale >> 5 > 0))
			{
				stmt.opcode= "UCVTF";
				stmt.key= "opcode & 0xffff0000 = 0x1e430000";
				stmt.arg1= helper.getRegisterName("D", Rd, false, -1);
				stmt.arg2= helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3= helper.decodeFbitsFromScale(scale);
	
				return stmt;
			}
		}
		
		
		// no pattern matched: mark the statement as unknown
		if (verbose)
			helper.logUnknownOpcode(opcode);
		stmt.markAsUnknown(opcode);
		
		return stmt;
	}
	
	/**
	 * Decodes double-precision compares and integer conversions without scale. The pc argument is
	 * not read.
	 */
	private AsmStatement searchInLeaf92(long pc, int opcode, AsmStatement stmt)
	{

		// case 0x1e602008:
		if ((opcode & 0xffe0fc1f) == 0x1e602008)
		{
			if (verbose)
				System.out.println("   trying FCMP <Dn>,#0.0");
			
			// Value is discarded; for the compare-with-zero form the Rm field takes no part in the
			// output, and the mask leaves bits 16..20 unchecked, so any value there still matches.
			helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			// Bits 3..4 are read but unused; the mask already fixes them, which is what separates
			// FCMP from FCMPE and the zero form from the register form.
			helper.getPart(opcode, 3, 2);
			
			stmt.opcode= "FCMP";
			stmt.key= "opcode & 0xffe0fc1f = 0x1e602008";
			stmt.arg1= helper.getRegisterName("D", Rn, false, -1);
			// Immediate operand is fixed text because the zero form encodes no second register.
			stmt.arg2= "#0.0";
			
			return stmt;
		}
		// case 0x1e602000:
		if ((opcode & 0xffe0fc1f) == 0x1e602000)
		{
			if (verbose)
				System.out.println("   trying FCMP <Dn>,<Dm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			helper.getPart(opcode, 3, 2);
			
			stmt.opcode= "FCMP";
			stmt.key= "opcode & 0xffe0fc1f = 0x1e602000";
			stmt.arg1= helper.getRegisterName("D", Rn, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rm, false, -1);
			
			return stmt;
		}
		// case 0x1e602018:
		if ((opcode & 0xffe0fc1f) == 0x1e602018)
		{
			if (verbose)
				System.out.println("   trying FCMPE <Dn>,#0.0");
			
			helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			helper.getPart(opcode, 3, 2);
			
			// write output to stmt and return;
			stmt.opcode= "FCMPE";
			stmt.key= "opcode & 0xffe0fc1f = 0x1e602018";
			stmt.arg1= helper.getRegisterName("D", Rn, false, -1);
			stmt.arg2= "#0.0";
			
			return stmt;
		}
		// case 0x1e602010:
		if ((opcode & 0xffe0fc1f) == 0x1e602010)
		{
			if (verbose)
				System.out.println("   trying FCMPE <Dn>,<Dm>");
			
			int Rm= helper.getPart(opcode, 16, 5);
			int Rn= helper.getPart(opcode, 5, 5);
			helper.getPart(opcode, 3, 2);
			
			// write output to stmt and return;
			stmt.opcode= "FCMPE";
			stmt.key= "opcode & 0xffe0fc1f = 0x1e602010";
			stmt.arg1= helper.getRegisterName("D", Rn, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rm, false, -1);
			
			return stmt;
		}
		// case 0x1e640000:
		if ((opcode & 0xfffffc00) == 0x1e640000)
		{
			// Mask 0xfffffc00 fixes every bit except Rn and Rd, so bits 16..23 alone pick the
			// conversion; an opcode value here must therefore match exactly in those bits.
			if (verbose)
				System.out.println("   trying FCVTAS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTAS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e640000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			
			return stmt;
		}
		// case 0x1e650000:
		if ((opcode & 0xfffffc00) == 0x1e650000)
		{
			if (verbose)
				System.out.println("   trying FCVTAU <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTAU";
			stmt.key= "opcode & 0xfffffc00 = 0x1e650000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			
			return stmt;
		}
		// case 0x1e700000:
		if ((opcode & 0xfffffc00) == 0x1e700000)
		{
			if (verbose)
				System.out.println("   trying FCVTMS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			// write output to stmt and return;
			stmt.opcode= "FCVTMS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e700000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			
			return stmt;
		}
		// case 0x1e710000:
		if ((opcode & 0xfffffc00) == 0x1e710000)
		{
			if (verbose)
				System.out.println("   trying FCVTMU <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			// write output to stmt and return;
			stmt.opcode= "FCVTMU";
			stmt.key= "opcode & 0xfffffc00 = 0x1e710000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			

			return stmt;
		}
		// case 0x1e600000:
		if ((opcode & 0xfffffc00) == 0x1e600000)
		{
			if (verbose)
				System.out.println("   trying FCVTNS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTNS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e600000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		}
		// case 0x1e610000:
		if ((opcode & 0xfffffc00) == 0x1e610000)
		{
			if (verbose)
				System.out.println("   trying FCVTNU <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTNU";
			stmt.key= "opcode & 0xfffffc00 = 0x1e610000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		}
		// case 0x1e680000:
		if ((opcode & 0xfffffc00) == 0x1e680000)
		{
			if (verbose)
				System.out.println("   trying FCVTPS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTPS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e680000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			

			return stmt;
		}
		// case 0x1e690000:
		if ((opcode & 0xfffffc00) == 0x1e690000)
		{
			if (verbose)
				System.out.println("   trying FCVTPU <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTPU";
			stmt.key= "opcode & 0xfffffc00 = 0x1e690000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);
			

			return stmt;
		}
		// case 0x1e780000:
		if ((opcode & 0xfffffc00) == 0x1e780000)
		{
			if (verbose)
				System.out.println("   trying FCVTZS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTZS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e780000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		}
		// case 0x1e790000:
		if ((opcode & 0xfffffc00) == 0x1e790000)
		{
			if (verbose)
				System.out.println("   trying FCVTZU <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FCVTZU";
			stmt.key= "opcode & 0xfffffc00 = 0x1e790000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		}
		// case 0x1e7e0000:
		if ((opcode & 0xfffffc00) == 0x1e7e0000)
		{
			if (verbose)
				System.out.println("   trying FJCVTZS <Wd>,<Dn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "FJCVTZS";
			stmt.key= "opcode & 0xfffffc00 = 0x1e7e0000";
			stmt.arg1= helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("D", Rn, false, -1);

			return stmt;
		}
		// case 0x1e620000:
		if ((opcode & 0xfffffc00) == 0x1e620000)
		{
			if (verbose)
				System.out.println("   trying SCVTF <Dd>,<Wn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);

			// write output to stmt and return;
			stmt.opcode= "SCVTF";
			stmt.key= "opcode & 0xfffffc00 = 0x1e620000";
			stmt.arg1= helper.getRegisterName("D", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("W", Rn, false, -1);
			

			return stmt;
		}
		// case 0x1e630000:
		if ((opcode & 0xfffffc00) == 0x1e630000)
		{
			if (verbose)
				System.out.println("   trying UCVTF <Dd>,<Wn>");
			
			int Rn= helper.getPart(opcode, 5, 5);
			int Rd= helper.getPart(opcode, 0, 5);
			
			// write output to stmt and return;
			stmt.opcode= "UCVTF";
			stmt.key= "opcode & 0xfffffc00 = 0x1e630000";
			stmt.arg1= helper.getRegisterName("D", Rd, false, -1);
			stmt.arg2= helper.getRegisterName("W", Rn, false, -1);
			

			return stmt;
		}
		
		
		// no pattern matched: mark the statement as unknown
		if (verbose)
			helper.logUnknownOpcode(opcode);
		stmt.markAsUnknown(opcode);
		
		return stmt;
	}

}
