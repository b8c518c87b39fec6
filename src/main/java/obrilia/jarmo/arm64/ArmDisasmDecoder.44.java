package obrilia.jarmo.arm64;

// Decoding of the A64 atomic memory operation encodings (store and load forms of add,
// clear, exclusive-or, set and swap); each match fills in the statement.
public class ArmDisasmDecoder
{
    private boolean verbose;

    private final ArmDisasmHelper helper;

    /**
     * Decodes atomic add, clear and swap encodings. Order matters in two ways. Store forms (Rt
     * field all ones) come before the load forms, because the load masks ignore bits 4:0. Byte
     * forms (mask 0xff...) come before the size-generic forms (mask 0x7f...), because the generic
     * masks ignore bit 31. Example: 0x3823001f matches STADDB here. It would also satisfy the
     * LDADDB test and the STADD test, so moving those tests earlier would mislabel it.
     */
    private AsmStatement searchInLeaf49(long pc, int opcode32Bit, AsmStatement asmStatement)
    {
        // Mask 0xffe0fc1f keeps every bit except Rs (20:16) and Rn (9:5). Keeping bits 4:0
        // requires Rt == 31, which is what separates the store alias from the load form.
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820001f)
        {
            if(verbose) System.out.println("   trying STADDB <Ws>,[<Xn|SP>]");
            // Rs is bits 20:16. For 0x3823001f this gives 3.
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            // Rn is bits 5..9, the base register, printed with an offset of 0.
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STADDB";
            asmStatement.key = "opcode & 0xffe0fc1f = 0x3820001f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc1f) == 0x3820101f)
        {
            if(verbose) System.out.println("   trying STCLRB <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STCLRB";
            asmStatement.key = "opcode & 0xffe0fc1f = 0x3820101f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc1f) == 0x3820001f)
        {
            if(verbose) System.out.println("   trying STADD <Ws>,[<Xn|SP>]");
            // The value read here is discarded and does not affect the operands.
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STADD";
            asmStatement.key = "opcode & 0x7fe0fc1f = 0x3820001f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc1f) == 0x3820101f)
        {
            if(verbose) System.out.println("   trying STCLR <Ws>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STCLR";
            asmStatement.key = "opcode & 0x7fe0fc1f = 0x3820101f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38a00000)
        {
            if(verbose) System.out.println("   trying LDADDAB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            // Rt is bits 4:0 and becomes the second operand, between Rs and the memory operand.
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDADDAB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38a00000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38200000)
        {
            if(verbose) System.out.println("   trying LDADDB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDADDB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38200000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38a01000)
        {
            if(verbose) System.out.println("   trying LDCLRAB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDCLRAB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38a01000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38201000)
        {
            if(verbose) System.out.println("   trying LDCLRB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDCLRB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38201000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38a08000)
        {
            if(verbose) System.out.println("   trying SWPAB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "SWPAB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38a08000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38208000)
        {
            if(verbose) System.out.println("   trying SWPB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "SWPB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38208000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38200000)
        {
            if(verbose) System.out.println("   trying LDADD <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDADD";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38200000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38a00000)
        {
            if(verbose) System.out.println("   trying LDADDA <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDADDA";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38a00000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38201000)
        {
            if(verbose) System.out.println("   trying LDCLR <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDCLR";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38201000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38a01000)
        {
            if(verbose) System.out.println("   trying LDCLRA <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDCLRA";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38a01000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38208000)
        {
            if(verbose) System.out.println("   trying SWP <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "SWP";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38208000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38a08000)
        {
            if(verbose) System.out.println("   trying SWPA <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "SWPA";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38a08000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else
        {
           // Logging happens only in verbose mode. Marking the statement as unknown happens
           // regardless.
           if (verbose) helper.logUnknownOpcode(opcode32Bit);
           asmStatement.markAsUnknown(opcode32Bit);
           return asmStatement;
        }
    }
    /**
     * Decodes atomic exclusive-or and set encodings, using the same ordering rules as
     * searchInLeaf49. Store aliases (Rt == 31) are tested before loads, and byte forms before
     * size-generic forms. Bits 15:12 = 0010 select eor and 0011 select set.
     */
    private AsmStatement searchInLeaf50(long pc, int opcode32Bit, AsmStatement asmStatement)
    {
        // Example: 0x3825201f & 0xffe0fc1f = 0x3820201f. That decodes as STEORB with Rs = 5. The
        // same word would also pass the LDEORB and STEOR tests further down.
        if ((opcode32Bit & 0xffe0fc1f) == 0x3820201f)
        {
            if(verbose) System.out.println("   trying STEORB <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STEORB";
            asmStatement.key = "opcode & 0xffe0fc1f = 0x3820201f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc1f) == 0x3820301f)
        {
            if(verbose) System.out.println("   trying STSETB <Ws>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STSETB";
            asmStatement.key = "opcode & 0xffe0fc1f = 0x3820301f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc1f) == 0x3820201f)
        {
            if(verbose) System.out.println("   trying STEOR <Ws>,[<Xn|SP>]");
            // The value read here is discarded.
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STEOR";
            asmStatement.key = "opcode & 0x7fe0fc1f = 0x3820201f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc1f) == 0x3820301f)
        {
            if(verbose) System.out.println("   trying STSET <Ws>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            asmStatement.opcode = "STSET";
            asmStatement.key = "opcode & 0x7fe0fc1f = 0x3820301f";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38a02000)
        {
            if(verbose) System.out.println("   trying LDEORAB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDEORAB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38a02000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38202000)
        {
            if(verbose) System.out.println("   trying LDEORB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDEORB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38202000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38a03000)
        {
            if(verbose) System.out.println("   trying LDSETAB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDSETAB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38a03000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0xffe0fc00) == 0x38203000)
        {
            if(verbose) System.out.println("   trying LDSETB <Ws>,<Wt>,[<Xn|SP>]");
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDSETB";
            asmStatement.key = "opcode & 0xffe0fc00 = 0x38203000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38202000)
        {
            if(verbose) System.out.println("   trying LDEOR <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDEOR";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38202000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38a02000)
        {
            if(verbose) System.out.println("   trying LDEORA <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDEORA";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38a02000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38203000)
        {
            if(verbose) System.out.println("   trying LDSET <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDSET";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38203000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else if ((opcode32Bit & 0x7fe0fc00) == 0x38a03000)
        {
            if(verbose) System.out.println("   trying LDSETA <Ws>,<Wt>,[<Xn|SP>]");
            helper.getPart(opcode32Bit, 30, 2);
            int Rs = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rt = helper.getPart(opcode32Bit, 0, 5);
            asmStatement.opcode = "LDSETA";
            asmStatement.key = "opcode & 0x7fe0fc00 = 0x38a03000";
            asmStatement.arg1 = helper.getRegisterName("W", Rs, false, -1);
            asmStatement.arg2 = helper.getRegisterName("W", Rt, false, -1);
            asmStatement.arg3 = helper.formatMemAccessWithOffset("X", Rn, 0);
            return asmStatement;
        }
        else
        {
           if (verbose) helper.logUnknownOpcode(opcode32Bit);
           asmStatement.markAsUnknown(opcode32Bit);
           return asmStatement;
        }
    }

}
