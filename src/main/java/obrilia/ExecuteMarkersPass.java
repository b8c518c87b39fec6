/*
 * Removes NegationWrapper and IdentityWrapper marker nodes from every expression in the graph.
 * Each is replaced by its single child, after that child is set signed or unsigned respectively.
 * The visitor is applied recursively through a ContextualReplacer.
 */
package obrilia;

public class ExecuteMarkersPass extends DecompilerPass
{
    public ExecuteMarkersPass()
    {
        super("execute_markers", "execute signed/unsigned markers", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        decompiler.applyVisitor(new ContextualReplacer(false, false, false, new RecursiveReplacer(new ExpressionVisitor()
        {
            public Expression2 visitExpression2(Expression2 expression)
            {
                if (expression instanceof NegationWrapper)
                {
                    Expression2 content = ((NegationWrapper)expression).getChild(0);
                    content.setSigned();
                    // Returning the child puts it where the wrapper stood; for example,
                    // NegationWrapper(x) becomes x, with x set signed.
                    return content;
                }
                else if (expression instanceof IdentityWrapper)
                {
                    Expression2 content = ((IdentityWrapper)expression).getChild(0);
                    content.setUnsigned();
                    return content;
                }
                // Any other node is returned unchanged, so it stays in place.
                return expression;
            }
        })));
    }
}
