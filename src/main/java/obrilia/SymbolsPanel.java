/*
 * After analysis, lists every symbol in the program's symbol table, sorted by address, with its
 * name, kind and source. The list is shown in a SymbolListTable inside a border-layout panel.
 * Activating a row navigates to the symbol's address.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SymbolsPanel extends BaseView
{
	public SymbolsPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		assert !SwingUtilities.isEventDispatchThread();

		Component comp = createSymbolTable(program.getSymbolTable());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(comp, BorderLayout.CENTER);
		setContent(panel);
	}

	private Component createSymbolTable(final SymbolTable st)
	{
		List<Symbol> syms = st.getAllSymbols();
		// Sorts the list returned by getAllSymbols in place, so that list must be mutable.
		syms.sort(Symbol.BY_ADDRESS);

		ObjectRenderer<Symbol> renderer = (row, item) -> new Object[]{
			row + 1,
			item.getAddress(),
			item.getName(),
			item.getKind(),
			item.getSource()
		};
		SymbolListTable t = new SymbolListTable(this, syms, renderer,
			FileUtils.listOf("Row", "Address", "Name", "Type", "Origin"),
			"symbol");
		return t.getComponent();
	}
}
