/*
 * Turns a term tree over plain-expression variables back into an Expression2, or into a
 * ConstraintRewriter whose relations use only less-than and equality. getExpression recurses
 * through constants, junctions, negations, variable references and comparisons; rewrite maps each
 * ordering comparison onto a less-than relation, negated where needed. Both walks look definitions
 * up in the shared nodes map, so every variable reached must be registered in this graph.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class ExpressionBuilder extends ConstraintGraph {

	public Expression2 getExpression() {
		return buildExpression(root);
	}
	
	private Expression2 buildExpression(Term2 n) {

		Expression2 result;
		
		if (n instanceof BoolConstant) 
			result = OperandParser.boolConstant(((BoolConstant) n).getValue());

		else if (n instanceof JunctionTerm) {
			JunctionTerm un = (JunctionTerm) n;
			
			List cs = new ArrayList();

			{
				// Children are copied and sorted with the graph's comparator, which orders
				// variable references and comparisons by the text of their expressions.
				List terms = new ArrayList(un.terms);
				Collections.sort(terms, comparator);
				
				for (Iterator it = terms.iterator(); it.hasNext();) {
					Term2 n2 = (Term2) it.next();
					cs.add(buildExpression(n2));
				}
			}

			// A junction is expected to have at least two children; ExpressionConverter replaces
			// single-child junctions by their child.
			assert cs.size() > 1;

			Class clazz;
			if (un.getOperator() == Connective.And)
				clazz = LogicalAnd.class;
			else if (un.getOperator() == Connective.Or)
				clazz = LogicalOr.class;
			else
				throw new RuntimeException();

			result = NodeFactory.INSTANCE.createWithChildren(clazz, cs);
		}

		else if (n instanceof NotTerm) {
			NotTerm un = (NotTerm) n;
			
			Term2 n2 = (Term2) un.terms.first();
			
			result = new LogicalNot(buildExpression(n2));
		}

		else if (n instanceof NodeRef) {
			NodeRef lit = (NodeRef) n;
			VariableDefinition def = (VariableDefinition) nodes.get(lit.getVariable());
			
			// Only plain-expression variables can appear as references here; relation variables
			// belong to ConstraintRewriter.
			if (def.getType() != CompareKind.ExpOnly)
				throw new RuntimeException("Bad type " + n);

			result = def.getExpression();
		}
		
		else if (n instanceof Comparison)
			result = buildComparison((Comparison) n);
		
		else
			throw new RuntimeException("Unknown case " + n.getClass());

		// Every built node, including expressions reused from definitions, gets its bit size set
		// and is marked before being returned.
		result.setBitSize();
		result.mark();

		return result;
	}
	
	/**
	 * Attaches the constant as an equal trait on the variable's expression, then builds a
	 * comparison under the combined CondCode and returns a copy of it.
	 */
	private Expression2 buildComparison(Comparison cmp) {
		
		VariableDefinition def = (VariableDefinition) nodes.get(cmp.getVariable());
		
		if (def.getType() != CompareKind.ExpOnly)
			assert false;

		Expression2 expr = def.getExpression();
		
		IntConstant constant = new IntConstant(cmp.getValue());
		
		expr.addEqualTrait(constant);

		return new ComparisonSimplifier(cmp.getMode(), expr, constant).copy();
	}

	public ConstraintRewriter rewrite() {
		
		ConstraintRewriter result = new ConstraintRewriter();
		result.setRoot(rewriteNode(root, result));
		return result;
	}

	private Term2 rewriteNode(Term2 n, ConstraintRewriter target) {

		if (n instanceof Comparison) {
			Comparison cmp = (Comparison) n;
			
			CmpOp op = cmp.getRelation();
			BitVector value = cmp.getValue();

			VariableDefinition def = (VariableDefinition) nodes.get(cmp.getVariable());

			if (def.getType() != CompareKind.ExpOnly)
				assert false;

			Expression2 child = def.getExpression();

			// EQUAL and NOT_EQUAL use the Equal kind instead, so an UNDEF sign and its null kind
			// are never used there.
			CompareKind type = toDaType(cmp.getSign());
			
			Term2 result;
			// Each case reduces to less-than or equality: x > 5 is NOT(x < 6), x >= 5 is NOT(x <
			// 5), x != 5 is NOT(x == 5), x <= 5 is x < 6.
			if (op == CmpOp.MORE_EQUAL)
				result = new NotTerm(target.wrapRelation(child, type, value));
			
			else if (op == CmpOp.MORE)
				result = new NotTerm(target.wrapRelation(child, type, value.inc()));
			
			else if (op == CmpOp.NOT_EQUAL)
				result = new NotTerm(target.wrapRelation(child, CompareKind.Equal, value));
			
			else if (op == CmpOp.LESS_EQUAL)
				result = target.wrapRelation(child, type, value.inc());
			
			else if (op == CmpOp.LESS)
				result = target.wrapRelation(child, type, value);
			
			else if (op == CmpOp.EQUAL)
				result = target.wrapRelation(child, CompareKind.Equal, value);
			
			else
				throw new RuntimeException();

			return result;
		}

		if (n instanceof NodeRef) {
			NodeRef lit = (NodeRef) n;
			VariableDefinition def = (VariableDefinition) nodes.get(lit.getVariable());
			
			if (def.getType() != CompareKind.ExpOnly)
				assert false;
			
			Expression2 daNode = def.getExpression();
			
			return target.wrapNode(daNode);
		}

		if (n instanceof CompoundTerm) {
			CompoundTerm ct = (CompoundTerm) n;

			// Children are collected into a TreeSet, so siblings that become equal after rewriting
			// merge into one.
			SortedSet cs = new TreeSet();
			
			for (Iterator it = ct.terms.iterator(); it.hasNext();) {
				Term2 n2 = (Term2) it.next();
				cs.add(rewriteNode(n2, target));
			}

			if (n instanceof NotTerm)
				return new NotTerm((Term2) cs.first());

			if (n instanceof JunctionTerm) {
				JunctionTerm tree2 = (JunctionTerm) n;
				return new JunctionTerm(tree2.getOperator(), cs);
			}

			throw new RuntimeException();
		}

		if (n instanceof BoolConstant) {
			BoolConstant constant = (BoolConstant) n;
			return new BoolConstant(constant.getValue());
		}

		throw new RuntimeException("Unknown case " + n + ".");
	}

	/**
	 * Maps SIGNED and UNSIGNED to the matching less-than kinds; UNDEF gives null.
	 */
	@Nullable
	private CompareKind toDaType(Signedness sign) {
		if (sign == Signedness.SIGNED)
			return CompareKind.LessSigned;

		if (sign == Signedness.UNSIGNED)
			return CompareKind.LessUnsigned;

		return null;
	}
}
