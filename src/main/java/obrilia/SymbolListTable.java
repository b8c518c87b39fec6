/*
 * Symbol table where activating any cell of a row posts an AddressSelectedEvent for that symbol's
 * address, whichever column was clicked.
 */
package obrilia;

import java.util.List;

class SymbolListTable extends FilterableTable<Symbol>
{
	final SymbolsPanel owner;

	SymbolListTable(SymbolsPanel owner, List<Symbol> values, ObjectRenderer<Symbol> renderer, List<String> names, String typeName)
	{
		super(values, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(Symbol item, int column)
	{
		owner.bus.post(new AddressSelectedEvent(item.getAddress()));
	}
}
