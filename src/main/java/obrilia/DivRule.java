/*
 * Lowers div and idiv into a size-specific divide pseudo-instruction. The width is chosen from the
 * mnemonic prefix and the dividend is read from the accumulator registers. Quotient and remainder
 * land in scratch registers and are copied back, and then every arithmetic flag is marked
 * undefined.
 */
package obrilia;

import java.util.List;

public class DivRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected DivRule(final IntelMacroTable context) {
        super("^[bwlq]\\.(i)?div$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        // The "i" selects the signed prefix. Example: "l.idiv ecx" yields "signedDiv8444
        // edx,eax,ecx,etp,eup".
        final String signed = line.mnemonic.contains("idiv") ? "signed" : "unsigned";
        assert line.operands.length == 1;

        int division_size;
        if(line.mnemonic.startsWith("b.")) {
            division_size = 1;
        } else if(line.mnemonic.startsWith("w.")) {
            division_size = 2;
        } else if(line.mnemonic.startsWith("l.")) {
            // An "l." prefix with a byte-register operand is still treated as a byte division.
            if(this.context.registers.isByteRegister(line.operands[0])) {
                division_size = 1;
            } else {
                division_size = 4;
            }
        } else if(line.mnemonic.startsWith("q.")) {
            division_size = 8;
        } else {
            throw new RuntimeException("Bad line " + line);
        }

        
        final PreparedLines res = new PreparedLines();
        // Byte division divides ax; the quotient is copied via tl into al and the remainder via ul
        // into ah.
        if(division_size == 1) {
            res.addLines(new Object[] {
                signed + "Div2111 ax," + line.operands[0] + ",tl,ul",
                "mov al,tl",
                "mov ah,ul",
            });
        } else if(division_size == 2) {
            // Word division packs dx:ax into evp, which is zeroed first and then given ax as its
            // low word and dx as its high word, so the divide form takes one dividend register.
            // The quotient returns to ax and the remainder to dx.
            res.addLines(new Object[] {
                "mov evp,0x0",
                "macro result=evp,_setLowWordL,base=evp,newValue=ax",
                "macro result=evp,_setHighWordL,base=evp,newValue=dx",
                signed + "Div4222 evp," + line.operands[0] + ",tp,up",
                "mov ax,tp",
                "mov dx,up",
            });
        } else if(division_size == 4) {
            // The 4- and 8-byte forms pass the dividend as high and low registers. The quotient
            // goes to the low register and the remainder to the high one.
            res.addLines(new Object[] {
                signed + "Div8444 edx,eax," + line.operands[0] + ",etp,eup",
                "mov eax,etp",
                "mov edx,eup",
            });
        } else if(division_size == 8) {
            res.addLines(new Object[] {
                signed + "Div_16_888 rdx,rax," + line.operands[0] + ",qtp,qup",
                "mov rax,qtp",
                "mov rdx,qup",
            });
        } else {
            // Each branch of the earlier size selection either sets one of the four handled sizes
            // or throws.
            throw new RuntimeException(String.valueOf(line));
        }

        res.addLines(new Object[] {
            "undef eflags_cf",
            "undef eflags_of",
            "undef eflags_sf",
            "undef eflags_zf",
            "undef eflags_af",
            "undef eflags_pf",
        });

        return res;
    }
}
