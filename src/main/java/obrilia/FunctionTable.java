package obrilia;

import java.util.List;

class FunctionTable extends FilterableTable<FunctionEntry>
{
	final FunctionListPanel owner;

	FunctionTable(FunctionListPanel owner, List<FunctionEntry> values, ObjectRenderer<FunctionEntry> renderer, List<String> names, String typeName)
	{
		super(values, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(final FunctionEntry e, final int column)
	{
		Symbol sym = e.getSymbol();
		if (e.getResult() != null) {
			owner.bus.post(new FunctionDecompiledEvent(sym));
		} else {
			//-- we need to decompile it.
			SymbolDecompileTask t = new SymbolDecompileTask(this, sym);
			t.execute();
		}
		owner.bus.post(new AddressSelectedEvent(sym.getAddress()));
	}
}
