/*
 * An And or Or over a sorted set of sub-terms that can rewrite itself into a smaller equivalent.
 * simplify calls groupByVariable, which gathers Comparison terms by variable and hands each group
 * of two or more to simplifyVariable; that tries simplifyRanges, simplifyBounds and
 * simplifyEqualities in turn. Rewritten groups that come back as junctions of the same operator
 * are spliced into the parent before every term is simplified.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class JunctionTerm extends CompoundTerm
{
	/**
	 * Sorts comparisons by variable index, unsigned value and relation rank, so the pairs
	 * simplifyBounds merges end up next to each other.
	 */
	private static final Comparator ORDER = new TermComparator();
	private final Connective operator;

	public Connective getOperator()
	{
		return operator;
	}

	public JunctionTerm(Connective connective, Term2... terms)
	{
		this(connective, Arrays.asList(terms));
	}

	public JunctionTerm(Connective operator, Collection terms)
	{
		super(terms);
		this.operator = operator;
	}

	@Override
	public boolean evaluate(Map values)
	{
		// Or yields true if any sub-term is true, And only if all are; over an empty set Or gives
		// false and And gives true.
		final boolean any = false;
		final boolean all = true;

		boolean use_any = any;
		boolean use_all = all;
		Iterator<Term2> it = terms.iterator();
		while (it.hasNext()) {
			Term2 term = it.next();
			boolean result = term.evaluate(values);
			use_any = use_any || result;
			use_all = use_all && term.evaluate(values);
		}
		return operator == Connective.Or ? use_any : use_all;
	}

	@Override
	public String toExpression()
	{
		return joinTerms(operator == Connective.Or ? "||" : "&&");
	}

	protected String joinTerms(String separator)
	{
		StringBuilder buf = new StringBuilder("(");
		// first turns true after the first term, so the separator goes only between terms: a and b
		// give "(a && b)".
		boolean first = false;
		Iterator<Term2> it = terms.iterator();
		while (it.hasNext()) {
			Term2 term = it.next();
			if (first) {
				buf.append(" ").append(separator).append(" ");
			} else first = true;
			buf.append(term.toExpression());
		}
		buf.append(")");
		return buf.toString();
	}

	// Tries range merging first, then bound merging, then equality folding; the first step that changes anything wins.
	protected Term2 simplifyVariable(Variable variable, SortedSet comparisons)
	{
		SortedSet result = simplifyRanges(variable, comparisons);
		// Set equality tells whether a step changed anything; only an unchanged result falls
		// through to the next step.
		if (result.equals(comparisons)) {
			result = simplifyBounds(variable, comparisons);
			if (result.equals(comparisons)) result = simplifyEqualities(comparisons);
			else result = new TreeSet(result);
		}
		// A group reduced to one term replaces the junction; otherwise a junction of the same
		// operator holds the rewritten group.
		if (result.size() == 1) return (Term2) result.first();
		return new JunctionTerm(operator, result);
	}

	// In a conjunction, a single equality decides the outcome of all other comparisons on the same variable.
	private SortedSet simplifyEqualities(SortedSet comparisons)
	{
		SortedSet eq = new TreeSet();
		SortedSet others = new TreeSet();
		Iterator it = comparisons.iterator();
		while (it.hasNext()) {
			Comparison cmp = (Comparison) it.next();
			if (cmp.getRelation() == CmpOp.EQUAL) {
				eq.add(cmp);
			} else {
				others.add(cmp);
			}
		}

		// In a disjunction, or with no equality, the set comes back unchanged as a copy.
		if (getOperator() != Connective.And || eq.isEmpty())
			return new TreeSet(comparisons);
		SortedSet result = new TreeSet();
		// Two distinct equalities on one variable cannot both hold, so the conjunction is false.
		if (eq.size() > 1) result.add(new BoolConstant(false));
		else {
			boolean other = false;
			Iterator ot = others.iterator();
			while (ot.hasNext()) {
				Comparison comp = (Comparison) ot.next();
				// Each other comparison is checked at the equality's value: x == 5 && x < 10
				// passes and leaves x == 5 alone, while x == 5 && x > 7 becomes false.
				if (!matchesValue(comp, ((Comparison) eq.first()).getValue())) other = true;
			}
			if (other) result.add(new BoolConstant(false));
			else result.add(eq.first());
		}
		return result;
	}

	private boolean matchesValue(Comparison comparison, BitVector value)
	{
		return comparison.holdsBetween(value, comparison.getValue());
	}

	// Replaces runs of at least three consecutive (in)equality values by a single range check.
	private SortedSet simplifyRanges(Variable variable, SortedSet comparisons)
	{
		final Signedness sign;
		final Signedness common = findCommonType(comparisons);
		// Mixed signedness: the comparisons are returned as a copy, untouched.
		if (common == null) {
			SortedSet result = new TreeSet();
			result.addAll(comparisons);
			return result;
		}
		// With no signed or unsigned comparison in the group, values are treated as unsigned.
		sign = common == Signedness.UNDEF ? Signedness.UNSIGNED : common;

		final CmpOp same;
		final CmpOp upper;
		final CmpOp lower;

		SortedSet inequalities = new TreeSet();
		SortedSet others = new TreeSet();
		// In an Or, runs of x == v become x >= start && x <= end; in an And, runs of x != v become
		// x < start || x > end, hence the opposite-operator junction built below.
		if (operator == Connective.Or) {
			same = CmpOp.EQUAL;
			upper = CmpOp.MORE_EQUAL;
			lower = CmpOp.LESS_EQUAL;
		} else {
			same = CmpOp.NOT_EQUAL;
			upper = CmpOp.LESS;
			lower = CmpOp.MORE;
		}
		Iterator it = comparisons.iterator();
		while (it.hasNext()) {
			Comparison cmp = (Comparison) it.next();
			if (cmp.getRelation() == same) inequalities.add(cmp.getValue());
			else others.add(cmp);
		}

		SortedSet result = new TreeSet();
		result.addAll(others);

		// Each pass takes the first pending value and counts how many following values step up by
		// exactly one.
		while (!inequalities.isEmpty()) {
			int count = 1;
			Iterator iv = inequalities.iterator();
			BitVector start = (BitVector) iv.next();
			BitVector end = start;
			while (iv.hasNext()) {
				BitVector comp = (BitVector) iv.next();
				if (comp.sameValue(end.inc())) count++;
				else break;
				end = comp;
			}

			// x == 3 || x == 4 || x == 5 gives count 3 and becomes (x >= 3 && x <= 5), simplified;
			// with only 3 and 4, x == 3 is emitted this pass and 4 in the next.
			if (count >= 3) {
				result.add(new JunctionTerm(operator.negate(), new Comparison(variable, upper, sign, start), new Comparison(variable, lower, sign, end)).simplify());
				BitVector i = start;
				// Removes every value of the run; the loop ends once end itself has been removed.
				while (i.compareWithSign(CmpOp.LESS_EQUAL, sign, end)) {
					inequalities.remove(i);
					if (i.sameValue(end)) break;
					i = i.inc();
				}
			} else {
				result.add(new Comparison(variable, same, sign, start));
				inequalities.remove(start);
			}
		}
		return result;
	}

	// Returns null when the comparisons mix signed and unsigned checks.
	@Nullable
	private Signedness findCommonType(SortedSet comparisons)
	{
		Comparison first = null;
		// Comparisons without signedness are skipped; the first signed or unsigned one fixes the
		// common kind.
		Signedness common = Signedness.UNDEF;
		Iterator it = comparisons.iterator();
		while (it.hasNext()) {
			Comparison cmp = (Comparison) it.next();
			if (cmp.getSign() != Signedness.UNDEF) {
				if (common == Signedness.UNDEF) {
					common = cmp.getSign();
					first = cmp;
				} else if (common != cmp.getSign()) return null;
			}
		}
		return common;
	}

	// Merges neighbouring comparisons (after sorting by value and relation) into one equivalent comparison.
	private SortedSet simplifyBounds(Variable variable, SortedSet comparisons)
	{
		Signedness common = findCommonType(comparisons);
		if (common == null)
			return new TreeSet(comparisons);
		List list = new ArrayList(comparisons);
		for (int i = 0; i < list.size(); i++) {
			// Each comparison is replaced by its tighten() result before sorting.
			list.set(i, ((Comparison) list.get(i)).tighten());
		}

		list.sort(ORDER);
		SortedSet result = new TreeSet();
		// Each pass takes the head of the list and, if the next entry forms one of six patterns,
		// replaces both by one comparison; otherwise the head is kept. A merged result is not
		// compared again with later entries.
		while (list.isEmpty() == false) {
			Comparison comparison = (Comparison) list.get(0);

			if (list.size() > 1) {
				Comparison next = (Comparison) list.get(1);
				// Or, same value: x < 5 || x > 5 becomes x != 5.
				if (operator == Connective.Or && comparison.getValue().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.LESS && next.getRelation() == CmpOp.MORE) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.NOT_EQUAL, common, comparison.getValue()));
					continue;
				}

				// Or: x == 5 || x > 5 becomes x > 4.
				if (operator == Connective.Or && comparison.getValue().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.EQUAL && next.getRelation() == CmpOp.MORE) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.MORE, common, comparison.getValue().dec()));
					continue;
				}

				// Or: x < 5 || x == 5 becomes x < 6.
				if (operator == Connective.Or && comparison.getValue().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.LESS && next.getRelation() == CmpOp.EQUAL) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.LESS, common, comparison.getValue().inc()));
					continue;
				}

				// And, values one apart: x != 4 && x < 5 becomes x < 4.
				if (operator == Connective.And && comparison.getValue().inc().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.NOT_EQUAL && next.getRelation() == CmpOp.LESS) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.LESS, common, comparison.getValue()));
					continue;
				}

				// And: x > 4 && x != 5 becomes x > 5.
				if (operator == Connective.And && comparison.getValue().inc().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.MORE && next.getRelation() == CmpOp.NOT_EQUAL) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.MORE, common, comparison.getValue().inc()));
					continue;
				}

				// And, values two apart: x > 4 && x < 6 becomes x == 5.
				if (operator == Connective.And && comparison.getValue().inc().inc().sameValue(next.getValue()) && comparison.getRelation() == CmpOp.MORE && next.getRelation() == CmpOp.LESS) {
					list.remove(0);
					list.remove(0);
					result.add(new Comparison(variable, CmpOp.EQUAL, common, comparison.getValue().inc()));
					continue;
				}
			}
			list.remove(0);
			result.add(comparison);
		}
		return result;
	}

	@Override
	public Term2 simplify()
	{
		assert !terms.isEmpty() : "Problem with " + this;
		SortedSet cleaned = groupByVariable();
		assert !cleaned.isEmpty() : "Problem with " + this;
		// A junction left with one term collapses to that term, simplified.
		if (cleaned.size() == 1) {
			return ((Term2) cleaned.first()).simplify();
		} else {
			SortedSet simplfied = new TreeSet();
			Iterator it = cleaned.iterator();
			while (it.hasNext()) {
				Term2 term = (Term2) it.next();
				simplfied.add(term.simplify());
			}
			return new JunctionTerm(operator, simplfied);
		}
	}

	// Simplifies the comparisons of each variable together and flattens nested junctions of the same kind.
	private SortedSet groupByVariable()
	{
		Map map = new HashMap();
		SortedSet others = new TreeSet();

		Iterator it = terms.iterator();
		while (it.hasNext()) {
			Term2 term = (Term2) it.next();
			// Only Comparison terms are grouped; other terms, nested junctions included, pass
			// straight through.
			if (term instanceof Comparison) {
				Comparison comp = (Comparison) term;
				Variable var = comp.getVariable();
				if (!map.containsKey(var))
					map.put(var, new TreeSet());
				((SortedSet) map.get(var)).add(comp);

			} else {
				others.add(term);
			}
		}

		SortedSet result = new TreeSet();
		result.addAll(others);

		it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// A lone comparison on a variable has nothing to merge with and is kept as is.
			if (((SortedSet) entry.getValue()).size() == 1) {
				result.addAll((Collection) entry.getValue());
			} else {
				Term2 res = simplifyVariable((Variable) entry.getKey(), (SortedSet) entry.getValue());
				if (res instanceof JunctionTerm) {
					JunctionTerm jun = (JunctionTerm) res;
					// A rewritten group with this junction's operator is flattened into this set;
					// one with the other operator stays nested.
					if (jun.getOperator() == getOperator())
						result.addAll(jun.terms);
					else
						result.add(res);
				} else {
					result.add(res);
				}
			}
		}
		assert !result.isEmpty();
		return result;
	}

	@Override
	protected String getLabel()
	{
		return operator == Connective.Or ? "Or" : "And";
	}

}
