/*
 * Fixed-length array type: an element type held by CompositeType plus an element count. Equality
 * and hash add the count on top of the composite's element and name checks, and the size is the
 * count times the element size.
 */
package obrilia;

public final class ArrayType
extends CompositeType
{
	private final int count;
	
	public ArrayType(OriginType type, int count)
	{
		super(type);
		this.count = count;
	}
	
	public ArrayType(OriginType type, int count, String directName)
	{
		this(type, count);
		initName(directName);
	}
	
	public int getCount()
	{
		return count;
	}
	
	@Override
	public boolean equals(Object otherAbstract)
	{
		if(this == otherAbstract)
			return true;
		if(!(otherAbstract instanceof ArrayType))
			return false;
		if(!super.equals(otherAbstract))
			return false;
		
		ArrayType other = (ArrayType) otherAbstract;
		if(count != other.count)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return 29 * super.hashCode() + count;
	}
	
	@Override
	public CompositeType withElementType(OriginType type)
	{
		// Keeps both the count and the current name, so only the element type differs in the
		// result.
		return new ArrayType(type, count, getName());
	}
	
	@Override
	public String toString()
	{
		return "array(" + getElementType() + ", " + count + ")";
	}
	
	@Override
	public OriginType substitute(TypeRemapper mapper)
	{
		return new ArrayType(mapper.remap(getElementType()), count);
	}
	
	@Override
	public int sizeOf(TypeLookup lookup)
	{
		// For example, 10 elements of a type whose sizeOf is 4 give 40.
		return count * getElementType().sizeOf(lookup);
	}
}
