package obrilia.jarmo.arm64;

/**
 * AArch64 disassembler decoder.
 * <p>
 * Decodes 32-bit AArch64 opcodes.
 */
public class ArmDisasmDecoder {

    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Each branch fills the caller's stmt in place and returns that same object. Opcodes matching
     * no pattern are marked unknown instead of raising an error. The pc argument is not read here.
     */
    private AsmStatement searchInLeaf68(long pc, int opcode32Bit, AsmStatement stmt) {

        int Rs, Rn, Rt;

        // ~0x1F03FF equals 0xFFE0FC00, which is the mask quoted in key. Only Rs (bits 16-20), Rn
        // (bits 5-9) and Rt (bits 0-4) may vary, so bits 31:30 must be exactly 01 for a halfword
        // form to match.
        if ( (opcode32Bit & ~0x1F03FF) == 0x78E00000 )
        {
            // LDADDALH -- add atomically
            if (verbose) System.out.println("   trying LDADDALH <Ws>,<Wt>,[<Xn|SP>]");
            // Field layout shared by every branch: Rs at bit 16, Rn at bit 5 and Rt at bit 0, each
            // 5 bits wide, so each value is 0..31.
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );

            stmt.opcode = "LDADDALH";
            // key records the matching rule as text, so it must be kept in step with the mask and
            // value tested above.
            stmt.key = "opcode & 0xffe0fc00 = 0x78e00000";
            // Rs and Rt are printed as 32-bit W registers, while the base Rn is always printed as
            // an X register with offset 0.
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E01000 )
        {
            // LDCLRALH -- clear atomically
            if (verbose) System.out.println("   trying LDCLRALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDCLRALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e01000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E02000 )
        {
            // LDEORALH -- exclusive-or atomically
            if (verbose) System.out.println("   trying LDEORALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDEORALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e02000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E03000 )
        {
            // LDSETALH -- or atomically
            if (verbose) System.out.println("   trying LDSETALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSETALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e03000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E04000 )
        {
            // LDSMAXALH -- signed-maximum atomically
            if (verbose) System.out.println("   trying LDSMAXALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSMAXALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e04000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E05000 )
        {
            // LDSMINALH -- signed-minimum atomically
            if (verbose) System.out.println("   trying LDSMINALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSMINALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e05000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E06000 )
        {

            // LDUMAXALH -- unsigned-maximum atomically
            if (verbose) System.out.println("   trying LDUMAXALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDUMAXALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e06000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E07000 )
        {
            // LDUMINALH -- unsigned-minimum atomically
            if (verbose) System.out.println("   trying LDUMINALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDUMINALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e07000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & ~0x1F03FF) == 0x78E08000 )
        {
            // SWPALH -- swap atomically
            if (verbose) System.out.println("   trying SWPALH <Ws>,<Wt>,[<Xn|SP>]");
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "SWPALH";
            stmt.key = "opcode & 0xffe0fc00 = 0x78e08000";
            stmt.arg1 = helper.getRegisterName("W", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("W", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E00000 )
        {
            // LDADDAL -- add atomically
            if (verbose) System.out.println("   trying LDADDAL <Xs>,<Xt>,[<Xn|SP>]");
            // The 2-bit field at bit 30 is read but its value is not kept. Only the register
            // fields affect the output.
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDADDAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e00000";
            // Unlike the halfword branches, both Rs and Rt are named as 64-bit X registers.
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E01000 )
        {
            // LDCLRAL -- clear atomically
            if (verbose) System.out.println("   trying LDCLRAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDCLRAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e01000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E02000 )
        {
            // LDEORAL -- exclusive-or atomically
            if (verbose) System.out.println("   trying LDEORAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDEORAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e02000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E03000 )
        {
            // LDSETAL -- or atomically
            if (verbose) System.out.println("   trying LDSETAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSETAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e03000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E04000 )
        {
            // LDSMAXAL -- signed-maximum atomically
            if (verbose) System.out.println("   trying LDSMAXAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSMAXAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e04000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E05000 )
        {
            // LDSMINAL -- signed-minimum atomically
            if (verbose) System.out.println("   trying LDSMINAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDSMINAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e05000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E06000 )
        {
            // LDUMAXAL -- unsigned-maximum atomically
            if (verbose) System.out.println("   trying LDUMAXAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDUMAXAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e06000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E07000 )
        {

            // LDUMINAL -- unsigned-minimum atomically
            if (verbose) System.out.println("   trying LDUMINAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDUMINAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e07000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ( (opcode32Bit & 0x7FE0FC00) == 0x78E08000 )
        {
            // SWPAL -- swap atomically
            if (verbose) System.out.println("   trying SWPAL <Xs>,<Xt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit,  30, 2 );
            Rs =  helper.getPart(opcode32Bit,  16, 5 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "SWPAL";
            stmt.key = "opcode & 0x7fe0fc00 = 0x78e08000";
            stmt.arg1 = helper.getRegisterName("X", Rs, false, -1);
            stmt.arg2 = helper.getRegisterName("X", Rt, false, -1);
            stmt.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else
        {
            // Logging happens only when verbose is set. Marking the statement unknown happens in
            // every case.
            if (verbose) helper.logUnknownOpcode(opcode32Bit);
            stmt.markAsUnknown( opcode32Bit );
        }

        return stmt;
    }

    private AsmStatement searchInLeaf69(long pc, int opcode32Bit, AsmStatement stmt) {

        int Rn, Rt;
        int imm9;
        int S;

        // ~0x5FF3FF equals 0xFFA00C00, the mask quoted in key. Free bits are Rt (0-4), Rn (5-9),
        // imm9 (12-20) and S (22). Bit 10 must be 1 and bit 11 must be 0, so only that one value
        // of bit 11 is decoded here.
        if (  (opcode32Bit & ~0x5FF3FF) == 0xF8A00400 )
        {
            // LDRAB -- load register, with pointer authentication
            if (verbose) System.out.println("   trying LDRAB <Xt>,[<Xn|SP>{,#<simm2>}]");
            // S is a single bit at 22, separate from imm9. Both are handed to decodeLdraaOffset
            // together, which produces the offset, so the printed offset is not imm9 alone.
            S =  helper.getPart(opcode32Bit,  22, 1 );
            // imm9 is the raw 9-bit field (0..511). Any sign handling or scaling is left to
            // decodeLdraaOffset.
            imm9 =  helper.getPart(opcode32Bit,  12, 9 );
            Rn =  helper.getPart(opcode32Bit, 5, 5 );
            Rt =  helper.getPart(opcode32Bit, 0, 5 );
            stmt.opcode = "LDRAB";
            stmt.key = "opcode & 0xffa00c00 = 0xf8a00400";
            stmt.arg1 = helper.getRegisterName("X", Rt, false, -1);
            // The base register is always printed as an X register, and the offset comes from the
            // combined S:imm9 decoding.
            stmt.arg2 = helper.formatMemAccessWithOffset("X", Rn, helper.decodeLdraaOffset(imm9, S));
        }
        else
        {
            // An opcode not matching the single LDRAB pattern is logged only when verbose is set,
            // but it is always marked unknown.
            if (verbose) helper.logUnknownOpcode(opcode32Bit);
            stmt.markAsUnknown( opcode32Bit );
        }

        return stmt;
    }
}
