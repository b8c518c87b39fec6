package obrilia.jarmo.arm64;

// Leaf decoder searchInLeaf120 matches 32-bit opcodes against a set of scalar SIMD and FP
// encodings and fills in an AsmStatement for the match.
public class ArmDisasmDecoder {
    private boolean verbose;
    private final ArmDisasmHelper helper;

    /**
     * Tests run top to bottom and the first match wins, so an opcode must never satisfy two masks
     * unless the earlier test is the one meant to win. The fixed-size forms with fewer free bits
     * come before the wider size-field forms.
     */
    private AsmStatement searchInLeaf120(long pc, int opcode32Bit, AsmStatement stmt) {
        // ~0x3ff frees only Rd and Rn (bits 0-9), so every other bit, sz included, must match
        // exactly. The decimal constant equals the hex value in the comment below, and the two
        // must be changed together.
        if (((opcode32Bit & ~0x3ff) == 1593362432)) {
            // FCMGT <Hd>,<Hn>,#0.0
            // opcode & 0xfffffc00 = 0x5ef8c800
            if (verbose) System.out.println("   trying FCMGT <Hd>,<Hn>,#0.0");

            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCMGT";
            stmt.key = "opcode & 0xfffffc00 = 0x5ef8c800";

            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);    // Hd
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);    // Hn
            stmt.arg3 = "#0.0";
            return stmt;
        }

        if (((opcode32Bit & ~0x3ff) == 1585039360)) {
            // FCVTAS <Hd>,<Hn>
            // opcode & 0xfffffc00 = 0x5e79c800
            if (verbose) System.out.println("   trying FCVTAS <Hd>,<Hn>");

            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTAS";
            stmt.key = "opcode & 0xfffffc00 = 0x5e79c800";

            stmt.arg1 = helper.getRegisterName("H", Rd, false, -1);    // Hd
            stmt.arg2 = helper.getRegisterName("H", Rn, false, -1);    // Hn
            return stmt;
        }

        // Bit 22 (sz) is fixed at zero by this mask, so sz read below is always 0. The register
        // names therefore always come from the "H" and "2H" choices passed to the helper.
        if (((opcode32Bit & ~0x3ff) == 1580255232)) {
            // FMAXNMP <V-sz1><d>,<Vn>.<T-sz1>
            // opcode & 0xfffffc00 = 0x5e30c800
            if (verbose) System.out.println("   trying FMAXNMP <V-sz1><d>,<Vn>.<T-sz1>");

            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMAXNMP";
            stmt.key = "opcode & 0xfffffc00 = 0x5e30c800";

            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "H", null);    // <V-sz><d>
            stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2H", null); // <Vn>.<T-sz>
            return stmt;
        }

        // As with FMAXNMP, the mask fixes sz at zero, so sz is always 0 here and only the
        // half-precision names can be chosen.
        if (((opcode32Bit & ~0x3ff) == 1588643840)) {
            // FMINNMP <V-sz1><d>,<Vn>.<T-sz1>
            // opcode & 0xfffffc00 = 0x5eb0c800
            if (verbose) System.out.println("   trying FMINNMP <V-sz1><d>,<Vn>.<T-sz1>");

            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FMINNMP";
            stmt.key = "opcode & 0xfffffc00 = 0x5eb0c800";

            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "H", null); // <V-sz><d>
            stmt.arg2 = helper.decodeVectorReg_sz(Rn, sz, "2H", null);   // <Vn>.<T-sz>
            return stmt;
        }

        if (((opcode32Bit & ~0x3ff) == 1579681792)) {
            // SHA1H <Sd>,<Sn>
            // opcode & 0xfffffc00 = 0x5e280800
            if (verbose) System.out.println("   trying SHA1H <Sd>,<Sn>");

            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SHA1H";
            stmt.key = "opcode & 0xfffffc00 = 0x5e280800";

            stmt.arg1 = helper.getRegisterName("S", Rd, false, -1);    // Sd
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);    // Sn
            return stmt;
        }

        // ~0x4003ff also frees bit 22, so this single-bit sz form covers two encodings. sz picks
        // "S" or "D" for both operands. This test sits after the fixed half-precision FCMGT, which
        // has the same low opcode bits.
        if (((opcode32Bit & ~0x4003ff) == 1587595264)) {
            // FCMGT <V><d>,<V><n>,#0.0
            // opcode & 0xffbffc00 = 0x5ea0c800
            if (verbose) System.out.println("   trying FCMGT <V><d>,<V><n>,#0.0");

            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCMGT";
            stmt.key = "opcode & 0xffbffc00 = 0x5ea0c800";

            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");    // <V><n>
            stmt.arg3 = "#0.0";
            return stmt;
        }

        // Same layout as the FCMGT test above. sz in bit 22 picks "S" (0) or "D" (1) for both
        // registers.
        if (((opcode32Bit & ~0x4003ff) == 1579272192)) {
            // FCVTAS <V><d>,<V><n>
            // opcode & 0xffbffc00 = 0x5e21c800
            if (verbose) System.out.println("   trying FCVTAS <V><d>,<V><n>");

            int sz = helper.getPart(opcode32Bit, 22, 1);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "FCVTAS";
            stmt.key = "opcode & 0xffbffc00 = 0x5e21c800";

            stmt.arg1 = helper.decodeFpuRegister_sz(Rd, sz, "S", "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_sz(Rn, sz, "S", "D");    // <V><n>
            return stmt;
        }

        // ~0xc003ff frees bits 22-23, so size takes all four values 0-3. Only the last name
        // argument is non-null, so only size 3 yields a "D" register. The other sizes get whatever
        // the helper returns for a null name.
        if (((opcode32Bit & ~0xc003ff) == 1579190272)) {
            // CMGT <V><d>,<V><n>,#0
            // opcode & 0xff3ffc00 = 0x5e208800
            if (verbose) System.out.println("   trying CMGT <V><d>,<V><n>,#0");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "CMGT";
            stmt.key = "opcode & 0xff3ffc00 = 0x5e208800";

            // The argument order is size first, then register number. This differs from
            // decodeFpuRegister_sz, which takes the register first.
            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");    // <V><n>
            stmt.arg3 = "#0";
            return stmt;
        }

        // The destination is one width step narrower than the source. For example, size 1 gives
        // "H" for Rd and "S" for Rn. size 3 passes null for both.
        if (((opcode32Bit & ~0xc003ff) == 1579239424)) {
            // SQXTN <V-si1><d>,<V-si5><n>
            // opcode & 0xff3ffc00 = 0x5e214800
            if (verbose) System.out.println("   trying SQXTN <V-si1><d>,<V-si5><n>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQXTN";
            stmt.key = "opcode & 0xff3ffc00 = 0x5e214800";

            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", null);    // <V-si1><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "H", "S", "D", null);    // <V-si5><n>
            return stmt;
        }

        // ~0x1f03ff frees bits 16-20 as imm5 in addition to Rn and Rd. This test and the two SHA
        // tests below share this mask and differ only in fixed bits 10-15.
        if (((opcode32Bit & ~0x1f03ff) == 1577059328)) {
            // MOV <V><d>,<Vn>.<T>[<index>]
            // opcode & 0xffe0fc00 = 0x5e000400
            if (verbose) System.out.println("   trying MOV <V><d>,<Vn>.<T>[<index>]");
            // imm5 alone carries the element width and the index. There is no separate size field
            // in this encoding.
            int imm5 = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "MOV";
            stmt.key = "opcode & 0xffe0fc00 = 0x5e000400";

            // <V><d>, <T> and <index> are derived from imm5.
            stmt.arg1 = helper.decodeFpuRegister_custom1(imm5, Rd);
            // Both the scalar destination and the indexed source are built from the same imm5, so
            // their widths always agree.
            stmt.arg2 = helper.decodeVectorRegWithIndex1(Rn, imm5, true, true, true, true);
            return stmt;
        }

        // Bits 16-20 are a register number (Rm) here, not an immediate as in MOV above.
        if (((opcode32Bit & ~0x1f03ff) == 1577058304)) {
            // SHA1C <Qd>,<Sn>,<Vm>.4S
            // opcode & 0xffe0fc00 = 0x5e000000
            if (verbose) System.out.println("   trying SHA1C <Qd>,<Sn>,<Vm>.4S");

            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SHA1C";
            stmt.key = "opcode & 0xffe0fc00 = 0x5e000000";

            stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);    // Qd
            stmt.arg2 = helper.getRegisterName("S", Rn, false, -1);    // Sn
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S"); // <Vm>.4S
            return stmt;
        }

        if (((opcode32Bit & ~0x1f03ff) == 1577074688)) {
            // SHA256H <Qd>,<Qn>,<Vm>.4S
            // opcode & 0xffe0fc00 = 0x5e004000
            if (verbose) System.out.println("   trying SHA256H <Qd>,<Qn>,<Vm>.4S");

            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SHA256H";
            stmt.key = "opcode & 0xffe0fc00 = 0x5e004000";

            stmt.arg1 = helper.getRegisterName("Q", Rd, false, -1);    // Qd
            stmt.arg2 = helper.getRegisterName("Q", Rn, false, -1);    // Qn
            stmt.arg3 = helper.formatVectorRegister(Rm, "4S"); // <Vm>.4S
            return stmt;
        }

        // ~0xdf03ff frees bits 22-23 (size) and 16-20 (Rm) together with Rn and Rd. All
        // three-register tests below share this mask and differ only in bits 10-15.
        if (((opcode32Bit & ~0xdf03ff) == 1579189248)) {
            // ADD <V><d>,<V><n>,<V><m>
            // opcode & 0xff20fc00 = 0x5e208400
            if (verbose) System.out.println("   trying ADD <V><d>,<V><n>,<V><m>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "ADD";
            stmt.key = "opcode & 0xff20fc00 = 0x5e208400";

            // Only size 3 maps to a named "D" register. The other sizes get the helper's result
            // for a null name.
            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");    // <V><n>
            stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");    // <V><m>
            return stmt;
        }

        if (((opcode32Bit & ~0xdf03ff) == 1579191296)) {
            // CMTST <V><d>,<V><n>,<V><m>
            // opcode & 0xff20fc00 = 0x5e208c00
            if (verbose) System.out.println("   trying CMTST <V><d>,<V><n>,<V><m>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "CMTST";
            stmt.key = "opcode & 0xff20fc00 = 0x5e208c00";

            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");    // <V><n>
            stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");    // <V><m>
            return stmt;
        }

        // Unlike ADD, all four sizes name a register: 0 gives "B", 1 "H", 2 "S", 3 "D".
        if (((opcode32Bit & ~0xdf03ff) == 1579158528)) {
            // SQADD <V-si4><d>,<V-si4><n>,<V-si4><m>
            // opcode & 0xff20fc00 = 0x5e200c00
            if (verbose) System.out.println("   trying SQADD <V-si4><d>,<V-si4><n>,<V-si4><m>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQADD";
            stmt.key = "opcode & 0xff20fc00 = 0x5e200c00";

            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");    // <V><n>
            stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");    // <V><m>
            return stmt;
        }

        // Same size mapping as SQADD. All three operands always share one width.
        if (((opcode32Bit & ~0xdf03ff) == 1579174912)) {
            // SQSHL <V-si4><d>,<V-si4><n>,<V-si4><m>
            // opcode & 0xff20fc00 = 0x5e204c00
            if (verbose) System.out.println("   trying SQSHL <V-si4><d>,<V-si4><n>,<V-si4><m>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SQSHL";
            stmt.key = "opcode & 0xff20fc00 = 0x5e204c00";

            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, "B", "H", "S", "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, "B", "H", "S", "D");    // <V><n>
            stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, "B", "H", "S", "D");    // <V><m>
            return stmt;
        }

        // Like ADD, only size 3 has a name ("D"). SSHL and SQSHL differ only in bit 11 of the
        // fixed pattern.
        if (((opcode32Bit & ~0xdf03ff) == 1579172864)) {
            // SSHL <V><d>,<V><n>,<V><m>
            // opcode & 0xff20fc00 = 0x5e204400
            if (verbose) System.out.println("   trying SSHL <V><d>,<V><n>,<V><m>");

            int size = helper.getPart(opcode32Bit, 22, 2);
            int Rm = helper.getPart(opcode32Bit, 16, 5);
            int Rn = helper.getPart(opcode32Bit, 5, 5);
            int Rd = helper.getPart(opcode32Bit, 0, 5);

            stmt.opcode = "SSHL";
            stmt.key = "opcode & 0xff20fc00 = 0x5e204400";

            stmt.arg1 = helper.decodeFpuRegister_size(size, Rd, null, null, null, "D");    // <V><d>
            stmt.arg2 = helper.decodeFpuRegister_size(size, Rn, null, null, null, "D");    // <V><n>
            stmt.arg3 = helper.decodeFpuRegister_size(size, Rm, null, null, null, "D");    // <V><m>
            return stmt;
        }

        // This point is reached only when no mask above matched. The same stmt object is returned,
        // marked unknown, instead of null, so callers always receive a statement.
        if (verbose) helper.logUnknownOpcode(opcode32Bit);
        stmt.markAsUnknown(opcode32Bit);
        return stmt;
    }

}
