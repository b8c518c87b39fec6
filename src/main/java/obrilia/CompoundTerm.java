/*
 * Base for terms built from sub-terms, kept in a TreeSet so they stay in Term2 order and equal
 * sub-terms collapse into one. Subclasses fill the set through the constructor or addTerm, and
 * printing, equality, hashing and ordering all derive from that set.
 */
package obrilia;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class CompoundTerm extends Term2
{
	public final SortedSet terms = new TreeSet();

	protected CompoundTerm()
	{
	}

	protected CompoundTerm(Collection collection)
	{
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			Term2 term = (Term2) it.next();
			addTerm(term);
		}
	}

	protected final void addTerm(Term2 term)
	{
		terms.add(term);
	}

	@Override
	public String toString()
	{
		return getLabel() + "(" + StringUtil2.join(terms, ", ")
				+ ")";
	}

	protected String getLabel()
	{
		// Strips "Term" from the simple class name, so NotTerm prints as "Not".
		return getClass().getSimpleName().replace("Term", "");
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CompoundTerm that = (CompoundTerm) o;

		return terms != null ? terms.equals(that.terms) : that.terms == null;
	}

	@Override
	public int hashCode()
	{
		return terms != null ? terms.hashCode() : 0;
	}

	@Override
	protected int compareContents(Term2 other)
	{
		// Reached only after compareWith found the same simple class name; sets of different size
		// are ordered by size alone, and sets of equal size element by element.
		CompoundTerm term = (CompoundTerm) other;
		if (term.terms.size() != terms.size())
			return term.terms.size() - terms.size();
		Iterator it1 = term.terms.iterator();
		Iterator it2 = terms.iterator();
		while (it1.hasNext()) {
			Term2 term1 = (Term2) it1.next();
			Term2 term2 = (Term2) it2.next();
			int compared = term1.compareWith(term2);
			if (compared != 0) return compared;
		}
		return 0;
	}
}
