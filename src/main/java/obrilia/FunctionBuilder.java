/*
 * Editable working copy of a FunctionType. The constructor seeds the name, the parameter and
 * return lists, the stack size and the varargs flag from the given function; index-based edits go
 * through two ParameterListBuilders that share this builder for name parsing, type parsing and
 * word size. build assembles a new FunctionType from the edited values plus the untouched fields
 * of the original (origin, register map, format and flags), so all of FunctionType's validation
 * runs only at build time.
 */
package obrilia;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class FunctionBuilder
{
	/**
	 * Matches only a bracketed unsigned decimal such as "[3]"; signs, spaces and empty brackets
	 * are rejected.
	 */
	private static final Pattern BRACKET_NUMBER_PATTERN = Pattern.compile("^\\[(\\d+)\\]$");
	
	private final FunctionType function;
	/**
	 * Supplies identifier validation and the platform word size used for stack sizing and for the
	 * type of new entries.
	 */
	final OperandParser identifiers;
	private String name;
	private final ParameterListBuilder parameterBuilder;
	private final ParameterListBuilder returnBuilder;
	private int stackSize;
	private boolean varargs;
	/**
	 * Parses type names typed by the user into OriginType for setTypeByName and answers isInPool.
	 */
	final SignatureParser nameTable;
	
	public FunctionBuilder(@Nonnull FunctionType function)
	{
		// Pulls the context and data model from the shared global instance, so that instance must
		// already be set up.
		this(function, AsmDecompiler.INSTANCE.getDisassembler().getContext(), AsmDecompiler.INSTANCE.getConfig().getDataModel());
	}
	
	public FunctionBuilder(@Nonnull FunctionType function, OperandParser identifiers, OperandSizes platform)
	{
		this.identifiers = identifiers;
		this.function = Objects.requireNonNull(function);
		this.name = function.getName();
		this.parameterBuilder = new ParameterListBuilder(this, function.getParameters());
		this.returnBuilder = new ParameterListBuilder(this, function.getReturns());
		this.stackSize = function.getStackSize();
		this.varargs = function.isVarargs();
		this.nameTable = new SignatureParser(platform);
	}
	
	public FunctionType build()
	{
		// Fields this builder cannot edit are copied straight from the original function; the new
		// FunctionType's constructor may throw if the edited parameter order is invalid.
		return new FunctionType(function.getOrigin(), name, returnBuilder.getEntries(), parameterBuilder.getEntries(), varargs, stackSize, function.getRegisterMap(), function.isInlinable(), function.getFormat(), function.getFormatIndex(), function.isCommutative(), function.isPure(), function.isSideEffectFree());
	}
	
	//######################################################################################################################
	public FunctionBuilder setName(String newName)
	{
		name = newName;
		return this;
	}
	
	public FunctionBuilder setParameters(ParameterList newParameters)
	{
		parameterBuilder.setEntries(newParameters);
		return this;
	}
	
	public FunctionBuilder setStackSize(int newStackSize)
	{
		stackSize = newStackSize;
		return this;
	}
	//######################################################################################################################
	
	public boolean isValidIdentifier(String input)
	{
		return Symbol.isValidName(input);
	}
	
	public void setVarargs(boolean enable)
	{
		varargs = enable;
	}
	
	public boolean isEnabled()
	{
		return true;
	}
	
	public void updateStackSize(boolean autoMode)
	{
		// Building first means the constructor's order checks run on the current entries; e.g. 3
		// non-register parameters with word size 4 give 12.
		if(autoMode)
			stackSize = build().countStackParameters() * identifiers.getWordSize();
		else
			stackSize = 0;
	}
	
	public boolean isInPool(String typeName)
	{
		return nameTable.isKnownType(typeName);
	}
	
	public boolean isValidParameterName(String name)
	{
		// Accepts an empty name (unknown location), a bracketed stack index, or a valid
		// identifier; parseName relies on this having passed.
		return name.isEmpty() || BRACKET_NUMBER_PATTERN.matcher(name).matches() || identifiers.isValid(name);
	}
	
	/**
	 * Maps the three accepted forms to a Location: empty gives the default Location, an identifier
	 * gives a named one, and "[2]" gives stack index 2.
	 */
	Location parseName(String name)
	{
		if(name.isEmpty())
		{
			return new Location();
		} else
		{
			if(identifiers.isValid(name))
			{
				return new Location(name);
			} else
			{
				assert BRACKET_NUMBER_PATTERN.matcher(name).matches();
				
				// Strips the brackets, so "[12]" becomes 12; a digit run too large for an int
				// makes parseInt throw NumberFormatException.
				int location = Integer.parseInt(name.substring(1, name.length() - 1));
				return new Location(location);
			}
		}
	}
	
	String makeUnusedName(ParameterList entries)
	{
		// Tries notSetYet1, notSetYet2 and so on, returning the first that no entry uses; e.g. a
		// list holding notSetYet1 yields notSetYet2.
		for(int ordinal = 1; ; ordinal++)
		{
			String ret = "notSetYet" + ordinal;
			if(!entries.containsName(ret))
			{
				return ret;
			}
		}
	}
	
	//######################################################################################################################
	public void addParameterWithType(OriginType type, Location loc, String name, boolean hidden)
	{
		parameterBuilder.addEntry(type, loc, name, hidden);
	}
	
	public void removeParameter(int index)
	{
		parameterBuilder.removeEntry(index);
	}
	
	public void moveParameterUp(int index)
	{
		// Swaps the entry with its predecessor, so index must be at least 1 for a valid swap.
		parameterBuilder.swapEntryWithNext(index-1);
	}
	
	public void addParameter()
	{
		parameterBuilder.appendEntry();
	}
	
	public void moveParameterDown(int index)
	{
		// Swaps with the following entry, so index must be below the last position.
		parameterBuilder.swapEntryWithNext(index);
	}
	
	public void setParameterTypeByName(int index, String typeName)
	{
		parameterBuilder.setTypeByName(index, typeName);
	}
	
	public void setParameterName(int index, String name)
	{
		parameterBuilder.setName(index, name);
	}
	
	public void setParameterLocationByName(int index, String name)
	{
		parameterBuilder.setLocationByName(index, name);
	}
	
	public void setParameterLocation(int index, Location loc)
	{
		parameterBuilder.setLocation(index, loc);
	}
	//######################################################################################################################
	public void addReturn()
	{
		returnBuilder.appendEntry();
	}
	
	public void removeReturn(int index)
	{
		returnBuilder.removeEntry(index);
	}
	
	public void moveReturnUp(int index)
	{
		// Same scheme as moveParameterUp, applied to the return list.
		returnBuilder.swapEntryWithNext(index-1);
	}
	
	public void moveReturnDown(int index)
	{
		returnBuilder.swapEntryWithNext(index);
	}
	
	public void setReturnTypeByName(int index, String typeName)
	{
		returnBuilder.setTypeByName(index, typeName);
	}
	
	public void setReturnName(int index, String name)
	{
		returnBuilder.setName(index, name);
	}
	
	public void setReturnLocationByName(int index, String name)
	{
		returnBuilder.setLocationByName(index, name);
	}
	
	public void setReturnLocation(int index, Location loc)
	{
		returnBuilder.setLocation(index, loc);
	}
	//######################################################################################################################
}
