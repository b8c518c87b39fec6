/*
 * Holds the coefficient that SumOperation.groupByBase gathers for one base: a count of bare
 * occurrences plus a list of constant factors. buildProduct adds the count and every factor into
 * one BitVector sized from the owner sum. isZero, isOne and toTerm all read that total.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class TermAccumulator {
    int count;
    final List <IntConstant> terms;
    final SumOperation owner;

    TermAccumulator(final SumOperation owner) {
        this.owner = owner;
        terms = new ArrayList<>();
    }

    public void addTerm(IntConstant term) {
        terms.add(term);
    }

    public void addCount(int n) {
        // A zero increment fails the assertion; groupByBase always passes 1.
        assert n != 0;
        count += n;
    }

    public boolean isZero() {
        return buildProduct().isZero();
    }

    public boolean isOne() {
        return buildProduct().isOne();
    }

    private BitVector buildProduct() {
        // The running total starts from the count, sized from the owner, and each factor is added
        // with add2, so count 2 and factor 3 give 5.
        BitVector result = BitVector.fromExprLong(owner, count);
        for (IntConstant term : terms) {
            result = result.add2(term.getNumber());
        }
        return result;
    }

    public IntConstant toTerm() {
        // A single factor with no bare occurrences is returned as the same instance, with no new
        // constant built.
        if (terms.size() == 1 && count == 0) {
            return terms.get(0);
        }
        final IntConstant constant = new IntConstant(buildProduct());
        constant.setParent(owner);
        return constant;
    }
}
