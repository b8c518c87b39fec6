/*
 * Condition codes that pair a comparison symbol with a Signedness. The two equality codes use
 * UNDEF, and each ordering symbol appears once as SIGNED and once as UNSIGNED, since the same bits
 * order differently under each reading. Codes convert to and from the sign-free CmpOp through of
 * and toCmpOp, switch signedness with toSigned and toUnsigned, and are rewritten by mirror and
 * negate, both of which keep the sign of the input.
 */
package obrilia;

public enum CondCode {
    EQUAL("==", Signedness.UNDEF),
    NOT_EQUAL("!=", Signedness.UNDEF),
    SIGNED_LESS("<", Signedness.SIGNED),
    SIGNED_LESS_EQUAL("<=", Signedness.SIGNED),
    SIGNED_MORE(">", Signedness.SIGNED),
    SIGNED_MORE_EQUAL(">=", Signedness.SIGNED),
    UNSIGNED_LESS("<", Signedness.UNSIGNED), UNSIGNED_LESS_EQUAL("<=", Signedness.UNSIGNED),
    UNSIGNED_MORE(">", Signedness.UNSIGNED), UNSIGNED_MORE_EQUAL(">=", Signedness.UNSIGNED);

    /**
     * Each signed/unsigned pair shares this symbol, so getSymbol and toString print SIGNED_LESS
     * and UNSIGNED_LESS alike as "<"; getSymbolWithSign tells them apart.
     */
    private final String symbol;
    private final Signedness sign;

