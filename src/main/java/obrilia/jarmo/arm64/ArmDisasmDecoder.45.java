package obrilia.jarmo.arm64;

/**
 * Decoder that tests 32-bit ARM64 opcodes against instruction patterns and fills in
 * the matching statement when one fits.
 */
public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    // opcodes: STSMAXB, STSMINB, STSMAX, STSMIN, LDAPR, LDAPRB, LDSMAXAB, LDSMAXB, LDSMINAB, LDSMINB, LDSMAXA, LDSMAX, LDSMINA, LDSMIN
    private AsmStatement searchInLeaf51(long address64, int opcode32Bit, AsmStatement result) {
        // The mask 0xffe0fc1f also fixes bits 0-4, so this matches only when Rt is 31. Example:
        // 0x3820403f & 0xffe0fc1f = 0x3820401f gives STSMAXB with Rs = bits 16-20 = 0 and Rn =
        // bits 5-9 = 1.
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820401f) {
            if (this.verbose) {
                System.out.println("   trying STSMAXB <Ws>,[<Xn|SP>]");
            }
            // STSMAXB    <Ws>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STSMAXB";
            result.key = "opcode & 0xffe0fc1f = 0x3820401f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820501f) {
            if (this.verbose) {
                System.out.println("   trying STSMINB <Ws>,[<Xn|SP>]");
            }
            // STSMINB    <Ws>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STSMINB";
            result.key = "opcode & 0xffe0fc1f = 0x3820501f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // The mask 0x7fe0fc1f leaves bit 31 free, so this test also accepts every byte-form word
        // STSMAXB accepts. STSMAXB must stay above it, or those words would decode as STSMAX.
        if ((opcode32Bit & 0x7fe0fc1f) == 0x3820401f) {
            if (this.verbose) {
                System.out.println("   trying STSMAX <Ws>,[<Xn|SP>]");
            }
            // STSMAX     <Ws>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STSMAX";
            result.key = "opcode & 0x7fe0fc1f = 0x3820401f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // The same ordering rule applies here: STSMINB is tested first because this mask also
        // accepts its words.
        if ((opcode32Bit & 0x7fe0fc1f) == 0x3820501f) {
            if (this.verbose) {
                System.out.println("   trying STSMIN <Ws>,[<Xn|SP>]");
            }
            // STSMIN     <Ws>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STSMIN";
            result.key = "opcode & 0x7fe0fc1f = 0x3820501f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // Bits 16-20 are covered by 0xffe0fc00 but are left out of the expected value. They must
        // be zero, and bit 31 must be set, for a match.
        if ((opcode32Bit & 0xffe0fc00) == 0xb8a0c000) {
            if (this.verbose) {
                System.out.println("   trying LDAPR <Wt>,[<Xn|SP> {,#0}]");
            }
            // LDAPR      <Wt>  <Xn|SP> {,#0}
            helper.getPart(opcode32Bit, 30, 2);
            // The Rs field is read but not used: LDAPR prints only Rt and the base register.
            helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDAPR";
            result.key = "opcode & 0xffe0fc00 = 0xb8a0c000";
            result.arg1 = helper.getRegisterName("W", Rt, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // This differs from LDAPR only in bit 31 (0x38 vs 0xb8). Because both use the full 0xff
        // mask, the two tests cannot overlap.
        if ((opcode32Bit & 0xffe0fc00) == 0x38a0c000) {
            if (this.verbose) {
                System.out.println("   trying LDAPRB <Wt>,[<Xn|SP> {,#0}]");
            }
            // LDAPRB     <Wt>  <Xn|SP> {,#0}
            helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDAPRB";
            result.key = "opcode & 0xffe0fc00 = 0x38a0c000";
            result.arg1 = helper.getRegisterName("W", Rt, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // The acquire variants set bit 23 (0x38a0... instead of 0x3820...). This byte form must
        // come before the 0x7fe0fc00 tests, because LDSMAXA would also match 0x38a04000.
        if ((opcode32Bit & 0xffe0fc00) == 0x38a04000) {
            if (this.verbose) {
                System.out.println("   trying LDSMAXAB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMAXAB   <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMAXAB";
            result.key = "opcode & 0xffe0fc00 = 0x38a04000";
            // Rs is the first operand and Rt the second, matching the "<Ws>,<Wt>" order in the
            // pattern text.
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            // The memory operand is always formatted with offset 0. The base register takes the
            // "X" prefix while the data registers use "W".
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // This must come before LDSMAX, since 0x38204000 also satisfies (x & 0x7fe0fc00) ==
        // 0x38204000. Stores with Rt = 31 were already taken by STSMAXB above.
        if ((opcode32Bit & 0xffe0fc00) == 0x38204000) {
            if (this.verbose) {
                System.out.println("   trying LDSMAXB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMAXB    <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMAXB";
            result.key = "opcode & 0xffe0fc00 = 0x38204000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0x38a05000) {
            if (this.verbose) {
                System.out.println("   trying LDSMINAB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMINAB   <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMINAB";
            result.key = "opcode & 0xffe0fc00 = 0x38a05000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0x38205000) {
            if (this.verbose) {
                System.out.println("   trying LDSMINB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMINB    <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMINB";
            result.key = "opcode & 0xffe0fc00 = 0x38205000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // Only words that none of the byte or store tests above matched reach this point. Bit 31
        // is ignored here, so values with bit 31 clear or set both land on LDSMAX.
        if ((opcode32Bit & 0x7fe0fc00) == 0x38204000) {
            if (this.verbose) {
                System.out.println("   trying LDSMAX <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMAX     <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMAX";
            result.key = "opcode & 0x7fe0fc00 = 0x38204000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // Bit 23 separates the acquire forms from the plain ones. Both bit values stay inside the
        // 0x7fe0fc00 mask, so LDSMAX and LDSMAXA cannot match the same word.
        if ((opcode32Bit & 0x7fe0fc00) == 0x38a04000) {
            if (this.verbose) {
                System.out.println("   trying LDSMAXA <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMAXA    <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMAXA";
            result.key = "opcode & 0x7fe0fc00 = 0x38a04000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0x7fe0fc00) == 0x38205000) {
            if (this.verbose) {
                System.out.println("   trying LDSMIN <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMIN     <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMIN";
            result.key = "opcode & 0x7fe0fc00 = 0x38205000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0x7fe0fc00) == 0x38a05000) {
            if (this.verbose) {
                System.out.println("   trying LDSMINA <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDSMINA    <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDSMINA";
            result.key = "opcode & 0x7fe0fc00 = 0x38a05000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // The unknown-opcode log is written only in verbose mode. The result is marked unknown in
        // every case.
        if (this.verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        // No pattern matched, so the result is marked unknown with the raw word. It is returned
        // rather than null, so callers always get a statement back.
        result.markAsUnknown(opcode32Bit);
        return result;
    }

    // opcodes: STUMAXB, STUMINB, STUMAX, STUMIN, LDUMAXAB, LDUMAXB, LDUMINAB, LDUMINB, LDUMAXA, LDUMAX, LDUMINA, LDUMIN
    private AsmStatement searchInLeaf52(long address64, int opcode32Bit, AsmStatement result) {
        // Bits 0-4 must all be set. Example: 0x382060ff & 0xffe0fc1f = 0x3820601f gives STUMAXB
        // with Rs = 0 and Rn = bits 5-9 = 7.
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820601f) {
            if (this.verbose) {
                System.out.println("   trying STUMAXB <Ws>,[<Xn|SP>]");
            }
            // STUMAXB    <Ws>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STUMAXB";
            result.key = "opcode & 0xffe0fc1f = 0x3820601f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820701f) {
            if (this.verbose) {
                System.out.println("   trying STUMINB <Ws>,[<Xn|SP>]");
            }
            // STUMINB    <Ws>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STUMINB";
            result.key = "opcode & 0xffe0fc1f = 0x3820701f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // STUMAXB must stay above this test, because the 0x7fe0fc1f mask does not check bit 31 and
        // so also accepts STUMAXB words.
        if ((opcode32Bit & 0x7fe0fc1f) == 0x3820601f) {
            if (this.verbose) {
                System.out.println("   trying STUMAX <Ws>,[<Xn|SP>]");
            }
            // STUMAX     <Ws>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STUMAX";
            result.key = "opcode & 0x7fe0fc1f = 0x3820601f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // STUMINB must likewise stay above this test, for the same reason.
        if ((opcode32Bit & 0x7fe0fc1f) == 0x3820701f) {
            if (this.verbose) {
                System.out.println("   trying STUMIN <Ws>,[<Xn|SP>]");
            }
            // STUMIN     <Ws>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            result.opcode = "STUMIN";
            result.key = "opcode & 0x7fe0fc1f = 0x3820701f";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // Bit 23 marks the acquire form. This must precede LDUMAXA, whose looser mask also accepts
        // 0x38a06000.
        if ((opcode32Bit & 0xffe0fc00) == 0x38a06000) {
            if (this.verbose) {
                System.out.println("   trying LDUMAXAB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMAXAB   <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMAXAB";
            result.key = "opcode & 0xffe0fc00 = 0x38a06000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // This must precede LDUMAX, since 0x38206000 also satisfies the LDUMAX test. Words with Rt
        // = 31 were already claimed by STUMAXB.
        if ((opcode32Bit & 0xffe0fc00) == 0x38206000) {
            if (this.verbose) {
                System.out.println("   trying LDUMAXB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMAXB    <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMAXB";
            result.key = "opcode & 0xffe0fc00 = 0x38206000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0xffe0fc00) == 0x38a07000) {
            if (this.verbose) {
                System.out.println("   trying LDUMINAB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMINAB   <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMINAB";
            result.key = "opcode & 0xffe0fc00 = 0x38a07000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // LDUMIN's 0x7fe0fc00 test would also accept this word, so this byte form has to be tested
        // first.
        if ((opcode32Bit & 0xffe0fc00) == 0x38207000) {
            if (this.verbose) {
                System.out.println("   trying LDUMINB <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMINB    <Ws>,<Wt>  <Xn|SP>
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMINB";
            result.key = "opcode & 0xffe0fc00 = 0x38207000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // Only words that none of the earlier tests matched get here. Words with bit 31 set or
        // clear both decode as LDUMAX.
        if ((opcode32Bit & 0x7fe0fc00) == 0x38206000) {
            if (this.verbose) {
                System.out.println("   trying LDUMAX <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMAX     <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMAX";
            result.key = "opcode & 0x7fe0fc00 = 0x38206000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0x7fe0fc00) == 0x38a06000) {
            if (this.verbose) {
                System.out.println("   trying LDUMAXA <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMAXA    <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMAXA";
            result.key = "opcode & 0x7fe0fc00 = 0x38a06000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if ((opcode32Bit & 0x7fe0fc00) == 0x38207000) {
            if (this.verbose) {
                System.out.println("   trying LDUMIN <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMIN     <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMIN";
            result.key = "opcode & 0x7fe0fc00 = 0x38207000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        // This is the last pattern in the leaf. Anything left falls through to the unknown path
        // below.
        if ((opcode32Bit & 0x7fe0fc00) == 0x38a07000) {
            if (this.verbose) {
                System.out.println("   trying LDUMINA <Ws>,<Wt>,[<Xn|SP>]");
            }
            // LDUMINA    <Ws>,<Wt>  <Xn|SP>
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            result.opcode = "LDUMINA";
            result.key = "opcode & 0x7fe0fc00 = 0x38a07000";
            result.arg1 = helper.getRegisterName("W", Rs, false, -1);
            result.arg2 = helper.getRegisterName("W", Rt, false, -1);
            result.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return result;
        }
        if (this.verbose) {
            helper.logUnknownOpcode(opcode32Bit);
        }
        // The address is not used on any path. Unmatched words are marked unknown and returned.
        result.markAsUnknown(opcode32Bit);
        return result;
    }

}
