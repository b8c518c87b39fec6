package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FunctionInfoView extends BaseView {
    /**
     * Last address from an AddressSelectedEvent; null until the first selection, and kept across
     * analyses so a new analysis redisplays it.
     */
    private CodeAddress address;

    public FunctionInfoView(EventBus bus, JFrame frame) {
        super(bus, frame);
    }

    @Subscribe
    public void onAnalysisDone(AnalysisDoneEvent event) {
        assert !SwingUtilities.isEventDispatchThread();
        refresh();
    }

    @Subscribe
    public void onAddressSelected(AddressSelectedEvent event)
    {
        address = event.getAddress();
        refresh();
    }

    private void refresh() {
        // Callers may be on any thread, so the rebuild is reposted to the Swing thread; address is
        // read when the task runs, so the latest selection is the one shown.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        JComponent resultPanel;
        if (address == null) {
            resultPanel = new JLabel("---");
        } else {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(createAddressPanel());
            Set<Symbol> symbols = program.getSymbolTable().find(SymbolFilter.create().withAddress(address));
            // Headers are numbered from 1: with three symbols they read Symbol 1/3, 2/3 and 3/3.
            int i = 1;
            for (Symbol symbol : symbols) {
                panel.add(Box.createVerticalStrut(6));
                panel.add(new JLabel("Symbol " + i + '/' + symbols.size()));
                panel.add(Box.createVerticalStrut(2));
                // FUNCTION symbols get metrics; every other kind gets the global-variable form.
                if (symbol.getKind() == SymbolKind.FUNCTION)
                    panel.add(createFunctionPanel(symbol.getName(), program.getFunctionEntry(symbol)));
                else
                    panel.add(createGlobalPanel(symbol.getName()));
                i++;
            }
            // The wrapping JPanel uses its default FlowLayout, which keeps the column at its
            // preferred width instead of stretching it across the viewport.
            JPanel borderPanel = new JPanel();
            borderPanel.add(panel);
            resultPanel = borderPanel;
        }
        setContent(new JScrollPane(resultPanel));
    }

    private Component createAddressPanel() {
        FormBuilder form = new FormBuilder("Address");
        // locate returns null when it cannot place the address; otherwise element 0 is shown as
        // the section and element 1 as the offset within it.
        int addr[] = program.getSectionTable().locate(address);
        form.addTextField("Address", address.toString());
        if (addr == null) {
            form.addTextField("Section", "could not determine");
        } else {
            form.addTextField("Section", "at offset " + AddressFactory.of(addr[1]) + " in section " + addr[0]);
        }
        return form.getComponent();
    }

    private Component createFunctionPanel(String name, FunctionEntry entry) {
        FormBuilder form = new FormBuilder("Function");
        form.addTextField("Name", name);
        form.addTextField("McCabe", "" + entry.getMcCabe());
        form.addTextField("Blocks", "" + entry.getBlockCount());
        form.addTextField("Exit blocks", "" + entry.getExitBlockCount());
        form.addTextField("Asm statements", "" + entry.getAsmStatementCount());
        form.addTextField("Calls to user functions", "" + entry.getUserCallCount());
        form.addTextField("Calls to builtins", "" + entry.getBuiltinCallCount());
        form.addTextField("Calls to library functions", "" + entry.getLibraryCallCount());

        form.addSpacer();

        DecompileResult result = entry.getDecompileResult();
        // With no result the status is ---; otherwise the status depends only on whether an error
        // is set.
        if (result == null) {
            form.addLabel("Decompile status", "---");
        } else {
            if (result.getError() != null)
                form.addLabel("Decompile status", "failed with " + result.getError());
            else
                form.addLabel("Decompile status", "decompiled");
            // A count still at -1 was never set, so its row is left out; for example, with
            // statementCount at -1 and asmLineCount at 40, only Asm lines appears.
            if (result.getAsmLineCount() != -1)
                form.addLabel("Asm lines", "" + result.getAsmLineCount());
            if (result.getStatementCount() != -1)
                form.addLabel("Statements", "" + result.getStatementCount());
            if (result.getIfCount() != -1)
                form.addLabel("Ifs", "" + result.getIfCount());
            if (result.getLoopCount() != -1)
                form.addLabel("Loops", "" + result.getLoopCount());
            if (result.getCallCount() != -1)
                form.addLabel("Calls", "" + result.getCallCount());
        }
        return form.getComponent();
    }

    private Component createGlobalPanel(String name) {
        FormBuilder form = new FormBuilder("Global Variable");
        form.addTextField("Name", name);
        return form.getComponent();
    }
}
