/*
 * One simplifier step's result: a comparison in left, right and op with constant null, or a
 * finished expression in constant with the other three null.
 */
package obrilia;

class Condition {
    final Expression2 left;
    final Expression2 right;
    final CondCode op;
    final Expression2 constant;

    Condition(Expression2 left, Expression2 right, CondCode op) {
        this.left = left;
        this.right = right;
        this.op = op;
        this.constant = null;
    }

    Condition(Expression2 left) {
        this.constant = left;
        this.left = null;
        this.right = null;
        this.op = null;
    }
}
