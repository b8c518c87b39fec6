/*
 * Binds the shared FPU arithmetic rule to the "div" operation and keeps the decoder.
 */
package obrilia;

/**
 * Fp div.
 */
public class DivHandler extends FpuArithRule {
    final IntelMacroTable decoder;

    protected DivHandler(IntelMacroTable decoder) {
        super(decoder, "div");
        this.decoder = decoder;
    }
}
