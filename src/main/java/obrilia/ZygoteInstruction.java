/*
 * An instruction template made of an operator name, four operand slots, a prefix value and a
 * derived operand count. Every constructor fills the missing slots with Operands.OP_NONE and the
 * prefix with 0, then delegates to the six-argument constructor. That constructor stores the slots
 * in a four-element array and computes operandCount. INVALID is a shared template named "invalid"
 * with default slots.
 */
package obrilia;

import java.util.Arrays;

public class ZygoteInstruction implements Expression {
    /**
     * Shared instance built through the single-name constructor.
     */
    public static final ZygoteInstruction INVALID = new ZygoteInstruction("invalid");
    public final String operator;
    public final Operand[] operands;
    public final int prefix;
    public final int operandCount;

    public ZygoteInstruction(final String operator) {
        // Operator-only template: every slot gets Operands.OP_NONE and the prefix is 0.
        this(operator, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, 0);
    }

    public ZygoteInstruction(final String operator, final int prefix) {
        this(operator, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, prefix);
    }

    public ZygoteInstruction(final String operator, final Operand operand) {
        this(operator, operand, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, 0);
    }

    public ZygoteInstruction(final String operator, final Operand operand, final int prefix) {
        this(operator, operand, Operands.OP_NONE, Operands.OP_NONE, Operands.OP_NONE, prefix);
    }

    public ZygoteInstruction(final String operator, final Operand operand0, final Operand operand1) {
        this(operator, operand0, operand1, Operands.OP_NONE, Operands.OP_NONE, 0);
    }

    public ZygoteInstruction(final String operator, final Operand operand0, final Operand operand1, final int prefix) {
        this(operator, operand0, operand1, Operands.OP_NONE, Operands.OP_NONE, prefix);
    }

    public ZygoteInstruction(final String operator, final Operand operand0, final Operand operand1, final Operand operand2, final int prefix) {
        this(operator, operand0, operand1, operand2, Operands.OP_NONE, prefix);
    }

    /**
     * All other constructors end here, so operands always holds exactly four entries and a value
     * is always given for operandCount.
     */
    public ZygoteInstruction(final String operator, final Operand operand0, final Operand operand1, final Operand operand2, final Operand operand3, final int prefix) {
        this.operator = operator;
        // The array is never resized; operandCount, not the length, says how many slots are in
        // use.
        operands = new Operand[]{operand0, operand1, operand2, operand3};
        this.prefix = prefix;
        // Counts from the last slot whose type is not OpType.OP_NONE, so gaps are included. For
        // example, an OP_NONE operand0 with a real operand1 gives operandCount 2.
        if (operand3.type != OpType.OP_NONE) {
            operandCount = 4;
        } else if (operand2.type != OpType.OP_NONE) {
            operandCount = 3;
        } else if (operand1.type != OpType.OP_NONE) {
            operandCount = 2;
        } else if (operand0.type != OpType.OP_NONE) {
            operandCount = 1;
        } else {
            operandCount = 0;
        }
    }

    @Override
    public String toString() {
        // Lists all four slots, including the unused ones, along with operator and prefix.
        return "ZygoteInstruction{" +
                "operator='" + operator + '\'' +
                ", operand=" + (operands == null ? "null" : Arrays.asList(operands).toString()) +
                ", prefix=" + prefix +
                '}';
    }
}
