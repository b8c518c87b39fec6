/*
 * Walks an expression through constants and arithmetic, sizing and bitwise nodes. Every other node
 * is recorded as a leaf operand in a ClassUsageTracker, and two flags are raised along the way.
 * analyze builds a new collector for each expression, since the flags are only ever set and never
 * cleared.
 */
package obrilia;

class OperandCollector {

    ClassUsageTracker operands;
    boolean hasConstantMul;
    boolean hasPhiFlag;

    public OperandCollector() {
        operands = new ClassUsageTracker();
    }

    public void collect(Expression2 expression2) {
        if (expression2 instanceof AssociativeExpr) {
            if (((AssociativeExpr) expression2).hasConstantFactor()) {
                hasPhiFlag = true;
            }
        }
        if (expression2 instanceof BinaryBitOp) {
            BinaryBitOp binaryBitOp = (BinaryBitOp) expression2;
            if (binaryBitOp.getChild(1) instanceof IntConstant) {
                hasConstantMul = true;
            }
        }
        // Nodes of these kinds are descended into rather than recorded, so integer constants never
        // count as operands. Any other node is recorded whole, and its children are not visited.
        if(expression2 instanceof IntConstant ||
                expression2 instanceof SumOperation || expression2 instanceof AssociativeExpr
                || expression2 instanceof BinaryBitOp
                || expression2 instanceof TypeConversionExpr
                || expression2 instanceof ResizeExpr
                || expression2 instanceof ResizeNode
                || expression2 instanceof ZeroExtendExpr) {
            if (expression2 instanceof CompositeExpression) {
                CompositeExpression composite = (CompositeExpression) expression2;
                for (Expression2 expression21 : composite) {
                    collect(expression21);
                }
            }
        } else {
            operands.record(expression2);
        }
    }
}
