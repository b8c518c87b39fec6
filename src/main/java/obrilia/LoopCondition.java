package obrilia;

/**
 * The parts of a division by a constant that the compiler wrote as a multiply-and-shift sequence:
 * ((t + (operand - t) / increment) / bias with t = operand / limit * scale. The divisor follows from
 * the four constants.
 */
public final class LoopCondition {
    public final Expression2 scale;
    public final Expression2 increment;
    public final Expression2 bias;
    public final Expression2 limit;
    public final Expression2 operand;

    public LoopCondition(Expression2 scale, Expression2 increment, Expression2 bias, Expression2 limit, Expression2 operand) {
        this.scale = scale;
        this.increment = increment;
        this.bias = bias;
        this.limit = limit;
        this.operand = operand;
    }
}
