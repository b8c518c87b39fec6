/*
 * Holds the four sub-expressions found by LoopPatterns.matchCondition; the constructor takes
 * initial last, though its field is declared first.
 */
package obrilia;

public class ForLoopMatch {

    public final Expression2 initial;
    public final Expression2 counter;
    public final Expression2 bound;
    public final Expression2 increment;

    public ForLoopMatch(Expression2 counter, Expression2 bound, Expression2 increment, Expression2 initial) {
        this.counter = counter;
        this.bound = bound;
        this.increment = increment;
        this.initial = initial;
    }
}
