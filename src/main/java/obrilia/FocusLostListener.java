/*
 * Forwards focus loss on the listened component to the viewer's onFocusLost; the event itself is
 * not passed on.
 */
package obrilia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostListener extends FocusAdapter {
    final TextViewer viewer;

    FocusLostListener(final TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void focusLost(final FocusEvent e) {
        viewer.onFocusLost();
    }
}
