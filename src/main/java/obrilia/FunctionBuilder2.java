/*
 * Copies a FunctionType with only its name changed. The constructor keeps the source and starts
 * from its name, and withName replaces that name. build then passes every other property of the
 * source unchanged into a new FunctionType.
 */
package obrilia;

import java.util.Objects;

import javax.annotation.Nonnull;

public class FunctionBuilder2 {
    private final FunctionType source;

    private String name;

    public FunctionBuilder2(@Nonnull FunctionType source) {
        this.source = Objects.requireNonNull(source);
        name = source.getName();
    }

    public FunctionType build() {
        return new FunctionType(source.getOrigin(),
                name,
                source.getReturns(),
                source.getParameters(),
                source.isVarargs(),
                source.getStackSize(),
                source.getRegisterMap(),
                source.isInlinable(),
                source.getFormat(),
                source.getFormatIndex(),
                source.isCommutative(),
                source.isPure(),
                source.isSideEffectFree());
    }

    /**
     * Returns this builder so calls can chain before build.
     */
    public FunctionBuilder2 withName(String name) {
        this.name = name;
        return this;
    }
}
