/*
 * Lowers the decimal-adjust instructions daa and das to macro calls that update al and the flags,
 * then marks overflow as undefined.
 */
package obrilia;

import java.util.List;

public class DaaDasRule extends FpuHandlerBase {
    protected DaaDasRule() {
        super("^(daa|das)$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        if(line.mnemonic.equals("daa")) {
            assert line.operands.length == 0;
            // daa passes the current auxiliary and carry flags into the macro, whereas das passes
            // only al.
            return new PreparedLines("macro newA=eflags_af,newC=eflags_cf,newS=eflags_sf,newZ=eflags_zf,newP=eflags_pf,newAl=al,_ia32_daa,al=al,a=eflags_af,c=eflags_cf",
                new Object[] {"undef eflags_of"});
        }

        if(line.mnemonic.equals("das")) {
            assert line.operands.length == 0;
            return new PreparedLines("macro newA=eflags_af,newC=eflags_cf,newS=eflags_sf,newZ=eflags_zf,newP=eflags_pf,newV=al,_ia32_das,al=al",
                new Object[] {"undef eflags_of"});
        }

        // The pattern admits only daa and das, so this throws only if the pattern is widened.
        throw new RuntimeException("Unknown line " + line);
    }
}
