/*
 * Binds the shared FPU arithmetic rule to the "sub" operation and keeps the decoder.
 */
package obrilia;

/**
 * Fp sub.
 */
public class SubHandler extends FpuArithRule {
    final IntelMacroTable decoder;

    protected SubHandler(IntelMacroTable decoder) {
        super(decoder, "sub");
        this.decoder = decoder;
    }
}
