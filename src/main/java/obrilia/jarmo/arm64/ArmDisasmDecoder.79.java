package obrilia.jarmo.arm64;

/**
 * Decodes 32-bit AArch64 instruction words by testing them against fixed mask/value pairs. Each
 * matching branch fills the opcode, a key naming the pattern that matched, and the operands of the
 * caller's statement.
 */
public class ArmDisasmDecoder
{
	private boolean verbose;
	private final ArmDisasmHelper helper;


	/**
	 * Floating-point and Advanced SIMD data processing - refined
	 * <br>
	 * <br>
	 * "leaf-121" node
	 *
	 *
@formatter:off
	    5E30D800: FADDP <V-sz1><d>,<Vn>.<T-sz1>
	    5EF8D800: FCMEQ <Hd>,<Hn>,#0.0
	    5EF9D800: FRECPE <Hd>,<Hn>
	    5E79D800: SCVTF <Hd>,<Hn>
	    5E281800: SHA1SU1 <Vd>.4S,<Vn>.4S
	    5EA0D800: FCMEQ <V><d>,<V><n>,#0.0
	    5EA1D800: FRECPE <V><d>,<V><n>
	    5E21D800: SCVTF <V><d>,<V><n>
	    5E209800: CMEQ <V><d>,<V><n>,#0
	    5E401C00: FMULX <Hd>,<Hn>,<Hm>
	    5E001000: SHA1P <Qd>,<Sn>,<Vm>.4S
	    5E005000: SHA256H2 <Qd>,<Qn>,<Vm>.4S
	    5E20DC00: FMULX <V><d>,<V><n>,<V><m>
	    5E209000: SQDMLAL <V-si2><d>,<V-si3><n>,<V-si3><m>
	    5E20D000: SQDMULL <V-si2><d>,<V-si3><n>,<V-si3><m>
	    5E205C00: SQRSHL <V-si4><d>,<V-si4><n>,<V-si4><m>
	    5E205400: SRSHL <V><d>,<V><n>,<V><m>
@formatter:on
	 *
	 * Fills in the statement for the first matching pattern, or marks it as
	 * unknown when none matches.
	 */
	private AsmStatement searchInLeaf121(long _pc, int opcode32Bit, AsmStatement stmt)
	{
		//
		// ======== 5E30D800 : FADDP <V-sz1><d>,<Vn>.<T-sz1> ======
		//
		int mask = 0xFFFFFC00;
		// The low ten bits (Rd and Rn) are the only free bits here. For example, 0x5E30D800 | (3
		// << 5) | 1 still matches, giving Rn = 3 and Rd = 1.
		if ((opcode32Bit & mask) == 0x5E30D800)
		{
			if (verbose)
				System.out.println("   trying FADDP <V-sz1><d>,<Vn>.<T-sz1>");

			// Bit 22 picks the operand width. Only the first alternative (H) is given for both
			// operands.
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			// The statement object is filled in place and returned. The key string must stay in
			// step with the mask and value tested above.
			stmt.opcode = "FADDP";
			stmt.key = "opcode & 0xfffffc00 = 0x5e30d800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "H", null);
			stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2H", null);

			return stmt;
		}


		//
		// ======== 5EF8D800 : FCMEQ <Hd>,<Hn>,#0.0 ======
		//
		mask = 0xFFFFFC00;
		if ((opcode32Bit & mask) == 0x5EF8D800)
		{
			if (verbose)
				System.out.println("   trying FCMEQ <Hd>,<Hn>,#0.0");

			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCMEQ";
			stmt.key = "opcode & 0xfffffc00 = 0x5ef8d800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			stmt.arg3 = "#0.0";

			return stmt;
		}


		//
		// ======== 5EF9D800 : FRECPE <Hd>,<Hn> ======
		//
		mask = 0xFFFFFC00;
		if ((opcode32Bit & mask) == 0x5EF9D800)
		{
			if (verbose)
				System.out.println("   trying FRECPE <Hd>,<Hn>");

			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FRECPE";
			stmt.key = "opcode & 0xfffffc00 = 0x5ef9d800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		}


		//
		// ======== 5E79D800 : SCVTF <Hd>,<Hn> ======
		//
		mask = 0xFFFFFC00;
		if ((opcode32Bit & mask) == 0x5E79D800)
		{
			if (verbose)
				System.out.println("   trying SCVTF <Hd>,<Hn>");

			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xfffffc00 = 0x5e79d800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);

			return stmt;
		}


		//
		// ======== 5E281800 : SHA1SU1 <Vd>.4S,<Vn>.4S ======
		//
		mask = 0xFFFFFC00;
		if ((opcode32Bit & mask) == 0x5E281800)
		{
			if (verbose)
				System.out.println("   trying SHA1SU1 <Vd>.4S,<Vn>.4S");

			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SHA1SU1";
			stmt.key = "opcode & 0xfffffc00 = 0x5e281800";
			stmt.arg1 = helper.formatVectorRegister(Rd, "4S");
			stmt.arg2 = helper.formatVectorRegister(Rn, "4S");

			return stmt;
		}


		//
		// ======== 5EA0D800 : FCMEQ <V><d>,<V><n>,#0.0 ======
		//
		mask = 0xFFBFFC00;
		// Bit 22 (sz) is cleared by 0xFFBFFC00, so both 0x5EA0D800 and 0x5EE0D800 reach this
		// branch, and sz selects S or D. Earlier exact-match patterns, such as 0x5EF8D800 for the
		// H form, are checked first. 0x5EF8D800 & 0xFFBFFC00 = 0x5EB8D800, which is not
		// 0x5EA0D800, so the H form is not taken here.
		if ((opcode32Bit & mask) == 0x5EA0D800)
		{
			if (verbose)
				System.out.println("   trying FCMEQ <V><d>,<V><n>,#0.0");

			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FCMEQ";
			stmt.key = "opcode & 0xffbffc00 = 0x5ea0d800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			stmt.arg3 = "#0.0";

			return stmt;
		}


		//
		// ======== 5EA1D800 : FRECPE <V><d>,<V><n> ======
		//
		mask = 0xFFBFFC00;
		if ((opcode32Bit & mask) == 0x5EA1D800)
		{
			if (verbose)
				System.out.println("   trying FRECPE <V><d>,<V><n>");

			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FRECPE";
			stmt.key = "opcode & 0xffbffc00 = 0x5ea1d800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");

			return stmt;
		}


