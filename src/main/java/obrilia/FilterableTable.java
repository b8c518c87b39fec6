/*
 * Wraps a list of items in a sortable, filterable JTable inside a panel with a filter field, a
 * count label and a column-visibility menu. The ObjectRenderer turns each item into one row, and
 * model row i always holds items.get(i); RowClickListener and getSelectedItems rely on this when
 * they map view rows back to items. Typing in the filter field reaches applyFilter through
 * FilterDocumentListener, which updates the sorter and the count label. Column visibility is kept
 * in columnVisible, indexed by model column, and is applied by rebuilding the column model from
 * the saved columns list.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Base class for a table with filtering
 */
public abstract class FilterableTable<T> {

    /**
     * Shared with RowClickListener and read by index; refreshRows assumes the list only grows by
     * appending at the end.
     */
    final List<T> items;

    private final ObjectRenderer<T> renderer;
    private final List columnNames; // [String]
    private final String itemName;
    /**
     * One flag per model column, all true at start; at least one stays true because the menu
     * disables the last checked box.
     */
    private final boolean[] columnVisible;

    private String itemsLabel;

    // Classic UI components
    private JPanel panel;
    JTable table;

    private JPanel filterPanel;
    private JTextField filterField;

    private JLabel countLabel;

    private List columns; // [TableColumn]

    protected FilterableTable(
            final List<T> items, final ObjectRenderer<T> renderer, final List columnNames,
            final String itemName) {
        this.items = items;
        this.renderer = renderer;
        this.columnNames = columnNames;
        this.itemName = itemName; // singular
        // The default plural is the singular plus 's', so 'file' becomes 'files'; setItemsLabel
        // overrides it for irregular plurals.
        this.itemsLabel = this.itemName + "s";
        this.columnVisible = new boolean[columnNames.size()];
        Arrays.fill(columnVisible, true);
        init();
    }

    public void setItemsLabel(final String itemsLabel) {
        this.itemsLabel = itemsLabel;
    }

    /**
     * Order matters: the table must exist before the filter bar, whose count label reads the
     * table's row sorter, and before the scroll pane that wraps it. The panel is created last and
     * later anchors the column menu.
     */
    private void init() {

        // Table
        createTable();

        // Filter bar
        createFilterBar();

        // Scroll pane with a cute 'columns' menu
        final JScrollPane scrollPane = createScrollPane();

        // Create container panel
        panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(filterPanel, BorderLayout.SOUTH);
    }

    private JScrollPane createScrollPane() {
        final JScrollPane scrollPane = new JScrollPane(table);

        // Cute menu
        final JButton columnsButton = new JButton(new ImageIcon(getClass().getResource("/column_icon.png")));
        columnsButton.setBorderPainted(false);
        columnsButton.addActionListener(e -> showColumnMenu(columnsButton));
        scrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, columnsButton);

