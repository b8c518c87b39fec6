/*
 * Forms one row of the progress dialog: a label above a bar whose range runs from 0 to the task's
 * total. The manager uses the task reference kept here to check that updates reach the right
 * panel.
 */
package obrilia;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class ProgressPanel extends JPanel
{
   final ProgressTask task;

   private final JProgressBar progressBar;
   private final String label;

   ProgressPanel(String label, int total, ProgressTask task)
   {
      super(new BorderLayout(0, 5));
      this.task = task; 

      setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

      this.label = label;
      add(new JLabel(this.label), BorderLayout.NORTH);

      progressBar = new JProgressBar(0, total);
      // A total of one shows an indeterminate bar
      if (total == 1)
      {
         progressBar.setIndeterminate(true);
      }
      else
      {
         // Any other total shows the painted text on the bar, which is a percentage by default.
         progressBar.setStringPainted(true);
      }

      add(progressBar, BorderLayout.CENTER);
   }

   public void setProgress(int value)
   {
      // Only the event thread may touch the bar, and the manager's posted runnables ensure that.
      assert(SwingUtilities.isEventDispatchThread());
      progressBar.setValue(value);
   }

}
