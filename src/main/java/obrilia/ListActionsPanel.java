package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public abstract class ListActionsPanel
{
   private final JTable table;  
   private final JButton addButton;
   private final JButton removeButton;
   private final JButton moveUpButton;
   private final JButton moveDownButton;
   // Owned / built by ListActionsPanel
   private final JPanel panel;

   /**
    * The table model must be a DefaultTableModel, or the move buttons throw ClassCastException;
    * vOffset is blank space added below the buttons.
    */
   protected ListActionsPanel(JTable table, int vOffset)
   {
      // The table model must be a DefaultTableModel, for moveRow().

      this.table = table;
      JScrollPane scrollPane = new JScrollPane(table);

      panel = new JPanel(new BorderLayout());

      panel.add(scrollPane, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

      addButton = createButton("/tango_16x16/list-add.png");
      removeButton = createButton("/tango_16x16/list-remove.png");
      moveUpButton = createButton("/tango_16x16/go-up.png");
      moveDownButton = createButton("/tango_16x16/go-down.png");

      addButton.addActionListener(event -> onAdd());

      // onRemove receives the selected index and is responsible for removing the row itself.
      removeButton.addActionListener(event -> onRemove(table.getSelectedRow()));

      moveUpButton.addActionListener(event ->
      {
         int selectedRow = table.getSelectedRow();
         DefaultTableModel model = (DefaultTableModel) table.getModel();
         // The subclass hook runs before the row moves, so it sees the original index.
         onMoveUp(selectedRow);
         // Only the row is moved here; for example, moving up from row 3 puts it at row 2 and
         // selects row 2.
         model.moveRow(selectedRow, selectedRow, selectedRow - 1);
         table.getSelectionModel().setSelectionInterval(
            selectedRow - 1, selectedRow - 1);
      });

      moveDownButton.addActionListener(event ->
      {
         int selectedRow = table.getSelectedRow();
         DefaultTableModel model = (DefaultTableModel) table.getModel();
         onMoveDown(selectedRow);
         model.moveRow(selectedRow, selectedRow, selectedRow + 1);
         table.getSelectionModel().setSelectionInterval(
            selectedRow + 1, selectedRow + 1);
      });

      // Buttons stacked on the right side
      buttonPanel.add(addButton);
      buttonPanel.add(removeButton);
      buttonPanel.add(moveUpButton);
      buttonPanel.add(moveDownButton);
      buttonPanel.add(Box.createVerticalStrut(vOffset));

      panel.add(buttonPanel, BorderLayout.EAST);

      // Runs once here so the buttons match a selection that already exists.
      updateButtons();

      table.getSelectionModel().addListSelectionListener(event ->
         updateButtons());
   }

   // Hooks for subclasses

   protected abstract void onAdd();

   protected abstract void onRemove(int remIndex);

   protected abstract void onMoveUp(int upIndex);

   protected abstract void onMoveDown(int downIndex);

   private void updateButtons()
   {
      boolean workable = table.getSelectedRowCount() > 0;

      removeButton.setEnabled(workable);
      // Only the first selected row counts, so up is disabled when it is row 0 and down when it is
      // the last row.
      moveUpButton.setEnabled(workable && table.getSelectedRow() > 0);
      moveDownButton.setEnabled(workable && table.getSelectedRow()
         < table.getRowCount() - 1);
   }

   private JButton createButton(String resourcePath)
   {
      // The icon is looked up relative to the runtime subclass, so an absolute path is needed.
      JButton button = new JButton(new ImageIcon(getClass().getResource(
         resourcePath)));

      button.setMargin(new Insets(0, 0, 0, 0));

      return button;
   }

   public Component getComponent()
   {
      return panel;
   }  
}
