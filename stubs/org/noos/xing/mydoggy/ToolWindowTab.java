// Stand-in for MyDoggy's ToolWindowTab (MyDoggy is not served by the Maven registry), only the members
// obrilia calls: the tab shows one component, which setComponent replaces.
package org.noos.xing.mydoggy;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class ToolWindowTab
{
    private final JPanel holder = new JPanel(new BorderLayout());

    public ToolWindowTab(Component component)
    {
        holder.add(component, BorderLayout.CENTER);
    }

    public void setComponent(Component component)
    {
        holder.removeAll();
        holder.add(component, BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
    }

    /** The panel that stands in the manager for this tab. */
    public JPanel getHolder()
    {
        return holder;
    }
}
