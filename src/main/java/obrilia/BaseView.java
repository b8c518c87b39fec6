/*
 * Shared base for views driven by a Guava event bus: each keeps the loaded program and a
 * BorderLayout panel whose single centre child setContent swaps. Loading a program only stores it
 * and leaves the placeholder for subclasses to replace, while closing clears the program and shows
 * a placeholder again.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class BaseView {
    protected final EventBus bus;
    protected final JFrame frame;
    protected final JPanel panel;
    protected LoadedProgram program;

    protected BaseView(EventBus bus, JFrame frame) {
        this.bus = bus;
        this.frame = frame;
        panel = new JPanel(new BorderLayout());
        // Registers the runtime instance, so @Subscribe methods declared in subclasses are picked
        // up as well.
        bus.register(this);
        setContent(new JLabel("No program loaded yet."));
    }

    protected void setContent(Component component) {
        // Removing first keeps exactly one child in CENTER; validate then lays out the panel again
        // after the swap.
        panel.removeAll();
        panel.add(component, BorderLayout.CENTER);
        panel.invalidate();
        panel.validate();
        panel.repaint();
    }

    public JComponent getPanel() {
        return panel;
    }

    @Subscribe
    public void onProgramClosed(ProgramClosedEvent event) {
        program = null;
        setContent(new JLabel("No program loaded."));
    }

    @Subscribe
    public void onProgramLoaded(ProgramLoadedEvent event) {
        program = event.getProgram();
    }
}
