/*
 * Wraps a single CondCode as an atomic expression of primitive size 1; two instances match and
 * hash alike by their CondCode alone, and copyShallow rebuilds one from it.
 */
package obrilia;

public final class CompareConstant extends AtomicExpr {
    private final CondCode op;

    /**
     * Searches every CondCode for one whose getSymbolWithSign equals the text; no match throws
     * RuntimeException.
     */
    public static CondCode fromSymbol(String symbol) {
        for (CondCode op : CondCode.values()) {
            if (op.getSymbolWithSign().equals(symbol)) {
                return op;
            }
        }
        throw new RuntimeException("Unknown compare '" + symbol + "'.");
    }

    public CompareConstant(CondCode op) {
        this.op = op;
        checkComplexity();
        setPrimitiveSize(1);
    }

    public CompareConstant(String op) {
        this(fromSymbol(op));
    }

    /**
     * Returns getSymbol, not the signed form that fromSymbol matches.
     */
    @Override
    public String getAltDefaultSize() {
        return op.getSymbol();
    }

    public CondCode getOp() {
        return op;
    }

    @Override
    protected boolean matchesSame(AtomicExpr other) {
        CompareConstant compare = (CompareConstant) other;
        return this.op == compare.op;
    }

    @Override
    public int hashCode() {
        return op.hashCode();
    }

    @Override
    protected Expression2 copyShallow() {
        return new CompareConstant(op);
    }
}
