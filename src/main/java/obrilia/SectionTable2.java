/*
 * Filterable section table for SectionsPanel; it adds nothing to FilterableTable except a
 * reference to its owner panel.
 */
package obrilia;

import java.util.List;

class SectionTable2 extends FilterableTable<Section>
{
	final SectionsPanel owner;

	SectionTable2(SectionsPanel owner, List<Section> values, ObjectRenderer<Section> renderer, List<String> names, String typeName)
	{
		super(values, renderer, names, typeName);
		this.owner = owner;
	}

	@Override
	protected void onActivate(Section item, int column)
	{
		// Activating a section row does nothing.
	}
}