    CondCode(final String symbol2, final Signedness sign2) {
        symbol = symbol2;
        sign = sign2;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Prefixes the sign for ordering codes: SIGNED_LESS_EQUAL gives "s<=" and UNSIGNED_MORE gives
     * "u>", while EQUAL stays "==" because its sign is UNDEF.
     */
    public String getSymbolWithSign() {
        if (sign == Signedness.UNDEF)
            return symbol;
        else if (sign == Signedness.SIGNED)
            return "s" + symbol;
        else if (sign == Signedness.UNSIGNED)
            return "u" + symbol;
        else
            throw new RuntimeException();
    }

    /**
     * These four direction predicates ignore signedness and match both variants; isOrdering and
     * toCmpOp are built from them.
     */
    public boolean isLess() {
        return this == SIGNED_LESS || this == UNSIGNED_LESS;
    }

    public boolean isLessEqual() {
        return this == SIGNED_LESS_EQUAL || this == UNSIGNED_LESS_EQUAL;
    }

    public boolean isMore() {
        return this == SIGNED_MORE || this == UNSIGNED_MORE;
    }

    public boolean isMoreEqual() {
        return this == SIGNED_MORE_EQUAL || this == UNSIGNED_MORE_EQUAL;
    }

    /**
     * Return the UNSIGNED counterpart condition code for the given condition code with SIGNED comparison semantics.
     *
     * @return Return the UNSIGNED counterpart condition code.
     */
    public CondCode toUnsigned() {
        // Accepts only the four signed ordering codes; EQUAL, NOT_EQUAL and codes that are already
        // unsigned throw instead of coming back unchanged.
        switch (this) {
            case SIGNED_MORE:
                return UNSIGNED_MORE;
            case SIGNED_MORE_EQUAL:
                return UNSIGNED_MORE_EQUAL;
            case SIGNED_LESS:
                return UNSIGNED_LESS;
            case SIGNED_LESS_EQUAL:
                return UNSIGNED_LESS_EQUAL;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Return the SIGNED counterpart condition code for the given condition code with UNSIGNED comparison semantics.
     *
     * @return Return the SIGNED counterpart condition code.
     */
    public CondCode toSigned() {
        // Accepts only the four unsigned ordering codes; any other input, including the SIGNED
        // ones, throws.
        switch (this) {
            case UNSIGNED_MORE:
                return SIGNED_MORE;
            case UNSIGNED_MORE_EQUAL:
                return SIGNED_MORE_EQUAL;
            case UNSIGNED_LESS:
                return SIGNED_LESS;
            case UNSIGNED_LESS_EQUAL:
                return SIGNED_LESS_EQUAL;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Returns the mirrored condition code, such that still same truth for mirrored arguments. Swaps semantics between
     * &lt; and &gt;, preserves equality semantics. Turn 'a &gt; b' into 'b &lt; a'
     *
     * @return The new operator representing the mirrored condition.
     */
    public CondCode mirror() {
        switch (this) {
            case SIGNED_MORE:
                return SIGNED_LESS;
            case SIGNED_MORE_EQUAL:
                return SIGNED_LESS_EQUAL;
            case SIGNED_LESS:
                return SIGNED_MORE;
            case SIGNED_LESS_EQUAL:
                return SIGNED_MORE_EQUAL;
            case UNSIGNED_MORE:
                return UNSIGNED_LESS;
            case UNSIGNED_MORE_EQUAL:
                return UNSIGNED_LESS_EQUAL;
            case UNSIGNED_LESS:
                return UNSIGNED_MORE;
            case UNSIGNED_LESS_EQUAL:
                return UNSIGNED_MORE_EQUAL;
            // Equality does not depend on operand order, so these two are their own mirror.
            case EQUAL:
            case NOT_EQUAL:
                return this;
            default:
                throw new RuntimeException("assertion error");
        }
    }

    /**
     * Negates this condition. Changes &lt; into &gt;=, and '&gt;=' into '&lt;'.
     *
     * @return The operator representing the negated condition.
     */
    public CondCode negate() {
        // Unlike mirror, which keeps truth for swapped operands, this flips truth for the same
        // operands and keeps the sign. UNSIGNED_MORE becomes UNSIGNED_LESS_EQUAL because, under
        // one unsigned reading, a > b fails exactly when a <= b.
        switch (this) {
            case SIGNED_MORE:
                return SIGNED_LESS_EQUAL;
            case SIGNED_MORE_EQUAL:
                return SIGNED_LESS;
            case SIGNED_LESS:
                return SIGNED_MORE_EQUAL;
            case SIGNED_LESS_EQUAL:
                return SIGNED_MORE;
            case UNSIGNED_MORE:
                return UNSIGNED_LESS_EQUAL;
            case UNSIGNED_MORE_EQUAL:
                return UNSIGNED_LESS;
            case UNSIGNED_LESS:
                return UNSIGNED_MORE_EQUAL;
            case UNSIGNED_LESS_EQUAL:
                return UNSIGNED_MORE;
            case EQUAL:
                return NOT_EQUAL;
            case NOT_EQUAL:
                return EQUAL;
            default:
                throw new RuntimeException("Do not know how to negate '" + this + "'");
        }
    }

    @Override
    public String toString() {
        return symbol;
    }

    /**
     * True for all eight signed and unsigned ordering codes, and false for EQUAL and NOT_EQUAL.
     */
    public boolean isOrdering() {
        return isLess() || isLessEqual() || isMore() || isMoreEqual();
    }

    public Signedness getSign() {
        return sign;
    }

    /**
     * Equality operators ignore the sign, so (EQUAL, UNDEF) and (EQUAL, SIGNED) both give EQUAL.
     * Ordering operators need SIGNED or UNSIGNED: (LESS, UNSIGNED) gives UNSIGNED_LESS, while
     * (LESS, UNDEF) falls through to the exception.
     */
    public static CondCode of(final CmpOp cmpType, final Signedness sign) {
        if (cmpType == CmpOp.EQUAL)
            return CondCode.EQUAL;
        else if (cmpType == CmpOp.NOT_EQUAL)
            return CondCode.NOT_EQUAL;
        else if (sign == Signedness.SIGNED && cmpType == CmpOp.LESS)
            return CondCode.SIGNED_LESS;
        else if (sign == Signedness.SIGNED && cmpType == CmpOp.LESS_EQUAL)
            return CondCode.SIGNED_LESS_EQUAL;
        else if (sign == Signedness.SIGNED && cmpType == CmpOp.MORE)
            return CondCode.SIGNED_MORE;
        else if (sign == Signedness.SIGNED && cmpType == CmpOp.MORE_EQUAL)
            return CondCode.SIGNED_MORE_EQUAL;
        else if (sign == Signedness.UNSIGNED && cmpType == CmpOp.LESS)
            return CondCode.UNSIGNED_LESS;
        else if (sign == Signedness.UNSIGNED && cmpType == CmpOp.LESS_EQUAL)
            return CondCode.UNSIGNED_LESS_EQUAL;
        else if (sign == Signedness.UNSIGNED && cmpType == CmpOp.MORE)
            return CondCode.UNSIGNED_MORE;
        else if (sign == Signedness.UNSIGNED && cmpType == CmpOp.MORE_EQUAL)
            return CondCode.UNSIGNED_MORE_EQUAL;
        throw new RuntimeException("Bad arguments cmpType=" + cmpType + " sign=" + sign);
    }

    /**
     * Drops the signedness, so SIGNED_LESS and UNSIGNED_LESS both give LESS. of(toCmpOp(),
     * getSign()) returns the original code for each of the ten constants.
     */
    public CmpOp toCmpOp() {
        if (this == CondCode.EQUAL)
            return CmpOp.EQUAL;
        else if (this == CondCode.NOT_EQUAL)
            return CmpOp.NOT_EQUAL;
        else if (this.isLess())
            return CmpOp.LESS;
        else if (this.isLessEqual())
            return CmpOp.LESS_EQUAL;
        else if (this.isMore())
            return CmpOp.MORE;
        else if (this.isMoreEqual())
            return CmpOp.MORE_EQUAL;
        else
            throw new RuntimeException();
    }
}