		//
		// ======== 5E21D800 : SCVTF <V><d>,<V><n> ======
		//
		mask = 0xFFBFFC00;
		if ((opcode32Bit & mask) == 0x5E21D800)
		{
			if (verbose)
				System.out.println("   trying SCVTF <V><d>,<V><n>");

			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xffbffc00 = 0x5e21d800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");

			return stmt;
		}


		//
		// ======== 5E209800 : CMEQ <V><d>,<V><n>,#0 ======
		//
		mask = 0xFF3FFC00;
		// 0xFF3FFC00 leaves the two size bits, 23 and 22, free. Only the D name is given, so the
		// other sizes rely on whatever the helper does with a null name.
		if ((opcode32Bit & mask) == 0x5E209800)
		{
			if (verbose)
				System.out.println("   trying CMEQ <V><d>,<V><n>,#0");

			// size is two bits wide (0..3) and indexes the four name alternatives passed below, in
			// B, H, S, D order.
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "CMEQ";
			stmt.key = "opcode & 0xff3ffc00 = 0x5e209800";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
			stmt.arg3 = "#0";

			return stmt;
		}


		//
		// ======== 5E401C00 : FMULX <Hd>,<Hn>,<Hm> ======
		//
		mask = 0xFFE0FC00;
		// 0xFFE0FC00 frees bits 20..16 for Rm and keeps bit 21 clear. This keeps these
		// three-register H and SHA forms apart from the later patterns, which all require bit 21
		// set.
		if ((opcode32Bit & mask) == 0x5E401C00)
		{
			if (verbose)
				System.out.println("   trying FMULX <Hd>,<Hn>,<Hm>");

			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FMULX";
			stmt.key = "opcode & 0xffe0fc00 = 0x5e401c00";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);

