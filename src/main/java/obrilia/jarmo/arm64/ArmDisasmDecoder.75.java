package obrilia.jarmo.arm64;

// Two decoder methods that match 32-bit ARM64 opcodes for load and store forms (byte, SIMD and
// scalar registers, plus compare/test-and-branch), fill in an AsmStatement, and fall back to
// reporting an unknown opcode.
public class ArmDisasmDecoder {

	private boolean verbose;
	private final ArmDisasmHelper helper;

	
	/**
	 *  Decodes LDR/STR of B, Q and S registers with register offset or pre-index addressing.
	 */
	private AsmStatement searchInLeaf112(long pc, int opcode32Bit, AsmStatement stmt) {
		
		// Branch order matters: the masks overlap, so the register-offset LSL forms (mask with
		// bits 13..15 fixed) are tested before the broader extended-register forms that share the
		// same bits under mask 0xffe00c00.
		if ((opcode32Bit & 0xffe0ec00) == 0x3c606800) {
			if (verbose) System.out.println("   trying LDR <Bt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			// The LSL amount is size + 4*t, where t is the upper bit of opc, and is only applied
			// when S is 1; for the B form size and t are both 0, so the amount stays 0 either way.
			String address = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S == 1 ? size + (4 * t) : 0, S);
			
			stmt.opcode = "LDR";
			// The key records which mask and value matched, so a decoded statement can be traced
			// back to its pattern; keep it in step with the condition above when editing.
			stmt.key = "opcode & 0xffe0ec00 = 0x3c606800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe0ec00) == 0x3c206800) {
			if (verbose) System.out.println("   trying STR <Bt>,[<Xn|SP>,<Xm>{,LSL <amount>}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			String address = helper.formatMemAccessWithTwoRegistersLsl("X", Rn, Rm, S == 1 ? size + (4 * t) : 0, S);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe0ec00 = 0x3c206800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3c400c00) {
			if (verbose) System.out.println("   trying LDR <Bt>,[<Xn|SP>,#<simm>]!");
			
			// The opc field is read but not used here; the register width is fixed by the matched
			// pattern rather than derived from opc.
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			// imm9 is sign-extended, so the pre-index offset ranges from -256 to 255; e.g. raw
			// 0x1ff becomes -1.
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0x3c400c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3c600800) {
			// Reached only when the option field is not the plain LSL encoding caught by the first
			// branch, so option selects a W or X index with an extend.
			if (verbose) System.out.println("   trying LDR <Bt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			// The last argument is true only for the B forms, which write the extend with an
			// amount even when it is zero; the Q and S forms pass false because their syntax makes
			// the extend optional.
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, true);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0x3c600800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3cc00c00) {
			if (verbose) System.out.println("   trying LDR <Qt>,[<Xn|SP>,#<simm>]!");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0x3cc00c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3ce00800) {
			if (verbose) System.out.println("   trying LDR <Qt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			// With size 0 and t 1 the Q form yields an amount of 4 when S is 1, matching the
			// 16-byte access; S forms yield 2 via size 2 and t 0.
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, false);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0x3ce00800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0xbc400c00) {
			if (verbose) System.out.println("   trying LDR <St>,[<Xn|SP>,#<simm>]!");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0xbc400c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0xbc600800) {
			if (verbose) System.out.println("   trying LDR <St>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, false);
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffe00c00 = 0xbc600800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3c000c00) {
			if (verbose) System.out.println("   trying STR <Bt>,[<Xn|SP>,#<simm>]!");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0x3c000c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3c200800) {
			if (verbose) System.out.println("   trying STR <Bt>,[<Xn|SP>,(<Wm>|<Xm>),<extend> {<amount>}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, true);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0x3c200800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3c800c00) {
			if (verbose) System.out.println("   trying STR <Qt>,[<Xn|SP>,#<simm>]!");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0x3c800c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0x3ca00800) {
			if (verbose) System.out.println("   trying STR <Qt>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, false);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0x3ca00800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0xbc000c00) {
			if (verbose) System.out.println("   trying STR <St>,[<Xn|SP>,#<simm>]!");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm9 = helper.getPart(opcode32Bit, 12, 9);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm9 = helper.asSigned(imm9, 9);
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatPreIndexMemAccess("X", Rn, imm9);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0xbc000c00";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffe00c00) == 0xbc200800) {
			if (verbose) System.out.println("   trying STR <St>,[<Xn|SP>,(<Wm>|<Xm>){,<extend> {<amount>}}]");
			
			int opc = helper.getPart(opcode32Bit, 22, 2);
			int Rm = helper.getPart(opcode32Bit, 16, 5);
			int option = helper.getPart(opcode32Bit, 13, 3);
			int S = helper.getPart(opcode32Bit, 12, 1);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int t = opc / 2;
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatMemAccessWithTwoRegisters("X", Rn, Rm, option, S == 1 ? size + (4 * t) : 0, false, S, false);
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffe00c00 = 0xbc200800";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else {
			// default instruction (fallback)
			if (verbose) helper.logUnknownOpcode(opcode32Bit);
			stmt.markAsUnknown(opcode32Bit);
		}
		return stmt;
	}


	/**
	 *  Decodes LDR/STR of B, Q and S registers with unsigned offset, plus CBNZ and TBNZ.
	 */
	private AsmStatement searchInLeaf113(long pc, int opcode32Bit, AsmStatement stmt) {
		
		// These masks fix bits 22..31, so opc and size are fully determined by each pattern; only
		// imm12, Rn and Rt vary.
		if ((opcode32Bit & 0xffc00000) == 0x3d400000) {
			if (verbose) System.out.println("   trying LDR <Bt>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			// The shift is 4*opc1 + size because + binds tighter than <<, so imm12 is scaled by
			// the access size: e.g. Q form (size 0, opc1 1) shifts by 4, so imm12 = 3 gives offset
			// 48; S form (size 2, opc1 0) shifts by 2, so imm12 = 3 gives 12; B form shifts by 0.
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffc00000 = 0x3d400000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffc00000) == 0x3dc00000) {
			if (verbose) System.out.println("   trying LDR <Qt>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffc00000 = 0x3dc00000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffc00000) == 0xbd400000) {
			if (verbose) System.out.println("   trying LDR <St>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "LDR";
			stmt.key = "opcode & 0xffc00000 = 0xbd400000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffc00000) == 0x3d000000) {
			if (verbose) System.out.println("   trying STR <Bt>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("B", Rt, false, -1);
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffc00000 = 0x3d000000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffc00000) == 0x3d800000) {
			if (verbose) System.out.println("   trying STR <Qt>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("Q", Rt, false, -1);
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffc00000 = 0x3d800000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xffc00000) == 0xbd000000) {
			if (verbose) System.out.println("   trying STR <St>,[<Xn|SP>{,#<pimm>}]");
			
			helper.getPart(opcode32Bit, 22, 2);
			int imm12 = helper.getPart(opcode32Bit, 10, 12);
			int Rn = helper.getPart(opcode32Bit, 5, 5);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			int size = helper.getPart(opcode32Bit, 30, 2);
			int opc1 = helper.getPart(opcode32Bit, 23, 1);
			
			// prepare data
			String register = helper.getRegisterName("S", Rt, false, -1);
			String address = helper.formatMemAccessWithOffset("X", Rn, (imm12 << (4 * opc1) + size));
			
			stmt.opcode = "STR";
			stmt.key = "opcode & 0xffc00000 = 0xbd000000";
			stmt.arg1 = register;
			stmt.arg2 = address;
		} else
		if ((opcode32Bit & 0xff000000) == 0x35000000) {
			if (verbose) System.out.println("   trying CBNZ <Wt>,<label>");
			
			int imm19 = helper.getPart(opcode32Bit, 5, 19);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm19 = helper.asSigned(imm19, 19);
			
			// prepare data
			String register = helper.getRegisterName("W", Rt, false, -1);
			// imm19 counts 4-byte instructions and is signed, so the target lies within about ±1
			// MiB of pc; e.g. imm19 = -2 gives pc - 8.
			String label = helper.decodePcRelativeLabel(pc, 4 * imm19);
			
			stmt.opcode = "CBNZ";
			stmt.key = "opcode & 0xff000000 = 0x35000000";
			stmt.arg1 = register;
			stmt.arg2 = label;
		} else
		if ((opcode32Bit & 0xff000000) == 0xb5000000) {
			if (verbose) System.out.println("   trying CBNZ <Xt>,<label>");
			
			int imm19 = helper.getPart(opcode32Bit, 5, 19);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm19 = helper.asSigned(imm19, 19);
			
			// prepare data
			String register = helper.getRegisterName("X", Rt, false, -1);
			String label = helper.decodePcRelativeLabel(pc, 4 * imm19);
			
			stmt.opcode = "CBNZ";
			stmt.key = "opcode & 0xff000000 = 0xb5000000";
			stmt.arg1 = register;
			stmt.arg2 = label;
		} else
		if ((opcode32Bit & 0x7f000000) == 0x37000000) {
			if (verbose) System.out.println("   trying TBNZ <R><t>,#<imm>,<label>");
			
			int b5 = helper.getPart(opcode32Bit, 31, 1);
			int b40 = helper.getPart(opcode32Bit, 19, 5);
			int imm14 = helper.getPart(opcode32Bit, 5, 14);
			int Rt = helper.getPart(opcode32Bit, 0, 5);
			
			imm14 = helper.asSigned(imm14, 14);
			
			// prepare data
			String register = helper.getRegisterName(b5 == 0 ? "W" : "X", Rt, false, -1);
			// The tested bit number is b5:b40, giving 0..63; e.g. b5 = 1, b40 = 3 yields bit 35,
			// and b5 also picks X over W for the register name.
			String imm = helper.formatDecimalImm((b5 << 5) + b40);
			// imm14 is signed and scaled by 4, so the reach is about ±32 KiB from pc.
			String label = helper.decodePcRelativeLabel(pc, 4 * imm14);
			
			stmt.opcode = "TBNZ";
			stmt.key = "opcode & 0x7f000000 = 0x37000000";
			stmt.arg1 = register;
			stmt.arg2 = imm;
			stmt.arg3 = label;
		} else {
			// default instruction (fallback)
			if (verbose) helper.logUnknownOpcode(opcode32Bit);
			stmt.markAsUnknown(opcode32Bit);
		}
		return stmt;
	}

}
