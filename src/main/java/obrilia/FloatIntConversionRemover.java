package obrilia;

/** Removes back-to-back conversions between integers and floats. */
public class FloatIntConversionRemover extends DecompilerPass
{
    public FloatIntConversionRemover()
    {
        super("remove_float_int_conversion", "remove float to int conversion", DumpLevel.STATEMENTS);
    }

    @Override public void run(MethodContext methodContext, Decompiler decompiler)
    {
        decompiler.applyReplacer(new ContextualReplacer(false, false, true,
                new RecursiveReplacer(expr -> {
                    // Cast of a same-size type conversion
                    if (expr instanceof CastNode) {
                        CastNode cast = (CastNode) expr;
                        if (cast.getChild(0) instanceof TypeConversionSameSize) {
                            Expression2 e = ((TypeConversionSameSize) cast.getChild(0)).getChild(0);
                            // The removed outer node is recorded on the surviving operand through
                            // addEqualTrait before it is returned; for example, Cast(SameSize(x))
                            // becomes x, with the Cast node added as an equal trait of x.
                            e.addEqualTrait(expr);
                            return e;
                        }
                    }

                    // Same-size type conversion of a cast
                    if (expr instanceof TypeConversionSameSize) {
                        TypeConversionSameSize cast = (TypeConversionSameSize) expr;
                        if (cast.getChild(0) instanceof CastNode) {
                            Expression2 e = ((CastNode) cast.getChild(0)).getChild(0);
                            // Mirror case: SameSize(Cast(x)) also yields x, with the outer node
                            // added as its equal trait.
                            e.addEqualTrait(expr);
                            return e;
                        }
                    }

                    return expr;
                })));
    }
}
