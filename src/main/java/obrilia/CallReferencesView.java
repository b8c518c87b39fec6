/*
 * Builds a table of call references once analysis finishes: every CrossRefEdge among the program's
 * records becomes a row showing the caller and callee addresses and the function names the symbol
 * table holds for them. Rows are produced by an ObjectRenderer lambda, and activating a caller or
 * callee cell is handled by CallReferenceTable, which posts an address selection back on this
 * view's bus.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CallReferencesView extends BaseView
{
    /**
     * Edges collected on the last AnalysisDoneEvent; the table is built from this list.
     */
    private List<CrossRefEdge> references;

    public CallReferencesView(EventBus bus, JFrame frame)
    {
        super(bus, frame);
    }

    @Subscribe
    public void onAnalysisDone(AnalysisDoneEvent event)
    {
        // Checked only when assertions are enabled; the table is then built and swapped in on this
        // same thread.
        assert !SwingUtilities.isEventDispatchThread();
        references = filterCalls(program.getRecords());
        Component component = createTable();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        setContent(panel);
    }

    private List<CrossRefEdge> filterCalls(List<RecordBase> records)
    {
        List<CrossRefEdge> calls = new ArrayList<>();
        for (RecordBase record : records)
            if (record instanceof CrossRefEdge)
                calls.add((CrossRefEdge) record);
        return calls;
    }

    private Component createTable()
    {
        // Row numbers are 1-based, so index 0 renders as row 1. The caller comes from the edge
        // side and the callee from the node side of each record.
        ObjectRenderer renderer = (i, o) -> {
            CrossRefEdge record = (CrossRefEdge) o;
            return new Object[]{
                    i+1,
                    getCallerAddress(record),
                    getCallerName(record),
                    getCalledAddress(record),
                    getCalledName(record)
            };
        };
        return new CallReferenceTable(this, references, renderer,
                FileUtils.listOf("Row", "Calling function address", "Calling function name",
                        "Called function address", "Called function name"), "call reference").getComponent();
    }

    private String getCalledAddress(CrossRefEdge record)
    {
        return record.getNode().getAddress().toString();
    }

    private String getCalledName(CrossRefEdge record)
    {
        Symbol symbol = findFunction(record.getNode().getAddress());
        if (symbol != null)
            return symbol.getName();
        return "";
    }

    private String getCallerAddress(CrossRefEdge record)
    {
        return record.getEdge().getAddress().toString();
    }

    private String getCallerName(CrossRefEdge record)
    {
        Symbol symbol = findFunction(record.getEdge().getAddress());
        if (symbol != null)
            return symbol.getName();
        return "";
    }

    /**
     * Returns null when no FUNCTION symbol exists at the address, which both name getters turn
     * into an empty cell.
     */
    @Nullable
    private Symbol findFunction(CodeAddress address)
    {
        return program.getSymbolTable().find(address, SymbolKind.FUNCTION);
    }
}
