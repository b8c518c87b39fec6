package obrilia.jarmo.arm64;

public class ArmDisasmDecoder {

    private final ArmDisasmHelper helper;
    private boolean verbose;

				      /**
 * Matches the atomic min/max store and load forms (STSMAX/STSMIN/STUMAX/STUMIN and
 * LDSMAX/LDSMIN/LDUMAX/LDUMIN with release and acquire-release variants); anything
 * else is marked as unknown.
 */
private AsmStatement searchInLeaf57(long address, int opcode32Bit, AsmStatement statement) {
    // The ~0x1F03E0 mask equals 0xFFE0FC1F, the value recorded in statement.key. It clears only
    // the Rs (bits 16-20) and Rn (bits 5-9) fields, so Rt must be exactly 31 and bits 31-30 must
    // be exactly 00. For example, 0x3862407F masks to 0x3860401F and decodes as STSMAXLB W2,[X3].
    if ((opcode32Bit & ~0x1F03E0) == 0x3860401F) { if (verbose) System.out.println("   trying STSMAXLB <Ws>,[<Xn|SP>]");
        // Rs comes from bits 16-20, so the range is 0..31.
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STSMAXLB";
        statement.key = "opcode & 0xffe0fc1f = 0x3860401f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        // The base register is printed with a zero offset. These forms carry no immediate.
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03E0) == 0x3860501F) { if (verbose) System.out.println("   trying STSMINLB <Ws>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STSMINLB";
        statement.key = "opcode & 0xffe0fc1f = 0x3860501f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03E0) == 0x3860601F) { if (verbose) System.out.println("   trying STUMAXLB <Ws>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STUMAXLB";
        statement.key = "opcode & 0xffe0fc1f = 0x3860601f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03E0) == 0x3860701F) { if (verbose) System.out.println("   trying STUMINLB <Ws>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STUMINLB";
        statement.key = "opcode & 0xffe0fc1f = 0x3860701f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    // This mask is 0x7FE0FC1F, so unlike the byte checks above it also ignores bit 31. A byte
    // encoding such as 0x3860401F satisfies this test too. The four byte checks must therefore
    // stay ahead of this one, or byte forms would be reported as STSMAXL.
    if ((opcode32Bit & 0x7fe0fc1f) == 0x3860401F) { if (verbose) System.out.println("   trying STSMAXL <Ws>,[<Xn|SP>]");
        // The bits 30-31 field is read here but its result is not used. The register names below
        // are always W regardless of its value.
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STSMAXL";
        statement.key = "opcode & 0x7fe0fc1f = 0x3860401f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc1f) == 0x3860501F) { if (verbose) System.out.println("   trying STSMINL <Ws>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STSMINL";
        statement.key = "opcode & 0x7fe0fc1f = 0x3860501f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc1f) == 0x3860601F) { if (verbose) System.out.println("   trying STUMAXL <Ws>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STUMAXL";
        statement.key = "opcode & 0x7fe0fc1f = 0x3860601f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc1f) == 0x3860701F) { if (verbose) System.out.println("   trying STUMINL <Ws>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        statement.opcode = "STUMINL";
        statement.key = "opcode & 0x7fe0fc1f = 0x3860701f";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    // The ~0x1F03FF mask equals 0xFFE0FC00, so Rt (bits 0-4) is free here. An encoding with Rt ==
    // 31 also passes the matching load test. This means the store checks above must run first, or
    // every store-alias encoding would decode as a load. Bit 23 (0x38E... versus 0x386...)
    // separates the AL from the L variants.
    if ((opcode32Bit & ~0x1F03FF) == 0x38E04000) { if (verbose) System.out.println("   trying LDSMAXALB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        // Rt comes from bits 0-5 exclusive, giving a range of 0..31. It is the second operand,
        // after Rs.
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMAXALB";
        statement.key = "opcode & 0xffe0fc00 = 0x38e04000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        // With three operands the memory access moves to arg3.
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38604000) { if (verbose) System.out.println("   trying LDSMAXLB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMAXLB";
        statement.key = "opcode & 0xffe0fc00 = 0x38604000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38E05000) { if (verbose) System.out.println("   trying LDSMINALB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMINALB";
        statement.key = "opcode & 0xffe0fc00 = 0x38e05000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38605000) { if (verbose) System.out.println("   trying LDSMINLB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMINLB";
        statement.key = "opcode & 0xffe0fc00 = 0x38605000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38E06000) { if (verbose) System.out.println("   trying LDUMAXALB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMAXALB";
        statement.key = "opcode & 0xffe0fc00 = 0x38e06000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38606000) { if (verbose) System.out.println("   trying LDUMAXLB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMAXLB";
        statement.key = "opcode & 0xffe0fc00 = 0x38606000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38E07000) { if (verbose) System.out.println("   trying LDUMINALB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMINALB";
        statement.key = "opcode & 0xffe0fc00 = 0x38e07000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & ~0x1F03FF) == 0x38607000) { if (verbose) System.out.println("   trying LDUMINLB <Ws>,<Wt>,[<Xn|SP>]");
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMINLB";
        statement.key = "opcode & 0xffe0fc00 = 0x38607000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    // The mask 0x7FE0FC00 ignores bit 31 in addition to Rs, Rn and Rt. The byte load tests with
    // the full-width mask must precede these, for the same reason as the stores.
    if ((opcode32Bit & 0x7fe0fc00) == 0x38E04000) { if (verbose) System.out.println("   trying LDSMAXAL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMAXAL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38e04000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38604000) { if (verbose) System.out.println("   trying LDSMAXL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMAXL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38604000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38E05000) { if (verbose) System.out.println("   trying LDSMINAL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMINAL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38e05000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38605000) { if (verbose) System.out.println("   trying LDSMINL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDSMINL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38605000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38E06000) { if (verbose) System.out.println("   trying LDUMAXAL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMAXAL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38e06000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38606000) { if (verbose) System.out.println("   trying LDUMAXL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMAXL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38606000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38E07000) { if (verbose) System.out.println("   trying LDUMINAL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMINAL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38e07000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    if ((opcode32Bit & 0x7fe0fc00) == 0x38607000) { if (verbose) System.out.println("   trying LDUMINL <Ws>,<Wt>,[<Xn|SP>]");
        helper.getPart(opcode32Bit, 30, 2);
        final int rs = helper.getPart(opcode32Bit, 16, 5);
        final int rn = helper.getPart(opcode32Bit, 5, 5);
        final int rt = helper.getPart(opcode32Bit, 0, 5);
        statement.opcode = "LDUMINL";
        statement.key = "opcode & 0x7fe0fc00 = 0x38607000";
        statement.arg1 = helper.getRegisterName("W", rs, false, -1);
        statement.arg2 = helper.getRegisterName("W", rt, false, -1);
        statement.arg3 = helper.formatMemAccessWithOffset("X", rn, 0);
        return statement;
    }
    // This point is reached only when none of the sixteen patterns matched. Because the method
    // never returns null, callers always get the same statement object back.
    if (verbose) {
        helper.logUnknownOpcode(opcode32Bit);
    }
    // The opcode is marked as unknown even when verbose is off. Logging is the only step that
    // depends on the flag.
    statement.markAsUnknown(opcode32Bit);
    return statement;
}
}
