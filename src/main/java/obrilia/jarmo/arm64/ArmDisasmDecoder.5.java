package obrilia.jarmo.arm64;

/**
 * Decodes a 32-bit AArch64 instruction word into an AsmStatement by testing it against fixed
 * mask/value pairs, in order.
 */
public class ArmDisasmDecoder {
	
	private boolean verbose;
	
	private final ArmDisasmHelper helper;
	
	/**
	 * Fills and returns the given stmt. The first pattern that matches wins, so the order of the
	 * checks matters. If no pattern matches, stmt is marked unknown and returned, never null.
	 */
	private AsmStatement searchInLeaf3(long pc, int opcode32Bit, AsmStatement stmt) {
		// ST1 to ST4 (multiple structures), post-indexed either by an immediate that follows
		// from Q and the register count, or by the offset register Xm.
		// 
		// opcode           Rt structure (ST1)
		// 0111               { Vt.<T> }
		// 1010               { Vt.<T>, Vt2.<T> }
		// 0110               { Vt.<T>, Vt2.<T>, Vt3.<T> }
		// 0010               { Vt.<T>, Vt2.<T>, Vt3.<T>, Vt4.<T> }
		
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_0111_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbffff000 = 0xc9f7000";
			int numRegs = 1;
			// The flag is true for every ST1 branch and false for ST2 to ST4. It is the only
			// argument, apart from numRegs, that tells the structure kinds apart.
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// The post-index amount comes from Q and numRegs alone. No immediate field is read
			// from the word.
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_1010_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbffff000 = 0xc9fa000";
			int numRegs = 2;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_0110_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbffff000 = 0xc9f6000";
			int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_0010_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbffff000 = 0xc9f2000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_1000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST2"; stmt.key = "opcode & 0xbffff000 = 0xc9f8000";
			int numRegs = 2;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_0100_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST3"; stmt.key = "opcode & 0xbffff000 = 0xc9f4000";
			int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1111_1111_1111_0000_0000_0000) == 0b0000_1100_1001_1111_0000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<imm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST4"; stmt.key = "opcode & 0xbffff000 = 0xc9f0000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatPostIndexMemAccess("X", Rn, helper.decodeLd1Offset(Q, numRegs));
			return stmt;
		}
		// These register-offset patterns leave Rm (bits 16-20) free, so Rm = 31 also matches here.
		// That case is decoded as the immediate form only because those checks come first. Moving
		// these branches above them would change the output for Rm = 31.
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_0111_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbfe0f000 = 0xc807000";
			int numRegs = 1;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			// Here the offset is printed as a separate register operand, so the memory operand
			// gets a zero offset.
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			// The -1 here and in the other register-name calls is passed through unchanged to
			// getRegisterName.
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_1010_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbfe0f000 = 0xc80a000";
			int numRegs = 2;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_0110_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbfe0f000 = 0xc806000";
			int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_0010_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST1 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			helper.getPart(opcode32Bit, 12, 4);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST1"; stmt.key = "opcode & 0xbfe0f000 = 0xc802000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, true);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_1000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST2 { <Vt>.<T>,<Vt2>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST2"; stmt.key = "opcode & 0xbfe0f000 = 0xc808000";
			int numRegs = 2;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_0100_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST3 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST3"; stmt.key = "opcode & 0xbfe0f000 = 0xc804000";
			int numRegs = 3;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		if ((opcode32Bit & 0b1011_1111_1110_0000_1111_0000_0000_0000) == 0b0000_1100_1000_0000_0000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying ST4 { <Vt>.<T>,<Vt2>.<T>,<Vt3>.<T>,<Vt4>.<T> },[<Xn|SP>],<Xm>");
			int Q = helper.getPart(opcode32Bit, 30, 1);
			int Rm = helper.getPart(opcode32Bit, 16,5);
			int size = helper.getPart(opcode32Bit, 10, 2);
			int Rn = helper.getPart(opcode32Bit, 5,5);
			int Rt = helper.getPart(opcode32Bit, 0,5);
			
			stmt.opcode = "ST4"; stmt.key = "opcode & 0xbfe0f000 = 0xc800000";
			int numRegs = 4;
			stmt.arg1 = helper.decodeLd1(Q, size, Rt, numRegs, false);
			stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
			stmt.arg3 = helper.getRegisterName("X", Rm, false, -1);
			
			return stmt;
		}
		// The mask 0xffc00000 covers bits 30-31, so opc is fixed per branch: 01 here for D
		// registers, 10 for Q and 00 for S.
		if ((opcode32Bit & 0b1111_1111_1100_0000_0000_0000_0000_0000) == 0b0110_1100_1000_0000_0000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying STP <Dt1>,<Dt2>,[<Xn|SP>],#<imm2>");
			int opc = helper.getPart(opcode32Bit, 30, 2);
			int imm7 = helper.getPart(opcode32Bit, 15, 7);
			int Rt2 = helper.getPart(opcode32Bit, 10, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			// imm7 is a 7-bit two's-complement field, so the signed value ranges from -64 to 63.
			int imm7Signed = helper.asSigned(imm7, 7);
			// scaled by a factor of 4 when the data size is 32 bits, of 8 when 
			// the data size is 64 bits, and a factor of 16 when the data size is 128 bits
			stmt.opcode = "STP"; stmt.key = "opcode & 0xffc00000 = 0x6c800000";
			stmt.arg1 = helper.getRegisterName("D", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("D", Rt2, false, -1);
			// The shift scales the offset by 4 << opc, which is 8 for D. For example, imm7 = 0x7E
			// is -2 signed, and -2 << 3 = -16. The shift keeps the sign because Java's << on a
			// negative int stays in two's complement.
			stmt.arg3 = helper.formatPostIndexMemAccess("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		}
		if ((opcode32Bit & 0b1111_1111_1100_0000_0000_0000_0000_0000) == 0b1010_1100_1000_0000_0000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying STP <Qt1>,<Qt2>,[<Xn|SP>],#<imm2>");
			int opc = helper.getPart(opcode32Bit, 30, 2);
			int imm7 = helper.getPart(opcode32Bit, 15, 7);
			int Rt2 = helper.getPart(opcode32Bit, 10, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int imm7Signed = helper.asSigned(imm7, 7);
			// scaled by a factor of 4 when the data size is 32 bits, of 8 when 
			// the data size is 64 bits, and a factor of 16 when the data size is 128 bits
			stmt.opcode = "STP"; stmt.key = "opcode & 0xffc00000 = 0xac800000";
			stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("Q", Rt2, false, -1);
			// With opc = 10 the shift is 4, so the offset is a multiple of 16 in the range -1024
			// to 1008.
			stmt.arg3 = helper.formatPostIndexMemAccess("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		}
		if ((opcode32Bit & 0b1111_1111_1100_0000_0000_0000_0000_0000) == 0b0010_1100_1000_0000_0000_0000_0000_0000){
			if (this.verbose) System.out.println("   trying STP <St1>,<St2>,[<Xn|SP>],#<imm2>");
			int opc = helper.getPart(opcode32Bit, 30, 2);
			int imm7 = helper.getPart(opcode32Bit, 15, 7);
			int Rt2 = helper.getPart(opcode32Bit, 10, 5);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int imm7Signed = helper.asSigned(imm7, 7);
			// scaled by a factor of 4 when the data size is 32 bits, of 8 when 
			// the data size is 64 bits, and a factor of 16 when the data size is 128 bits
			stmt.opcode = "STP"; stmt.key = "opcode & 0xffc00000 = 0x2c800000";
			stmt.arg1 = helper.getRegisterName("S", Rt, false, -1);
			stmt.arg2 = helper.getRegisterName("S", Rt2, false, -1);
			// With opc = 00 the shift is 2, so the offset is a multiple of 4 in the range -256 to
			// 252.
			stmt.arg3 = helper.formatPostIndexMemAccess("X", Rn, imm7Signed << (2 + opc));
			return stmt;
		}
		
		// The log only runs in verbose mode, but marking the statement unknown happens either way.
		if (this.verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}
}
