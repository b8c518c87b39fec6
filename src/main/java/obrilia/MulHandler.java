/*
 * Binds the shared FPU arithmetic rule to the "mul" operation and keeps the decoder.
 */
package obrilia;

/**
 * Fp mul.
 */
public class MulHandler extends FpuArithRule {
    final IntelMacroTable decoder;

    protected MulHandler(IntelMacroTable decoder) {
        super(decoder, "mul");
        this.decoder = decoder;
    }
}
