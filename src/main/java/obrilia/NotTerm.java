/*
 * Negation of exactly one sub-term; evaluate inverts it and simplify pushes the negation one level
 * down where it can.
 */
package obrilia;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class NotTerm extends CompoundTerm
{
	public NotTerm(Term2 inner)
	{
		addTerm(inner);
	}

	@Override
	public boolean evaluate(Map values)
	{
		return !((Term2) terms.first()).evaluate(values);
	}

	@Override
	public String toExpression()
	{
		assert terms.size() == 1;
		return "(!" + ((Term2) terms.first()).toExpression() + ")";
	}

	// Pushes the negation inwards (De Morgan for junctions, inverted relation for comparisons).
	@Override
	public Term2 simplify()
	{
		Term2 term = (Term2) terms.first();
		if (term instanceof JunctionTerm) {
			JunctionTerm jun = (JunctionTerm) term;
			Iterator it = jun.terms.iterator();
			SortedSet result = new TreeSet();
			while (it.hasNext()) {
				Term2 inner = (Term2) it.next();
				// Each sub-term is negated and simplified recursively while the operator flips:
				// Not(And(a, b)) becomes Or(Not(a), Not(b)), each simplified.
				result.add(new NotTerm(inner).simplify());
			}
			return new JunctionTerm(jun.getOperator().negate(), result);
		}
		if (term instanceof Comparison) {
			return ((Comparison) term).negate().simplify();
		}
		// Any other inner term, another NotTerm included, stays wrapped and unsimplified.
		return this;
	}
}
