package obrilia;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A sum split into one constant head and the other terms. A null rest means the head was a lone
 * constant.
 */
class TermGroup {
    ConstNode head;
    final List<Expression> rest;

    TermGroup(ConstNode head, @Nullable List<Expression> rest) {
        this.head = Objects.requireNonNull(head);
        this.rest = rest;
    }

    public Expression toExpression() {
        if (rest == null) return head;
        assert !rest.isEmpty();
        // A zero head is left out. If a single term remains, it is returned without wrapping it in
        // a sum.
        if (!head.isZeroConstant()) {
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

    /**
     * Rebuilds from rest only, ignoring the head value; rest must be non-empty.
     */
    public Expression rebuildAnd() {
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
