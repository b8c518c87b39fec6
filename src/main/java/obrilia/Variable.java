/*
 * A variable identified solely by its integer index: equality, hashing and ordering all use the
 * index, and its display text is looked up once at construction.
 */
package obrilia;

public class Variable implements Comparable
{
	private final int index;
	private final String text;

	public Variable(int index)
	{
		this.index = index;
		text = VariableNames.name(index);
	}

	@Override
	public String toString()
	{
		return text;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Variable variable = (Variable) o;

		return index == variable.index;
	}

	@Override
	public int hashCode()
	{
		return index;
	}

	public int compareIndex(Variable other)
	{
		// Ascending index order; compareTo delegates here.
		if (index == other.index) return 0;
		else if (index < other.index) return -1;
		else return 1;
	}

	@Override
	public int compareTo(Object o)
	{
		return compareIndex((Variable) o);
	}
}
