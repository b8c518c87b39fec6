/*
 * Shared base for the FPU and port handlers; it forwards the pattern and writes addresses with 0x
 * and a (loc) suffix.
 */
package obrilia;

public abstract class FpuHandlerBase extends LinePreparer {
    protected FpuHandlerBase(String pattern) {
        super(pattern);
    }

    protected FpuHandlerBase(String pattern, int later) {
        super(pattern, later);
    }

    @Override
    protected String formatAddress(CodeAddress address) {
        return "0x"+ address + "(loc)";
    }
}
