/*
 * Window listener that, when the main frame is being closed, closes the current program and then
 * exits the application.
 */
package obrilia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloser extends WindowAdapter
{
    final MainWindow window;

    MainWindowCloser(MainWindow window)
    {
        this.window = window;
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
        window.closeProgram();
        window.quit();
    }
}