        // Show always vertical scroller to ensure the columns menu always appears on the same place
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        return scrollPane;
    }

    /**
     * Builds a fresh popup each time, so the checkbox states and the disabled last box reflect
     * columnVisible at the moment the menu opens.
     */
    private void showColumnMenu(final JButton columnsButton) {
        final JPopupMenu menu = new JPopupMenu();

        // Avoid disabling the last enabled checkbox!
        final boolean lastChecked = isSingleColumnVisible();

        // Add checkboxes for columns
        for (int i = 0, size = columnNames.size(); i < size; i++) {
            final String columnName = (String) columnNames.get(i);
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(columnName, columnVisible[i]);

            if (columnVisible[i] && lastChecked)
                item.setEnabled(false);

            // Add listener
            final int col = i;
            // Each listener captures its own column index col; toggling the box writes the new
            // state and rebuilds the visible columns at once.
            item.addActionListener(e -> {
                // Update visible column
                columnVisible[col] = item.getState();
                updateColumns();
            });

            menu.add(item);
        }

        menu.show(panel, columnsButton.getX(), columnsButton.getY() + columnsButton.getHeight());
    }

    private boolean isSingleColumnVisible() {
        int visible = 0;
        for (boolean b : columnVisible)
            if (b)
                visible++;
        return visible == 1;
    }

    private void createFilterBar() {
        // Create filter band
        filterField = new JTextField(12);
        filterField.getDocument().addDocumentListener(new FilterDocumentListener(this));

        countLabel = new JLabel("");
        countLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        filterPanel = new JPanel(new BorderLayout());
        final JLabel filterLabel = new JLabel("Filter: ");
        final JPanel filterLabelPanel = new JPanel(new BorderLayout());
        filterLabelPanel.add(filterLabel, BorderLayout.WEST);
        filterLabelPanel.add(filterField, BorderLayout.EAST);
        filterPanel.add(filterLabelPanel, BorderLayout.WEST);
        filterPanel.add(countLabel, BorderLayout.CENTER);
        filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Initial label
        updateCountLabel();
    }

    final void applyFilter() {
        // Pattern.quote makes the typed text a literal, so 'a.b' matches only 'a.b' and not 'axb'.
        // The match is case-sensitive and may occur anywhere in any cell, and an empty field
        // matches every row.
        final RowFilter<DefaultTableModel, Object> rowFilter = RowFilter.regexFilter(Pattern.quote(filterField.getText()));
        ((TableRowSorter<RowTableModel>) table.getRowSorter()).setRowFilter(rowFilter);
        updateCountLabel();
    }

    /**
     * Example with itemsLabel 'files' and five items: no filter gives 'Showing all 5 files', and a
     * filter leaving two rows gives 'Showing 2 out of 5 files'. A single item gets its own
     * wording, depending on whether it is hidden or filtered.
     */
    private void updateCountLabel() {
        final int size = items.size();
        final int visible = ((TableRowSorter<RowTableModel>) table.getRowSorter()).getViewRowCount();
        final boolean filtering = filterField.getText().length() != 0;

        final String s;
        if (size == 0) {

            s = String.format("No %s", itemsLabel);

        } else if (size == 1) {

            if (visible == 0) {
                s = String.format("No showing the one %s", itemName);
            } else if (filtering) {
                s = String.format("Showing the one %s", itemName);
            } else {
                s = String.format("Showing one %s", itemName);
            }

        } else {

            if (filtering) {
                s = String.format("Showing %d out of %d %s", visible, size, itemsLabel);
            } else {
                s = String.format("Showing all %d %s", size, itemsLabel);
            }
        }
        countLabel.setText(s);
    }

    private void createTable() {
        // Row i of the model is rendered from items.get(i) with index i, which keeps model rows
        // and item indexes aligned.
        final Object[][] data = new Object[items.size()][];
        final Object[] headers = columnNames.toArray();
        for (int i = 0; i < items.size(); i++) {
            final T item = items.get(i);
            data[i] = renderer.renderObject(i, item);
        }

        // data is passed both as the table contents and as rows, which RowTableModel keeps so it
        // can pick the column class from the first row.
        final DefaultTableModel model = new RowTableModel(this, data, headers, data);

        table = new JTable(model);
        table.addMouseListener(new RowClickListener(this));

        // Enable sorting
        final TableRowSorter sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);

        // Create columns
        final Enumeration enCols = table.getColumnModel().getColumns();
        // Captured before updateColumns removes anything, because after that the hidden columns
        // can no longer be reached through the column model.
        columns = new ArrayList();
        while (enCols.hasMoreElements()) {
            final TableColumn col = (TableColumn) enCols.nextElement();
            columns.add(col);
        }

        // Configure columns
        updateColumns();
    }

    /**
     * Returning column index takes into account columns visible via views/sorter. The returned index then takes into account any
     * columns that are currently hidden and are before.
     *
     * @param viewCol index of a visible column
     * @return index in the table model
     */
    final int toModelColumn(final int viewCol) {
        // Counts visible columns from left to right until it reaches viewCol. Example: with
        // visibility [true, false, true], viewCol 1 skips the hidden column and returns 2. Any
        // viewCol outside the visible range, including -1, falls through to the exception.
        int visible = 0;
        for (int i = 0; i < columnVisible.length; i++) {
            if (columnVisible[i]) {
                if (viewCol == visible)
                    return i;
                else
                    visible += 1;
            }
        }

        throw new RuntimeException();
    }

    private void updateColumns() {
        // Remove existing views without destroying underlying columns
        final TableColumnModel columnModel = table.getColumnModel();
        // Only the views are removed; the TableColumn objects survive in columns. Re-adding them
        // in model order also undoes any reordering the user made.
        while (columnModel.getColumnCount() > 0)
            columnModel.removeColumn(columnModel.getColumn(0));

        // Add back visible columns
        for (int i = 0; i < columnVisible.length; i++) {
            if (columnVisible[i])
                columnModel.addColumn((TableColumn) columns.get(i));
        }
    }

    // Selection action
    protected abstract void onActivate(T i, int col);

    public Component getComponent() {
        return panel;
    }

    public void refreshRow(final int i) {
        // i is a model row index, and rendered value j replaces model cell (i, j).
        final Object[] rendered = renderer.renderObject(i, items.get(i));
        for (int j = 0; j < rendered.length; j++) {
            final Object obj = rendered[j];
            table.getModel().setValueAt(obj, i, j);
        }
    }

    public ListSelectionModel getSelectionModel() {
        return table.getSelectionModel();
    }

    public List getSelectedItems() {
        final List selected = new ArrayList();
        for (int row : table.getSelectedRows()) {
            // The selection is in view order, which sorting and filtering change, so each row is
            // mapped to its model index before the item is looked up.
            row = table.convertRowIndexToModel(row);
            selected.add(items.get(row));
        }
        return selected;
    }

    public void refreshRows() {
        // Make sure our model contains all the objects
        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        // Rows are only appended, and existing rows are not re-rendered here (refreshRow does
        // that). A list that has become shorter than the model fails at this check.
        if (items.size() < model.getRowCount())
            throw new RuntimeException("Objects (" + items.size() + ") smaller than table model size ("
                    + model.getRowCount() + "). Did the objects shrank?!");

        // Add missing ones
        while (model.getRowCount() < items.size()) {
            // Example: a model with 3 rows and 5 items inserts rows 3 and 4, rendering items 3 and
            // 4 with those indexes.
            final int index = model.getRowCount();
            model.insertRow(index, renderer.renderObject(index, items.get(index)));
        }

        // Update UI
        updateCountLabel();
    }
}
