/*
 * Ordered list of Parameter entries backed by a lazily created list, where null stands for empty.
 * Builders copy it through the copy constructor before editing; the stack queries treat every
 * non-register entry as occupying a stack slot in order.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ParameterList
implements Iterable
{
	/**
	 * Null whenever the list is empty; add creates it and removeAt resets it when the last entry
	 * goes.
	 */
	private List items;
	
	public ParameterList()
	{}
	
	public ParameterList(ParameterList other)
	{
		addAll(other);
	}
	
	public ParameterList(Parameter... entries)
	{
		for(Parameter entry : entries)
		{
			add(entry);
		}
	}
	
	public void add(Parameter entry)
	{
		// The first add allocates the backing list; get, set and removeAt on an empty list
		// therefore fail, since no list exists.
		if(this.items == null)
			this.items = new ArrayList();
		
		this.items.add(entry);
	}
	
	public void addAll(ParameterList other)
	{
		for(int i = 0; i < other.size(); i++)
		{
			add(other.get(i));
		}
	}
	
	public void set(int idx, Parameter entry)
	{
		this.items.set(idx, entry);
	}
	
	public Parameter get(int idx)
	{
		return (Parameter) this.items.get(idx);
	}
	
	public int size()
	{
		return this.items == null ? 0 : this.items.size();
	}
	
	public Parameter removeAt(int idx)
	{
		Parameter tmp = (Parameter) this.items.remove(idx);
		
		// Resetting to null keeps one representation for empty, so equals and hashCode treat an
		// emptied list like a never-filled one.
		if(this.items.isEmpty())
			this.items = null;
		
		return tmp;
	}
	
	@Override
	public String toString()
	{
		if(this.items == null)
			return "[]";
		return items.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		ParameterList that = (ParameterList) o;
		// Two empty lists are both null here and compare equal; a null and a non-null backing list
		// never match.
		if((that.items == null) && (items == null))
			return true;
		
		if((that.items != null) && (items != null))
			if(that.items.equals(items))
				return true;
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return (items != null ? items.hashCode() : 0);
	}
	
	public boolean containsLocation(Location location)
	{
		if(items != null)
		{
			for(Parameter actNamed : (List<Parameter>)items)
			{
				if(actNamed.getLocation().equals(location))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override public Iterator iterator()
	{
		// Without a backing list the dedicated empty iterator is returned instead.
		if(items == null)
		{
			return new EmptyParameterIterator(this);
		}
		
		return this.items.iterator();
	}
	
	@Nullable public Parameter getStackParameter(int wantedIndex)
	{
		// Counts only non-register entries; e.g. for [REG a, STACK b, unknown c], index 1 returns
		// c and index 2 returns null.
		int stackIndex = 0;
		for(Parameter entry : (Iterable<Parameter>) this)
		{
			if(entry.getLocation().getKind() == LocationKind.REGISTER)
				continue;
			if(stackIndex == wantedIndex)
				return entry;
			stackIndex++;
		}
		return null;
	}
	
	public int countStackParameters()
	{
		int ret = 0;
		for(Parameter entry : (Iterable<Parameter>) this)
		{
			if(entry.getLocation().getKind() != LocationKind.REGISTER)
				ret++;
		}
		return ret;
	}
	
	public boolean containsName(@Nonnull String name)
	{
		for(Parameter entry : (Iterable<Parameter>) this)
		{
			// Calling equals on the argument means entries with a null name never match; the
			// argument itself must be non-null.
			if(name.equals(entry.getName()))
			{
				return true;
			}
		}
		return false;
	}
}
