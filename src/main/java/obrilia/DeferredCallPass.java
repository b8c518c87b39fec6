/*
 * Scans every expression collected from the graph for calls whose first child is a symbol with
 * "deferredLibraryCall" in its name. For each such call it records an automatic range in
 * ProgramData: the library is looked up from the base name in the third argument, and the size is
 * the unsigned value of the second. Argument shapes it does not recognise are reported to a
 * ProblemLogger and skipped. ProgramData is flushed only when at least one range was added.
 */
package obrilia;

import java.util.Set;

public class DeferredCallPass extends DecompilerPass
{
    private static final Log log = Log.get(DeferredCallPass.class);
    /**
     * Resolves base names to libraries with findLibraryFor and stores ranges with addAutoRange.
     */
    private final ProgramData context;

    public DeferredCallPass(ProgramData context)
    {
        super("deferred", "Detect deferred library calls/interrupts", DumpLevel.STATEMENTS);
        this.context = context;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        ProblemLogger problems = new ProblemLogger();
        ItemStore items = new ItemStore();

        items.collectFrom(decompiler);

        boolean found = false;
        for (Expression2 expr : (Set<Expression2>)items.getAllSet())
        {
            if (expr instanceof ObriLiaCall)
            {
                ObriLiaCall call = ((ObriLiaCall) expr);
                if (call.getChild(0) instanceof NamedSymbol)
                {
                    String name = ((NamedSymbol) call.getChild(0)).getName();
                    // A substring match, so any symbol name containing the text counts, whatever
                    // its prefix or suffix.
                    if (name.contains("deferredLibraryCall"))
                    {
                        // The size argument must be a constant; anything else is logged as a problem
                        // and skipped.
                        if (!(call.getChild(1) instanceof IntConstant))
                        {
                            problems.logProblem("Do not understand library size " + call.getChild(1) + " in " + expr);
                            continue;
                        }
                        IntConstant sizeConst = (IntConstant) call.getChild(1);
                        // The base must be a LiftExpr around a LongValuedWrapper whose child is a
                        // WrappedValue or LabelValue; for example, call(sym, 16,
                        // Lift(LongWrap(label))) adds a range of 16 for the label's library.
                        if (call.getChild(2) instanceof LiftExpr)
                        {
                            LiftExpr lift = (LiftExpr) call.getChild(2);
                            if (lift.getChild(0) instanceof LongValuedWrapper)
                            {
                                Expression2 libBase = ((LongValuedWrapper) lift.getChild(0)).getChild(0);
                                // Null for any other kind of node, which is then reported rather
                                // than looked up.
                                String baseName;
                                baseName = libBase instanceof WrappedValue
                                        ? ((WrappedValue) libBase).asString()
                                        : libBase instanceof LabelValue
                                            ? ((LabelValue) libBase).getText()
                                            : null;
                                if (baseName != null)
                                {
                                    String libName = context.findLibraryFor(baseName);
                                    // The size is read as unsigned, so a constant with its top bit
                                    // set is not taken as negative.
                                    context.addAutoRange(libName, sizeConst.getUnsignedValue());
                                    found = true;
                                }
                                else
                                    problems.logProblem("Do not understand library base " + libBase + " in " + expr);
                            }
                            else
                                problems.logProblem("Do not understand library base " + call.getChild(2) + " in " + expr);
                        }
                        else
                            problems.logProblem("Do not understand library base " + call.getChild(2) + " in " + expr);
                    }
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                    }
                }
            }
        }

        // One flush after all calls, rather than one per range added.
        if (found)
            context.flushIfDirty();
    }
}
