package obrilia;

/** Simplifies the expression */
public class Simplifier2 extends DecompilerPass
{
	public Simplifier2()
	{
		super("simplify", "simplify", DumpLevel.STATEMENTS);
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		decompiler.refresh();
	}
}
