/*
 * Base for rewriting a function type for a given size; subclasses implement transform and
 * collectInto. The two helpers extend a varargs function with extra integer parameters of
 * undefined signedness. Both return a function without varargs unchanged.
 */
package obrilia;

import java.util.Set;

public abstract class Transform {

    public abstract FunctionType transform(FunctionType type, int size);

    protected FunctionType appendVarargs(FunctionType type, int varargs, int size) {
        if (type.isVarargs()) {
            // New parameters follow the existing stack parameters: with 2 of them and 3 varargs,
            // the new ones take stack slots 2, 3 and 4.
            int firstIndex = type.countStackParameters();
            FunctionBuilder builder = new FunctionBuilder(type);
            for (int i = 0; i < varargs; i++) {
                builder.addParameterWithType(new IntType(Signedness.UNDEF, size), new Location(firstIndex + i), "varargs_" + i, true);
            }
            return builder.build();
        } else {
            return type;
        }
    }

    protected FunctionType appendUndefVarargs(FunctionType type, int varargs, int size) {
        if (type.isVarargs()) {
            FunctionBuilder builder = new FunctionBuilder(type);
            for (int i = 0; i < varargs; i++) {
                // Each parameter added here gets an unknown location instead of a stack slot.
                builder.addParameterWithType(new IntType(Signedness.UNDEF, size), new Location(), "varargs_" + i, true);
            }
            return builder.build();
        } else {
            return type;
        }
    }

    public abstract void collectInto(FunctionType type, FunctionBuilder builder, Set<InitialValue> set);

}
