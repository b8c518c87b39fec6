package obrilia.jarmo.arm64;

/**
 * ARM64 disassembler decoder. The leaf search routines below try a single
 * 32-bit opcode against a fixed set of encodings (conditional selects, bit
 * manipulation, wide moves and pointer authentication) and fill in an
 * AsmStatement when one matches.
 */
public class ArmDisasmDecoder {
	private boolean verbose;
	private final ArmDisasmHelper helper;

	/**
	 * Tries one W-register opcode against this leaf's encodings in order and fills in stmt on the
	 * first match; otherwise marks stmt unknown. The order matters: an alias such as CSETM, CINV
	 * or MOV must be tried before the general form that shares its bit pattern.
	 */
	private AsmStatement searchInLeaf79(long pc, int opcode32Bit, AsmStatement stmt) {
		// The mask clears only the cond field (bits 12-15) and Rd (bits 0-4), so every other bit,
		// including Rm and Rn, must equal the pattern.
		if ((opcode32Bit & (~0x0000F01F))==0x5A9F03E0) {
			if (verbose) System.out.println("   trying CSETM <Wd>,<cond2>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// The alias is rejected when cond is 14 or 15: (cond>>1)&7 equals 7 only for those two
			// values. Such opcodes go on to the later checks.
			if ((Rm!=31)||(Rn!=31)||(((cond>>1)&0x7)==0x7)) {
			} else {
				stmt.opcode="CSETM";
				stmt.key="opcode & 0xffff0fe0 = 0x5a9f03e0";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				// The alias prints the inverse condition. XOR with 1 flips the low bit, so cond 0
				// is shown as 1, and cond 10 as 11.
				stmt.arg2=helper.decodeBranchCondition(cond^1);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x000003FF))==0x5AC01400) {
			if (verbose) System.out.println("   trying CLS <Wd>,<Wn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="CLS";
			stmt.key="opcode & 0xfffffc00 = 0x5ac01400";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0x5AC01000) {
			if (verbose) System.out.println("   trying CLZ <Wd>,<Wn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="CLZ";
			stmt.key="opcode & 0xfffffc00 = 0x5ac01000";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0x5AC00000) {
			if (verbose) System.out.println("   trying RBIT <Wd>,<Wn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="RBIT";
			stmt.key="opcode & 0xfffffc00 = 0x5ac00000";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0x5AC00400) {
			if (verbose) System.out.println("   trying REV16 <Wd>,<Wn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="REV16";
			stmt.key="opcode & 0xfffffc00 = 0x5ac00400";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
			return stmt;
		}
		// This shares its fixed bits with the RBIT and REV16 patterns above, so those two must
		// stay earlier to keep their names.
		if ((opcode32Bit & (~0x00000BFF))==0x5AC00000) {
			if (verbose) System.out.println("   trying REV <Wd>,<Wn>");
			helper.getPart(opcode32Bit, 10, 2);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="REV";
			stmt.key="opcode & 0xfffff400 = 0x5ac00000";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
			return stmt;
		}
		// The mask clears Rm (16-20), cond (12-15), Rn and Rd. Bits 10-11 select between the
		// CINV/CSINV group (00) and the CNEG/CSNEG group (01).
		if ((opcode32Bit & (~0x001FF3FF))==0x5A800000) {
			if (verbose) System.out.println("   trying CINV <Wd>,<Wn>,<cond2>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// CINV is printed only when both sources are the same register other than 31 and cond
			// is not 14 or 15. Any other opcode with this pattern falls through to CSINV below.
			if ((Rn==Rm)&&(Rm!=31)&&(Rn!=31)&&(((cond>>1)&0x7)!=0x7)) {
				stmt.opcode="CINV";
				stmt.key="opcode & 0xffe00c00 = 0x5a800000";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
				// The alias shows the inverted condition, as for CSETM.
				stmt.arg3=helper.decodeBranchCondition(cond^1);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x001FF3FF))==0x5A800400) {
			if (verbose) System.out.println("   trying CNEG <Wd>,<Wn>,<cond2>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// CNEG needs equal sources and a cond whose top three bits are not all set (cond&0xE
			// is 0xE only for 14 and 15).
			if (((cond&0xE)!=0xE)&&(Rn==Rm)) {
				stmt.opcode="CNEG";
				stmt.key="opcode & 0xffe00c00 = 0x5a800400";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3=helper.decodeBranchCondition(cond^1);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x001FF3FF))==0x5A800000) {
			if (verbose) System.out.println("   trying CSINV <Wd>,<Wn>,<Wm>,<cond>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// This repeats the CINV and CSETM alias tests so that CSINV only claims encodings
			// neither alias took. For CSINV the condition is printed as encoded, without the XOR.
			if ((Rn==Rm)&&(Rm!=31)&&(Rn!=31)&&(((cond>>1)&0x7)!=0x7)) {
			} else {
				if ((Rm==31)&&(Rn==31)&&(((cond>>1)&0x7)!=0x7)) {
				} else {
					stmt.opcode="CSINV";
					stmt.key="opcode & 0xffe00c00 = 0x5a800000";
					stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
					stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
					stmt.arg3=helper.getRegisterName("W", Rm, false, -1);
					stmt.arg4=helper.decodeBranchCondition(cond);
					return stmt;
				}
			}
		}
		if ((opcode32Bit & (~0x001FF3FF))==0x5A800400) {
			if (verbose) System.out.println("   trying CSNEG <Wd>,<Wn>,<Wm>,<cond>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// This is the exact complement of the CNEG test above, so every opcode with this
			// pattern decodes as one of the two.
			if (((cond&0xE)==0xE)||(Rn!=Rm)) {
				stmt.opcode="CSNEG";
				stmt.key="opcode & 0xffe00c00 = 0x5a800400";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2=helper.getRegisterName("W", Rn, false, -1);
				stmt.arg3=helper.getRegisterName("W", Rm, false, -1);
				stmt.arg4=helper.decodeBranchCondition(cond);
				return stmt;
			}
		}
		// The W-form wide move with bits 29-30 at 10 (MOVZ class). hw selects a 16-bit shift of 0,
		// 16, 32 or 48.
		if ((opcode32Bit & (~0x007FFFFF))==0x52800000) {
			if (verbose) System.out.println("   trying MOV <Wd>,#<imm-nor-hw>");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// The MOV alias covers every case except a zero imm16 with a nonzero hw. For example,
			// imm16=0x12 with hw=1 stands for 0x120000. The excluded case (imm16=0, hw>0) is left
			// for the MOVZ check below.
			if ((imm16!=0)||(hw==0)) {
				stmt.opcode="MOV";
				stmt.key="opcode & 0xff800000 = 0x52800000";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2=helper.decodeShiftedImm16("W", imm16, hw, false);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x007FFFFF))==0x72800000) {
			if (verbose) System.out.println("   trying MOVK <Wd>,#<imm>{,LSL #<shift>}");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// Bit 31 is fixed at 0 by the mask here, so the width passed is always 32. In the X
			// leaf it is fixed at 1, giving 64.
			int s=helper.getPart(opcode32Bit, 31, 1);
			stmt.opcode="MOVK";
			stmt.key="opcode & 0xff800000 = 0x72800000";
			stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
			stmt.arg2=helper.decodeMovShiftedImm16(imm16, hw, (s==0)?32:64);
			return stmt;
		}
		// This must stay after the MOV check: it only matches the leftover imm16=0, hw!=0
		// encodings that MOV rejected.
		if ((opcode32Bit & (~0x007FFFFF))==0x52800000) {
			if (verbose) System.out.println("   trying MOVZ <Wd>,#<imm>{,LSL #<shift>}");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			int s=helper.getPart(opcode32Bit, 31, 1);
			if (imm16==0 && hw!=0) {
				stmt.opcode="MOVZ";
				stmt.key="opcode & 0xff800000 = 0x52800000";
				stmt.arg1=helper.getRegisterName("W", Rd, false, -1);
				stmt.arg2=helper.decodeMovShiftedImm16(imm16, hw, (s==0)?32:64);
				return stmt;
			}
		}
		// This is reached when no encoding matched. stmt is still returned, marked unknown, rather
		// than null.
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	/**
	 * This is the X-register wide-move leaf. As in the W leaf, MOV is tried before MOVZ on the
	 * same pattern, and MOVK has its own pattern with bit 29 set.
	 */
	private AsmStatement searchInLeaf80(long pc, int opcode32Bit, AsmStatement stmt) {
		if ((opcode32Bit & (~0x007FFFFF))==0xD2800000) {
			if (verbose) System.out.println("   trying MOV <Xd>,#<imm-nor-hw>");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// The empty branch and the inner test together accept the same encodings as the W-form
			// MOV: any with imm16 nonzero or hw zero.
			if ((imm16==0)&&(hw!=0)) {
			} else {
				if ((imm16!=0)||(hw==0)) {
					stmt.opcode="MOV";
					stmt.key="opcode & 0xff800000 = 0xd2800000";
					stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
					stmt.arg2=helper.decodeShiftedImm16("X", imm16, hw, false);
					return stmt;
				}
			}
		}
		if ((opcode32Bit & (~0x007FFFFF))==0xF2800000) {
			if (verbose) System.out.println("   trying MOVK <Xd>,#<imm>{,LSL #<shift>}");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			int s=helper.getPart(opcode32Bit, 31, 1);
			stmt.opcode="MOVK";
			stmt.key="opcode & 0xff800000 = 0xf2800000";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.decodeMovShiftedImm16(imm16, hw, (s==0)?32:64);
			return stmt;
		}
		if ((opcode32Bit & (~0x007FFFFF))==0xD2800000) {
			if (verbose) System.out.println("   trying MOVZ <Xd>,#<imm>{,LSL #<shift>}");
			int hw=helper.getPart(opcode32Bit, 21, 2);
			int imm16=helper.getPart(opcode32Bit, 5, 16);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			int s=helper.getPart(opcode32Bit, 31, 1);
			// This only catches imm16 zero with hw nonzero, which the MOV check above left
			// undecoded.
			if (imm16==0 && hw!=0) {
				stmt.opcode="MOVZ";
				stmt.key="opcode & 0xff800000 = 0xd2800000";
				stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2=helper.decodeMovShiftedImm16(imm16, hw, (s==0)?32:64);
				return stmt;
			}
		}
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}

	/**
	 * This leaf covers X-register pointer authentication, bit manipulation and conditional select.
	 * The fixed-operand forms (Rn=31) come first, so they win over the forms with an Xn|SP operand
	 * that share the upper bits.
	 */
	private AsmStatement searchInLeaf81(long pc, int opcode32Bit, AsmStatement stmt) {
		// The mask frees only Rd. The Rn field is fixed at 31 by the pattern, so no source operand
		// is printed.
		if ((opcode32Bit & (~0x0000001F))==0xDAC13BE0) {
			if (verbose) System.out.println("   trying AUTDZA <Xd>");
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="AUTDZA";
			stmt.key="opcode & 0xffffffe0 = 0xdac13be0";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x0000001F))==0xDAC133E0) {
			if (verbose) System.out.println("   trying AUTIZA <Xd>");
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="AUTIZA";
			stmt.key="opcode & 0xffffffe0 = 0xdac133e0";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x0000001F))==0xDAC12BE0) {
			if (verbose) System.out.println("   trying PACDZA <Xd>");
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="PACDZA";
			stmt.key="opcode & 0xffffffe0 = 0xdac12be0";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x0000001F))==0xDAC123E0) {
			if (verbose) System.out.println("   trying PACIZA <Xd>");
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="PACIZA";
			stmt.key="opcode & 0xffffffe0 = 0xdac123e0";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x0000001F))==0xDAC143E0) {
			if (verbose) System.out.println("   trying XPACI <Xd>");
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="XPACI";
			stmt.key="opcode & 0xffffffe0 = 0xdac143e0";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x0000F01F))==0xDA9F03E0) {
			if (verbose) System.out.println("   trying CSETM <Xd>,<cond2>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// The acceptance rule is the same as for the W-form CSETM: Rm and Rn both 31, and cond
			// not 14 or 15.
			if ((Rm!=31)||(Rn!=31)||(((cond>>1)&0x7)==0x7)) {
			} else {
				stmt.opcode="CSETM";
				stmt.key="opcode & 0xffff0fe0 = 0xda9f03e0";
				stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2=helper.decodeBranchCondition(cond^1);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC11800) {
			if (verbose) System.out.println("   trying AUTDA <Xd>,<Xn|SP>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="AUTDA";
			stmt.key="opcode & 0xfffffc00 = 0xdac11800";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			// Passing true lets register 31 print as the stack pointer here, matching the <Xn|SP>
			// operand. The CLZ, RBIT and REV32 forms pass false.
			stmt.arg2=helper.getRegisterName("X", Rn, true, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC11000) {
			if (verbose) System.out.println("   trying AUTIA <Xd>,<Xn|SP>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="AUTIA";
			stmt.key="opcode & 0xfffffc00 = 0xdac11000";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, true, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC01000) {
			if (verbose) System.out.println("   trying CLZ <Xd>,<Xn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="CLZ";
			stmt.key="opcode & 0xfffffc00 = 0xdac01000";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC10800) {
			if (verbose) System.out.println("   trying PACDA <Xd>,<Xn|SP>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="PACDA";
			stmt.key="opcode & 0xfffffc00 = 0xdac10800";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, true, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC10000) {
			if (verbose) System.out.println("   trying PACIA <Xd>,<Xn|SP>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="PACIA";
			stmt.key="opcode & 0xfffffc00 = 0xdac10000";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, true, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC00000) {
			if (verbose) System.out.println("   trying RBIT <Xd>,<Xn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="RBIT";
			stmt.key="opcode & 0xfffffc00 = 0xdac00000";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x000003FF))==0xDAC00800) {
			if (verbose) System.out.println("   trying REV32 <Xd>,<Xn>");
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			stmt.opcode="REV32";
			stmt.key="opcode & 0xfffffc00 = 0xdac00800";
			stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
			stmt.arg2=helper.getRegisterName("X", Rn, false, -1);
			return stmt;
		}
		if ((opcode32Bit & (~0x001FF3FF))==0xDA800000) {
			if (verbose) System.out.println("   trying CINV <Xd>,<Xn>,<cond2>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// CINV must be tested before CSINV, since both use the same pattern.
			if ((Rn==Rm)&&(Rm!=31)&&(Rn!=31)&&(((cond>>1)&0x7)!=0x7)) {
				stmt.opcode="CINV";
				stmt.key="opcode & 0xffe00c00 = 0xda800000";
				stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
				stmt.arg2=helper.getRegisterName("X", Rn, false, -1);
				stmt.arg3=helper.decodeBranchCondition(cond^1);
				return stmt;
			}
		}
		if ((opcode32Bit & (~0x001FF3FF))==0xDA800000) {
			if (verbose) System.out.println("   trying CSINV <Xd>,<Xn>,<Xm>,<cond>");
			int Rm=helper.getPart(opcode32Bit, 16, 5);
			int cond=helper.getPart(opcode32Bit, 12, 4);
			int Rn=helper.getPart(opcode32Bit, 5, 5);
			int Rd=helper.getPart(opcode32Bit, 0, 5);
			// CSINV takes whatever the CINV and CSETM alias tests above left. This leaf has no
			// CNEG/CSNEG checks, so encodings in that group fall through to unknown here.
			if ((Rn==Rm)&&(Rm!=31)&&(Rn!=31)&&(((cond>>1)&0x7)!=0x7)) {
			} else {
				if ((Rm==31)&&(Rn==31)&&(((cond>>1)&0x7)!=0x7)) {
				} else {
					stmt.opcode="CSINV";
					stmt.key="opcode & 0xffe00c00 = 0xda800000";
					stmt.arg1=helper.getRegisterName("X", Rd, false, -1);
					stmt.arg2=helper.getRegisterName("X", Rn, false, -1);
					stmt.arg3=helper.getRegisterName("X", Rm, false, -1);
					stmt.arg4=helper.decodeBranchCondition(cond);
					return stmt;
				}
			}
		}
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		stmt.markAsUnknown(opcode32Bit);
		return stmt;
	}
}
