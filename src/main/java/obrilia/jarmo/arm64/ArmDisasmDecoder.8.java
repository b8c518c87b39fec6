package obrilia.jarmo.arm64;

/**
 * Decodes ARM64 opcodes into AsmStatement fields. Each matched branch sets opcode, key and the arg
 * slots. Each key string records the mask and value that selected the branch.
 */
public class ArmDisasmDecoder {

    private boolean verbose;

    private final ArmDisasmHelper helper;

    /**
     * Matches the compare-and-swap, load-acquire and load-pair opcodes and fills in the statement;
     * marks it as unknown when none of them matches.
     */
    private AsmStatement searchInLeaf6(long pc, int opcode, AsmStatement s) {
        // ~0x001F03FF equals 0xFFE0FC00, as the key string shows. Bits 16 to 20 (Rs) and 0 to 9
        // (Rn, Rt) are left free, and every other bit must match exactly.
        if ((opcode & ~0x001F03FF) == 0x08E07C00) {
            if (verbose) {
                System.out.println("   trying CASAB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            int Rs   = helper.getPart(opcode,16,5);
            int Rn   = helper.getPart(opcode,5,5);
            int Rt   = helper.getPart(opcode,0,5);

            s.opcode = "CASAB";
            s.key = "opcode & 0xffe0fc00 = 0x8e07c00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F03FF) == 0x48E07C00) {
            if (verbose) {
                System.out.println("   trying CASAH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            int Rs   = helper.getPart(opcode,16,5);
            int Rn   = helper.getPart(opcode,5,5);
            int Rt   = helper.getPart(opcode,0,5);

            s.opcode = "CASAH";
            s.key = "opcode & 0xffe0fc00 = 0x48e07c00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F03FF) == 0x08E0FC00) {
            if (verbose) {
                System.out.println("   trying CASALB <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            int Rs   = helper.getPart(opcode,16,5);
            int Rn   = helper.getPart(opcode,5,5);
            int Rt   = helper.getPart(opcode,0,5);

            s.opcode = "CASALB";
            s.key = "opcode & 0xffe0fc00 = 0x8e0fc00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F03FF) == 0x48E0FC00) {
            if (verbose) {
                System.out.println("   trying CASALH <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            int Rs   = helper.getPart(opcode,16,5);
            int Rn   = helper.getPart(opcode,5,5);
            int Rt   = helper.getPart(opcode,0,5);

            s.opcode = "CASALH";
            s.key = "opcode & 0xffe0fc00 = 0x48e0fc00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE0FC00) == 0x08E07C00) {
            if (verbose) {
                System.out.println("   trying CASA <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            // The result of this call is discarded and the statement does not depend on it. The
            // register width comes from which branch matched, not from this field.
            helper.getPart(opcode,30,2);
            int Rs     = helper.getPart(opcode,16,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "CASA";
            s.key = "opcode & 0x7fe0fc00 = 0x8e07c00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE0FC00) == 0x48E07C00) {
            if (verbose) {
                System.out.println("   trying CASA <Xs>,<Xt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            int Rs     = helper.getPart(opcode,16,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "CASA";
            s.key = "opcode & 0x7fe0fc00 = 0x48e07c00";
            s.arg1  = helper.getRegisterName("X", Rs, false, -1);
            s.arg2  = helper.getRegisterName("X", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE0FC00) == 0x08E0FC00) {
            if (verbose) {
                System.out.println("   trying CASAL <Ws>,<Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            int Rs     = helper.getPart(opcode,16,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "CASAL";
            s.key = "opcode & 0x7fe0fc00 = 0x8e0fc00";
            s.arg1  = helper.getRegisterName("W", Rs, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE0FC00) == 0x48E0FC00) {
            if (verbose) {
                System.out.println("   trying CASAL <Xs>,<Xt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            int Rs     = helper.getPart(opcode,16,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "CASAL";
            s.key = "opcode & 0x7fe0fc00 = 0x48e0fc00";
            s.arg1  = helper.getRegisterName("X", Rs, false, -1);
            s.arg2  = helper.getRegisterName("X", Rt, false, -1);
            s.arg3  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0x88C08000) {
            if (verbose) {
                System.out.println("   trying LDAR <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDAR";
            s.key = "opcode & 0xffe08000 = 0x88c08000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0xC8C08000) {
            if (verbose) {
                System.out.println("   trying LDAR <Xt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDAR";
            s.key = "opcode & 0xffe08000 = 0xc8c08000";
            s.arg1  = helper.getRegisterName("X", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0x8C08000) {
            if (verbose) {
                System.out.println("   trying LDARB <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDARB";
            s.key = "opcode & 0xffe08000 = 0x8c08000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0x48C08000) {
            if (verbose) {
                System.out.println("   trying LDARH <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDARH";
            s.key = "opcode & 0xffe08000 = 0x48c08000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0x8C00000) {
            if (verbose) {
                System.out.println("   trying LDLARB <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDLARB";
            s.key = "opcode & 0xffe08000 = 0x8c00000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x001F7FFF) == 0x48C00000) {
            if (verbose) {
                System.out.println("   trying LDLARH <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDLARH";
            s.key = "opcode & 0xffe08000 = 0x48c00000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE08000) == 0x08C00000) {
            if (verbose) {
                System.out.println("   trying LDLAR <Wt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDLAR";
            s.key = "opcode & 0x7fe08000 = 0x8c00000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & 0x7FE08000) == 0x48C00000) {
            if (verbose) {
                System.out.println("   trying LDLAR <Xt>,[<Xn|SP>{,#0}]");
            }

            helper.getPart(opcode,30,2);
            helper.getPart(opcode,16,5);
            helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            s.opcode = "LDLAR";
            s.key = "opcode & 0x7fe08000 = 0x48c00000";
            s.arg1  = helper.getRegisterName("X", Rt, false, -1);
            s.arg2  = helper.formatMemAccessWithOffset("X", Rn, 0);
        }
        else if ((opcode & ~0x003FFFFF) == 0x28C00000) {
            if (verbose) {
                System.out.println("   trying LDP <Wt1>,<Wt2>,[<Xn|SP>],#<imm>");
            }

            int opc    = helper.getPart(opcode,30,2);
            int imm7   = helper.getPart(opcode,15,7);
            int Rt2    = helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            // imm7 is sign-extended from 7 bits. For example, a raw value of 0x7F becomes -1 and
            // 0x40 becomes -64.
            imm7 = helper.asSigned(imm7,7);

            s.opcode = "LDP";
            s.key = "opcode & 0xffc00000 = 0x28c00000";
            s.arg1  = helper.getRegisterName("W", Rt, false, -1);
            s.arg2  = helper.getRegisterName("W", Rt2, false, -1);
            // The offset is scaled by the access size, 2+opc/2, giving a shift of 2 for opc 0 or 1
            // and 3 for opc 2. In this branch opc is always 0, so a raw imm7 of 3 gives an offset
            // of 12.
            s.arg3  = helper.formatPostIndexMemAccess("X", Rn, imm7 << (2+opc/2));
        }
        else if ((opcode & ~0x003FFFFF) == 0xA8C00000) {
            if (verbose) {
                System.out.println("   trying LDP <Xt1>,<Xt2>,[<Xn|SP>],#<imm>");
            }

            int opc    = helper.getPart(opcode,30,2);
            int imm7   = helper.getPart(opcode,15,7);
            int Rt2    = helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            imm7 = helper.asSigned(imm7,7);

            s.opcode = "LDP";
            s.key = "opcode & 0xffc00000 = 0xa8c00000";
            s.arg1  = helper.getRegisterName("X", Rt, false, -1);
            s.arg2  = helper.getRegisterName("X", Rt2, false, -1);
            // In this branch opc is 2, so the shift is 3. For example, imm7 = -2 gives an offset
            // of -16.
            s.arg3  = helper.formatPostIndexMemAccess("X", Rn, imm7 << (2+opc/2));
        }
        else if ((opcode & ~0x003FFFFF) == 0x68C00000) {
            if (verbose) {
                System.out.println("   trying LDPSW <Xt1>,<Xt2>,[<Xn|SP>],#<imm>");
            }

            // In this branch opc is always 1, so 2+opc/2 gives a shift of 2. The pair of words is
            // scaled by 4 even though the targets are X registers.
            int opc    = helper.getPart(opcode,30,2);
            int imm7   = helper.getPart(opcode,15,7);
            int Rt2    = helper.getPart(opcode,10,5);
            int Rn     = helper.getPart(opcode,5,5);
            int Rt     = helper.getPart(opcode,0,5);

            imm7 = helper.asSigned(imm7,7);

            // The instruction is accepted only when the two targets differ. The base Rn must also
            // differ from both targets unless Rn is 31. Any other combination falls through and is
            // marked unknown, not printed.
            if ((Rn != Rt && Rn != Rt2 || Rn == 31) && Rt != Rt2) {
                s.opcode = "LDPSW";
                s.key = "opcode & 0xffc00000 = 0x68c00000";
                s.arg1  = helper.getRegisterName("X", Rt, false, -1);
                s.arg2  = helper.getRegisterName("X", Rt2, false, -1);
                s.arg3  = helper.formatPostIndexMemAccess("X", Rn, imm7 << (2+opc/2));
            }
            else {
                // Logging happens only when verbose is set. The statement is marked unknown either
                // way.
                if (verbose) {
                    helper.logUnknownOpcode(opcode);
                }

                s.markAsUnknown(opcode);
            }
        }
        else {
            // No pattern in this group matched. The caller receives the same statement marked as
            // unknown for this opcode.
            if (verbose) {
                helper.logUnknownOpcode(opcode);
            }

            s.markAsUnknown(opcode);
        }

        return s;
    }
}
