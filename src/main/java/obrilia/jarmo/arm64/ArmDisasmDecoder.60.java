package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

   private boolean verbose;

   private final ArmDisasmHelper helper;

   // Tries a set of 32-bit ARM64 opcode patterns and fills in the statement on the first match.
   private AsmStatement searchInLeaf74(long pc, int opcode32Bit, AsmStatement stmt) {
      int Rd, Rn, Rm, imms, immr;
      int N;

                  // Order matters because the first matching pattern returns. NGC is the SBC
                  // encoding with Rn fixed to 31: this mask also pins bits 5-9 to ones, so it must
                  // come before the broader SBC pattern, or SBC would claim it.
                  if ((opcode32Bit & 0b11111111_11100000_11111111_11100000) == 0b01011010_00000000_00000011_11100000) {
               if (verbose) System.out.println("   trying NGC <Wd>,<Wm>");
               Rm = helper.getPart(opcode32Bit, 16, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               stmt.opcode = "NGC";
               // key records the mask and value that matched, for tracing which pattern decoded
               // the opcode.
               stmt.key = "opcode & 0xffe0ffe0 = 0x5a0003e0";
               stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
               stmt.arg2 = helper.getRegisterName("W", Rm, false, -1);
               return stmt;
            }         if ((opcode32Bit & 0b11111111_11100000_11111111_11100000) == 0b01111010_00000000_00000011_11100000) {
               if (verbose) System.out.println("   trying NGCS <Wd>,<Wm>");
               Rm = helper.getPart(opcode32Bit, 16, 5);
               Rn = helper.getPart(opcode32Bit, 5, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               if (Rn == 31) {  // additional check
                  stmt.opcode = "NGCS";
                  stmt.key = "opcode & 0xffe0ffe0 = 0x7a0003e0";
                  stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                  stmt.arg2 = helper.getRegisterName("W", Rm, false, -1);
                  return stmt;
               }
            }         if ((opcode32Bit & 0b11111111_11111111_11111100_00000000) == 0b01010011_00000000_00011100_00000000) {
               if (verbose) System.out.println("   trying UXTB <Wd>,<Wn>");
               immr = helper.getPart(opcode32Bit, 16, 6);
               imms = helper.getPart(opcode32Bit, 10, 6);
               Rn = helper.getPart(opcode32Bit, 5, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               // UXTB keeps bits 0..7, so immr is 0 and imms is 7. Any other pair falls through to
               // the later patterns instead of returning.
               if ((immr == 0) && (imms == 7)) {  // additional check
                  stmt.opcode = "UXTB";
                  stmt.key = "opcode & 0xfffffc00 = 0x53001c00";
                  stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                  stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                  return stmt;
               }
            }         if ((opcode32Bit & 0b11111111_11111111_11111100_00000000) == 0b01010011_00000000_00111100_00000000) {
               if (verbose) System.out.println("   trying UXTH <Wd>,<Wn>");
               immr = helper.getPart(opcode32Bit, 16, 6);
               imms = helper.getPart(opcode32Bit, 10, 6);
               Rn = helper.getPart(opcode32Bit, 5, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               // UXTH keeps bits 0..15, so immr is 0 and imms is 15.
               if ((immr == 0) && (imms == 15)) {  // additional check
                  stmt.opcode = "UXTH";
                  stmt.key = "opcode & 0xfffffc00 = 0x53003c00";
                  stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                  stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                  return stmt;
               }
            }         if ((opcode32Bit & 0b11111111_11100000_11111100_00000000) == 0b01011010_00000000_00000000_00000000) {
               if (verbose) System.out.println("   trying SBC <Wd>,<Wn>,<Wm>");
               Rm = helper.getPart(opcode32Bit, 16, 5);
               Rn = helper.getPart(opcode32Bit, 5, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               stmt.opcode = "SBC";
               stmt.key = "opcode & 0xffe0fc00 = 0x5a000000";
               stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
               stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
               stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
               return stmt;
            }         if ((opcode32Bit & 0b11111111_11100000_11111100_00000000) == 0b01111010_00000000_00000000_00000000) {
               if (verbose) System.out.println("   trying SBCS <Wd>,<Wn>,<Wm>");
               Rm = helper.getPart(opcode32Bit, 16, 5);
               Rn = helper.getPart(opcode32Bit, 5, 5);
               Rd = helper.getPart(opcode32Bit, 0, 5);
               // Encodings with Rn equal to 31 were already taken by NGCS above. If that check is
               // reached with Rn 31, it falls through and can end up marked unknown.
               if (Rn != 31) {  // additional check
                  stmt.opcode = "SBCS";
                  stmt.key = "opcode & 0xffe0fc00 = 0x7a000000";
                  stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                  stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                  stmt.arg3 = helper.getRegisterName("W", Rm, false, -1);
                  return stmt;
               }
            }
         // TST is ANDS with Rd pinned to 31 (low five bits set in both mask and value). It must
         // precede the ANDS pattern, which would otherwise match first.
         if ((opcode32Bit & 0b11111111_11000000_00000000_00011111) == 0b01110010_00000000_00000000_00011111) {
            if (verbose) System.out.println("   trying TST <Wn>,#<imm>");
            N = helper.getPart(opcode32Bit, 22, 1);
            immr = helper.getPart(opcode32Bit, 16, 6);
            imms = helper.getPart(opcode32Bit, 10, 6);
            Rn = helper.getPart(opcode32Bit, 5, 5);
            // sf is bit 31, which the mask fixes to 0, so the width passed to decodeAluImm is 32
            // here.
            int sf = helper.getPart(opcode32Bit, 31, 1);
            stmt.opcode = "TST";
            stmt.key = "opcode & 0xffc0001f = 0x7200001f";
            stmt.arg1 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg2 = helper.decodeAluImm(N, immr, imms, (sf == 0)? 32 : 64);
            return stmt;
         }      if ((opcode32Bit & 0b11111111_11100000_00001100_00010000) == 0b01111010_01000000_00001000_00000000) {
         if (verbose) System.out.println("   trying CCMP <Wn>,#<imm>,#<nzcv>,<cond>");
         int imm5 = helper.getPart(opcode32Bit, 16, 5);
         int cond = helper.getPart(opcode32Bit, 12, 4);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         int nzcv = helper.getPart(opcode32Bit, 0, 4);
         stmt.opcode = "CCMP";
         stmt.key = "opcode & 0xffe00c10 = 0x7a400800";
         stmt.arg1 = helper.getRegisterName("W", Rn, false, -1);
         // imm5 and nzcv are unsigned fields of 0..31 and 0..15, printed as hex immediates.
         stmt.arg2 = helper.formatHexImm(imm5);
         stmt.arg3 = helper.formatHexImm(nzcv);
         stmt.arg4 = helper.decodeBranchCondition(cond);
         return stmt;
      }   if ((opcode32Bit & 0b11111111_11100000_00001100_00010000) == 0b01111010_01000000_00000000_00000000) {
         if (verbose) System.out.println("   trying CCMP <Wn>,<Wm>,#<nzcv>,<cond>");
         Rm = helper.getPart(opcode32Bit, 16, 5);
         int cond = helper.getPart(opcode32Bit, 12, 4);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         int nzcv = helper.getPart(opcode32Bit, 0, 4);
         stmt.opcode = "CCMP";
         stmt.key = "opcode & 0xffe00c10 = 0x7a400000";
         stmt.arg1 = helper.getRegisterName("W", Rn, false, -1);
         stmt.arg2 = helper.getRegisterName("W", Rm, false, -1);
         stmt.arg3 = helper.formatHexImm(nzcv);
         stmt.arg4 = helper.decodeBranchCondition(cond);
         return stmt;
      }   if ((opcode32Bit & 0b11111111_11000000_10000000_00000000) == 0b01010011_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying LSL <Wd>,<Wn>,#<shift>");
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         N = helper.getPart(opcode32Bit, 22, 1);
         if ((imms != 31) && (imms + 1 == immr)) {
            if (imms + 1 == immr) {  // additional check
               if (   ( N != 0 || imms != 31)
                    && ( N != 1 || imms != 63)  )
               {
                  stmt.opcode = "LSL";
                  stmt.key = "opcode & 0xffc08000 = 0x53000000";
                  stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                  stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                  // decodeShift gets the raw immr/imms and a fixed width of 32, so it derives the
                  // shift amount itself.
                  stmt.arg3 = helper.decodeShift(immr, imms, 32);
                  return stmt;
               }
            }
         }
      }   if ((opcode32Bit & 0b11111111_11000000_10000000_00000000) == 0b01010011_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying LSR <Wd>,<Wn>,#<shift>");
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         N = helper.getPart(opcode32Bit, 22, 1);
         // LSR has imms 31 and the shift equal to immr. For example, immr 5 and imms 31 give LSR
         // #5.
         if (imms == 31) {
            if (   ( N == 0 && imms == 31)
                 || ( N == 1 && imms == 63)  )
            {
               stmt.opcode = "LSR";
               stmt.key = "opcode & 0xffc08000 = 0x53000000";
               stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
               stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
               stmt.arg3 = helper.decodeShift(immr, imms, 32);
               return stmt;
            }
         }
      }   if ((opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01110010_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying ANDS <Wd>,<Wn>,#<imm>");
         N = helper.getPart(opcode32Bit, 22, 1);
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         int sf = helper.getPart(opcode32Bit, 31, 1);
         stmt.opcode = "ANDS";
         stmt.key = "opcode & 0xffc00000 = 0x72000000";
         stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
         stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
         stmt.arg3 = helper.decodeAluImm(N, immr, imms, (sf == 0) ? 32 : 64);
         return stmt;
      }   if ((opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01010010_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying EOR <Wd|WSP>,<Wn>,#<imm>");
         N = helper.getPart(opcode32Bit, 22, 1);
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         int sf = helper.getPart(opcode32Bit, 31, 1);
         stmt.opcode = "EOR";
         stmt.key = "opcode & 0xffc00000 = 0x52000000";
         // The destination is requested with the third argument true, matching the <Wd|WSP> form.
         // Rn uses false.
         stmt.arg1 = helper.getRegisterName("W", Rd, true, -1);
         stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
         stmt.arg3 = helper.decodeAluImm(N, immr, imms, (sf == 0) ? 32 : 64);
         return stmt;
      }   if ((opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01010011_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying UBFIZ <Wd>,<Wn>,#<lsb>,#<width>");
         int sf = helper.getPart(opcode32Bit, 31, 1);
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         // UBFIZ covers imms < immr, apart from the imms + 1 == immr case that LSL already
         // handles. For example, immr 28 and imms 3 gives a 4-bit field placed at bit 4.
         if (imms < immr && imms + 1 != immr) {  // additional check
            stmt.opcode = "UBFIZ";
            stmt.key = "opcode & 0xffc00000 = 0x53000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            // The last decodeLsb/decodeWidth argument is false for UBFIZ and true for UBFX,
            // selecting how lsb and width come from immr/imms.
            stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0)? 32 : 64, false);
            stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0)? 32 : 64, false);
            return stmt;
         }
      }   if ((opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01010011_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying UBFM <Wd>,<Wn>,#<immr>,#<imms>");
         int sf = helper.getPart(opcode32Bit, 31, 1);
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         // This chain lets UBFM through only when no alias applies. It excludes LSL (imms + 1 ==
         // immr), LSR (imms 31 or 63), UBFIZ (imms < immr), UBFX (isBfxPreferred) and UXTB/UXTH.
         // UBFM is the fallback spelling of the shared encoding.
         if (imms == 31 || imms+1 != immr) {
            if (imms == 63 || imms+1 != immr) {
               if (imms != 31 && imms != 63) {
                  if (imms >= immr || imms+1 == immr) {
                     if (!helper.isBfxPreferred(sf, 0, imms, immr)) {
                        if (immr != 0 || imms != 7) {  // see UXTB part
                           if (immr != 0 || imms != 15) {  // see UXTH part
                              stmt.opcode = "UBFM";
                              stmt.key = "opcode & 0xffc00000 = 0x53000000";
                              stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
                              stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
                              stmt.arg3 = helper.formatDecimalImm(immr);
                              stmt.arg4 = helper.formatDecimalImm(imms);
                              return stmt;
                           }
                        }
                     }
                  }
               }
            }
         }
      }   if ((opcode32Bit & 0b11111111_11000000_00000000_00000000) == 0b01010011_00000000_00000000_00000000) {
         if (verbose) System.out.println("   trying UBFX <Wd>,<Wn>,#<lsb>,#<width>");
         int sf = helper.getPart(opcode32Bit, 31, 1);
         immr = helper.getPart(opcode32Bit, 16, 6);
         imms = helper.getPart(opcode32Bit, 10, 6);
         Rn = helper.getPart(opcode32Bit, 5, 5);
         Rd = helper.getPart(opcode32Bit, 0, 5);
         // The 0 passed as the second argument to isBfxPreferred matches the call in the UBFM
         // block. Both blocks must pass the same arguments, or an encoding could match both or
         // neither.
         if (helper.isBfxPreferred(sf, 0, imms, immr)) {
            stmt.opcode = "UBFX";
            stmt.key = "opcode & 0xffc00000 = 0x53000000";
            stmt.arg1 = helper.getRegisterName("W", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rn, false, -1);
            stmt.arg3 = helper.decodeLsb(immr, imms, (sf == 0)? 32 : 64, true);
            stmt.arg4 = helper.decodeWidth(immr, imms, (sf == 0)? 32 : 64, true);
            return stmt;
         }
      }
            // This is reached when no pattern matched, or every matching pattern failed its
            // additional check.
            if (verbose) helper.logUnknownOpcode(opcode32Bit);
         // The statement is still returned, not null, so callers always receive the same stmt
         // object that was passed in.
         stmt.markAsUnknown(opcode32Bit);
return stmt;
   }


}
