/*
 * Shows one dialog that lists a ProgressPanel for every running task, in a stack ordered by start.
 * Tasks call enqueue, updateProgress and finish from any thread. enqueue and finish re-post
 * themselves to the event thread when called elsewhere, and updateProgress always posts. So
 * pending, panel and dialog are only read or changed on the event thread. Tasks must finish in
 * reverse order of enqueueing, since updates and finish act on the top of the stack. The dialog is
 * built when the first task arrives and disposed when the last one finishes.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Manages the progress dialog that shows the stack of running tasks.
 */
public class ProgressDialogManager
{
   private final Window owner;

   /**
    * Iterating a Stack runs from bottom to top, so the dialog lists the oldest task first.
    */
   private final java.util.Stack pending = new Stack();
   private JPanel panel;
   // The dialog that gets shown; null while no task runs.
   private JDialog dialog;

   public ProgressDialogManager(Component title)
   {
      // The owner is the window holding the given component, or null if it is not inside one.
      this.owner = SwingUtilities.getWindowAncestor(title);
   }

   public void enqueue(final ProgressTask task, String name, int total)
   {
      if (SwingUtilities.isEventDispatchThread())
      {
         ProgressPanel progressPanel = new ProgressPanel(name, total, task);
         pending.push(progressPanel);
         // The first task builds the dialog; later tasks only rebuild the panel list inside the
         // existing one.
         if (dialog == null)
         {
            showDialog();
         }
         else
         {
            refreshDialog(dialog);
         }
      }
      else
      {
         // Re-posting keeps all stack changes on the event thread, which also means the panel is
         // added only after this call returns.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               enqueue(task, name, total);
            }
         });
      }
   }

   public void updateProgress(final ProgressTask task, final int progress)
   {
      // Always posted, even from the event thread. A task that enqueued from a worker thread
      // therefore has its panel pushed before its first update runs, because posted events run in
      // order.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            // Only the top panel is ever updated, so progress from a task that is not the newest
            // one trips this assertion.
            assert(((ProgressPanel) pending.peek()).task == task);
            ((ProgressPanel) pending.peek()).setProgress(progress);
         }
      });
   }

   // Removes the finished task; closes the dialog when none remain.
   public void finish(final ProgressTask task)
   {
      if (SwingUtilities.isEventDispatchThread())
      {
         assert(((ProgressPanel) pending.peek()).task == task);
         pending.pop();
         if (pending.isEmpty())
         {
            if (dialog != null)
            {
               dialog.dispose();
            }
            // Clearing both fields lets the next enqueue build a fresh dialog through showDialog.
            dialog = null;
            panel = null;
         }
         else if (dialog != null)
         {
            refreshDialog(dialog);
         }
      }
      else
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               finish(task);
            }
         });
      }
   }

   private void showDialog()
   {
      assert(SwingUtilities.isEventDispatchThread());

      // When a dialog already exists this does nothing; changes to its contents go through
      // refreshDialog.
      if (dialog == null)
      {
         dialog = new JDialog(owner, "Please wait ..."); 
         dialog.setAlwaysOnTop(true); 

         // The user cannot close the dialog; it goes away only when the last task finishes.
         dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

         panel = new JPanel();

         BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);

         panel.setLayout(layout);
         panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));

         for (ProgressPanel progressPanel : (Stack<ProgressPanel>) pending)
         {
            panel.add(progressPanel);
         }

         dialog.getContentPane().setLayout(new BorderLayout());
         dialog.getContentPane().add(panel, BorderLayout.CENTER);

         WindowUtil.setAppIcons(dialog);

         dialog.pack();
         dialog.setLocationRelativeTo(owner);

         // The dialog is modeless, so this returns at once and the event thread stays free to
         // process updates.
         dialog.setVisible(true);
      }
   }

   private void refreshDialog(JDialog dialog)
   {
      // The panel is rebuilt from the whole stack rather than patched, and pack then resizes the
      // dialog to fit the new number of rows.
      panel.removeAll();
      for (ProgressPanel progressPanel : (Stack<ProgressPanel>) pending)
      {
         panel.add(progressPanel);
      }
      panel.invalidate();
      panel.repaint();
      dialog.pack();
   }
}
