/*
 * Relays each change reported through the adapter's onDocumentChange hook to the viewer's
 * onDocumentUpdate, without passing on the event.
 */
package obrilia;

import javax.swing.event.DocumentEvent;

class DocumentUpdateListener extends DocumentChangeAdapter {
    final TextViewer viewer;

    DocumentUpdateListener(final TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected void onDocumentChange(final DocumentEvent e) {
        viewer.onDocumentUpdate();
    }
}
