/*
 * Checks the function name field on every document change. A valid identifier clears the red
 * border, and later, on the event thread, the name is written to the builder and the editor
 * refreshed. An invalid identifier marks the field with a red border and leaves the builder
 * unchanged.
 */
package obrilia;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

class NameFieldListener extends DocumentChangeAdapter
{
    final FunctionEditorPanel editor;

    NameFieldListener(FunctionEditorPanel editor) 
    {
        this.editor = editor;
    }

    @Override
    protected void onDocumentChange(DocumentEvent e)
    {
        if (editor.builder.isValidIdentifier(editor.nameField.getText()))
        {
            editor.nameField.setBorder(null);

            // Deferred because a document listener must not change the document it listens to, and
            // refresh can call setText on this same field.
            SwingUtilities.invokeLater(() ->
            {
                editor.builder.setName(editor.nameField.getText());
                editor.refresh();
            });
        }
        else
        {
            editor.nameField.setBorder(BorderFactory.createLineBorder(Color.RED));
        }
    }
}
