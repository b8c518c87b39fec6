/*
 * Matches calls to named functions against signatures from ProgramData and fits each argument to
 * its parameter's size. The visitor inspects every ObriLiaCall whose child 0 is a NamedSymbol not
 * starting with "F_0x", and applyFunctionInfo pairs children 1 onward with the parameters in
 * order. Oversized arguments are wrapped in a TypeConversionExpr sized to the parameter,
 * same-sized ones take the parameter's type in place, and undersized ones throw.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class FunctionInfoPass extends DecompilerPass {
    private static final Log LOG = Log.get(FunctionInfoPass.class);
    private final ProgramData functionTable;

    public FunctionInfoPass(ProgramData functionTable) {
        super("function_info", "use function info", DumpLevel.STATEMENTS);
        this.functionTable = functionTable;
    }

    @Override
    public void run(MethodContext mc, Decompiler d) {
        d.applyVisitor(
                new ContextualReplacer(false, false, true, new RecursiveReplacer(n -> {
                    if (n instanceof ObriLiaCall) {
                        ObriLiaCall c = (ObriLiaCall) n;
                        if (c.getChild(0) instanceof NamedSymbol) {
                            NamedSymbol symbol = (NamedSymbol) c.getChild(0);
                            String name = symbol.getName();
                            if (!name.startsWith("F_0x")) {
                                n = applyFunctionInfo(c, symbol, name);
                            }
                        }
                    }
                    return n;
                })));
    }

    private Expression2 applyFunctionInfo(ObriLiaCall c, NamedSymbol symbol, String name) {
        FunctionType ft = functionTable.resolveFunction(symbol, true);
        // A function that does not resolve leaves the call unchanged.
        if (ft != null) {
            // Replacements go into this copied list, which becomes the children of a new call
            // node.
            List<Expression2> children = new ArrayList<>(c.getChildren());
            boolean changed = false;
            // Only min(arguments, parameters) pairs are checked; for example three arguments
            // against two parameters leave the third argument untouched.
            for (int i1 = 0; i1 < Math.min(c.childCount() - 1, ft.getParameters().size()); i1++) {
                Expression2 e = c.getChild(i1 + 1);
                Parameter p = ft.getParameters().get(i1);
                int paramSize = p.getType().sizeOf(null);
                int passedSize = e.size.getBits();
                if (passedSize < paramSize) {
                    throw new RuntimeException("In " + c + " expected that " + paramSize
                            + " bytes are passed for parameter " + p + " but only " + passedSize
                            + " bytes are passed.");
                } else if (passedSize > paramSize) {
                    TypeConversionExpr replacement = new TypeConversionExpr(e);
                    replacement.setPrimitiveSize(paramSize);
                    children.set(i1 + 1, replacement);
                    changed = true;
                }
                // The original argument is resized only when it was not replaced by a conversion,
                // so the node inside the wrapper keeps its own size.
                if (passedSize == paramSize) {
                    e.setSize(ValueType.ofType(p.getType()));
                }
            }
            // A new call is built only when a conversion was inserted; size changes made in place
            // alone return the original call.
            if (changed) {
                return new ObriLiaCall(children);
            }
        }
        return c;
    }
}
