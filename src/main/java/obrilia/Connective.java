/*
 * Junction kind; negate swaps And and Or, as De Morgan needs.
 */
package obrilia;

public enum Connective
{
	And, Or;

	public Connective negate()
	{
		return this == Or ? And : Or;
	}
}
