/*
 * On a left double-click, maps the clicked point to a model row and a model column and calls the
 * owner's onActivate with that row's item.
 */
package obrilia;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowClickListener extends MouseAdapter {
    final FilterableTable owner;

    RowClickListener(final FilterableTable owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            final Point point = e.getPoint();
            final int tableRow = owner.table.rowAtPoint(point);
            // A click below the last row gives -1, which activates nothing.
            if (tableRow < 0) {
                return;
            }
            // Sorting and filtering reorder view rows, so the index is converted before it is used
            // on owner.items.
            final int rowI = owner.table.convertRowIndexToModel(tableRow);
            final Object item = owner.items.get(rowI);

            // Compute col
            final int viewCol = owner.table.columnAtPoint(point);
            // Translates past hidden columns; see toModelColumn.
            final int modelCol = owner.toModelColumn(viewCol);

            // Go
            owner.onActivate(item, modelCol);
        }
    }
}
