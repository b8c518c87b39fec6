/*
 * Array type whose length is an Expression2 rather than a fixed count. Equality and hash include
 * the size expression alongside the element and name checks, withElementType keeps the size and
 * name, and substitution remaps only the element type.
 */
package obrilia;

public final class DynArrayType
extends CompositeType
{
	private static final Log LOG = Log.get(DynArrayType.class);
	private final Expression2 size;
	
	public DynArrayType(OriginType type, Expression2 size)
	{
		super(type);
		this.size = size;
	}
	
	public DynArrayType(OriginType type, Expression2 size, String directName)
	{
		this(type, size);
		initName(directName);
	}
	
	public Expression2 getSize()
	{
		return size;
	}
	
	@Override
	public boolean equals(Object otherAbstract)
	{
		if(this == otherAbstract)
			return true;
		if(!(otherAbstract instanceof DynArrayType))
			return false;
		if(!super.equals(otherAbstract))
			return false;
		
		DynArrayType other = (DynArrayType) otherAbstract;
		if(!size.equals(other.size))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return 29 * super.hashCode() + size.hashCode();
	}
	
	@Override
	public CompositeType withElementType(OriginType type)
	{
		return new DynArrayType(type, size, getName());
	}
	
	@Override
	public String toString()
	{
		return "dynarray(" + getElementType() + ", " + size + ")";
	}
	
	@Override
	public OriginType substitute(TypeRemapper mapper)
	{
		return new DynArrayType(mapper.remap(getElementType()), size);
	}
	
	@Override
	public int sizeOf(TypeLookup lookup)
	{
		// The length is an expression that is not evaluated here, so the reported size is that of
		// one element, and a warning is logged on each call.
		LOG.warn("sizeOf of a dynamic array");
		return getElementType().sizeOf(lookup);
	}
}
