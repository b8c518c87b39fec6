/*
 * Return-value table that rejects a finished cell edit unless the text passes a check on the
 * builder: column 0 must be in the type pool, column 1 a valid identifier, and column 2 accepted
 * by isValidParameterName.
 */
package obrilia;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

class ReturnTable extends JTable
{
    final FunctionEditorPanel editor;

    ReturnTable(FunctionEditorPanel editor)
    {
        this.editor = editor;
    }

    @Override
    public void editingStopped(ChangeEvent e)
    {
        String text = ((DefaultCellEditor) e.getSource()).getCellEditorValue().toString();
        // The editing column is read before super.editingStopped, because finishing the edit ends
        // it.
        int column = editor.returnTable.getEditingColumn();

        boolean doIt;
        if (column == 0)
        {
            doIt = editor.builder.isInPool(text);
        }
        else if (column == 1)
        {
            doIt = editor.builder.isValidIdentifier(text);
        }
        else if (column == 2)
        {
            doIt = editor.builder.isValidParameterName(text);
        }
        else
        {
            throw new RuntimeException();
        }
        // When the check fails, super.editingStopped is skipped, so the editor stays open and no
        // update reaches the model or the builder.
        if (doIt)
        {
            super.editingStopped(e);
        }
    }
}
