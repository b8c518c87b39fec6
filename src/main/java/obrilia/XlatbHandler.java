/*
 * Expands w., l. and q. xlatb into a zero-extension of al into a scratch register, followed by a
 * load of al from ds:[base+scratch].
 */
package obrilia;

import java.util.List;

public class XlatbHandler extends FpuHandlerBase {
    protected XlatbHandler() {
        // w.xlatb
        // l.xlatb
        // q.xlatb
        super("^[wlq].xlatb$");
    }

    @Override
    public PreparedLines apply(List lines, int pos, AsmLine lineAddr) {
        // Only the w. form uses bx and tp; the l. and q. forms both use ebx and etp.
        if (lineAddr.mnemonic.equals("w.xlatb")) {
            return new PreparedLines(
                "~b.movzx tp,al",
                "mov al,ds:[bx+tp]");
        } else {
            return new PreparedLines(
                "~b.movzx etp,al",
                "mov al,ds:[ebx+etp]");
        }
    }
}
