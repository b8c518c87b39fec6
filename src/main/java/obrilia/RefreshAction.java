/*
 * Swing action that calls the viewer's refresh whenever it is triggered, for example from a
 * button, menu item or key binding.
 */
package obrilia;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction {
    final TextViewer viewer;

    RefreshAction(final TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        viewer.refresh();
    }
}
