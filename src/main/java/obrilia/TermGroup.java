/*
 * Holds a sum that ComparisonSimplifier split into a constant head and its other terms, with rest
 * null for a lone constant; callers replace head and then rebuild with toExpression.
 */
package obrilia;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

class TermGroup {
    IntConstant head;
    final List<Expression2> rest;

    TermGroup(IntConstant head, @Nullable List<Expression2> rest) {
        this.head = Objects.requireNonNull(head);
        this.rest = rest;
    }

    public Expression2 toExpression() {
        if (rest == null) return head;
        assert !rest.isEmpty();
        // A zero head is dropped, so x + 0 rebuilds to x; otherwise head is appended to the rest
        // list itself.
        if (!head.isZero()) {
            rest.add(head);
        }
        if (rest.size() == 1) {
            return rest.get(0);
        } else {
            SumOperation sum = new SumOperation(rest);
            sum.addEqualTrait(head);
            return sum;
        }
    }

    public Expression2 rebuildAnd() {
        assert rest != null;
        assert !rest.isEmpty();
        if (rest.size() == 1) {
            return rest.get(0);
        } else {
            SumOperation sum = new SumOperation(rest);
            sum.addEqualTrait(head);
            return sum;
        }
    }
}
