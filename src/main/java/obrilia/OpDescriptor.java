/*
 * Describes a binary operator by name, rendered symbol, signedness and a string of symbol
 * characters, and builds comparison expressions from it. The shorter constructors chain to the
 * full one, defaulting tag to null and both flags to false. apply converts both operands according
 * to signMode before wrapping them in a ComparisonSimplifier. It validates that expression before
 * returning it.
 */
package obrilia;

import javax.annotation.Nullable;

public class OpDescriptor {
    public final String name;
    public final String symbol;
    public final SignMode signMode;
    public final String symbolChars;
    public final Expression2 operandType;
    public final String tag;
    public final boolean flagOne;
    public final boolean flagTwo;

    public OpDescriptor(String name, String symbol, SignMode signMode, String symbolChars, Expression2 operandType) {
        this(name, symbol, signMode, symbolChars, operandType, null, false);
    }

    public OpDescriptor(String name, String symbol, SignMode signMode, String symbolChars, Expression2 operandType, String tag) {
        this(name, symbol, signMode, symbolChars, operandType, tag, false);
    }

    public OpDescriptor(String name, String symbol, SignMode signMode, String symbolChars, Expression2 operandType, String tag, boolean flagOne) {
        this(name, symbol, signMode, symbolChars, operandType, tag, flagOne, false);
    }

    public OpDescriptor(String name, String symbol, SignMode signMode, String symbolChars, Expression2 operandType, String tag, boolean flagOne, boolean flagTwo) {
        this.name = name;
        this.symbol = symbol;
        this.signMode = signMode;
        this.symbolChars = symbolChars;
        this.operandType = operandType;
        this.tag = tag;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }

    /**
     * Signed operators wrap both operands with asSigned and unsigned ones with asUnsigned; noSign
     * and unknown pass the operands through unchanged.
     */
    @Nullable
    public Expression2 apply(Expression2 left, Expression2 right) {
        if (signMode == SignMode.signed) {
            left = AbstractCallEmitter.asSigned(left);
            right = AbstractCallEmitter.asSigned(right);
        } else if (signMode == SignMode.unsigned) {
            left = AbstractCallEmitter.asUnsigned(left);
            right = AbstractCallEmitter.asUnsigned(right);
        } else {
            assert signMode == SignMode.unknown || signMode == SignMode.noSign;
        }
        // The original symbol string is passed to the simplifier, not symbolChars.
        Expression2 ex = new ComparisonSimplifier(symbol, left, right);
        ex.validate();
        return ex;
    }

    /**
     * The parameter shadows the symbol field, so only symbolChars is consulted. The method returns
     * true when any character of the argument appears in it; for example, symbolChars "<>" and
     * argument "<=" match on '<'. An empty argument returns false.
     */
    public boolean containsSymbolChar(String symbol) {
        for(int i = 0; i< symbol.length(); ++i) {
            char c = symbol.charAt(i);
            if (symbolChars.indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }
}
