/*
 * Shows the disassembly once analysis is done, with a toolbar that marks the visible range as
 * excluded data or marks its start as a function start. Each successful mark enables the Rerun
 * button. Pressing Rerun disables the button again and starts a RerunTask, which calls
 * program.reanalyze() in the background. Issue activations reach this panel as ExcludeChangedEvent
 * and scroll the disassembly to the issue's address.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.noos.xing.mydoggy.plaf.ui.util.StringUtil;

public class DataMarkPanel extends BaseView
{
	private static final Log LOG = Log.get(MainWindow.class);
	/**
	 * Rebuilt on each AnalysisDoneEvent and null until the first one arrives.
	 */
	private DisassemblyView table;
	/**
	 * Created in createButtons. It is enabled by a successful mark and disabled when a rerun
	 * starts.
	 */
	private JButton rerunButton;

	public DataMarkPanel(EventBus bus, JFrame frame)
	{
		super(bus, frame);
	}

	@Subscribe
	public void onProjectLoaded(AnalysisDoneEvent event)
	{
		// The view object is built on the event's thread; only assembling and installing the Swing
		// components is moved to the event dispatch thread.
		table = new DisassemblyView(bus,
			program.getGraph(), program.getCallTargets().keySet(), program.getDatabase(), program.getProgramInfo(), program.getSectionTable(),
			program.getIssues(), program.getCallTargets(), program.getSymbolTable());

		SwingUtilities.invokeLater(() ->
		{
			JPanel panel = createButtons();
			JPanel p2 = new JPanel();
			p2.setLayout(new BorderLayout());
			p2.add(panel, BorderLayout.NORTH);
			p2.add(table.buildView(), BorderLayout.CENTER);
			setContent(p2);
		});
	}

	@Subscribe
	public void onExcludeChanged(ExcludeChangedEvent event)
	{
		if (LOG.isDebugEnabled()) {
		}

		// Scrolls the disassembly to the address of the issue.
		table.scrollToAddress(event.getAddress());
	}

	private JPanel createButtons()
	{
		JPanel panel = new JPanel();
		//--- Mark row as data.
		JButton markAsData = new JButton("Mark code as data (exclude)");
		markAsData.addActionListener(e ->
		{
			// showInputDialog returns null on cancel, which skips the mark entirely; a blank entry
			// becomes null so only the exclude is added.
			String name = JOptionPane.showInputDialog(frame,
				"You can optionally enter a name for the start address. Leave blank to only add the exclude.", "");
			if (name != null) {
				markAsData(StringUtil.isBlank(name) ? null : name);
			}
		});
		panel.add(markAsData);

		//--- Mark row as function.
		JButton markAsFunction = new JButton("Mark as function start");
		markAsFunction.addActionListener(e ->
		{
			// Same cancel and blank handling as the data button; a null name records only the
			// function start.
			String name = JOptionPane.showInputDialog(frame,
				"You can optionally enter a name for the new function. Leave blank to only add the information that a function starts.", "");
			if (name != null) {
				markAsFunctionStart(StringUtil.isBlank(name) ? null : name);
			}
		});
		panel.add(markAsFunction);

		//--- Rerun
		rerunButton = new JButton("Rerun");
		rerunButton.addActionListener(e -> rerun());
		// Starts disabled because there is nothing to rerun until a mark has been added.
		rerunButton.setEnabled(false);
		panel.add(rerunButton);

		return panel;
	}

	private void rerun()
	{
		// Disabled before the task starts, so another reanalysis cannot be started until a new
		// mark enables the button again.
		rerunButton.setEnabled(false);
		try {
			RerunTask t = new RerunTask(this);
			t.execute();
		} catch (Exception e) {
			throw FileUtils.asRuntime(e);
		}
	}

	private void markAsData(@Nullable String name)
	{
		// A null range means there is nothing to mark and the method returns quietly; otherwise
		// the exclude spans rows[0] to rows[1].
		CodeAddress[] rows = table.getVisibleRange();
		if (rows == null)
			return;
		try {
			if (name != null) {
				// The optional name is attached to the start of the range, rows[0], before the
				// exclude is added.
				program.setSymbolName(rows[0], name);
			}
			program.addExclude(rows[0], rows[1]);
			enableRerun();
		} catch (final MarkConflictException e) {
			JOptionPane.showMessageDialog(frame, e.getMessage());
		}
	}

	private void markAsFunctionStart(@Nullable String name)
	{
		CodeAddress[] rows = table.getVisibleRange();
		if (rows == null)
			return;
		// Marks only the first visible address, rows[0], as a function start; rows[1] is not used
		// here.
		program.addFunctionStart(rows[0], name);
		enableRerun();
	}

	private void enableRerun()
	{
		rerunButton.setEnabled(true);
	}
}
