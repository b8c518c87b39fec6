/*
 * One entry of a function's parameter or return list: a type, a location, a hidden flag and a
 * mutable name. Equality and hash use only the type and name, so entries that differ only by
 * location or hidden flag compare equal.
 */
package obrilia;

public final class Parameter
	implements Comparable
{
	private final OriginType type;
	private final Location location;
	private String name;
	private final boolean hidden;
	
	public Parameter(OriginType type, Location location)
	{
		// Defaults to not hidden and leaves the name null until setName is called.
		this(type, location, false);
	}
	
	public Parameter(OriginType type, Location location, boolean hidden)
	{
		super();
		
		this.type = type;
		this.location = location;
		this.hidden = hidden;
	}
	
	public Parameter(OriginType type, Location location, String name)
	{
		this(type, location);
		this.setName(name);
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public OriginType getType()
	{
		return this.type;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	@Override public boolean equals(Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof Parameter))
			return false;
		
		Parameter that = (Parameter) other;
		// Location and hidden are left out deliberately by this comparison; a null name only
		// equals another null name.
		if(name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if(!type.equals(that.type))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = 1;
		// Hashes the type and name, the same fields equals compares; changing the name after
		// insertion into a hash-based collection changes the hash.
		result = 29 * result + type.hashCode();
		result = 29 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString()
	{
		return "<" + type + "," + name + "," + location + ">";
	}
	
	public Parameter substitute(TypeRemapper mapper)
	{
		return new Parameter(mapper.remap(type), location);
	}
	
	public int compareParameter(Parameter other)
	{
		throw new RuntimeException("assertion error");
	}
	
	public Location getLocation()
	{
		return this.location;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	@Override public int compareTo(Object o)
	{
		return compareParameter((Parameter)o);
	}
}
