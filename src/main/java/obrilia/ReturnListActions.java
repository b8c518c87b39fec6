/*
 * Wires the add, remove, move-up and move-down actions of a list actions panel to the builder's
 * return-value operations. After each operation it calls refresh, so the return table is rebuilt.
 */
package obrilia;

import javax.swing.JTable;

class ReturnListActions extends ListActionsPanel
{
    final FunctionEditorPanel editor;

    ReturnListActions(FunctionEditorPanel editor, JTable table, int rowSelection)
    {
        super(table, rowSelection);
        this.editor = editor;
    }

    @Override
    protected void onAdd()
    {
        editor.builder.addReturn();
        editor.refresh();
    }

    @Override
    protected void onRemove(int index)
    {
        editor.builder.removeReturn(index);
        editor.refresh();
    }

    @Override
    protected void onMoveUp(int index)
    {
        editor.builder.moveReturnUp(index);
        editor.refresh();
    }

    @Override
    protected void onMoveDown(int index)
    {
        editor.builder.moveReturnDown(index);
        editor.refresh();
    }
}
