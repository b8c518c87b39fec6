/*
 * Turns cmpxchg8b, with or without a lock prefix, into a single macro call.
 */
package obrilia;

import java.util.List;

public class Cmpxchg8bRule extends FpuHandlerBase {
    protected Cmpxchg8bRule() {
        super("^(lock )?cmpxchg8b$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 1 : line;
        final String ptr = line.operands[0];

        // edx:eax is the comparand and receives the memory value, ecx:ebx is the new value, and
        // the exchange result goes to the zero flag.
        return new PreparedLines("macro exchanged=eflags_zf,memValueHigh=edx,memValueLow=eax,_ia32_cmpxchg8b,addr=" + ptr + ",cmpHigh=edx,cmpLow=eax,newValueHigh=ecx,newValueLow=ebx"
        );
    }
}
