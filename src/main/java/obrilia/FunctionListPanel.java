package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FunctionListPanel extends BaseView
{
	FilterableTable table;
	/**
	 * FunctionEntry objects in program.getFunctionSymbols() order, rebuilt by createTable.
	 */
	private List entries;

	public FunctionListPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		assert !SwingUtilities.isEventDispatchThread();

		// The table must exist before createToolbar, because the toolbar attaches a selection
		// listener to it.
		Component comp = createTable();

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createToolbar(), BorderLayout.NORTH);
		panel.add(comp, BorderLayout.CENTER);
		setContent(panel);
	}

	@Subscribe
	public void onSymbolSelected(FunctionSelectedEvent event)
	{
		// Runs on the event dispatch thread because it refreshes a table row.
		SwingUtilities.invokeLater(() -> selectFunction(event.getSymbol()));
	}

	private void selectFunction(Symbol symbol)
	{
		// Matches by address, not by symbol identity, and refreshes only the first entry with an
		// equal address; if no entry matches, a RuntimeException is thrown.
		for (int a = 0; a < entries.size(); a++) {
			FunctionEntry entry = (FunctionEntry) entries.get(a);
			if (entry.getSymbol().getAddress().equals(symbol.getAddress())) {
				table.refreshRow(a);
				return;
			}
		}
		throw new RuntimeException();
	}

	private JPanel createToolbar()
	{
		JPanel panel = new JPanel();

		//--- Decompile selected
		final JButton decompile = new JButton("Decompile selected");
		// Each selection change enables the button when at least one row is selected and disables
		// it when none is.
		table.getSelectionModel().addListSelectionListener(e ->
			decompile.setEnabled(!table.getSelectionModel().isSelectionEmpty()));
		panel.add(decompile);
		decompile.addActionListener(e -> new DecompileSelectedTask(this).execute());
		return panel;
	}

	private Component createTable()
	{
		//== Get decompile information.

		entries = new ArrayList();
		for (final Symbol sym : program.getFunctionSymbols()) {
			final FunctionEntry e = program.getFunctionEntry(sym);
			entries.add(e);
		}

		ObjectRenderer<FunctionEntry> r = (row, obj) ->
		{
			// Seventeen cells, one per header below; the order of the assignments must follow that
			// header list.
			Object[] cols = new Object[17];
			int c = 0;
			Symbol sym = obj.getSymbol();
			FunctionType type = program.getFunctionType(sym);
			cols[c++] = row + 1;
			cols[c++] = sym.getAddress();
			cols[c++] = sym.getName();
			cols[c++] = getStatus(obj);
			// A null type means no function type is known, and both signature cells are then empty
			// strings.
			cols[c++] = type == null ? "" : new SignaturePrinter(null).toSignatureString(type);
			cols[c++] = type == null ? "" : type.getOrigin();
			// The numbers passed to getCellValue are codes, not table columns: codes 4 to 14 fill
			// cells 6 to 16, so '# asm' is cell 6 but code 4.
			cols[c++] = getCellValue(obj, 4);
			cols[c++] = getCellValue(obj, 5);
			cols[c++] = getCellValue(obj, 6);
			cols[c++] = getCellValue(obj, 7);
			cols[c++] = getCellValue(obj, 8);
			cols[c++] = getCellValue(obj, 9);
			cols[c++] = getCellValue(obj, 10);
			cols[c++] = getCellValue(obj, 11);
			cols[c++] = getCellValue(obj, 12);
			cols[c++] = getCellValue(obj, 13);
			cols[c++] = getCellValue(obj, 14);
			return cols;
		};
		table = new FunctionTable(this, entries, r,
			FileUtils.listOf("Row", "Address", "Name", "Status", "Signature", "Sig. source",
				"# asm", "# stmts", "# loops", "# calls",
				"asm McCabe", "asm blocks", "asm exit blocks",
				"asm stmts", "asm calls", "asm builtins", "asm libcalls"),
			"function");
		return table.getComponent();
	}

	private Object getCellValue(FunctionEntry e, final int column)
	{
		assert e != null;
		if (column >= 8) {
			int result;
			if (column == 8) {
				result = e.getAsmMcCabe();
			} else if (column == 9) {
				result = e.getAsmBlockCount();
			} else if (column == 10) {
				result = e.getAsmExitBlockCount();
			} else if (column == 11) {
				result = e.getAsmStatementCount();
			} else if (column == 12) {
				result = e.getAsmCallCount();
			} else if (column == 13) {
				result = e.getAsmBuiltinCount();
			} else if (column == 14) {
				result = e.getAsmLibCallCount();
			} else {
				throw new RuntimeException();
			}
			// A value of -1 shows as an empty cell rather than as a number.
			if (result == -1)
				return "";
			return result;
		} else {
			DecompileResult result = e.getResult();
			if (result == null)
				return "";
			int count;
			if (column == 4) {
				count = result.getAsmLineCount();
			} else if (column == 5) {
				count = result.getStatementCount();
			} else if (column == 6) {
				count = result.getLoopCount();
			} else if (column == 7) {
				count = result.getCallCount();
			} else {
				throw new RuntimeException();
			}
			if (count == -1)
				return "";
			return count;
		}
	}

	private String getStatus(FunctionEntry entry)
	{
		assert entry != null;
		// A result that carries an error is still non-null, so getCellValue fills its count cells
		// while the status reads failed.
		final DecompileResult r = entry.getResult();
		if (r == null)
			return "--";
		if (r.getError() != null)
			return "failed";
		return "decompiled";
	}

}
