/*
 * Sets the graph's entry to the address of the first assembly line, then hands all lines to
 * methodInfo.processTasks.
 */
package obrilia;

import java.util.List;

public class InitAsmFieldsPass extends DecompilerPass
{
    private final AbstractCallEmitter methodInfo;
    private final Symbol asmCode;

    public InitAsmFieldsPass(Symbol asmCode, AbstractCallEmitter methodInfo)
    {
        super("init asm fields");
        this.asmCode = asmCode;
        this.methodInfo = methodInfo;
    }

    @Override
    protected void run(MethodContext methodContext, Decompiler decompiler)
    {
        // The line list must not be empty, because get(0) throws otherwise.
        final List lines = decompiler.getLines();
        // The entry is the first line's address, which must match the symbol's address.
        decompiler.setEntry(((AsmLine)lines.get(0)).getAddress());
        // Only checked with assertions enabled; it compares the symbol's address with the value of
        // the first line's address.
        assert asmCode.getAddress().equals(((AsmLine)lines.get(0)).getAddress().getValue()) :
                "self=" + asmCode.getAddress() + " first=" + ((AsmLine)lines.get(0)).getAddress();
        methodInfo.processTasks(lines);
    }
}
