/*
 * Collects terms in a TreeSet, so iteration follows the terms' ordering, duplicates are dropped,
 * and printing joins them with " + ".
 */
package obrilia;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A sum of product terms.
 * 
 */
public class SumOfProducts implements Iterable<Term> {

	private final SortedSet terms = new TreeSet();

	public void add(Term term) {
		terms.add(term);
	}

	public Iterator<Term> iterator() {
		return terms.iterator();
	}

	@Override
	public String toString() {
		return StringUtil2.join(terms, " + ");
	}
}
