/*
 * A handler whose pattern matches only the literal text "does not exists" and whose rewrite
 * returns null every time.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class NeverMatchRewriter extends FpuHandlerBase {

    protected NeverMatchRewriter() {
        super("^does not exists$");
    }

    @Nullable
    @Override
    protected PreparedLines rewrite(List in, int start, AsmLine line) {
        return null;
    }
}
