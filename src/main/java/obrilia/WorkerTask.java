/*
 * Serves as a SwingWorker base whose done() calls get(), so any exception from the background work
 * is rethrown on the event thread as a RuntimeException that names the worker class.
 */
package obrilia;

import javax.swing.SwingWorker;

public abstract class WorkerTask<T> extends SwingWorker<T, Void>
{
   @Override
   protected final void done()
   {
      try
      {
         get();
      }
      catch (Exception e)
      {
         throw new RuntimeException("Failed to execute " + getClass(), e);
      }
   }
}
