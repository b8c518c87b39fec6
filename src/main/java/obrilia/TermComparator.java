/*
 * Orders Comparison terms for bound merging: by variable index, then by value compared unsigned,
 * then by relation rank from LESS to MORE_EQUAL.
 */
package obrilia;

import java.util.Comparator;

final class TermComparator implements Comparator
{

	public int compareTerms(Comparison t1, Comparison t2)
	{
		int order = t1.getVariable().compareIndex(t2.getVariable());
		if (order != 0) return order;
		if (t1.getValue().compareWith(CondCode.UNSIGNED_LESS, t2.getValue())) return -1;
		else if (t1.getValue().compareWith(CondCode.UNSIGNED_MORE, t2.getValue())) return 1;
		else {
			int op1 = rankOperator(t1.getRelation());
			int op2 = rankOperator(t2.getRelation());
			if (op1 < op2) return -1;
			else if (op1 > op2) return 1;
			else return 0;
		}
	}

	private int rankOperator(CmpOp op)
	{
		// For equal variable and value this puts x < 5 before x == 5 before x > 5; an unranked
		// relation throws.
		if (op == CmpOp.LESS) return 0;
		else if (op == CmpOp.LESS_EQUAL) return 1;
		else if (op == CmpOp.EQUAL) return 2;
		else if (op == CmpOp.NOT_EQUAL) return 3;
		else if (op == CmpOp.MORE) return 4;
		else if (op == CmpOp.MORE_EQUAL) return 5;
		else throw new RuntimeException();
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Only Comparison arguments are accepted; other terms throw ClassCastException.
		return compareTerms((Comparison) o1, (Comparison) o2);
	}
}
