/*
 * Converts an Expression2 tree into an ExpressionBuilder term graph. Logical NOT, AND and OR
 * become NotTerm and JunctionTerm nodes; a comparison with an integer literal on either side
 * becomes a Comparison leaf on the other operand's expression. Anything else, including a
 * comparison of two non-literals, becomes a reference to a plain-expression variable, reused when
 * an equal expression was registered before.
 */
package obrilia;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class ExpressionConverter {

	public ExpressionBuilder convert(Expression2 sources) {

		ExpressionBuilder result = new ExpressionBuilder();
		result.setRoot(convertNode(sources, result));
		return result;
	}

	private Term2 convertNode(Expression2 node, ExpressionBuilder target) {

		Term2 result;

		if (node instanceof LogicalNot) {
			LogicalNot node2 = (LogicalNot) node;
			result = new NotTerm(convertNode(node2.getChild(0), target));
		}
		else if (node instanceof LogicalAnd || node instanceof LogicalOr) {
			CompositeExpression comp = (CompositeExpression) node;
			SortedSet children = new TreeSet();

			List cs = comp.getChildren();
			
			for (int i = 0; i < cs.size(); i++) {
				
				Expression2 n2 = (Expression2) cs.get(i); 
				children.add(convertNode(n2, target));
			}

			// Children are deduplicated by the TreeSet; when only one distinct child remains it
			// replaces the junction, so AND(a, a) becomes a.
			if (children.size() == 1)
				result = (Term2) children.first();
			else if (node instanceof LogicalAnd)
				result = new JunctionTerm(Connective.And, children);
			else
				result = new JunctionTerm(Connective.Or, children);
		}
		else if (node instanceof ComparisonSimplifier) {
			ComparisonSimplifier cmp = (ComparisonSimplifier) node;

			Expression2 left = cmp.getChild(0);
			IntConstant literal1 = unwrapLiteral(left);
			
			Expression2 right = cmp.getChild(2);
			IntConstant literal2 = unwrapLiteral(right);

			// With no literal on either side the whole comparison is kept as one opaque variable.
			if (literal1 == null && literal2 == null)
				result = target.wrapNode(node);

			else {
				CondCode mode;
				IntConstant daValue;
				Expression2 node2;
				
				// A literal on the left is moved to the right by taking the mirrored condition
				// code, so the variable always ends up as the left operand.
				if (literal1 != null) {
					daValue = literal1;
					node2 = right;
					mode = cmp.condCode().mirror();
				}
				else {
					daValue = literal2;
					node2 = left;
					mode = cmp.condCode();
				}
				
				Variable varNode = target.findExpressionNode(node2);
				BitVector expValue = daValue.getNumber();

				result = new Comparison(varNode, mode.toCmpOp(), mode.getSign(), expValue);
			}
		}
		else {
			result = target.wrapNode(node);
		}
		
		return result;
	}
	
	@Nullable
	private IntConstant unwrapLiteral(Expression2 node) {
		// At most one wrapper layer is stripped before checking for an IntConstant.
		if (node instanceof NegationWrapper || node instanceof IdentityWrapper)
			node = ((CompositeExpression) node).getChild(0);
		
		if (node instanceof IntConstant)
			return (IntConstant) node;
		
		return null;
	}
}
