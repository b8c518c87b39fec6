/*
 * Wires the add, remove, move-up and move-down actions of a list actions panel to the builder's
 * parameter operations. After each operation it calls refresh, so the parameter table is rebuilt
 * from the updated function.
 */
package obrilia;

import javax.swing.JTable;

class ParameterListActions extends ListActionsPanel
{
    final FunctionEditorPanel editor;

    ParameterListActions(FunctionEditorPanel editor, JTable table, int rowSelection)
    {
        super(table, rowSelection);
        this.editor = editor;
    }

    @Override
    protected void onAdd()
    {
        editor.builder.addParameter();
        editor.refresh();
    }

    @Override
    protected void onRemove(int index)
    {
        editor.builder.removeParameter(index);
        editor.refresh();
    }

    @Override
    protected void onMoveUp(int index)
    {
        editor.builder.moveParameterUp(index);
        editor.refresh();
    }

    @Override
    protected void onMoveDown(int index)
    {
        editor.builder.moveParameterDown(index);
        editor.refresh();
    }
}
