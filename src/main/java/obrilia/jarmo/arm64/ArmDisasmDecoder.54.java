package obrilia.jarmo.arm64;

// Decodes ARM A64 instructions.
public class ArmDisasmDecoder {

    private boolean verbose;
    
    private final ArmDisasmHelper helper;

    /**
     * Every branch returns on its first match, so order matters. The ST forms are LD forms with Rt
     * fixed at 31 (low bits 0x1F), so they must be tested before the LD forms or they would never
     * be reached. Likewise each W form must come before its X form, whose mask also accepts the W
     * encoding.
     */
    private AsmStatement searchInLeaf65(long pc, int opcode32Bit, AsmStatement stmt) {
        
        // STSMAXLH                 <Ws>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03e0) == 0x786040_1F) {
            // The message is printed only after the match has been found, so verbose output lists
            // matched patterns, not every one tried.
            if (verbose) System.out.println("   trying STSMAXLH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSMAXLH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7860401f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STSMINLH                 <Ws>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03e0) == 0x786050_1F) {
            if (verbose) System.out.println("   trying STSMINLH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSMINLH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7860501f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STUMAXLH                 <Ws>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03e0) == 0x786060_1F) {
            if (verbose) System.out.println("   trying STUMAXLH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STUMAXLH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7860601f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STUMINLH                 <Ws>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03e0) == 0x786070_1F) {
            if (verbose) System.out.println("   trying STUMINLH <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STUMINLH";
            stmt.key = "opcode & 0xffe0fc1f = 0x7860701f";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STSMAXL                  <Xs>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc1f) == 0x786040_1F) {
            if (verbose) System.out.println("   trying STSMAXL <Xs>,[<Xn|SP>]");
            // The result is discarded and nothing in the output depends on bits 31:30.
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSMAXL";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7860401f";
            // Rs is read as an X register here because the W size was caught by the earlier
            // branch.
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STSMINL                  <Xs>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc1f) == 0x786050_1F) {
            if (verbose) System.out.println("   trying STSMINL <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STSMINL";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7860501f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STUMAXL                  <Xs>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc1f) == 0x786060_1F) {
            if (verbose) System.out.println("   trying STUMAXL <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STUMAXL";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7860601f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // STUMINL                  <Xs>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc1f) == 0x786070_1F) {
            if (verbose) System.out.println("   trying STUMINL <Xs>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            stmt.opcode = "STUMINL";
            stmt.key = "opcode & 0x7fe0fc1f = 0x7860701f";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // LDSMAXLH                 <Ws>,<Wt>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03ff) == 0x786040_00) {
            if (verbose) System.out.println("   trying LDSMAXLH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSMAXLH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78604000";
            // In the result, Rs comes first, then Rt, then the memory operand, which is the same
            // order as the pattern comment.
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // LDSMINLH                 <Ws>,<Wt>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03ff) == 0x786050_00) {
            if (verbose) System.out.println("   trying LDSMINLH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSMINLH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78605000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // LDUMAXLH                 <Ws>,<Wt>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03ff) == 0x786060_00) {
            if (verbose) System.out.println("   trying LDUMAXLH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDUMAXLH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78606000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // LDUMINLH                 <Ws>,<Wt>,[<Xn|SP>]
        if ((opcode32Bit & ~0x01f03ff) == 0x786070_00) {
            if (verbose) System.out.println("   trying LDUMINLH <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDUMINLH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78607000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;
        }
        
        // LDSMAXL                  <Xs>,<Xt>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc00) == 0x786040_00) {
            if (verbose) System.out.println("   trying LDSMAXL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSMAXL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78604000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;        
        }
        
        // LDSMINL                  <Xs>,<Xt>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc00) == 0x786050_00) {
            if (verbose) System.out.println("   trying LDSMINL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDSMINL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78605000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;        
        }
        
        // LDUMAXL                  <Xs>,<Xt>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc00) == 0x786060_00) {
            if (verbose) System.out.println("   trying LDUMAXL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDUMAXL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78606000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;        
        }
        
        // LDUMINL                  <Xs>,<Xt>,[<Xn|SP>]
        if ((opcode32Bit & 0x7fe0fc00) == 0x786070_00) {
            if (verbose) System.out.println("   trying LDUMINL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDUMINL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78607000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return stmt;        
        }
        
        // unknown
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        // markAsUnknown receives the raw opcode, so the undecoded word stays with the statement.
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }


    private AsmStatement searchInLeaf66(long pc, int opcode32Bit, AsmStatement stmt) {
        
        // LDRAA                    <Xt>,[<Xn|SP>{,#<simm2>}]        pointer authenticated load
        if ((opcode32Bit & ~0x05ff3ff) == 0xf8_200400) {
            if (verbose) System.out.println("   trying LDRAA <Xt>,[<Xn|SP>{,#<simm2>}]");
            // S is bit 22 and lies outside imm9. It is passed separately so that decodeLdraaOffset
            // can combine both into the offset.
            int S = helper.getPart(opcode32Bit, 22, 1);
            int imm9 = helper.getPart(opcode32Bit, 12, 9);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            stmt.opcode = "LDRAA";
            stmt.key = "opcode & 0xffa00c00 = 0xf8200400";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            // The formatted offset comes entirely from decodeLdraaOffset. This method does no
            // scaling or sign handling itself.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, helper.decodeLdraaOffset(imm9, S));
            return stmt;
        }
        
        // unknown
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
