/*
 * Holds what is known about one function under analysis: its class info, stack layout, operand
 * parser and operand sizes. It also holds the function type, which getArgument may replace with an
 * extended copy.
 */
package obrilia;

public class FunctionContext {
    private final LabelValue classInfo;
    /**
     * Not final, because getArgument swaps in a rebuilt function when asked for a stack argument
     * past the known parameters.
     */
    private FunctionType function;
    private final StackLayout stackLayout;
    private final OperandParser architecture;
    private final OperandSizes options;

    public FunctionContext(LabelValue classInfo, FunctionType function, StackLayout stackLayout, OperandParser architecture, OperandSizes options) {
        this.stackLayout = stackLayout;
        this.architecture = architecture;
        this.options = options;

        assert stackLayout.maximumStackUsage >= 0;

        assert stackLayout.savedRegistersSizeInBytes >= 0;

        this.classInfo = classInfo;
        this.function = function;
    }

    public StackLayout getStackLayout() {
        return this.stackLayout;
    }

    public int getMaximumStackUsage() {
        return this.stackLayout.maximumStackUsage;
    }

    public LabelValue getClassInfo() {
        return this.classInfo;
    }

    public FunctionType getFunction() {
        return this.function;
    }

    public Argument getArgument(int index, int offset) {
        Parameter parameter = this.function.getParameters().getStackParameter(index);
        if (parameter == null) {
            // Pads the parameter list with word-sized integers of undefined signedness named
            // ARG_n, from the current stack parameter count up to index. Example: two stack
            // parameters and index 4 add ARG_2, ARG_3 and ARG_4.
            FunctionBuilder builder = new FunctionBuilder(this.function, this.architecture, this.options);

            for(int i = this.function.getParameters().countStackParameters(); i < index + 1; ++i) {
                builder.addParameterWithType(new IntType(Signedness.UNDEF, this.architecture.getWordSize()), new Location(), "ARG_" + i, false);
            }

            this.function = builder.build();
            parameter = this.function.getParameters().getStackParameter(index);
        }

        String argumentName = parameter.getName();
        Argument argument = new Argument(index, argumentName);
        argument.setOffset(offset);
        return argument;
    }
}
