/*
 * Orders Term2 nodes while building expressions by reading the owner's variable registry: two
 * variable references, or two comparisons, compare by the string form of their defining
 * expressions, and any other pair falls back to the terms' own compareWith.
 */
package obrilia;

import java.util.Comparator;

class ExpressionComparator implements Comparator {
	
	final ConstraintGraph owner;
	
	ExpressionComparator(ConstraintGraph owner) {
		this.owner = owner;
	}

	public int compareExpressions(Term2 a, Term2 b) {
		
		if (a instanceof NodeRef && b instanceof NodeRef) {
			
			NodeRef nra = (NodeRef) a;
			NodeRef nrb = (NodeRef) b;
			Expression2 ea = ((VariableDefinition) owner.nodes.get(nra.getVariable())).getExpression();
			Expression2 eb = ((VariableDefinition) owner.nodes.get(nrb.getVariable())).getExpression();
			return ea.toString().compareTo(eb.toString());
		}
		
		if (a instanceof Comparison && b instanceof Comparison) {

			Comparison ca = (Comparison) a;
			Comparison cb = (Comparison) b;
			Expression2 ea = ((VariableDefinition) owner.nodes.get(ca.getVariable())).getExpression();
			Expression2 eb = ((VariableDefinition) owner.nodes.get(cb.getVariable())).getExpression();
			// Two comparisons over the same expression compare equal here, whatever their relation
			// or value.
			return ea.toString().compareTo(eb.toString());
		}
		
		return a.compareWith(b);
	}
	
	public int compare(Object o1, Object o2) {
		return compareExpressions((Term2) o1, (Term2) o2);		
	}
}
