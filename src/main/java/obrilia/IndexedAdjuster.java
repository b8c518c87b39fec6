/*
 * Signature transform that delegates to the inherited appendVarargs, passing the caller's offset
 * and the index fixed at construction.
 */
package obrilia;

import java.util.Set;

public class IndexedAdjuster extends Transform {
    private final int index;
    public IndexedAdjuster(int index) {
        this.index = index;
    }

    @Override
    public FunctionType transform(FunctionType signature, int offset) {
        return appendVarargs(signature, offset, index);
    }

    @Override
    public void collectInto(FunctionType signature, FunctionBuilder builder, Set added) {
    }
}
