package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Tries a fixed list of mask/value patterns on the 32-bit word and fills the first one that
	 * matches into stmt, which is returned. Bit 10 splits the list: every shift-immediate pattern
	 * (mask ...fc00) needs bit 10 set, and every by-element pattern (mask ...f400) needs it clear.
	 * So the two groups can never match the same word. If nothing matches, stmt is marked unknown
	 * rather than left half-filled.
	 */
	private AsmStatement searchInLeaf124(long pc, int opcode32Bit, AsmStatement stmt) {
		// leaf 124

		if ((opcode32Bit & 0xff80fc00)==0x5f00fc00) {
			if (verbose) System.out.println("   trying FCVTZS <V><d>,<V><n>,#<fbits2>");
			// immh is bits 19-22 and immb is bits 16-18. Both are passed on raw, and the helper
			// derives the element size and the shift or fbits from them.
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FCVTZS";
			// key repeats the mask and value from the test above as text. Keep the two in step
			// when either is changed.
			stmt.key = "opcode & 0xff80fc00 = 0x5f00fc00";
			// The four names are tried in order for the B, H, S and D positions. A null means that
			// size is not valid for this form.
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
			stmt.arg3 = helper.decodeFbits2(immh, immb);
			return stmt;
		}

		// Mask 0xffc0f400 also fixes bits 22-23 to zero, which marks the half-precision by-element
		// variant. The sz variants further down need bit 23 set, so they never collide with this
		// one.
		if ((opcode32Bit & 0xffc0f400)==0x5f001000) {
			if (verbose) System.out.println("   trying FMLA <Hd>,<Hn>,<Vm>.H[<index>]");
			// L (bit 21), M (bit 20) and H (bit 11) are the index/register bits that the helper
			// combines. Rm keeps only bits 16-19, because M is passed separately.
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMLA";
			stmt.key = "opcode & 0xffc0f400 = 0x5f001000";
			// Half-precision scalar forms always name H registers, whatever the size fields hold.
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
			return stmt;
		}

		if ((opcode32Bit & 0xffc0f400)==0x5f005000) {
			if (verbose) System.out.println("   trying FMLS <Hd>,<Hn>,<Vm>.H[<index>]");
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMLS";
			stmt.key = "opcode & 0xffc0f400 = 0x5f005000";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
			return stmt;
		}

		if ((opcode32Bit & 0xffc0f400)==0x5f009000) {
			if (verbose) System.out.println("   trying FMUL <Hd>,<Hn>,<Vm>.H[<index>]");
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMUL";
			stmt.key = "opcode & 0xffc0f400 = 0x5f009000";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			stmt.arg3 = helper.decodeVectorRegWithIndex3(Rm, H, L, M);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f00e400) {
			if (verbose) System.out.println("   trying SCVTF <V><d>,<V><n>,#<fbits2>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SCVTF";
			stmt.key = "opcode & 0xff80fc00 = 0x5f00e400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
			stmt.arg3 = helper.decodeFbits2(immh, immb);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f005400) {
			if (verbose) System.out.println("   trying SHL <V><d>,<V><n>,#<shift-hb2>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SHL";
			stmt.key = "opcode & 0xff80fc00 = 0x5f005400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
			// The last four flags line up with the four register-name slots above. Only the D size
			// is enabled here, as in the register decode.
			stmt.arg3 = helper.decodeShift_immMinusConst(immh, immb, false, false, false, true);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f009c00) {
			// Narrowing form: the destination names run one size below the source names. For
			// example, a source in the S slot pairs with a destination in the H slot. That is why
			// the two calls use shifted name lists and no D for the destination.
			if (verbose) System.out.println("   trying SQRSHRN <V-ih2><d>,<V-ih1><n>,#<shift>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SQRSHRN";
			stmt.key = "opcode & 0xff80fc00 = 0x5f009c00";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
			// constMinusImm means the shift is taken as a constant minus the immh:immb value. SHL
			// and SQSHL use immMinusConst instead, so swapping the two would give the wrong shift
			// amount.
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f007400) {
			if (verbose) System.out.println("   trying SQSHL <V-ih3><d>,<V-ih3><n>,#<shift-hb3>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SQSHL";
			stmt.key = "opcode & 0xff80fc00 = 0x5f007400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "B", "H", "S", "D");
			stmt.arg3 = helper.decodeShift_immMinusConst(immh, immb, true, true, true, true);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f009400) {
			if (verbose) System.out.println("   trying SQSHRN <V-ih2><d>,<V-ih1><n>,#<shift>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SQSHRN";
			stmt.key = "opcode & 0xff80fc00 = 0x5f009400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, "B", "H", "S", null);
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, "H", "S", "D", null);
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, true, true, true, false);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f002400) {
			if (verbose) System.out.println("   trying SRSHR <V><d>,<V><n>,#<shift-hb4>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SRSHR";
			stmt.key = "opcode & 0xff80fc00 = 0x5f002400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f003400) {
			if (verbose) System.out.println("   trying SRSRA <V><d>,<V><n>,#<shift-hb4>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SRSRA";
			stmt.key = "opcode & 0xff80fc00 = 0x5f003400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, "H", "S", "D");
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f000400) {
			if (verbose) System.out.println("   trying SSHR <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SSHR";
			stmt.key = "opcode & 0xff80fc00 = 0x5f000400";
			// SSHR and SSRA only allow the D slot here. Any other immh size yields no register
			// name from the helper.
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
			return stmt;
		}

		if ((opcode32Bit & 0xff80fc00)==0x5f001400) {
			if (verbose) System.out.println("   trying SSRA <V-ih4><d>,<V-ih4><n>,#<shift-hb4>");
			var immh = helper.getPart(opcode32Bit, 16+3,4);
			var immb = helper.getPart(opcode32Bit, 16+0,3);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "SSRA";
			stmt.key = "opcode & 0xff80fc00 = 0x5f001400";
			stmt.arg1 = helper.decodeFpuRegister_leadingZeros(immh, Rd, null, null, null, "D");
			stmt.arg2 = helper.decodeFpuRegister_leadingZeros(immh, Rn, null, null, null, "D");
			stmt.arg3 = helper.decodeShift_constMinusImm(immh, immb, false, false, false, true);
			return stmt;
		}

		// sz is bit 22 and picks S or D. Bit 23 is fixed to one by the mask, which separates these
		// from the half-precision patterns above.
		if ((opcode32Bit & 0xff80f400)==0x5f801000) {
			if (verbose) System.out.println("   trying FMLA <V><d>,<V><n>,<Vm>.<Ts>[<index-sz1>]");
			var sz = helper.getPart(opcode32Bit, 16+6,1);
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMLA";
			stmt.key = "opcode & 0xff80f400 = 0x5f801000";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			// The index for these forms depends on sz as well as H, L and M, so sz is passed to
			// the index decoder.
			stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm,sz, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff80f400)==0x5f805000) {
			if (verbose) System.out.println("   trying FMLS <V><d>,<V><n>,<Vm>.<Ts>[<index-sz1>]");
			var sz = helper.getPart(opcode32Bit, 16+6,1);
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMLS";
			stmt.key = "opcode & 0xff80f400 = 0x5f805000";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm,sz, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff80f400)==0x5f809000) {
			if (verbose) System.out.println("   trying FMUL <V><d>,<V><n>,<Vm>.<Ts>[<index-sz1>]");
			var sz = helper.getPart(opcode32Bit, 16+6,1);
			var L = helper.getPart(opcode32Bit, 16+5,1);
			var M = helper.getPart(opcode32Bit, 16+4,1);
			var Rm = helper.getPart(opcode32Bit, 16+0,4);

			var H = helper.getPart(opcode32Bit, 5+6,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0+0,5);

			stmt.opcode = "FMUL";
			stmt.key = "opcode & 0xff80f400 = 0x5f809000";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			stmt.arg3 = helper.decodeVectorRegWithIndex_szHml1(Rm,sz, H,L,M);
			return stmt;
		}

		// Mask 0xff00f400 leaves size (bits 22-23) free. Sizes without a register name in the
		// lists below get their result from the helper's null handling.
		if ((opcode32Bit & 0xff00f400)==0x5f003000) {
			if (verbose) System.out.println("   trying SQDMLAL <V-si2><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
			var size = helper.getPart(opcode32Bit, 16+6+0,2);
			var L = helper.getPart(opcode32Bit, 16+5+0,1);
			var M = helper.getPart(opcode32Bit, 16+4+0,1);
			var Rm = helper.getPart(opcode32Bit, 16+0+0,4);

			var H = helper.getPart(opcode32Bit, 5+6+0,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0,5);

			stmt.opcode = "SQDMLAL";
			stmt.key = "opcode & 0xff00f400 = 0x5f003000";
			// Widening form: the destination names (S, D) sit one size above the source names (H,
			// S) for the same size value.
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "S", "D", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm,size, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff00f400)==0x5f007000) {
			if (verbose) System.out.println("   trying SQDMLSL <V-si2><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
			var size = helper.getPart(opcode32Bit, 16+6+0,2);
			var L = helper.getPart(opcode32Bit, 16+5+0,1);
			var M = helper.getPart(opcode32Bit, 16+4+0,1);
			var Rm = helper.getPart(opcode32Bit, 16+0+0,4);

			var H = helper.getPart(opcode32Bit, 5+6+0,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0,5);

			stmt.opcode = "SQDMLSL";
			stmt.key = "opcode & 0xff00f400 = 0x5f007000";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "S", "D", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm,size, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff00f400)==0x5f00c000) {
			if (verbose) System.out.println("   trying SQDMULH <V-si3><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
			var size = helper.getPart(opcode32Bit, 16+6+0,2);
			var L = helper.getPart(opcode32Bit, 16+5+0,1);
			var M = helper.getPart(opcode32Bit, 16+4+0,1);
			var Rm = helper.getPart(opcode32Bit, 16+0+0,4);

			var H = helper.getPart(opcode32Bit, 5+6+0,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0,5);

			stmt.opcode = "SQDMULH";
			stmt.key = "opcode & 0xff00f400 = 0x5f00c000";
			// SQDMULH and SQRDMULH are not widening, so the destination and source both use the H
			// and S names.
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "H", "S", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm,size, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff00f400)==0x5f00b000) {
			if (verbose) System.out.println("   trying SQDMULL <V-si2><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
			var size = helper.getPart(opcode32Bit, 16+6+0,2);
			var L = helper.getPart(opcode32Bit, 16+5+0,1);
			var M = helper.getPart(opcode32Bit, 16+4+0,1);
			var Rm = helper.getPart(opcode32Bit, 16+0+0,4);

			var H = helper.getPart(opcode32Bit, 5+6+0,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0,5);

			stmt.opcode = "SQDMULL";
			stmt.key = "opcode & 0xff00f400 = 0x5f00b000";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "S", "D", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm,size, H,L,M);
			return stmt;
		}

		if ((opcode32Bit & 0xff00f400)==0x5f00d000) {
			if (verbose) System.out.println("   trying SQRDMULH <V-si3><d>,<V-si3><n>,<Vm>.<Ts>[<index-si2>]");
			var size = helper.getPart(opcode32Bit, 16+6+0,2);
			var L = helper.getPart(opcode32Bit, 16+5+0,1);
			var M = helper.getPart(opcode32Bit, 16+4+0,1);
			var Rm = helper.getPart(opcode32Bit, 16+0+0,4);

			var H = helper.getPart(opcode32Bit, 5+6+0,1);
			var Rn = helper.getPart(opcode32Bit, 5+0,5);
			var Rd = helper.getPart(opcode32Bit, 0,5);

			stmt.opcode = "SQRDMULH";
			stmt.key = "opcode & 0xff00f400 = 0x5f00d000";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, "H", "S", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, "H", "S", null);
			stmt.arg3 = helper.decodeVectorRegWithIndex6(Rm,size, H,L,M);
			return stmt;
		}

		// unknown

		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		// Reached only when no pattern above matched. stmt is still returned, so callers must
		// check its unknown state rather than expect null.
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}
}
