/*
 * Sign-free comparison operators, each printing as its symbol. negate gives the operator with
 * opposite truth on the same operands, and swapSides gives the one that keeps truth when the
 * operands trade places; CondCode.of pairs these with a signedness.
 */
package obrilia;

public enum CmpOp {
    EQUAL("=="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), MORE(">"), MORE_EQUAL(">=");

    public final String symbol;

    CmpOp(final String symbol2) {
        symbol = symbol2;
    }

    /**
     * This returns true only for EQUAL and NOT_EQUAL.
     */
    public boolean isEquality() {
        return this == EQUAL || this == NOT_EQUAL;
    }

    /**
     * This is a logical complement, not a mirror: not (a < b) is a >= b, so LESS maps to
     * MORE_EQUAL and equality flips to inequality.
     */
    public CmpOp negate() {
        switch (this) {
            case EQUAL:
                return NOT_EQUAL;
            case NOT_EQUAL:
                return EQUAL;
            case LESS:
                return MORE_EQUAL;
            case LESS_EQUAL:
                return MORE;
            case MORE:
                return LESS_EQUAL;
            case MORE_EQUAL:
                return LESS;
            default:
                throw new RuntimeException("Do not know how to negate '" + this + "'");
        }
    }

    @Override
    public String toString() {
        return symbol;
    }

    /**
     * a < b holds exactly when b > a, so ordering operators reverse direction and keep their
     * strictness, while == and != map to themselves.
     */
    public CmpOp swapSides() {
        switch (this) {
            case EQUAL:
                return EQUAL;
            case NOT_EQUAL:
                return NOT_EQUAL;
            case LESS:
                return MORE;
            case LESS_EQUAL:
                return MORE_EQUAL;
            case MORE:
                return LESS;
            case MORE_EQUAL:
                return LESS_EQUAL;
            default:
                throw new RuntimeException("Do not know how to switch sides '" + this + "'");
        }
    }
}
