package obrilia;

/**
 * This holds the four parts captured by LoopPatterns.matchCondition. The parameter order differs
 * from the field declaration order.
 */
public class ForLoopMatch {

    public final Expression initial;
    public final Expression counter;
    public final Expression bound;
    public final Expression increment;

    public ForLoopMatch(Expression counter, Expression bound, Expression increment, Expression initial) {
        this.counter = counter;
        this.bound = bound;
        this.increment = increment;
        this.initial = initial;
    }
}
