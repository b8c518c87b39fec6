package obrilia;

/** Removes unused registers. */
public class ConstantFolder extends DecompilerPass
{
    public ConstantFolder()
    {
        super("unused_regs", "remove of unused registers", DumpLevel.STATEMENTS);
    }

    @Override public void run(MethodContext methodContext, Decompiler decompiler)
    {
        DataFlowSets configInfo = decompiler.getDataFlow();
        decompiler.setDataFlow(configInfo);
    }
}
