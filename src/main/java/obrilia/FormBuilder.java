/*
 * Builds a two-column form in a GridBagLayout panel, optionally framed by an etched border that
 * carries the title. Each added row puts a name label in column 0 and a component in column 1 at
 * the current row index, then advances the index, so rows appear in call order. A spacer takes
 * both columns of one row.
 */
package obrilia;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class FormBuilder
{
	private final JPanel panel;
	/**
	 * Next free grid row; starts at 0 and grows by one with each addRow or addSpacer call.
	 */
	private int row;

	public FormBuilder(@Nullable String title)
	{
		this.panel = new JPanel();

		panel.setLayout(new GridBagLayout());
		if (title != null) {
			Border border = BorderFactory.createEtchedBorder();
			panel.setBorder(BorderFactory.createTitledBorder(border, title));
		}
	}

	public void addRow(String name, Component comp)
	{
		JLabel label = new JLabel();
		label.setText(name);
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = row;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.ipadx = 4;
			panel.add(label, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = row;
			// Only the value column takes extra width, so labels keep their preferred size while
			// the components stretch horizontally.
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 0, 2, 0);
			panel.add(comp, c);
		}
		row++;
	}

	public Component getComponent()
	{
		return panel;
	}

	public void addLabel(String name, String text)
	{
		JLabel label = new JLabel(text);
		Font f = label.getFont();
		// Removes any bold or italic style from the default label font so the value text differs
		// from the row name.
		label.setFont(f.deriveFont(Font.PLAIN));

		addRow(name, label);
	}

	public void addTextField(String name, String value)
	{
		JTextField text = new JTextField(value);
		// Read-only like addLabel, but the value stays in a text field and can still be selected.
		text.setEditable(false);

		addRow(name, text);
	}

	public void addSpacer()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.ipadx = 4;
		c.gridwidth = 2;
		// Adds a 10-pixel vertical gap spanning both columns.
		panel.add(Box.createVerticalStrut(10), c);
		row++;
	}
}
