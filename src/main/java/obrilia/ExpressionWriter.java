/*
 * Renders expression trees as text, either as a name with an argument list or as C-like infix.
 * toText starts printExpr, which prints leaf atoms through printVariable and hands composite
 * nodes, with their OperatorInfo entry, to printOperation. That method renders every child
 * recursively, passing down a precedence limit for parenthesising and a NumberKind from
 * operandKind that decides how integer constants are formatted. Each instance fixes its four flags
 * at construction and toText builds a fresh buffer per call.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionWriter implements Stringifier {
    /**
     * Shared writers for the three PrintOptions presets; each builds its own classNames registry.
     */
    public static final ExpressionWriter DEFAULT_STYLE = new ExpressionWriter(PrintOptions.DEFAULT);
    public static final ExpressionWriter PLAIN_STYLE = new ExpressionWriter(PrintOptions.VERBOSE);
    public static final ExpressionWriter C_STYLE = new ExpressionWriter(PrintOptions.C_STYLE_OPTIONS);

    /**
     * Checked with List.contains in printVariable, so a constant matches only when BitVector's
     * equals accepts it; each entry pairs a width with a value.
     */
    public static final List EXTREME_VALUES = buildExtremeValues();

    /**
     * Supplies the name written before the argument list in function-style output.
     */
    private final OpcodeRegistry classNames;
    private final boolean cStyle;
    private final boolean showTypes;
    private final boolean showAddresses;

    /**
     * When set, comparison constants print with getSymbolWithSign rather than getSymbol.
     */
    private final boolean useNamedFunctions;

    private static List buildExtremeValues() {
        List extremeValues = new ArrayList();
        extremeValues.add(BitVector.ofWidthLong(2, 0x7fff));
        extremeValues.add(BitVector.ofWidthLong(2, 0xff00));
        extremeValues.add(BitVector.ofWidthLong(2, 0x8000));
        extremeValues.add(BitVector.ofWidthLong(4, 0xffff0000));
        extremeValues.add(BitVector.ofWidthLong(4, 0xffff00ff));
        extremeValues.add(BitVector.ofWidthLong(4, 0xffffff00));
        extremeValues.add(BitVector.ofWidthLong(4, 0x7fffffff));
        extremeValues.add(BitVector.ofWidthLong(4, 0x7fffff00));
        extremeValues.add(BitVector.ofWidthLong(4, 0x7fff0000));
        extremeValues.add(BitVector.ofWidthLong(4, 0x7f000000));
        extremeValues.add(BitVector.ofWidthLong(4, 0x80000000));
        return extremeValues;
    }

    /**
     * useNamedFunctions is the inverse of cStyle here, so the C-style preset prints comparison
     * constants with getSymbol.
     */
    public ExpressionWriter(PrintOptions options) {
        this(options.cStyle, options.showTypes, options.showAddresses,
                !options.cStyle);
    }

    public ExpressionWriter(boolean cStyle, boolean showTypes,
                           boolean showAddresses, boolean useNamedFunctions) {
        super();
        this.cStyle = cStyle;
        this.showTypes = showTypes;
        this.showAddresses = showAddresses;
        this.useNamedFunctions = useNamedFunctions;
        classNames = new OpcodeRegistry();
    }

    @Override
    public String toText(Expression2 exp) {
        // superPrecedence -1 means no enclosing operator, so the outermost expression is never
        // wrapped; kind OTHER lets constants pick their own format.
        StringBuilder sb = new StringBuilder(100);
        printExpr(exp, -1, sb, NumberKind.OTHER);
        return sb.toString();
    }

    private void printExpr(Expression2 exp, int superPrecedence, StringBuilder sb, NumberKind kind) {
        assert exp != null : "exp is null; buffer so far: '" + sb + "'";
        // The address goes before the node and the type suffix after it, so with both flags a node
        // reads address, text, then '.' and its size, or '?' when the size is unknown.
        if (showAddresses) sb.append(DecompilerContext.INSTANCE.formatAddress(exp));
        if (exp instanceof AtomicExpr) {
            AtomicExpr l = (AtomicExpr) exp;
            sb.append(printVariable(l, kind));
        } else {
            // Lookup is by exact runtime class, so a subclass needs its own OPERATORS entry.
            OperatorInfo opinfo = (OperatorInfo) OperatorInfo.OPERATORS_BY_CLASS.get(exp.getClass());
            assert opinfo != null : exp.getClass();
            CompositeExpression oper = (CompositeExpression) exp;
            printOperation(oper, superPrecedence, sb, opinfo, kind);
        }
        if (showTypes) {
            sb.append('.');
            if (exp.size == null) {
                sb.append('?');
            } else {
                sb.append(exp.size.describe());
            }
        }
    }

    private String printVariable(AtomicExpr exp, NumberKind kind) {
        if (exp instanceof IntConstant) {
            IntConstant val = (IntConstant) exp;
            BitVector bits = val.getNumber();
            // A kind chosen by the parent operator overrides the heuristic below: BIT gives
            // toHexString, SIGNED toSignedString, UNSIGNED toDecimalString.
            if (kind == NumberKind.BIT) {
                return bits.toHexString();
            }
            if (kind == NumberKind.SIGNED) {
                return bits.toSignedString();
            }
            if (kind == NumberKind.UNSIGNED) {
                return bits.toDecimalString();
            }
            // hex for the listed masks and for large single-bit values
            boolean showHex = EXTREME_VALUES.contains(bits);
            // Example: a 32-bit 0x1000 has one set bit and is unsigned-greater than 256, so it
            // prints in hex; 256 itself is not greater and goes through toSignedString, and
            // one-bit constants skip this rule.
            if (!showHex && val.size.getBits() > 1) {
                int unsignedDigits = bits.popCount();
                BitVector b100 = BitVector.fromExprLong(val, 256);
                if (unsignedDigits == 1 &&
                        BitVector.compare(bits, CondCode.UNSIGNED_MORE, b100)) {
                    showHex = true;
                }
            }

            // This check runs last, so neither the list nor the single-bit rule can print an
            // all-ones value in hex.
            if (bits.isAllOnes()) {
                showHex = false;
            }
            return showHex ? bits.toHexString() : bits.toSignedString();
        } else if (exp instanceof CompareConstant) {
            CompareConstant val = (CompareConstant) exp;
            if (useNamedFunctions) {
                return val.getOp().getSymbolWithSign();
            } else {
                return val.getOp().getSymbol();
            }
        } else {
            return exp.getAltDefaultSize();
        }
    }

    private void printOperation(CompositeExpression oper, int superPrecedence,
                                StringBuilder sb, OperatorInfo opinfo, NumberKind kind) {
        // Every child is rendered before the layout is chosen, so its text depends only on the
        // precedence and kind passed here.
        StringBuilder[] children = new StringBuilder[oper.childCount()];
        int precedence = precedenceFor(opinfo, oper);

        for (int i = 0; i < children.length; i++) {
            NumberKind kind2 = operandKind(opinfo,
                    oper, kind, i);
            children[i] = new StringBuilder(100);
            // When the parent has precedence -1 it passes -1 down unchanged, and since -1 disables
            // wrapping, direct children of such operators are never parenthesised whatever their
            // own precedence.
            printExpr(oper.getChild(i), i > 0 && precedence != -1 ? precedence - 1 : precedence, children[i], kind2);
        }

        // Function form is used outside C style and for operators registered with a null symbol;
        // it returns before the wrapping step, so it never gets outer parentheses. In C style a
        // call prints child 0 as the callee, giving f(a, b) instead of the registry name followed
        // by (f, a, b).
        if (!cStyle || opinfo.symbol == null) {
            int firstChild;
            if (cStyle && oper instanceof ObriLiaCall) {
                sb.append(children[0]);
                firstChild = 1;
            } else {
                sb.append(classNames.nameOf(oper.getClass()));
                firstChild = 0;
            }
            sb.append('(');
            for (int i = firstChild; i < children.length; i++) {
                sb.append(children[i]);
                if (i < children.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            return;
        }

        // Only C-style output reaches here; these three kinds carry an empty symbol, read just
        // their first two children and return unwrapped.
        if (oper instanceof BinaryOperation) {
            sb.append("&(").append(children[0]).append('[').append(children[1])
                    .append("])");
            return;
        } else if (oper instanceof IndexedBinaryOperation) {
            sb.append("&(").append(children[0]).append("->").append(children[1])
                    .append(')');
            return;
        } else if (oper instanceof KeyedBinaryOperation) {
            sb.append(children[0]).append(".").append(children[1]);
            return;
        }

        StringBuilder temp = new StringBuilder();
        // One child gives a prefix operator with no space; a second symbol gives the form a ? b :
        // c; otherwise children are joined by the symbol, or by single spaces when the symbol is
        // empty.
        if (oper.childCount() == 1) {
            temp.append(opinfo.symbol).append(children[0]);
        } else if (opinfo.secondSymbol != null) {
            assert children.length == 3;
            temp.append(children[0]);
            temp.append(' ');
            temp.append(opinfo.symbol);
            temp.append(' ');
            temp.append(children[1]);
            temp.append(' ');
            temp.append(opinfo.secondSymbol);
            temp.append(' ');
            temp.append(children[2]);
        } else {
            for (int i = 0; i < children.length; i++) {
                temp.append(children[i]);
                if (i != children.length - 1) {
                    temp.append(' ');
                    if (!opinfo.symbol.isEmpty()) {
                        temp.append(opinfo.symbol);
                        temp.append(' ');
                    }
                }
            }
        }
        // A larger number means weaker binding, so a child whose operator binds more weakly than
        // its parent's gets parentheses. Equal precedence gets none for a first operand; later
        // operands see their parent's precedence lowered by one, so they are wrapped.
        if (precedence > superPrecedence && superPrecedence != -1) {
            temp.insert(0, '(');
            temp.append(')');
        }
        sb.append(temp);
    }

    private NumberKind operandKind(OperatorInfo info,
                                   CompositeExpression oper, NumberKind kind, int i) {
        // The table's answer for operand i wins; OTHER means no preference, so comparisons fall
        // back to their condition code's signedness and everything else inherits the parent's
        // kind. Example: BitwiseAnd gives BIT to every operand, so a constant mask prints in hex.
        NumberKind result = (NumberKind) info.signednessOf.apply(i);
        if (result != NumberKind.OTHER) return result;

        if (oper instanceof ComparisonSimplifier) {
            ComparisonSimplifier c = (ComparisonSimplifier) oper;
            Signedness sign = c.condCode().getSign();
            if (sign == Signedness.SIGNED) {
                return NumberKind.SIGNED;
            } else if (sign == Signedness.UNSIGNED) {
                return NumberKind.UNSIGNED;
            }
        }
        return kind;
    }

    private static int precedenceFor(OperatorInfo opinfo, CompositeExpression oper) {
        // Comparisons ignore the table's -1: EQUAL and NOT_EQUAL get 9 and the rest 8, so both
        // print unwrapped inside && at 13. A comparison without exactly three children throws.
        if (oper instanceof ComparisonSimplifier) {
            ComparisonSimplifier comp = (ComparisonSimplifier) oper;
            if (comp.childCount() != 3) { throw new RuntimeException(); }
            CondCode mode = comp.condCode();
            return mode == CondCode.EQUAL || mode == CondCode.NOT_EQUAL ? 9 : 8;
        } else {
            return opinfo.precedence;
        }
    }

}
