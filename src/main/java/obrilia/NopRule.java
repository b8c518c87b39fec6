/*
 * Reduces instructions that change nothing to a plain nop. A nop, with or without the /o16 prefix,
 * always maps to nop. Outside 64-bit mode, a fixed list of lea and mov forms that copy eax, ebx,
 * ecx, edx, esi or edi onto itself also maps to nop. Everything else returns null.
 */
package obrilia;

import java.util.List;

public class NopRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected NopRule(final IntelMacroTable context) {
        super("^(/o16 )?(/addr.* lea|mov|nop)$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        if(line.mnemonic.equals("nop") || line.mnemonic.equals("/o16 nop")) {
            return new PreparedLines("nop");
        }

        final String text = line.getText();
        // In 64-bit mode these forms clear upper halves, so they are not reduced and return null.
        if(!this.context.registers.is64Bit()) {
            // Matching compares the exact line text, so any other spelling of the same operands,
            // for example a different displacement format, is not reduced.
            if("/addr32 lea eax,ds:[eax]".equals(text) || "/addr32 lea ebx,ds:[ebx]".equals(text) || "/addr32 lea ecx,ds:[ecx]".equals(text) || "/addr32 lea edx,ds:[edx]".equals(text) || "/addr32 lea esi,ds:[esi]".equals(text) || "/addr32 lea edi,ds:[edi]".equals(text)
            || "/addr32 lea eax,ds:[eax+0x0]".equals(text) || "/addr32 lea ebx,ds:[ebx+0x0]".equals(text) || "/addr32 lea ecx,ds:[ecx+0x0]".equals(text) || "/addr32 lea edx,ds:[edx+0x0]".equals(text) || "/addr32 lea esi,ds:[esi+0x0]".equals(text) || "/addr32 lea edi,ds:[edi+0x0]".equals(text)
            || "mov eax,eax".equals(text) || "mov ebx,ebx".equals(text) || "mov ecx,ecx".equals(text) || "mov edx,edx".equals(text) || "mov esi,esi".equals(text) || "mov edi,edi".equals(text)) {
                return new PreparedLines("nop");
            }
        }

        return null;
    }
}
