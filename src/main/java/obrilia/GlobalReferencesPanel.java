/*
 * After analysis, keeps only the records that are ReferencePair instances and lists each one in a
 * table. A row shows the function symbol at the source address, the target global's address and
 * name, and the target's access type. GlobalReferenceTable handles clicks on the rows by
 * navigating to the source or target address.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GlobalReferencesPanel extends BaseView
{
	/**
	 * ReferencePair records from the latest analysis, rebuilt on each AnalysisDoneEvent.
	 */
	private List refs;

	public GlobalReferencesPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		assert !SwingUtilities.isEventDispatchThread();

		refs = filterGlobalRefs(program.getRecords());
		Component comp = createTable();
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(comp, BorderLayout.CENTER);
		setContent(panel);
	}

	private List<ReferencePair> filterGlobalRefs(List refs)
	{
		List<ReferencePair> result = new ArrayList<ReferencePair>();
		for (Object ref1 : refs) {
			RecordBase ref = (RecordBase) ref1;
			// Other record kinds are dropped, but every element must still be a RecordBase or the
			// cast above throws ClassCastException.
			if (ref instanceof ReferencePair) {
				result.add((ReferencePair) ref);
			}
		}
		return result;
	}

	private Component createTable()
	{
		ObjectRenderer<ReferencePair> r = (row, ref) ->
		{
			return new Object[]
				{
					row + 1,
					getFunctionAddress(ref),
					getFunctionName(ref),
					getGlobalAddress(ref),
					getGlobalName(ref),
					getAccessAddress(ref)
				};
		};
		GlobalReferenceTable t = new GlobalReferenceTable(this, refs, r,
			FileUtils.listOf("Row", "Function address", "Function name", "Global address", "Global name", "Global access type"),
			"global access reference");
		return t.getComponent();
	}

	private String getGlobalAddress(ReferencePair ref)
	{
		return ref.getTarget().getAddress().toString();
	}

	private String getGlobalName(ReferencePair ref)
	{
		final CodeAddress a = ref.getTarget().getAddress();
		// Only GLOBAL symbols are searched; when none exists at the target address, the name cell
		// is empty.
		final Symbol sym = program.getSymbolTable().findSymbol(a, new SymbolKind[]{SymbolKind.GLOBAL});
		if (sym == null)
			return "";
		return sym.getName();
	}

	private String getAccessAddress(ReferencePair ref)
	{
		// Fills the 'Global access type' column from the target's access type.
		return ref.getTarget().getAccessType().toString();
	}

	private String getFunctionAddress(ReferencePair ref)
	{
		return findFunction(ref.getSource().getAddress()).getAddress().toString();
	}

	private String getFunctionName(ReferencePair ref)
	{
		return findFunction(ref.getSource().getAddress()).getName();
	}

	/**
	 * Called separately for the address cell and the name cell, so each rendered row makes two
	 * findOrCreate calls for a FUNCTION symbol at the source address.
	 */
	private Symbol findFunction(CodeAddress a)
	{
		return program.getSymbolTable().findOrCreate(a, SymbolKind.FUNCTION);
	}
}
