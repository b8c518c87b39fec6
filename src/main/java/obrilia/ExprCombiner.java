/*
 * Contract for merging two boolean atoms: each side is tested for a match, then both are combined
 * into one atom.
 */
package obrilia;

public interface ExprCombiner {
	public boolean matchesLeft(BoolAtom a);
	public boolean matchesRight(BoolAtom b);
	public BoolAtom combine(BoolAtom a, BoolAtom b);
}
