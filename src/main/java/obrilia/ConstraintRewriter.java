/*
 * Extends the graph with relation variables, each defined by an expression, a CompareKind and a
 * value, deduplicated by findOrAddRelation. toExpressionBuilder walks the root and rebuilds it in
 * a fresh ExpressionBuilder, turning relation variables back into Comparison leaves over
 * plain-expression variables of the new graph.
 */
package obrilia;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ConstraintRewriter extends ConstraintGraph {
	
	public NodeRef wrapRelation(Expression2 expr, CompareKind type, BitVector value) {
		return new NodeRef(findOrAddRelation(expr, type, value));
	}

	/**
	 * Matches only a definition of the same kind whose expression and value are both equal;
	 * otherwise registers a new definition under the next index.
	 */
	public Variable findOrAddRelation(Expression2 expr, CompareKind type, BitVector value) {
		
		Set es = nodes.entrySet();
		for (Iterator it = es.iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			
			VariableDefinition def = (VariableDefinition) me.getValue();		
			
			if (def.getType() != type)
				continue;

			if (def.getExpression().equals(expr)
					&& def.getValue().equals(value))
				return new Variable(((VariableDefinition) me.getValue()).getIndex());
		}
		
		return addNode(new VariableDefinition(type, expr, value));
	}
	
	public ExpressionBuilder toExpressionBuilder() {
		
		ExpressionBuilder result = new ExpressionBuilder();
		result.setRoot(convertNode(root, result));
		return result;
	}

	/**
	 * Recursively copies the tree into the target graph; plain-expression references are
	 * re-registered there through wrapNode.
	 */
	private Term2 convertNode(Term2 node, ExpressionBuilder target) {

		if (node instanceof NodeRef) {
			NodeRef lit = (NodeRef) node;
			VariableDefinition def = (VariableDefinition) nodes.get(lit.getVariable());
			Expression2 daNode = def.getExpression();
			
			if (def.getType() == CompareKind.ExpOnly)
				return target.wrapNode(daNode);

			// Special case: NodeRef is actually a comparison
			CmpOp op;
			Signedness sign;

			// An Equal definition yields EQUAL with no sign, a less-type definition yields LESS
			// with the definition's signedness, and any other kind is rejected.
			if (def.getType() == CompareKind.Equal) {
				op = CmpOp.EQUAL;
				sign = Signedness.UNDEF;
			}
			else if (def.getType().isLess()) {
				op = CmpOp.LESS;
				sign = def.getSignedness();
			}
			else
				throw new RuntimeException();

			return new Comparison(
					target.findExpressionNode(def.getExpression()),
					op, sign, def.getValue());
		}

		if (node instanceof CompoundTerm) {
			CompoundTerm tree = (CompoundTerm) node;
			// Children are gathered in a TreeSet, so siblings that compare equal after conversion
			// collapse into one.
			SortedSet children = new TreeSet();
			
			for (Iterator it = tree.terms.iterator(); it.hasNext();)
				children.add(convertNode((Term2) it.next(), target));

			// A NotTerm has a single child, taken as the first of the sorted set.
			if (node instanceof NotTerm)
				return new NotTerm((Term2) children.first());

			if (node instanceof JunctionTerm) {
				JunctionTerm tree2 = (JunctionTerm) node;
				return new JunctionTerm(tree2.getOperator(), children);
			}

			throw new RuntimeException();
		}

		if (node instanceof BoolConstant) {
			BoolConstant constant = (BoolConstant) node;
			return new BoolConstant(constant.getValue());
		}
		
		throw new RuntimeException("Unknown case " + node + ".");
	}
}
