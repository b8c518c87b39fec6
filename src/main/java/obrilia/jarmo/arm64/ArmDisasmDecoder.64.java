package obrilia.jarmo.arm64;

/**
 * ArmDisasmDecoder controlls disassemblation of single ARM64 instruction. Take start address and ordered 32-bit instruction.
 *
 */
public class ArmDisasmDecoder {
	private final ArmDisasmHelper helper;
	private boolean verbose;
	
	/**
	 * Tries the patterns of one decoding leaf in a fixed order and returns the first match.
	 * Several patterns share a mask, so the order and the guards inside each branch choose between
	 * aliases. If nothing matches, the statement is marked unknown rather than returned null.
	 */
	private AsmStatement searchInLeaf78(long pc, int opcode32Bit, AsmStatement child) {

		// Only Rd (bits 0-4) and cond (bits 12-15) are left free. The decimal constant is the
		// value the key string writes in hex.
		if (((opcode32Bit & ~0xf01f) == -1700853792)) {
			if (verbose) System.out.println("   trying CSET <Xd>,<cond2>");
			int rm = helper.getPart(opcode32Bit, 16, 5);
			int cond = helper.getPart(opcode32Bit, 12, 4);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);

			// CSET is the alias only when both sources are register 31 and cond is not 14 or 15.
			// Shifting right by one and masking with 7 gives 7 exactly for those two values.
			if (rm == 31 && rn == 31 && ((cond >> 1) & 7) != 7) {
				// CSET <Xd>,<cond2>
				child.opcode = "CSET";
				child.key = "opcode & 0xffff0fe0 = 0x9a9f07e0";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				// The alias shows the inverted condition. Flipping bit 0 gives the opposite
				// condition, for example 0 becomes 1 and 10 becomes 11.
				child.arg2 = helper.decodeBranchCondition(cond ^ 1);
				return child;
			}
		} // end if
		
		
		// For this group the mask leaves Rm (bits 16-20), Rn (bits 5-9) and Rd (bits 0-4) free, so
		// any register combination matches.
		if (((opcode32Bit & ~0x1f03ff) == -1698682880)) {
			if (verbose) System.out.println("   trying ASR <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// ASR <Xd>,<Xn>,<Xm>

			child.opcode = "ASR";
			child.key = "opcode & 0xffe0fc00 = 0x9ac02800";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		
		if (((opcode32Bit & ~0x1f03ff) == -1698669568)) {
			if (verbose) System.out.println("   trying CRC32CX <Wd>,<Wn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// CRC32CX <Wd>,<Wn>,<Xm>

			child.opcode = "CRC32CX";
			child.key = "opcode & 0xffe0fc00 = 0x9ac05c00";
			child.arg1 = helper.getRegisterName("W", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		
		if (((opcode32Bit & ~0x1f03ff) == -1698673664)) {
			if (verbose) System.out.println("   trying CRC32X <Wd>,<Wn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// CRC32X <Wd>,<Wn>,<Xm>

			child.opcode = "CRC32X";
			child.key = "opcode & 0xffe0fc00 = 0x9ac04c00";
			child.arg1 = helper.getRegisterName("W", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		if (((opcode32Bit & ~0x1f03ff) == -1698684928)) {
			if (verbose) System.out.println("   trying LSL <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// LSL <Xd>,<Xn>,<Xm>

			child.opcode = "LSL";
			child.key = "opcode & 0xffe0fc00 = 0x9ac02000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		
		if (((opcode32Bit & ~0x1f03ff) == -1698683904)) {
			if (verbose) System.out.println("   trying LSR <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// LSR <Xd>,<Xn>,<Xm>

			child.opcode = "LSR";
			child.key = "opcode & 0xffe0fc00 = 0x9ac02400";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		if (((opcode32Bit & ~0x1f03ff) == -1698680832)) {
			if (verbose) System.out.println("   trying PACGA <Xd>,<Xn>,<Xm|SP>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// PACGA <Xd>,<Xn>,<Xm|SP>

			child.opcode = "PACGA";
			child.key = "opcode & 0xffe0fc00 = 0x9ac03000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			// Only Rm of PACGA is printed with the stack-pointer flag, as its <Xm|SP> operand
			// requires.
			child.arg3 = helper.getRegisterName("X", rm, true, -1); // field - Rm
			return child;
		} // end if
		
		
		if (((opcode32Bit & ~0x1f03ff) == -1698681856)) {
			if (verbose) System.out.println("   trying ROR <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// ROR <Xd>,<Xn>,<Xm>

			child.opcode = "ROR";
			child.key = "opcode & 0xffe0fc00 = 0x9ac02c00";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		if (((opcode32Bit & ~0x1f03ff) == -1698690048)) {
			if (verbose) System.out.println("   trying SDIV <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// SDIV <Xd>,<Xn>,<Xm>

			child.opcode = "SDIV";
			child.key = "opcode & 0xffe0fc00 = 0x9ac00c00";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		if (((opcode32Bit & ~0x1f03ff) == -1698691072)) {
			if (verbose) System.out.println("   trying UDIV <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UDIV <Xd>,<Xn>,<Xm>

			child.opcode = "UDIV";
			child.key = "opcode & 0xffe0fc00 = 0x9ac00800";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		
		if (((opcode32Bit & ~0x1f03ff) == -1683948544)) {
			if (verbose) System.out.println("   trying UMNEGL <Xd>,<Wn>,<Wm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UMNEGL <Xd>,<Wn>,<Wm>

			child.opcode = "UMNEGL";
			child.key = "opcode & 0xffe0fc00 = 0x9ba0fc00";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("W", rm, false, -1); // field - Rm
			return child;
		} // end if
		
		if (((opcode32Bit & ~0x1f03ff) == -1683981312)) {
			if (verbose) System.out.println("   trying UMULL <Xd>,<Wn>,<Wm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UMULL <Xd>,<Wn>,<Wm>

			child.opcode = "UMULL";
			child.key = "opcode & 0xffe0fc00 = 0x9ba07c00";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1); // field - Rn
			child.arg3 = helper.getRegisterName("W", rm, false, -1); // field - Rm
			return child;
		} // end if
				
		// CINC and CSINC below test the same mask and value. CINC must come first and take the
		// case where Rn equals Rm, Rm is not 31 and cond is not 14 or 15.
		if (((opcode32Bit & ~0x1ff3ff) == -1702886400)) {
			if (verbose) System.out.println("   trying CINC <Xd>,<Xn>,<cond2>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int cond = helper.getPart(opcode32Bit, 12, 4);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			
			// Checking rn != 31 is redundant once rn == rm and rm != 31, but it keeps the test
			// symmetric with the CSINC guard.
			if (rn == rm && rm != 31 && rn != 31 && ((cond >> 1) & 7) != 7) {
				// CINC <Xd>,<Xn>,<cond2>
				child.opcode = "CINC";
				child.key = "opcode & 0xffe00c00 = 0x9a800400";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				child.arg2 = helper.getRegisterName("X", rn, false, -1);
				child.arg3 = helper.decodeBranchCondition(cond ^ 1);
				return child;
			}
		} // end if
		
		
		if (((opcode32Bit & ~0x1ff3ff) == -1702887424)) {
			if (verbose) System.out.println("   trying CSEL <Xd>,<Xn>,<Xm>,<cond>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int cond = helper.getPart(opcode32Bit, 12, 4);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// CSEL <Xd>,<Xn>,<Xm>,<cond>
			child.opcode = "CSEL";
			child.key = "opcode & 0xffe00c00 = 0x9a800000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1);
			child.arg3 = helper.getRegisterName("X", rm, false, -1);
			child.arg4 = helper.decodeBranchCondition(cond);
			return child;
		} // end if
		
		
		// This branch only runs when CINC rejected the word. The guard repeats the CINC exclusion
		// so that the branch stays correct if the order changes.
		if (((opcode32Bit & ~0x1ff3ff) == -1702886400)) {
			if (verbose) System.out.println("   trying CSINC <Xd>,<Xn>,<Xm>,<cond>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int cond = helper.getPart(opcode32Bit, 12, 4);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			
			// Register 31 in both sources with a normal condition is left out, because that is the
			// CSET form. If nothing here accepts the word, control falls through to the later
			// patterns and finally to unknown.
			if ((rn != rm || rm == 31 || rn == 31 || ((cond >> 1) & 7) == 7)
					&& !(rm == 31 && rn == 31 && ((cond >> 1) & 7) != 7)
					) {
				// CSINC <Xd>,<Xn>,<Xm>,<cond>
				child.opcode = "CSINC";
				child.key = "opcode & 0xffe00c00 = 0x9a800400";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				child.arg2 = helper.getRegisterName("X", rn, false, -1);
				child.arg3 = helper.getRegisterName("X", rm, false, -1);
				child.arg4 = helper.decodeBranchCondition(cond);
				return child;
			}
		} // end if
		
		
		// The mask frees Rm, Ra (bits 10-14), Rn and Rd, so bit 15 alone separates UMADDL from
		// UMSUBL.
		if (((opcode32Bit & ~0x1f7fff) == -1684013056)) {
			if (verbose) System.out.println("   trying UMADDL <Xd>,<Wn>,<Wm>,<Xa>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int ra = helper.getPart(opcode32Bit, 10, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UMADDL <Xd>,<Wn>,<Wm>,<Xa>
			child.opcode = "UMADDL";
			child.key = "opcode & 0xffe08000 = 0x9ba00000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1);
			child.arg3 = helper.getRegisterName("W", rm, false, -1);
			child.arg4 = helper.getRegisterName("X", ra, false, -1);
			return child;
		} // endif
		
		if (((opcode32Bit & ~0x1f7fff) == -1683980288)) {
			if (verbose) System.out.println("   trying UMSUBL <Xd>,<Wn>,<Wm>,<Xa>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int ra = helper.getPart(opcode32Bit, 10, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UMSUBL <Xd>,<Wn>,<Wm>,<Xa>
			child.opcode = "UMSUBL";
			child.key = "opcode & 0xffe08000 = 0x9ba08000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("W", rn, false, -1);
			child.arg3 = helper.getRegisterName("W", rm, false, -1);
			child.arg4 = helper.getRegisterName("X", ra, false, -1);
			return child;
		} // endif
		
		if (((opcode32Bit & ~0x1f7fff) == -1681915904)) {
			if (verbose) System.out.println("   trying UMULH <Xd>,<Xn>,<Xm>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			// Ra is decoded but not printed, since UMULH takes only three operands.
			int ra = helper.getPart(opcode32Bit, 10, 5);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// UMULH <Xd>,<Xn>,<Xm>
			child.opcode = "UMULH";
			child.key = "opcode & 0xffe08000 = 0x9bc00000";
			child.arg1 = helper.getRegisterName("X", rd, false, -1);
			child.arg2 = helper.getRegisterName("X", rn, false, -1);
			child.arg3 = helper.getRegisterName("X", rm, false, -1);
			return child;
		} // endif
		
		// EXTR and the ROR below share one mask and value. The split is on whether Rn and Rm are
		// the same register, so exactly one of the two branches takes any matching word.
		if (((opcode32Bit & ~0x1fffff) == -1816133632)) {
			if (verbose) System.out.println("   trying EXTR <Xd>,<Xn>,<Xm>,#<lsb>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int imms = helper.getPart(opcode32Bit, 10, 6);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// sf chooses the 32- or 64-bit width used to decode the lsb.
			int sf = helper.getPart(opcode32Bit, 31, 1);

			// EXTR <Xd>,<Xn>,<Xm>,#<lsb>
			if (rn != rm) {
				child.opcode = "EXTR";
				child.key = "opcode & 0xffe00000 = 0x93c00000";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
				child.arg3 = helper.getRegisterName("X", rm, false, -1); // field - Rm
				// The width comes from sf, while the register names are always printed with the X
				// prefix.
				child.arg4 = helper.decodeLsbRor(imms, sf == 0 ? 32 : 64);
				return child;
			} // end if
		} // end if

		// This is the same mask as EXTR. Only the case with equal source registers reaches this
		// point.
		if (((opcode32Bit & ~0x1fffff) == -1816133632)) {
			if (verbose) System.out.println("   trying ROR <Xd>,<Xn>,#<shift>");

			int rm = helper.getPart(opcode32Bit, 16, 5);
			int imms = helper.getPart(opcode32Bit, 10, 6);
			int rn = helper.getPart(opcode32Bit, 5, 5);
			int rd = helper.getPart(opcode32Bit, 0, 5);

			// ROR <Xd>,<Xn>,#<shift>
			if (rn == rm) {
				child.opcode = "ROR";
				child.key = "opcode & 0xffe00000 = 0x93c00000";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				child.arg2 = helper.getRegisterName("X", rn, false, -1); // field - Rn
				// The rotate amount is the raw imms field, shown in decimal.
				child.arg3 = helper.formatDecimalImm(imms);
				return child;
			} // end if
		}
		
		// MOV and MOVN below share one mask and value. The split is on whether imm16 is zero while
		// hw is nonzero, so exactly one of the two branches accepts any matching word.
		if (((opcode32Bit & ~0x7fffff) == -1837105152)) {
			if (verbose) System.out.println("   trying MOV <Xd>,#<imm-inv-hw>");

			int hw = helper.getPart(opcode32Bit, 21, 2);
			int imm16 = helper.getPart(opcode32Bit, 5, 16);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			// MOV <Xd>,#<imm-inv-hw>
			if (!(imm16 == 0 && hw != 0)) {
				child.opcode = "MOV";
				child.key = "opcode & 0xff800000 = 0x92800000";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				// The final true asks the helper for the inverted form of the shifted 16-bit
				// immediate.
				child.arg2 = helper.decodeShiftedImm16("X", imm16, hw, true);
				return child;
			}
		} // endif
		
		if (((opcode32Bit & ~0x7fffff) == -1837105152)) {
			if (verbose) System.out.println("   trying MOVN <Xd>,#<imm>{,LSL #<shift>}");

			int hw = helper.getPart(opcode32Bit, 21, 2);
			int imm16 = helper.getPart(opcode32Bit, 5, 16);
			int rd = helper.getPart(opcode32Bit, 0, 5);
			int sf = helper.getPart(opcode32Bit, 31, 1);

			// MOVN <Xd>,#<imm>{,LSL #<shift>}
			if (imm16 == 0 && hw != 0) {
				child.opcode = "MOVN";
				child.key = "opcode & 0xff800000 = 0x92800000";
				child.arg1 = helper.getRegisterName("X", rd, false, -1);
				// As with EXTR, sf sets the value width passed to the helper, here 32 or 64.
				child.arg2 = helper.decodeMovShiftedImm16(imm16, hw, sf == 0 ? 32 : 64);
				return child;
			}
		} // endif


		// The fallback for every word this leaf does not recognise. The same child object is
		// returned, marked unknown.
		if (verbose) helper.logUnknownOpcode(opcode32Bit);
		child.markAsUnknown(opcode32Bit);
		return child;

	} // end searchInLeaf78
 
	
}
