package obrilia;

/**
 * Either a comparison (left, op, right) or a folded constant, in which case left, right and op are
 * null.
 */
class Condition {
    final Expression left;
    final Expression right;
    final CondCode op;
    final Expression constant;

    Condition(Expression left, Expression right, CondCode op) {
        this.left = left;
        this.right = right;
        this.op = op;
        this.constant = null;
    }

    Condition(Expression left) {
        this.constant = left;
        this.left = null;
        this.right = null;
        this.op = null;
    }
}