			return stmt;
		}


		//
		// ======== 5E001000 : SHA1P <Qd>,<Sn>,<Vm>.4S ======
		//
		mask = 0xFFE0FC00;
		if ((opcode32Bit & mask) == 0x5E001000)
		{
			if (verbose)
				System.out.println("   trying SHA1P <Qd>,<Sn>,<Vm>.4S");

			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SHA1P";
			stmt.key = "opcode & 0xffe0fc00 = 0x5e001000";
			stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
			stmt.arg3 = helper.formatVectorRegister(Rm, "4S");

			return stmt;
		}


		//
		// ======== 5E005000 : SHA256H2 <Qd>,<Qn>,<Vm>.4S ======
		//
		mask = 0xFFE0FC00;
		if ((opcode32Bit & mask) == 0x5E005000)
		{
			if (verbose)
				System.out.println("   trying SHA256H2 <Qd>,<Qn>,<Vm>.4S");

			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SHA256H2";
			stmt.key = "opcode & 0xffe0fc00 = 0x5e005000";
			stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("Q", Rn, false, -1);
			stmt.arg3 = helper.formatVectorRegister(Rm, "4S");

			return stmt;
		}


		//
		// ======== 5E20DC00 : FMULX <V><d>,<V><n>,<V><m> ======
		//
		mask = 0xFFA0FC00;
		// 0xFFA0FC00 frees both sz (bit 22) and Rm (bits 20..16). For example, 0x5E20DC00 | (1 <<
		// 22) | (2 << 16) decodes with sz = 1 and Rm = 2, giving D registers.
		if ((opcode32Bit & mask) == 0x5E20DC00)
		{
			if (verbose)
				System.out.println("   trying FMULX <V><d>,<V><n>,<V><m>");

			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "FMULX";
			stmt.key = "opcode & 0xffa0fc00 = 0x5e20dc00";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			stmt.arg3 = helper.decodeFpuRegister_sz(Rm, sz, "S", "D");

			return stmt;
		}


		//
		// ======== 5E209000 : SQDMLAL <V-si2><d>,<V-si3><n>,<V-si3><m> ======
		//
		mask = 0xFF20FC00;
		// 0xFF20FC00 frees size (bits 23..22) and Rm while requiring bit 21. The four remaining
		// patterns differ only in bits 15..10, so each one needs its exact value to tell it apart.
		if ((opcode32Bit & mask) == 0x5E209000)
		{
			if (verbose)
				System.out.println("   trying SQDMLAL <V-si2><d>,<V-si3><n>,<V-si3><m>");

			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SQDMLAL";
			stmt.key = "opcode & 0xff20fc00 = 0x5e209000";
			// This is a widening form. The destination name is one step larger than the source
			// names for the same size: with size 1, the destination is S while Rn and Rm are H.
			// Sizes 0 and 3 get null names.
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "S", "D", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, "H", "S", null);

			return stmt;
		}


		//
		// ======== 5E20D000 : SQDMULL <V-si2><d>,<V-si3><n>,<V-si3><m> ======
		//
		mask = 0xFF20FC00;
		if ((opcode32Bit & mask) == 0x5E20D000)
		{
			if (verbose)
				System.out.println("   trying SQDMULL <V-si2><d>,<V-si3><n>,<V-si3><m>");

			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SQDMULL";
			stmt.key = "opcode & 0xff20fc00 = 0x5e20d000";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "S", "D", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, "H", "S", null);

			return stmt;
		}


		//
		// ======== 5E205C00 : SQRSHL <V-si4><d>,<V-si4><n>,<V-si4><m> ======
		//
		mask = 0xFF20FC00;
		if ((opcode32Bit & mask) == 0x5E205C00)
		{
			if (verbose)
				System.out.println("   trying SQRSHL <V-si4><d>,<V-si4><n>,<V-si4><m>");

			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SQRSHL";
			stmt.key = "opcode & 0xff20fc00 = 0x5e205c00";
			// All four sizes name a register here, so every value of the size field yields an
			// operand name.
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
			stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");

			return stmt;
		}


		//
		// ======== 5E205400 : SRSHL <V><d>,<V><n>,<V><m> ======
		//
		mask = 0xFF20FC00;
		if ((opcode32Bit & mask) == 0x5E205400)
		{
			if (verbose)
				System.out.println("   trying SRSHL <V><d>,<V><n>,<V><m>");

			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);

			stmt.opcode = "SRSHL";
			stmt.key = "opcode & 0xff20fc00 = 0x5e205400";
			// As with CMEQ, only size 3 has a name (D). The other sizes pass null to the helper.
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
			stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");

			return stmt;
		}

		// This is reached only when none of the patterns matched. The order of the checks above
		// decides which pattern wins if two could match the same word, so a mask widened later
		// must be re-checked against every earlier entry.
		if (verbose)
			helper.logUnknownOpcode(opcode32Bit);

		// The same statement object is still returned, now marked unknown, so the caller never
		// receives null from this method.
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

}
