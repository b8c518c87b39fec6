package obrilia;

import java.util.Set;

/**
 * Utility class that determines whether two expressions could possibly point at
 * the same location.
 */
public final class AliasChecker {

    private final static Log log = Log.get(AliasChecker.class);
    private final static int debugLevel = Settings.getInt("debuglevel_alias");
    private final static int wordSize = 4;

    private AliasChecker() {
    }

    /** Determines if two given expressions are aliases, non-aliases or unknown. */
    private static AliasResult aliasResult(Expression2 expr1, Expression2 expr2) {
        if (expr1.equals(expr2))
            return AliasResult.IS_ALIASED;

        SumOperation sum1 = null;
        Expression2 sum2 = null;
        // Normalizes the pair so that sum1 is the SumOperation and sum2 is the other expression;
        // if both are sums, expr1 is chosen.
        if (expr1 instanceof SumOperation) {
            sum1 = (SumOperation) expr1;
            sum2 = expr2;
        } else if (expr2 instanceof SumOperation) {
            sum1 = (SumOperation) expr2;
            sum2 = expr1;
        }
        if (sum1 != null && sum2 != null) {
            IntConstant c1 = null;
            Expression2 e1 = null;
            if (sum1.getChild(0) instanceof IntConstant) {
                c1 = (IntConstant) sum1.getChild(0);
                e1 = sum1.getChild(1);
            } else if (sum1.getChild(1) instanceof IntConstant) {
                c1 = (IntConstant) sum1.getChild(1);
                e1 = sum1.getChild(0);
            }

            Expression2 e2 = null;
            IntConstant c2 = null;
            if (sum2 instanceof SumOperation) {
                SumOperation sum2b = (SumOperation) sum2;
                if (sum2b.getChild(0) instanceof IntConstant) {
                    c2 = (IntConstant) sum2b.getChild(0);
                    e2 = sum2b.getChild(1);
                } else if (sum2b.getChild(1) instanceof IntConstant) {
                    c2 = (IntConstant) sum2b.getChild(1);
                    e2 = sum2b.getChild(0);
                }
            }

            // The offset rules apply only to two-term sums in the form base + constant.
            if (sum1.childCount() == 2) {
                if (c1 != null && e1 != null) {
                    // For example, x+4 and x differ by 4 bytes, at least wordSize, so they cannot
                    // alias. x+2 and x might overlap, because they are treated as word-sized
                    // accesses.
                    if (Math.abs(c1.getSignedValue()) >= wordSize && e1.equals(sum2)) {
                        // foo + c1 and foo aliases where c1>=4
                        return AliasResult.IS_NOT_ALIASED;
                    } else if (c2 != null && e2 != null && e1.equals(e2)
                            && Math.abs(c1.getSignedValue() - c2.getSignedValue()) >= wordSize) {
                        // foo + c1 and foo + c2
                        return AliasResult.IS_NOT_ALIASED;
                    }
                }
            }
        }

        if (expr1 instanceof WrappedValue && expr2 instanceof WrappedValue) {
            WrappedValue val1 = (WrappedValue) expr1;
            WrappedValue val2 = (WrappedValue) expr2;
            // Both values are assumed to hold plain CodeAddresses; any other value type makes the
            // cast throw.
            CodeAddress addr1 = (CodeAddress) val1.getValue();
            CodeAddress addr2 = (CodeAddress) val2.getValue();
            assert addr1.isPlain();
            assert addr2.isPlain();

            if (Math.abs(addr1.address - addr2.address) >= wordSize)
                return AliasResult.IS_NOT_ALIASED;
        }
        return AliasResult.MAY_ALIASED;
    }

    /** Determines if two given expressions could possibly point to the same
     *  location. They are NOT AN ALIAS only if we are SURE they are not.
     *  But if there is at least some uncertainty, they could potentially be an
     *  alias, so the function will return true. */
    public static boolean mayAlias(Expression2 expr1, Expression2 expr2) {
        AliasResult result = aliasResult(expr1, expr2);
        if (debugLevel > 0) {
        }
        // A non-alias is reported only when it is certain.
        return result == AliasResult.IS_ALIASED || result == AliasResult.MAY_ALIASED;
    }

    /** Same as mayAlias but do it for all expressions in the sets that are
     *  passed as arguments. */
    public static boolean anyMayAlias(Set<Expression2> set1, Set<Expression2> set2) {
        // Empty sets never alias; the non-null checks run only when both sets are non-empty.
        if (set1.isEmpty() || set2.isEmpty())
            return false;

        FileUtils.requireNonNullElements(set1);
        FileUtils.requireNonNullElements(set2);
        for (Expression2 expr1 : set1) {
            for (Expression2 expr2 : set2) {
                if (mayAlias(expr1, expr2))
                    return true;
            }
        }
        return false;
    }
}
