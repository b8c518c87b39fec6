/*
 * Binds the shared x87 arithmetic expansion in FpuArithRule to the add operation.
 */
package obrilia;

public class FaddRule extends FpuArithRule {
    final IntelMacroTable context2;

    protected FaddRule(final IntelMacroTable context) {
        super(context, "add");
        this.context2 = context;
    }
}
