/*
 * Re-applies the owning table's row filter on every change to the filter field's document, reached
 * through onDocumentChange.
 */
package obrilia;

import javax.swing.event.DocumentEvent;

class FilterDocumentListener extends DocumentChangeAdapter {
    final FilterableTable owner;

    FilterDocumentListener(final FilterableTable owner) {
        this.owner = owner;
    }

    @Override
    protected void onDocumentChange(final DocumentEvent e) {
        owner.applyFilter();
    }
}
