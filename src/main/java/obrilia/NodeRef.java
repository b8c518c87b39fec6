package obrilia;

import java.util.Map;

/**
 * A term that stands for one boolean variable and takes its truth value from the assignment map.
 */
public class NodeRef extends Term2 {
    private final Variable variable;

    public NodeRef(Variable variable) {
        this.variable = variable;
    }


    @Override
    public String toString() {
        return variable.toString();
    }

    @Override
    public boolean evaluate(Map values) {
        // The value is unboxed, so a variable missing from the map throws a NullPointerException.
        return (Boolean) values.get(this.variable);
    }

    @Override
    public String toExpression() {
        return variable.toString();
    }

    public Variable getVariable() {
        return variable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeRef that = (NodeRef) o;

        return variable != null ? variable.equals(that.variable) : that.variable == null;
    }

    @Override
    public int hashCode() {
        return variable != null ? variable.hashCode() : 0;
    }

    @Override
    protected int compareContents(Term2 other) {
        NodeRef o=(NodeRef)other;
        // Ordering uses the variable's text form, so two distinct variables that print the same
        // compare as equal.
        return this.variable.toString().compareTo(o.variable.toString());
    }


    @Override
    public Term2 simplify() {
        return this;
    }
}
