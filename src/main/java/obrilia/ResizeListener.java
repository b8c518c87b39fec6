/*
 * Calls the viewer's onResize both when the component is resized and when it becomes visible, so
 * both events lead to the same update.
 */
package obrilia;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final TextViewer viewer;

    ResizeListener(final TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void componentResized(final ComponentEvent e) {
        viewer.onResize();
    }

    @Override
    public void componentShown(final ComponentEvent e) {
        viewer.onResize();
    }
}
