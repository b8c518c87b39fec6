/*
 * Pairs a nullable type with a mutable name. Equality requires the same class and equal name and
 * type, with null equal only to null, and hashCode combines the same two fields.
 */
package obrilia;

import javax.annotation.Nullable;

public final class TypedName
	implements Comparable
{
	private final OriginType type;
	private String name;
	
	public TypedName(@Nullable OriginType type)
	{
		this.type = type;
	}
	
	public TypedName(@Nullable OriginType type, String name)
	{
		this.type = type;
		this.name = name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Nullable
	public OriginType getType()
	{
		return this.type;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	@Override public boolean equals(Object o)
	{
		if(this == o)
			return true;
		// Compares classes exactly rather than using instanceof, so subclasses never match.
		if(o == null || this.getClass() != o.getClass())
			return false;
		
		TypedName other = (TypedName)o;
		if(name != null ? !name.equals(other.name) : other.name != null)
			return false;
		if(type != null ? !type.equals(other.type) : other.type != null)
			return false;
		return true;
	}
	
	@Override public int hashCode()
	{
		int result = (type != null ? type.hashCode() : 0);
		// Includes the mutable name, so renaming an entry held in a hash-based collection changes
		// its hash.
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
	
	@Override public String toString()
	{
		return "<" + name + ',' + type + '>';
	}
	
	public int compareLocation(TypedName other)
	{
		throw new RuntimeException();
	}
	
	@Override public int compareTo(Object o)
	{
		return compareLocation((TypedName)o);
	}
}
