package obrilia;

/** Pass that recognizes arrays. */
public class ArrayRecognizer extends DecompilerPass
{
    public ArrayRecognizer()
    {
        super("arrays", "recognize arrays", DumpLevel.STATEMENTS);
    }

    /**
     * The pass consists entirely of the loop optimizer running with the default context.
     */
    @Override public void run(MethodContext methodContext, Decompiler decompiler)
    {
        new LoopOptimizer(decompiler, DecompilerContext.INSTANCE).optimize();
    }
}
