/*
 * Immutable function signature: return and parameter lists, varargs, stack size, register map and
 * behavior flags. The constructor validates on creation — no void-typed entries, known-kind
 * register keys, register parameters before all others, stack indices in sequence, and a format
 * only with varargs — so every instance, including those from substitute and
 * FunctionBuilder.build, passes the same checks. Equality and hash use the name, stack size,
 * varargs, parameters, register map and returns, but not the origin, format or flags.
 */
package obrilia;

import java.util.SortedMap;

public class FunctionType
	extends NamedType
{
	private final FunctionOrigin origin;
	private final ParameterList returns;
	private final ParameterList parameters;
	private final boolean varargs;
	private final int stackSize; // must be a multiple of the platform's word size
	private final SortedMap registerMap; // keys are locations of a known kind
	private final boolean inlinable;
	private final FormatKind format;
	private final int formatIndex;
	private final boolean commutative;
	private final boolean pure;
	private final boolean sideEffectFree;
	
	public FunctionType(FunctionOrigin origin, String name, ParameterList returns, ParameterList parameters, boolean varargs, int stackSize, SortedMap registerMap, boolean inlinable,
	FormatKind format, int formatIndex, boolean commutative, boolean pure, boolean sideEffectFree)
	{
		this.origin = origin;
		this.returns = returns;
		this.parameters = parameters;
		this.varargs = varargs;
		this.stackSize = stackSize;
		this.registerMap = registerMap;
		this.inlinable = inlinable;
		this.format = format;
		this.formatIndex = formatIndex;
		this.commutative = commutative;
		this.pure = pure;
		this.sideEffectFree = sideEffectFree;
		
		// The name is set before the checks so that the error messages from checkRegisterOrder and
		// the assertions can include it.
		setName(name);
		checkParameterTypes(name, parameters);
		checkReturnTypes(name, returns);
		
		// check registerMap
		for(Object aKey : registerMap.keySet())
		{
			Location loc = (Location)aKey;
			// These assert statements only run when assertions are enabled, unlike the
			// RuntimeExceptions thrown by the order checks.
			assert loc.getKind() != LocationKind.UNKNOW;
		}
		
		// check stackSize
		this.checkRegisterOrder();
		// Runs after the register check has ensured that register parameters come first.
		this.checkStackOrder();
		assert stackSize >= 0;
		
		// check format
		this.checkFormat();
	}
	
	/**
	 * A format descriptor is only allowed on a varargs function; a null format skips the check.
	 */
	private void checkFormat()
	{
		if(format != null)
			assert varargs : "The function " + this + " has a format parameter but doesn't take varargs.";
	}
	
	private void checkReturnTypes(String funcName, ParameterList returns)
	{
		for(int i = 0; i < returns.size(); i++)
		{
			Parameter entry = returns.get(i);
			
			// Void-typed entries are rejected here, which lets returnsVoid rely on an empty return
			// list.
			assert !(entry.getType() instanceof VoidType) : "The return value " + entry.getName() + " of function " + funcName + " has void-type (" + entry.getType() + ")";
		}
	}
	
	private void checkParameterTypes(String funcName, ParameterList params)
	{
		for(int i = 0; i < params.size(); i++) 
		{
			Parameter entry = params.get(i);
			
			assert !(entry.getType() instanceof VoidType) : "The parameter " + entry.getName() + " of function " + funcName + " has void-type (" + entry.getType() + ")";
		}
	}
	
	private void checkStackOrder()
	{
		// Every non-register parameter consumes the next slot, but only STACK ones must match it;
		// e.g. [REG, STACK 0, unknown, STACK 2] passes, while [STACK 1] throws.
		int expectStackIdx = -1;
		
		for(Parameter entry : (Iterable<Parameter>) parameters)
		{
			LocationKind kind = entry.getLocation().getKind();
			if(kind != LocationKind.REGISTER)
			{
				if(kind == LocationKind.STACK && entry.getLocation().getStackIndex() != expectStackIdx + 1)
					throw new RuntimeException("Bad " + this);
				expectStackIdx++;
			}
		}
	}
	
	private void checkRegisterOrder()
	{
		// Once any stack or unknown-location parameter is seen, a later register parameter throws;
		// e.g. [REG, STACK 0, REG] fails.
		boolean seenNonRegister = false;
		
		for(Parameter entry : (Iterable<Parameter>) parameters)
		{
			LocationKind kind = entry.getLocation().getKind();
			if(kind == LocationKind.REGISTER)
			{
				if(seenNonRegister)
					throw new RuntimeException("Register parameter after stack/unknown parameters in " + parameters + " for " + getName());
			} else
			{
				seenNonRegister = true;
			}
		}
	}
	
	public boolean isVarargs()
	{
		return varargs;
	}
	
	public boolean isInlinable()
	{
		return inlinable;
	}
	
	public boolean returnsVoid()
	{
		// No void-typed entry can occur, so an empty return list is what marks a function as
		// returning nothing.
		return returns.size() == 0;
	}
	
	public ParameterList getReturns()
	{
		return returns;
	}
	
	public ParameterList getParameters()
	{
		return parameters;
	}
	
	public int countStackParameters()
	{
		int ret = 0;
		
		for(Parameter entry : (Iterable<Parameter>) parameters)
		{
			// Unknown-location parameters count as stack slots here, matching checkStackOrder.
			if(entry.getLocation().getKind() != LocationKind.REGISTER)
				ret++;
		}
		
		return ret;
	}
	
	@Override
	public boolean equals(Object that)
	{
		if(this == that)
			return true;
		if(that == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a FunctionType.
		if(this.getClass() != that.getClass())
			return false;
		if(!super.equals(that))
			return false;
		
		FunctionType other = (FunctionType)that;
		
		// Origin, format, inlinability and the purity flags are not compared; the hashCode below
		// uses the same field set.
		if(stackSize != other.stackSize)
			return false;
		if(varargs != other.varargs)
			return false;
		if(parameters != null ? !parameters.equals(other.parameters) : other.parameters != null)
			return false;
		if(registerMap != null ? !registerMap.equals(other.registerMap) : other.registerMap != null)
			return false;
		if(returns != null ? !returns.equals(other.returns) : other.returns != null)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		
		result = 31 * result + (returns != null ? returns.hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		result = 31 * result + (varargs ? 1 : 0);
		result = 31 * result + stackSize;
		result = 31 * result + (registerMap != null ? registerMap.hashCode() : 0);
		
		return result;
	}
	
	@Override
	public String toString()
	{
		return "func(" + getName() + ", return=" + returns + ", parameter=" + parameters + ", varargs=" + varargs + ")";
	}
	
	@Override
	public OriginType substitute(TypeRemapper mapper)
	{
		// Each parameter and return is remapped into fresh lists; the new instance goes through
		// the constructor's checks again.
		ParameterList newParams = new ParameterList();
		
		for(int i = 0; i < parameters.size(); i++)
			newParams.add(parameters.get(i).substitute(mapper));
		
		ParameterList newReturns = new ParameterList();
		
		for(int i = 0; i < returns.size(); i++)
			newReturns.add(returns.get(i).substitute(mapper));
		
		return new FunctionType(origin, getName(), newReturns, newParams, varargs, stackSize, registerMap, isInlinable(), format, formatIndex, commutative, pure, sideEffectFree);
	}
	
	@Override
	protected boolean containsType(OriginType type, TypeLookup lookup)
	{
		// True if any parameter or return type contains the given type; parameters are searched
		// first.
		for(int i = 0; i < parameters.size(); i++)
			if(parameters.get(i).getType().contains(type, lookup))
				return true;
		
		for(int i = 0; i < returns.size(); i++)
			if(returns.get(i).getType().contains(type, lookup))
				return true;
		
		return false;
	}
	
	@Override
	public int sizeOf(TypeLookup lookup)
	{
		// Function types have no storage size, so any sizeOf call on one throws.
		throw new RuntimeException("function body has no size");
	}
	
	public int getStackSize()
	{
		return stackSize;
	}
	
	public SortedMap getRegisterMap()
	{
		return registerMap;
	}
	
	public FunctionOrigin getOrigin()
	{
		return origin;
	}
	
	public FormatKind getFormat()
	{
		return format;
	}
	
	public int getFormatIndex()
	{
		return formatIndex;
	}
	
	public boolean isCommutative()
	{
		return commutative;
	}
	
	public boolean isPure()
	{
		return pure;
	}
	
	public boolean isSideEffectFree()
	{
		return sideEffectFree;
	}
	
	public void checkStackAlignment(int wordSize)
	{
		if(stackSize > 0)
		{
			assert stackSize % wordSize == 0;
			assert !isVarargs();
			
			// For example, a stack size of 16 with word size 4 needs exactly 4 non-register
			// parameters.
			int expect = stackSize / wordSize;
			int stackParameters = countStackParameters();
			
			assert expect == stackParameters;
		}
	}
}
