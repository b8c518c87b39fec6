/*
 * Read-only table model that reports Integer as a column's class when the first row holds an
 * Integer there, so the sorter orders those columns numerically.
 */
package obrilia;

import javax.swing.table.DefaultTableModel;

class RowTableModel extends DefaultTableModel {
    final Object[][] rows;
    final FilterableTable owner;

    RowTableModel(final FilterableTable owner, final Object[][] data, final Object[] columns, final Object[][] rows) {
        super(data, columns);
        this.owner = owner;
        this.rows = rows;
    }

    @Override
    public boolean isCellEditable(final int i, final int i1) {
        return false;
    }

    @Override
    public Class getColumnClass(final int column) {
        // With zero or one row the check is skipped and the inherited Object class is used.
        if (rows.length > 1) {
            // Ensure we're not returning String for an Integer
            final Class r = rows[0][column].getClass();
            if (r.equals(Integer.class))
                return r;
        }

        return super.getColumnClass(column);
    }
}
