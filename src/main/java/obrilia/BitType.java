/*
 * Single-bit type with no fields: every BitType instance equals every other, so hashCode returns
 * one constant, it contains no nested types, substitution returns it unchanged and its size is 1.
 */
package obrilia;

public final class BitType
extends OriginType
{
	@Override
	public boolean equals(Object other)
	{
		if(this == other)
			return true;
		else if(other instanceof BitType)
			return true;
		else
			return false;
	}
	
	@Override
	protected boolean containsType(OriginType type, TypeLookup lookup)
	{
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return 125112;
	}
	
	@Override
	public String toString()
	{
		return "bit";
	}
	
	@Override
	public OriginType substitute(TypeRemapper mapper)
	{
		return this;
	}
	
	@Override
	public int sizeOf(TypeLookup lookup)
	{
		return 1;
	}
}
