/*
 * Forwards each progress call both to a console monitor and to the dialog manager, so the same
 * task is reported in two places.
 */
package obrilia;

import javax.swing.SwingUtilities;

public class ProgressTask implements Monitor
{
   private final ProgressDialogManager manager;
   private int progress;
   private final Monitor inner;

   public ProgressTask(ProgressDialogManager manager, String name, int total)
   {
      // The total must be positive; a total of exactly 1 gives an indeterminate bar in the dialog.
      assert(total > 0);

      this.manager = manager;
      this.progress = 0;
      this.inner = new ConsoleProgressFactory(Config.current.repeatable).
         createTask(name, total);

      // Registering in the constructor queues the dialog row as soon as the task exists.
      manager.enqueue(this, name, total);
   }

   @Override
   public void finish()
   {
      markClosed(false); 
   }

   @Override
   public void markClosed(boolean cancelled)
   {
      assert(!SwingUtilities.isEventDispatchThread());
      inner.markClosed(cancelled); 
      manager.finish(this);
   }

   @Override
   public void addBytes(int count)
   {
      assert(!SwingUtilities.isEventDispatchThread());
      inner.addBytes(count);
      // Progress is cumulative: addBytes(10) called twice sends 20 to the bar. The value is not
      // capped at the total.
      progress += count;
      manager.updateProgress(this, progress);
   }
}
