package obrilia;

/**
 * One comparison operand as classified by negation analysis. inner is set only for Negated.
 */
class OperandInfo {
    final OperandKind kind;
    final Expression operand;
    final Expression inner;

    OperandInfo(OperandKind kind, Expression operand, Expression nonNegImpl) {
        this.kind = kind;
        this.operand = operand;
        this.inner = nonNegImpl;
    }

    /**
     * Gives the operand with its negation removed: the inner expression, or the negated constant.
     * Normal operands throw.
     */
    public Expression asExpression() {
        if (kind == OperandKind.Negated) {
            return inner;
        } else if (kind == OperandKind.Number) {
            ConstNode d = (ConstNode) operand;
            Expression result = new ConstNode(d.getNumber().neg());
            result.addEqualTrait(d);
            return result;
        } else {
            throw new RuntimeException();
        }
    }
}
