/*
 * On each AnalysisDoneEvent, copies the program's section list and shows each section's start,
 * size, name, kind and read-only flag in a SectionTable2, which replaces the panel content. The
 * handler asserts that it runs off the event dispatch thread.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * View that displays the sections of the currently loaded project.
 */
public class SectionsPanel extends BaseView
{
	private List sections;

	public SectionsPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		assert !SwingUtilities.isEventDispatchThread();

		// The sections are copied into a new ArrayList, so the table does not hold the section
		// table's own collection.
		sections = new ArrayList<Section>(program.getSectionTable().getSections());
		ObjectRenderer<Section> r = (row, section) -> new Object[]{
			row + 1,
			section.getStart(),
			section.getSize(),
			section.getName(),
			section.getKind(),
			section.isReadOnly()
		};
		final SectionTable2 t = new SectionTable2(this, sections, r,
			FileUtils.listOf("Row", "Address", "Size", "Name", "Type", "read-only"), "section");
		setContent(t.getComponent());
	}
}
