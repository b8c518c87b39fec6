/*
 * Integer type described by a Signedness and a size; the size is also what sizeOf returns. It has
 * no nested types, so containment is false and substitution returns the same instance.
 */
package obrilia;

public final class IntType
	extends OriginType
{
	private final Signedness kind;
	private final int size;
	
	public IntType(Signedness kind, int size)
	{
		this.kind = kind;
		this.size = size;
	}
	
	public Signedness getKind()
	{
		return kind;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public boolean equals(Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof IntType))
			return false;
		
		IntType that = (IntType) other;
		if(size != that.size)
			return false;
		if(kind != that.kind)
			return false;
		return true;
	}
	
	@Override protected boolean containsType(OriginType type, TypeLookup lookup)
	{
		return false;
	}
	
	public int hashCode()
	{
		// Mixes the signedness hash with the size, matching equals, which compares both fields.
		return 29 * kind.hashCode() + size;
	}
	
	public String toString()
	{
		return "int(" + kind + ", " + size + ")";
	}
	
	public OriginType substitute(TypeRemapper mapper)
	{
		return this;
	}
	
	public int sizeOf(TypeLookup lookup)
	{
		return size;
	}
}
