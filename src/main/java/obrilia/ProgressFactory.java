/*
 * Creates ProgressTasks for background work, so that each task registers itself with the shared
 * dialog manager.
 */
package obrilia;

import javax.swing.SwingUtilities;

public class ProgressFactory implements MethodContext
{
   private final ProgressDialogManager manager;

   public ProgressFactory(ProgressDialogManager manager)
   {
      this.manager = manager;
   }

   @Override
   public Monitor createTask(String name, int total)
   {
      // Callers must be off the event thread, which matches the asserts in ProgressTask.
      assert(!SwingUtilities.isEventDispatchThread());
      return new ProgressTask(manager, name, total);
   }
}
