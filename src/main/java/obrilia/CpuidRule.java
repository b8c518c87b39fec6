/*
 * Lowers cpuid to one macro call that reads eax and writes eax, ebx, ecx and edx.
 */
package obrilia;

import java.util.List;

public class CpuidRule extends FpuHandlerBase {
    protected CpuidRule() {
        super("^cpuid$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 0 : line;

        return new PreparedLines("macro res1=eax,res2=ebx,res3=ecx,res4=edx,_ia32_cpuid,value=eax");
    }
}
