/*
 * Maps cli and sti, which take no operands, to their matching macro calls.
 */
package obrilia;

import java.util.List;

public class CliStiRule extends FpuHandlerBase {
    protected CliStiRule() {
        super("^cli|sti$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 0;

        if(line.mnemonic.equals("cli")) {
            return new PreparedLines("macro _ia32_cli");
        } else if(line.mnemonic.equals("sti")) {
            return new PreparedLines("macro _ia32_sti");
        }
    
        // Any other mnemonic that the pattern lets through yields null.
        return null;
    }
}
