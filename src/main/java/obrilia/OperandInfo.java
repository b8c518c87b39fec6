/*
 * Records one comparison operand as addChild2 classed it: its kind, the operand itself, and for
 * Negated the term under the negation.
 */
package obrilia;

class OperandInfo {
    final OperandKind kind;
    final Expression2 operand;
    final Expression2 inner;

    OperandInfo(OperandKind kind, Expression2 operand, Expression2 nonNegImpl) {
        this.kind = kind;
        this.operand = operand;
        this.inner = nonNegImpl;
    }

    /**
     * Gives the operand with its sign flipped; Normal has no such form, so it throws.
     */
    public Expression2 asExpression() {
        if (kind == OperandKind.Negated) {
            return inner;
        } else if (kind == OperandKind.Number) {
            IntConstant d = (IntConstant) operand;
            Expression2 result = new IntConstant(d.getNumber().neg());
            result.addEqualTrait(d);
            return result;
        } else {
            throw new RuntimeException();
        }
    }
}
