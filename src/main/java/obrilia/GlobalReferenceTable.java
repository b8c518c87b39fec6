/*
 * Table of reference pairs that navigates by posting AddressSelectedEvent. With the column layout
 * of GlobalReferencesPanel, columns 1 and 2 (function address and name) jump to the source
 * address, columns 3 to 5 jump to the target address, and the row column does nothing.
 */
package obrilia;

import java.util.List;

class GlobalReferenceTable extends FilterableTable<ReferencePair>
{
	final GlobalReferencesPanel owner;

	GlobalReferenceTable(GlobalReferencesPanel owner, List<ReferencePair> values, ObjectRenderer<ReferencePair> renderer, List<String> names, String typeName)
	{
		super(values, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(ReferencePair ref, int column)
	{
		if (column == 1 || column == 2) {
			CodeAddress a = ref.getSource().getAddress();
			owner.bus.post(new AddressSelectedEvent(a));
		} else if (column == 3 || column == 4 || column == 5) {
			CodeAddress a = ref.getTarget().getAddress();
			owner.bus.post(new AddressSelectedEvent(a));
		}
	}
}
