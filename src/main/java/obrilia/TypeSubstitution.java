package obrilia;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from types to replacement types; lookups rely on the types' own equals and hashCode.
 */
public final class TypeSubstitution
{
	private final Map map = new HashMap();
	
	public void put(OriginType from, OriginType to)
	{
		// A second put for an equal key replaces the earlier mapping.
		map.put(from, to);
	}
	
	public OriginType get(OriginType from)
	{
		return (OriginType) map.get(from);
	}
	
	public OriginType resolve(OriginType from)
	{
		OriginType ret = get(from);
		
		// If no mapping is present in map, then ret will be null, in
		// that case we sorta use the x -> x mapping
		if(ret == null)
			ret = from;
		
		return ret;
	}
	
	public String toString()
	{
		return map.toString();
	}
	
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
}
