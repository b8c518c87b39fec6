package obrilia;

import com.google.common.collect.Sets;

class SymbolDecompileTask extends WorkerTask
{
	final Symbol symbol;
	final FunctionTable owner;

	SymbolDecompileTask(FunctionTable owner, Symbol symbol)
	{
		this.owner = owner;
		this.symbol = symbol;
	}

	protected Void decompileSymbol()
	{
		owner.owner.program.decompile(Sets.newHashSet(symbol));
		return null;
	}

	@Override
	protected Void doInBackground()
	{
		return decompileSymbol();
	}
}
