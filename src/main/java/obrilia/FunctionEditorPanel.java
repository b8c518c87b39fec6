/*
 * Builds a Swing form for editing a function signature held by a FunctionBuilder: the name, the
 * varargs flag, whether the callee pops the stack, tables of parameters and return values, and a
 * read-only printed signature. Each edit is first written into the builder. Then refresh() builds
 * a FunctionType from the builder and updates the widgets only when that value differs from the
 * one last shown. The helper classes reach back through the package-private builder, nameField and
 * table fields, so those fields must be set before any of their listeners fire. Each refresh
 * replaces both table models, and each new model carries a listener that pushes a single edited
 * cell back into the builder.
 */
package obrilia;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public class FunctionEditorPanel
{
    /**
     * The single place where edits are kept; refresh() reads it back through build(), and the
     * helper classes call into it directly.
     */
    final FunctionBuilder builder;
    /**
     * The last FunctionType shown. refresh() compares against it to skip needless updates, and the
     * varargs listener uses it to tell programmatic changes from clicks. Setting it to null forces
     * the next refresh to update everything.
     */
    private FunctionType  function;
    private JPanel panel;
    JTextField nameField;
    private JCheckBox varargsBox;
    private JCheckBox calleePopsBox;
    JTable parameterTable;
    JTable returnTable;
    private JTextField signatureField;

    public FunctionEditorPanel(FunctionBuilder builder)
    {
        this.builder = builder;
        // buildPanel must run first because refresh writes into the widgets it creates.
        buildPanel();
        refresh();
    }

    /**
     * Refresh the state the UI state after it was modified.
     */
    final void refresh()
    {
        FunctionType f = builder.build();
        // setText and setSelected below fire this panel's own listeners. Without this equality
        // check those listeners would feed the same values back into the builder and refresh again
        // without end.
        if (!Objects.equals(function, f))
        {
            function = f;

            nameField.setText(function.getName());
            varargsBox.setSelected(function.isVarargs());
            // The box is greyed out when the builder is disabled, which is what the assert in its
            // change listener relies on.
            varargsBox.setEnabled(builder.isEnabled());
            // Any positive stack size shows as checked, and zero or less as unchecked.
            calleePopsBox.setSelected(function.getStackSize() > 0);
            rebuildParameterTable();
            rebuildReturnTable();
            updateSignature();
        }
    }

    private void updateSignature()
    {
        String signatureStr = new SignaturePrinter(null).toSignatureString(function);
        signatureField.setText(signatureStr);
    }

    private void buildPanel()
    {
        this.panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        int y = 0;
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel("Name"), gbc);
        }

        nameField = new JTextField(15);
        // Every keystroke goes to NameFieldListener, which validates the text and defers the
        // builder update.
        nameField.getDocument().addDocumentListener(new NameFieldListener(this));

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.fill = GridBagConstraints.BOTH;
            panel.add(nameField, gbc);
        }

        y += 1;

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel("Takes varargs"), gbc);
        }

        varargsBox = new JCheckBox();
        varargsBox.setText("");
        varargsBox.addChangeListener(e -> 
        {
            // Changes made by refresh already match the built function and are skipped here.
            if (varargsBox.isSelected() == function.isVarargs())
            {
                return;
            }
            // The box is disabled when the builder is not enabled, so only a user click on an
            // enabled box should reach this point.
            assert builder.isEnabled();
            builder.setVarargs(varargsBox.isSelected());
            refresh();
        });

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(varargsBox, gbc);
        }

        y += 1;

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel("Callee pops stack"), gbc);
        }

        calleePopsBox = new JCheckBox();
        calleePopsBox.setText("");
        calleePopsBox.addChangeListener(e ->
        {
            // Unlike the varargs box there is no guard here, so the setSelected in refresh also
            // calls updateStackSize; the following refresh updates the widgets only if the built
            // function changed.
            builder.updateStackSize(calleePopsBox.isSelected());
            refresh();
        });

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(calleePopsBox, gbc);
        }

        y += 1;

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            panel.add(new JLabel("Parameter list"), gbc);
        }

        y += 1;

        parameterTable = new ParameterTable(this);
        // This JTable client property commits a cell edit when the table loses focus, so the typed
        // text goes through editingStopped instead of being left pending.
        parameterTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;

            ListActionsPanel actions = new ParameterListActions(this, parameterTable, 15);
            panel.add(actions.getComponent(), gbc);
        }

        y += 1;

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            panel.add(new JLabel("Return values"), gbc);
        }

        y += 1;

        returnTable = new ReturnTable(this);
        returnTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;

            ListActionsPanel actions = new ReturnListActions(this, returnTable, 0);
            panel.add(actions.getComponent(), gbc);
        }

        y += 1;
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(new JLabel("Signature"), gbc);
        }

        signatureField = new JTextField(20);
        // Output only; updateSignature rewrites it after each change.
        signatureField.setEditable(false);

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.fill = GridBagConstraints.BOTH;
            panel.add(signatureField, gbc);
        }
        y += 1;
    }

    private void rebuildParameterTable()
    {
        DefaultTableModel model = createTableModel(function.getParameters());
        // DefaultTableModel cells are editable, so a finished cell edit arrives here as an UPDATE
        // event for that one row and column.
        model.addTableModelListener((TableModelEvent e) ->
        {
            if (e.getType() == TableModelEvent.UPDATE)
            {
                // Whole-table change events span several rows (for example first row 0, last row
                // Integer.MAX_VALUE) and are ignored; only single-cell edits reach the builder.
                if (e.getFirstRow() != e.getLastRow())
                {
                    return;
                }

                int column = e.getColumn();
                int row = e.getFirstRow();
                String text = parameterTable.getModel().getValueAt(row, column).toString();

                // Columns 0, 1 and 2 follow the Type, Name and Transfer place headers built by
                // createTableModel.
                if (column == 0)
                {
                    builder.setParameterTypeByName(row, text);
                }
                else if (column == 1)
                {
                    builder.setParameterName(row, text);
                }
                else if (column == 2)
                {
                    builder.setParameterLocationByName(row, text);
                }

                // Clearing the cached function forces refresh to rebuild the tables even if the
                // builder left its value unchanged. The cell then shows what the builder holds
                // rather than the raw typed text.
                function = null;
                refresh();
            }
        });
        // Replacing the model also drops the previous model and the listener attached to it.
        parameterTable.setModel(model);
        fitTableHeight(parameterTable);
    }

    private void rebuildReturnTable()
    {
        // Same flow as rebuildParameterTable, but routed to the builder's return-value setters.
        DefaultTableModel model = createTableModel(function.getReturns());
        model.addTableModelListener((TableModelEvent e) ->
        {
            if (e.getType() == TableModelEvent.UPDATE)
            {
                if (e.getFirstRow() != e.getLastRow())
                {
                    return;
                }

                int column = e.getColumn();
                int row = e.getFirstRow();
                String text = returnTable.getModel().getValueAt(row, column).toString();

                if (column == 0)
                {
                    builder.setReturnTypeByName(row, text);
                }
                else if (column == 1)
                {
                    builder.setReturnName(row, text);
                }
                else if (column == 2)
                {
                    builder.setReturnLocationByName(row, text);
                }

                // Forces a full rebuild, so the table shows the builder's value for the edited
                // cell.
                function = null;
                refresh();
            }
        });
        returnTable.setModel(model);
        fitTableHeight(returnTable);
    }

    private DefaultTableModel createTableModel(ParameterList params)
    {
        Object[][] data = new Object[params.size()][];
        SignaturePrinter signaturePrinter = new SignaturePrinter(null);

        int j = 0;
        for (Parameter param : (Iterable<Parameter>) params)
        {
            Location location = param.getLocation();
            String locStr;
            // A location of kind UNKNOW is shown as an empty cell, so the user can fill it in.
            if (location.getKind() == LocationKind.UNKNOW)
            {
                locStr = "";
            }
            else
            {
                locStr = location.toOperandString();
            }

            // Each row holds the formatted type, the name and the location text, in the iteration
            // order of params.
            data[j] = new Object[]
                {
                    signaturePrinter.formatType(param.getType()),
                    param.getName(),
                    locStr
                };
            j += 1;
        }

        return new DefaultTableModel(data, new Object[] { "Type", "Name", "Transfer place" });
    }

    public Component getComponent()
    {
        return panel;
    }

    /**
     * Sums the height of each row and uses it as the preferred viewport height, keeping the
     * current width, so every row is visible without scrolling. For example, three rows of 16
     * pixels give 48, and an empty table gives 0.
     */
    public static void fitTableHeight(JTable table)
    {
        int height = 0;
        for (int j = 0; j < table.getRowCount(); j += 1)
        {
            height += table.getRowHeight(j);
        }
        table.setPreferredScrollableViewportSize(new Dimension(
            table.getPreferredScrollableViewportSize().width, height));
    }

    public FunctionType getFunction()
    {
        return function;
    }
}
