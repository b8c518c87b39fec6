/*
 * A pass named "final" with dump level REGIONS, whose run leaves the graph untouched.
 */
package obrilia;

public class FinalPass extends DecompilerPass
{
    public FinalPass()
    {
        super("final", "final pass", DumpLevel.REGIONS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
    }
}
