package obrilia.jarmo.arm64;

/**
 * Decodes one 32-bit instruction word per searchInLeaf call. The leaf is expected to be chosen
 * beforehand, and each leaf tests its patterns in order; the first match fills stmt and returns
 * it. When nothing matches, stmt is marked unknown rather than left with partial fields. The same
 * stmt object passed in is always the one returned.
 */
public class ArmDisasmDecoder {
    /**
     * helper does all bit-field extraction, sign extension and operand naming. This class only
     * selects the pattern and fills the fields.
     */
    private final ArmDisasmHelper helper;

    /**
     * verbose only controls console tracing and never changes the decoded result.
     */
    private boolean verbose;

    // Matches the half-precision floating-point data-processing encodings
    // FADD, FDIV, FMAX, FMAXNM, FMIN, FMINNM, FMUL, FNMUL, FSUB and FCSEL.
    private AsmStatement searchInLeaf102(long pc, int opcode32Bit, AsmStatement stmt) {
        // OPCODE: FADD <Hd>,<Hn>,<Hm>
        // Floating-point Add
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518006784L) {
            // The trace is printed only when this pattern has already matched, so at most one
            // "trying" line appears per leaf call.
            if (verbose) System.out.println("   trying FADD <Hd>,<Hn>,<Hm>");
            // Every register field is 5 bits wide, so Rm, Rn and Rd are always in 0 to 31. Rm
            // comes from bits 16 to 20, Rn from bits 5 to 9 and Rd from bits 0 to 4.
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FADD";
            // key records the exact mask and value that matched, in hex, so a decoded statement
            // can be traced back to its pattern.
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee02800";
            // Operands are stored in assembly order: destination first, then Rn, then Rm. This is
            // the reverse of their bit positions.
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FDIV <Hd>,<Hn>,<Hm>
        // Floating-point Divide
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518002688L) {
            if (verbose) System.out.println("   trying FDIV <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FDIV";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee01800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FMAX <Hd>,<Hn>,<Hm>
        // Floating-point Maximum
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518014976L) {
            if (verbose) System.out.println("   trying FMAX <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMAX";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee04800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FMAXNM <Hd>,<Hn>,<Hm>
        // Floating-point Maximum Number
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518023168L) {
            if (verbose) System.out.println("   trying FMAXNM <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMAXNM";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee06800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FMIN <Hd>,<Hn>,<Hm>
        // Floating-point Minimum
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518019072L) {
            if (verbose) System.out.println("   trying FMIN <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMIN";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee05800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FMINNM <Hd>,<Hn>,<Hm>
        // Floating-point Minimum Number
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518027264L) {
            if (verbose) System.out.println("   trying FMINNM <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMINNM";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee07800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FMUL <Hd>,<Hn>,<Hm>
        // Floating-point Multiply
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 517998592L) {
            if (verbose) System.out.println("   trying FMUL <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMUL";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee00800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FNMUL <Hd>,<Hn>,<Hm>
        // Floating-point Multiply-negate
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518031360L) {
            if (verbose) System.out.println("   trying FNMUL <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMUL";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee08800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FSUB <Hd>,<Hn>,<Hm>
        // Floating-point Subtract
        // Half-Precision
        if ((opcode32Bit & 4292934656L) == 518010880L) {
            if (verbose) System.out.println("   trying FSUB <Hd>,<Hn>,<Hm>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FSUB";
            stmt.key = "opcode & 0xffe0fc00 = 0x1ee03800";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            return stmt;
        }
        // OPCODE: FCSEL <Hd>,<Hn>,<Hm>,<cond>
        // Floating-point Conditional Select
        // Half-Precision
        if ((opcode32Bit & 4292873216L) == 517999616L) {
            // The mask 0xffe00c00 leaves bits 12 to 15 free for cond. The value requires bits 10
            // and 11 both set, while every three-register form above needs bit 11 set and bit 10
            // clear. So this test cannot shadow those forms, and their order against it does not
            // matter.
            if (verbose) System.out.println("   trying FCSEL <Hd>,<Hn>,<Hm>,<cond>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            // cond is 4 bits, so 0 to 15 is always passed to decodeBranchCondition. It comes last
            // in the operand list, after the three H registers.
            int cond = helper.getPart(opcode32Bit, 12, 4);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FCSEL";
            stmt.key = "opcode & 0xffe00c00 = 0x1ee00c00";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            stmt.arg4 = helper.decodeBranchCondition(cond);
            return stmt;
        }
        // Reached only when no pattern above matched. Logging depends on verbose, but the
        // statement is marked unknown either way, so callers can rely on markAsUnknown for every
        // unmatched word.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    // Matches the half, single and double precision floating-point data-processing
    // encodings that take three source operands, that is FMADD, FMSUB, FNMADD and FNMSUB.
    private AsmStatement searchInLeaf103(long pc, int opcode32Bit, AsmStatement stmt) {
        // OPCODE: FMADD <Dd>,<Dn>,<Dm>,<Da>
        // Floating-point Fused Multiply-Add (scalar)
        // Double-Precision
        if ((opcode32Bit & 4292902912L) == 524288000L) {
            // The mask 0xffe08000 leaves bits 10 to 14 free for Ra and fixes bit 15. Bit 15 clear
            // selects the add forms, and bit 15 set (the ...8000 values) selects the subtract
            // forms. Bits 21 to 23 pick the variant: the prefixes 0x1f0, 0x1f4 and 0x1fc are S, D
            // and H, and the negated forms add bit 21 (0x1f2, 0x1f6, 0x1fe). Each word therefore
            // matches at most one branch.
            if (verbose) System.out.println("   trying FMADD <Dd>,<Dn>,<Dm>,<Da>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            // Ra is the addend register and sits in bits 10 to 14, between Rn and Rm. It is still
            // emitted last, as arg4.
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1f400000";
            stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("D", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("D", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FMADD <Hd>,<Hn>,<Hm>,<Ha>
        // Floating-point Fused Multiply-Add (scalar)
        // Half-Precision
        if ((opcode32Bit & 4292902912L) == 532676608L) {
            if (verbose) System.out.println("   trying FMADD <Hd>,<Hn>,<Hm>,<Ha>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1fc00000";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("H", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FMADD <Sd>,<Sn>,<Sm>,<Sa>
        // Floating-point Fused Multiply-Add (scalar)
        // Single-Precision
        if ((opcode32Bit & 4292902912L) == 520093696L) {
            if (verbose) System.out.println("   trying FMADD <Sd>,<Sn>,<Sm>,<Sa>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1f000000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("S", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FMSUB <Dd>,<Dn>,<Dm>,<Da>
        // Floating-point Fused Multiply-Subtract (scalar)
        // Double-Precision
        if ((opcode32Bit & 4292902912L) == 524320768L) {
            if (verbose) System.out.println("   trying FMSUB <Dd>,<Dn>,<Dm>,<Da>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1f408000";
            stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("D", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("D", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FMSUB <Hd>,<Hn>,<Hm>,<Ha>
        // Floating-point Fused Multiply-Subtract (scalar)
        // Half-Precision
        if ((opcode32Bit & 4292902912L) == 532709376L) {
            if (verbose) System.out.println("   trying FMSUB <Hd>,<Hn>,<Hm>,<Ha>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1fc08000";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("H", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FMSUB <Sd>,<Sn>,<Sm>,<Sa>
        // Floating-point Fused Multiply-Subtract (scalar)
        // Single-Precision
        if ((opcode32Bit & 4292902912L) == 520126464L) {
            if (verbose) System.out.println("   trying FMSUB <Sd>,<Sn>,<Sm>,<Sa>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1f008000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("S", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMADD <Dd>,<Dn>,<Dm>,<Da>
        // Floating-point Negated Fused Multiply-Add (scalar)
        // Double-Precision
        if ((opcode32Bit & 4292902912L) == 526385152L) {
            if (verbose) System.out.println("   trying FNMADD <Dd>,<Dn>,<Dm>,<Da>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1f600000";
            stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("D", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("D", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMADD <Hd>,<Hn>,<Hm>,<Ha>
        // Floating-point Negated Fused Multiply-Add (scalar)
        // Half-Precision
        if ((opcode32Bit & 4292902912L) == 534773760L) {
            if (verbose) System.out.println("   trying FNMADD <Hd>,<Hn>,<Hm>,<Ha>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1fe00000";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("H", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMADD <Sd>,<Sn>,<Sm>,<Sa>
        // Floating-point Negated Fused Multiply-Add (scalar)
        // Single-Precision
        if ((opcode32Bit & 4292902912L) == 522190848L) {
            if (verbose) System.out.println("   trying FNMADD <Sd>,<Sn>,<Sm>,<Sa>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMADD";
            stmt.key = "opcode & 0xffe08000 = 0x1f200000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("S", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMSUB <Dd>,<Dn>,<Dm>,<Da>
        // Floating-point Negated Fused Multiply-Subtract (scalar)
        // Double-Precision
        if ((opcode32Bit & 4292902912L) == 526417920L) {
            if (verbose) System.out.println("   trying FNMSUB <Dd>,<Dn>,<Dm>,<Da>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1f608000";
            stmt.arg1 = helper.getRegisterName("D", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("D", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("D", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("D", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMSUB <Hd>,<Hn>,<Hm>,<Ha>
        // Floating-point Negated Fused Multiply-Subtract (scalar)
        // Half-Precision
        if ((opcode32Bit & 4292902912L) == 534806528L) {
            if (verbose) System.out.println("   trying FNMSUB <Hd>,<Hn>,<Hm>,<Ha>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1fe08000";
            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("H", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("H", Ra, false, -1);
            return stmt;
        }
        // OPCODE: FNMSUB <Sd>,<Sn>,<Sm>,<Sa>
        // Floating-point Negated Fused Multiply-Subtract (scalar)
        // Single-Precision
        if ((opcode32Bit & 4292902912L) == 522223616L) {
            if (verbose) System.out.println("   trying FNMSUB <Sd>,<Sn>,<Sm>,<Sa>");
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Ra = helper.getPart(opcode32Bit, 10, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit,0, 5);
            stmt.opcode = "FNMSUB";
            stmt.key = "opcode & 0xffe08000 = 0x1f208000";
            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);
            stmt.arg3 = helper.getRegisterName("S", Rm, false, -1);
            stmt.arg4 = helper.getRegisterName("S", Ra, false, -1);
            return stmt;
        }
        // Reached only when none of the twelve fused multiply patterns matched. An opcode here is
        // still marked unknown even if verbose is off.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    // Matches the encoding that can represent the instruction BL.
    private AsmStatement searchInLeaf104(long pc, int opcode32Bit, AsmStatement stmt) {
        // OPCODE: BL <label>
        // Branch with Link
        if ((opcode32Bit & 4227858432L) == 2516582400L) {
            // opcode32Bit is an int and is sign-extended when it meets the long mask. The mask has
            // no bits above bit 31, so the AND clears that extension. That is why a word with bit
            // 31 set, such as 0x94000000, can still equal the positive long constant.
            if (verbose) System.out.println("   trying BL <label>");
            int imm26 = helper.getPart(opcode32Bit, 0, 26);
            // imm26 counts 4-byte instruction words, so it is sign-extended from 26 bits and then
            // scaled by 4. For example, 0x3ffffff becomes -1, which gives pc - 4. The largest
            // magnitude is 2^25 * 4 = 2^27, so the product cannot overflow an int.
            int imm26Signed = helper.asSigned(imm26, 26);
            stmt.opcode = "BL";
            stmt.key = "opcode & 0xfc000000 = 0x94000000";
            // The target is relative to pc, the address of this BL itself, not to the next
            // instruction.
            stmt.arg1 = helper.decodePcRelativeLabel(pc, imm26Signed * 4);
            return stmt;
        }
        // Any word in this leaf whose top six bits differ from those of 0x94000000 falls through
        // to here.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

    // Matches the encoding that can represent the instruction LDR <Qt>,<label>.
    private AsmStatement searchInLeaf105(long pc, int opcode32Bit, AsmStatement stmt) {
        // OPCODE: LDR <Qt>,<label>
        // Load Register (literal)
        if ((opcode32Bit & 4278190080L) == 2617245696L) {
            if (verbose) System.out.println("   trying LDR <Qt>,<label>");
            int imm19 = helper.getPart(opcode32Bit, 5, 19);
            int Rt = helper.getPart(opcode32Bit,0, 5);
            // imm19 is also a word count: sign-extended from 19 bits and scaled by 4, it reaches
            // about ±1 MiB from pc. For example, imm19 = 2 points at pc + 8. Rt in bits 0 to 4
            // names a 128-bit Q register.
            int imm19Signed = helper.asSigned(imm19, 19);
            stmt.opcode = "LDR";
            stmt.key = "opcode & 0xff000000 = 0x9c000000";
            stmt.arg1 = helper.getRegisterName("Q", Rt, false, -1);
            // The label is only the address of the literal, computed from pc. Nothing is read from
            // memory here.
            stmt.arg2 = helper.decodePcRelativeLabel(pc, imm19Signed * 4);
            return stmt;
        }
        // Words whose top byte is not 0x9c end up here and are marked unknown.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }
}
