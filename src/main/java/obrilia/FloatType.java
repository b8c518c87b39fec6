/*
 * Floating-point type identified only by its width, which is also the value sizeOf returns. It has
 * no nested types, so containment is always false and substitution returns the same instance.
 */
package obrilia;

public final class FloatType
extends OriginType
{
	private final int width;
	
	public FloatType(int width)
	{
		super();
		this.width = width;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof FloatType))
			return false;
		
		FloatType that = (FloatType) other;
		if(width != that.width)
			return false;
		
		return true;
	}
	
	@Override
	protected boolean containsType(OriginType type, TypeLookup lookup)
	{
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// The hash equals the width, e.g. width 8 hashes to 8, so types that are equal by width
		// hash alike.
		return 29 * 0 + width;
	}
	
	@Override
	public String toString()
	{
		return "float(" + width + ")";
	}
	
	@Override
	public OriginType substitute(TypeRemapper mapper)
	{
		return this;
	}
	
	@Override
	public int sizeOf(TypeLookup lookup)
	{
		return width;
	}
}
