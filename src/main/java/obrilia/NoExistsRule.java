/*
 * The pattern matches only the literal text "does not exists", and expand always returns null. The
 * real work happens in onStart, which hands the whole line list and the name set to the table's
 * extractTransformations.
 */
package obrilia;

import java.util.List;
import java.util.Set;

class NoExistsRule extends FpuHandlerBase {
    private final Set names;
    final IntelMacroTable context;

    NoExistsRule(final IntelMacroTable context, final Set names) {
        super("^does not exists$");
        this.context = context;
        this.names = names;
    }

    @Override
    protected void onStart(final List lines) {
        this.context.extractTransformations(lines, this.names);
    }

    @Override
    protected PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        return null;
    }
}
