/*
 * Holds the printing table ExpressionWriter consults for every composite expression node. Each
 * entry ties a node class to an infix symbol, an optional second symbol for three-operand forms, a
 * precedence on a shared scale and a function giving the NumberKind for each operand index. The
 * list is filled in one static block and then indexed by class in a second, which must run after
 * it. Entries without a symbol always print as a name with an argument list, while signednessOf
 * steers how constants under the operator are formatted.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

final class OperatorInfo {
    /**
     * Each function maps an operand index to a NumberKind; OTHER means no preference.
     * ZERO_OR_UNSIGNED_KIND leaves operand 0 open and makes every later operand UNSIGNED.
     */
    private static final Function OTHER_KIND = (Function<Integer, NumberKind>) integer -> NumberKind.OTHER;
    private static final Function BIT_KIND = (Function<Integer, NumberKind>) integer -> NumberKind.BIT;
    private static final Function SIGNED_KIND = (Function<Integer, NumberKind>) integer -> NumberKind.SIGNED;
    private static final Function UNSIGNED_KIND = (Function<Integer, NumberKind>) integer -> NumberKind.UNSIGNED;
    private static final Function ZERO_OR_UNSIGNED_KIND = (Function<Integer, NumberKind>) integer -> integer == 0 ? NumberKind.OTHER : NumberKind.UNSIGNED;

    /**
     * Key under which the entry is stored in OPERATORS_BY_CLASS.
     */
    private final Class operationClass;
    /**
     * A null symbol forces function-style printing even in C style; an empty symbol keeps the
     * infix layout, with children separated by single spaces.
     */
    final String symbol;
    /**
     * Non-null only for three-operand forms, printed as a, symbol, b, secondSymbol, c.
     */
    final String secondSymbol;
    /**
     * -1 means no precedence; such a parent hands -1 to its children, which are then never
     * parenthesised.
     */
    final int precedence;
    final Function signednessOf;

    // bigger precedence means lower priority
    static final List OPERATORS = new ArrayList();

    static {
        // Example of the shared scale: a MuxExpr at 15 under a LogicalOr at 14 gets parentheses,
        // while a LogicalAnd at 13 under it does not.
        OPERATORS.add(new OperatorInfo(SumOperation.class, "+", 6));
        OPERATORS.add(new OperatorInfo(AnyOf.class, "+", 6));
        OPERATORS.add(new OperatorInfo(LongValuedWrapper.class, "&", 3));
        OPERATORS.add(new OperatorInfo(BitwiseAnd.class, "&", 10, BIT_KIND));
        OPERATORS.add(new OperatorInfo(LogicalAnd.class, "&&", 13));
        OPERATORS.add(new OperatorInfo(LogicalNot.class, "!", 3));
        OPERATORS.add(new OperatorInfo(LogicalOr.class, "||", 14));
        // Listed at -1, but ExpressionWriter computes comparison precedence from the condition
        // code.
        OPERATORS.add(new OperatorInfo(ComparisonSimplifier.class, "", -1));
        OPERATORS.add(new OperatorInfo(CompareNode.class, "", -1));
        OPERATORS.add(new OperatorInfo(RemainderNode.class, "/", 5, SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(MulExpr.class, "/", 5, UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(AddNode.class, "/", 5, OTHER_KIND));
        OPERATORS.add(new OperatorInfo(SubNode.class, "%", 5, SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(AddExpr.class, "%", 5, UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(DivNode.class, "*", 5, SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(ShiftExpr.class, "*", 5, UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(XorNode.class, "*", 5, UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(NegationExpr.class, "-", 3, SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(NegateNode.class, "-", 3));
        OPERATORS.add(new OperatorInfo(UnaryExpression.class, "~", 3));
        OPERATORS.add(new OperatorInfo(OrNode.class, "|", 12, BIT_KIND));
        OPERATORS.add(new OperatorInfo(TruncateNode.class, "<<", 7));
        OPERATORS.add(new OperatorInfo(ArithShiftRight.class, ">>", 7));
        OPERATORS.add(new OperatorInfo(RotateExpr.class, ">>", 7));
        OPERATORS.add(new OperatorInfo(SliceExpr.class, "-", 6));
        OPERATORS.add(new OperatorInfo(MulNode.class, "-", 6));
        OPERATORS.add(new OperatorInfo(MuxExpr.class, "?", ":", 15, OTHER_KIND));
        OPERATORS.add(new OperatorInfo(OrExpr.class, "^", 11, BIT_KIND));
        OPERATORS.add(new OperatorInfo(UnaryOperation.class,  SIGNED_KIND));
        // These three keep -1 and an empty symbol; C-style output renders them through dedicated
        // branches in ExpressionWriter.
        OPERATORS.add(new OperatorInfo(BinaryOperation.class, "", -1));
        OPERATORS.add(new OperatorInfo(IndexedBinaryOperation.class, "", -1));
        OPERATORS.add(new OperatorInfo(KeyedBinaryOperation.class, "", -1));
        // Every entry from here on has no symbol, so it always prints as a name with an argument
        // list.
        OPERATORS.add(new OperatorInfo(PairSplitOperation.class));
        OPERATORS.add(new OperatorInfo(BitCompareOp.class));
        OPERATORS.add(new OperatorInfo(BitShiftWithFill.class));
        OPERATORS.add(new OperatorInfo(BoolToBits.class));
        OPERATORS.add(new OperatorInfo(BoolXorExpr.class));
        OPERATORS.add(new OperatorInfo(BoolOr.class));
        OPERATORS.add(new OperatorInfo(NamedExprList.class));
        OPERATORS.add(new OperatorInfo(BoolsToBytes.class));
        OPERATORS.add(new OperatorInfo(Concat.class));
        OPERATORS.add(new OperatorInfo(LookupNode.class));
        OPERATORS.add(new OperatorInfo(ShiftBits.class,  ZERO_OR_UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(CastNode.class));
        OPERATORS.add(new OperatorInfo(IdentityNode.class));
        OPERATORS.add(new OperatorInfo(NotNode.class));
        OPERATORS.add(new OperatorInfo(FloorRound.class));
        OPERATORS.add(new OperatorInfo(RoundNearest.class));
        OPERATORS.add(new OperatorInfo(TruncateRound.class));
        OPERATORS.add(new OperatorInfo(CeilRound.class));
        OPERATORS.add(new OperatorInfo(ToIntNode.class));
        OPERATORS.add(new OperatorInfo(ExtendedToIntRoundNearest.class));
        OPERATORS.add(new OperatorInfo(ExtendedToIntCeil.class));
        OPERATORS.add(new OperatorInfo(ExtendedToIntTruncate.class));
        OPERATORS.add(new OperatorInfo(IdentityOperator.class));
        OPERATORS.add(new OperatorInfo(ObriLiaCall.class));
        OPERATORS.add(new OperatorInfo(TypeConversionSameSize.class));
        OPERATORS.add(new OperatorInfo(KnownValueCheck.class));
        OPERATORS.add(new OperatorInfo(LiftExpr.class));
        OPERATORS.add(new OperatorInfo(NegationWrapper.class,  SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(IdentityWrapper.class,   UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(KeyValueExpr.class));
        OPERATORS.add(new OperatorInfo(TypeConversionExpr.class));
        OPERATORS.add(new OperatorInfo(Phi.class));
        OPERATORS.add(new OperatorInfo(XorNode2.class));
        OPERATORS.add(new OperatorInfo(AndNode.class));
        OPERATORS.add(new OperatorInfo(ShlNode.class));
        OPERATORS.add(new OperatorInfo(ShrNode.class));
        OPERATORS.add(new OperatorInfo(NormalizeNode.class));
        OPERATORS.add(new OperatorInfo(ResizeNode.class,   SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(ConversionNode.class,  SIGNED_KIND));
        OPERATORS.add(new OperatorInfo(LoadNode.class));
        OPERATORS.add(new OperatorInfo(MarkedNode.class));
        OPERATORS.add(new OperatorInfo(XorExpr.class));
        OPERATORS.add(new OperatorInfo(ResizeExpr.class,   UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(LoadExpr.class,   UNSIGNED_KIND));
        OPERATORS.add(new OperatorInfo(ZeroExtendExpr.class));
    }

    static final Map OPERATORS_BY_CLASS;

    static {
        // Static initialisers run in textual order, so this block must stay after the one filling
        // OPERATORS. The assert rejects a class listed twice only when assertions are enabled;
        // otherwise the later entry replaces the earlier.
        OPERATORS_BY_CLASS = new HashMap();
        for (OperatorInfo e : (List<OperatorInfo>) OPERATORS) {
            Object prev = OPERATORS_BY_CLASS.put(e.operationClass, e);
            assert prev == null;
        }
    }

    /**
     * Defaults: no symbols, precedence -1 and OTHER_KIND for every operand.
     */
    OperatorInfo(Class operationClass) {
        this(operationClass, null, null, -1, OTHER_KIND);
    }

    OperatorInfo(Class operationClass, Function signednessOf) {
        this(operationClass, null, null, -1, signednessOf);
    }

    OperatorInfo(Class operationClass, String symbol, int precedence) {
        this(operationClass, symbol, null, precedence, OTHER_KIND);
    }

    OperatorInfo(Class operationClass, String symbol, int precedence, Function signednessOf) {
        this(operationClass, symbol, null, precedence, signednessOf);
    }

    OperatorInfo(Class operationClass, @Nullable String symbol,
                 @Nullable String secondSymbol,
                 int precedence, Function signednessOf) {
        super();
        this.operationClass = operationClass;
        this.symbol = symbol;
        this.secondSymbol = secondSymbol;
        this.precedence = precedence;
        this.signednessOf = signednessOf;
    }
}
