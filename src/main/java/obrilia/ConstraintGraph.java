/*
 * Holds a boolean term tree plus a registry mapping each Variable to its VariableDefinition, with
 * the definitions also grouped by expression in sorted order. addNode numbers variables by
 * registry size, so indices start at 0 and grow by one per call. findExpressionNode reuses an
 * existing plain-expression definition equal to the query before adding a new one. Subclasses
 * share the nodes map, and the comparator reads it to order terms.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Graph of boolean terms whose leaves refer to numbered variable definitions.
 */
public class ConstraintGraph {

	private static final Log log = Log.get(ConstraintGraph.class);
	private static final boolean verbose = false;

	protected Term2 root;

	protected final Map nodes = new HashMap();
	private final SortedMap groups = new TreeMap(Expression2.comparator);
	protected final Comparator comparator = new ExpressionComparator(this);

	public Term2 getRoot() {
		return root;
	}

	public Map getVariables() {
		return nodes;
	}
	
	protected Variable addNode(VariableDefinition def) {
		
		// The index is read before the put, so the first definition gets 0, and the definition is
		// stamped with the same index its Variable carries.
		int nodeIndex = nodes.size();
		
		def.setIndex(nodeIndex);
		
		Variable varNode = new Variable(nodeIndex);
		
		nodes.put(varNode, def);
		
		Expression2 key = def.getExpression();
		if (!groups.containsKey(key))
			groups.put(key, new ArrayList());
	
		List group = (List) groups.get(key);
		group.add(def);
		
		return varNode;
	}

	public void setRoot(Term2 root) {
		this.root = root;
	}
	
	public SortedMap<Expression2, List<VariableDefinition>> getGroups() {
		return groups;
	}

	public NodeRef wrapNode(Expression2 expr) {
		return new NodeRef(findExpressionNode(expr));
	}
	
	public Variable findExpressionNode(Expression2 expr) {
			
		// A linear scan over all definitions; only ExpOnly definitions can match, by equals on the
		// expression.
		Set es = nodes.entrySet();
		for (Iterator it = es.iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			
			VariableDefinition def = (VariableDefinition) me.getValue();
			
			if (def.getType() != CompareKind.ExpOnly)
				continue;

			Expression2 otherExpr = def.getExpression();

			if (otherExpr.equals(expr))
				return new Variable(((VariableDefinition) me.getValue()).getIndex());
		}

		return addNode(new VariableDefinition(expr));		
	}
	
	public void prepareVariables() {
		
		root = root.simplify();

		root = root.simplify();
	}
}
