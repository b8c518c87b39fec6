package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {
	
	private boolean verbose;
	
	private final ArmDisasmHelper helper;
	
	
	/**
	 * Tries each mask/value pair in order and returns on the first match, filling in the caller's
	 * stmt; if none match, stmt is marked unknown and still returned. The half-precision patterns
	 * come before the sz-based ones so that an encoding matching a narrower mask is named by the
	 * earlier, more specific entry.
	 */
	private AsmStatement searchInLeaf127(long pc, int opcode32Bit, AsmStatement stmt) {
		// Mask 0xfffffc00 leaves only Rn (bits 5-9) and Rd (bits 0-4) free, so this pattern names
		// exactly 1024 encodings.
		if ((opcode32Bit & 0xfffffc00) == 0x7e79b800) {
			if (verbose) {
				System.out.println("   trying FCVTMU <Hd>,<Hn>");
			}
			// getPart(value, start, length) reads length bits from bit start; for example
			// 0x7e79b800 | (3 << 5) | 1 yields Rn = 3 and Rd = 1.
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTMU";
			stmt.key = "opcode & 0xfffffc00 = 0x7e79b800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xfffffc00) == 0x7e79a800) {
			if (verbose) {
				System.out.println("   trying FCVTNU <Hd>,<Hn>");
			}
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTNU";
			stmt.key = "opcode & 0xfffffc00 = 0x7e79a800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xfffffc00) == 0x7ef9a800) {
			if (verbose) {
				System.out.println("   trying FCVTPU <Hd>,<Hn>");
			}
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTPU";
			stmt.key = "opcode & 0xfffffc00 = 0x7ef9a800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & 0xfffffc00) == 0x7ef9b800) {
			if (verbose) {
				System.out.println("   trying FCVTZU <Hd>,<Hn>");
			}
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTZU";
			stmt.key = "opcode & 0xfffffc00 = 0x7ef9b800";
			stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
			stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
			return stmt;
		}
		// Mask 0xffbffc00 also frees bit 22, the sz bit, which selects between the two names
		// passed to decodeFpuRegister_sz.
		if ((opcode32Bit & 0xffbffc00) == 0x7e21b800) {
			if (verbose) {
				System.out.println("   trying FCVTMU <V><d>,<V><n>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTMU";
			stmt.key = "opcode & 0xffbffc00 = 0x7e21b800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			return stmt;
		}
		if ((opcode32Bit & 0xffbffc00) == 0x7e21a800) {
			if (verbose) {
				System.out.println("   trying FCVTNU <V><d>,<V><n>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTNU";
			stmt.key = "opcode & 0xffbffc00 = 0x7e21a800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			return stmt;
		}
		if ((opcode32Bit & 0xffbffc00) == 0x7ea1a800) {
			if (verbose) {
				System.out.println("   trying FCVTPU <V><d>,<V><n>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTPU";
			stmt.key = "opcode & 0xffbffc00 = 0x7ea1a800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			return stmt;
		}
		// FCVTXN passes null for the sz = 0 name, and its source register is always one step wider
		// than its destination.
		if ((opcode32Bit & 0xffbffc00) == 0x7e216800) {
			if (verbose) {
				System.out.println("   trying FCVTXN <V-sz3><d>,<V-sz4><n>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTXN";
			stmt.key = "opcode & 0xffbffc00 = 0x7e216800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, null, "S");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, null, "D");
			return stmt;
		}
		if ((opcode32Bit & 0xffbffc00) == 0x7ea1b800) {
			if (verbose) {
				System.out.println("   trying FCVTZU <V><d>,<V><n>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FCVTZU";
			stmt.key = "opcode & 0xffbffc00 = 0x7ea1b800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");
			return stmt;
		}
		// FMAXP and FMINP take a vector source; sz picks between 2S and 2D, and the destination is
		// a scalar of the matching element width.
		if ((opcode32Bit & 0xffbffc00) == 0x7e30f800) {
			if (verbose) {
				System.out.println("   trying FMAXP <V-sz2><d>,<Vn>.<T-sz2>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMAXP";
			stmt.key = "opcode & 0xffbffc00 = 0x7e30f800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2S", "2D");
			return stmt;
		}
		if ((opcode32Bit & 0xffbffc00) == 0x7eb0f800) {
			if (verbose) {
				System.out.println("   trying FMINP <V-sz2><d>,<Vn>.<T-sz2>");
			}
			int sz = helper.getPart(opcode32Bit, 22, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "FMINP";
			stmt.key = "opcode & 0xffbffc00 = 0x7eb0f800";
			stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");
			stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2S", "2D");
			return stmt;
		}
		// Mask 0xff3ffc00 frees bits 22-23, a two-bit size field read as a single value 0-3.
		if ((opcode32Bit & 0xff3ffc00) == 0x7e20b800) {
			if (verbose) {
				System.out.println("   trying NEG <V><d>,<V><n>");
			}
			// Only the size = 3 entry ("D") is given; the other sizes get null, so how those
			// encodings are printed depends on decodeFpuRegister_size.
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "NEG";
			stmt.key = "opcode & 0xff3ffc00 = 0x7e20b800";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");
			return stmt;
		}
		if ((opcode32Bit & 0xff3ffc00) == 0x7e207800) {
			if (verbose) {
				System.out.println("   trying SQNEG <V-si4><d>,<V-si4><n>");
			}
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "SQNEG";
			stmt.key = "opcode & 0xff3ffc00 = 0x7e207800";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
			return stmt;
		}
		// The source name list is shifted one step wider than the destination list (H/S/D against
		// B/H/S), and size = 3 has no name on either side.
		if ((opcode32Bit & 0xff3ffc00) == 0x7e212800) {
			if (verbose) {
				System.out.println("   trying SQXTUN <V-si1><d>,<V-si5><n>");
			}
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "SQXTUN";
			stmt.key = "opcode & 0xff3ffc00 = 0x7e212800";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "H", "S", "D", null);
			return stmt;
		}
		if ((opcode32Bit & 0xff3ffc00) == 0x7e203800) {
			if (verbose) {
				System.out.println("   trying USQADD <V-si4><d>,<V-si4><n>");
			}
			int size = helper.getPart(opcode32Bit, 22, 2);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rd = helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode = "USQADD";
			stmt.key = "opcode & 0xff3ffc00 = 0x7e203800";
			stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");
			stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");
			return stmt;
		}
		// Reached only when none of the patterns above match.
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown( opcode32Bit );
		return stmt;
	}


}
