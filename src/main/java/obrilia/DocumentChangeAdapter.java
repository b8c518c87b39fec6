/*
 * Routes all three DocumentListener callbacks (insert, remove and attribute change) into one
 * abstract onDocumentChange. Subclasses therefore react to any edit in a single place, and because
 * the callbacks are final they cannot be overridden one by one.
 */
package obrilia;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class DocumentChangeAdapter implements DocumentListener
{
   @Override
   public final void insertUpdate(DocumentEvent documentEvent)
   {
      onDocumentChange(documentEvent);
   }

   @Override
   public final void removeUpdate(DocumentEvent documentEvent)
   {
      onDocumentChange(documentEvent);
   }

   @Override
   public final void changedUpdate(DocumentEvent documentEvent)
   {
      onDocumentChange(documentEvent);
   }

   protected abstract void onDocumentChange(DocumentEvent event);
}
