/*
 * Base for types built around one element type; subclasses add their own fields to equality and
 * supply withElementType to rebuild themselves around a different element.
 */
package obrilia;

public abstract class CompositeType
	extends NamedType
{
	private final OriginType elementType;
	
	protected CompositeType(OriginType type)
	{
		elementType = type;
	}
	
	public OriginType getElementType()
	{
		return elementType;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(this == other)
			return true;
		
		if(!(other instanceof CompositeType))
			return false;
		
		// The inherited NamedType equality must also hold before the element types are compared.
		if(!super.equals(other))
			return false;
		
		CompositeType that = (CompositeType) other;
		
		if(!elementType.equals(that.elementType))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return 29 * super.hashCode() + elementType.hashCode();
	}
	
	@Override
	protected boolean containsType(OriginType type, TypeLookup lookup)
	{
		// Delegates to the element's contains, so the search goes down through each nested element
		// type.
		return elementType.contains(type, lookup);
	}
	
	public abstract CompositeType withElementType(OriginType newType);
}
