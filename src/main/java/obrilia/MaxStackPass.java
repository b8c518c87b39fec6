/*
 * Builds a StackLayout from the context's word size and alignment, attaches it to the graph, runs
 * StackOffsetAnalysis over it, and stores the maximum stack usage as the negated frame depth.
 */
package obrilia;

public class MaxStackPass extends DecompilerPass
{
    private static final Log log = Log.get(MaxStackPass.class);
    private final AbstractCallEmitter methodInfo;

    public MaxStackPass(AbstractCallEmitter methodInfo)
    {
        super("max_stack", "calc max stack usage", DumpLevel.STATEMENTS_WITH_DEPS);
        this.methodInfo = methodInfo;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        final StackLayout layout = new StackLayout(methodInfo.getContext().getWordSize(), methodInfo.getContext().getAlignment());
        decompiler.setStackLayout(layout);
        new StackOffsetAnalysis(decompiler, layout).computeStackOffsets();
        // Read after computeStackOffsets; for example, a frame depth of -24 gives a maximum usage
        // of 24.
        layout.maximumStackUsage = -decompiler.getFrameDepth();
    }
}
