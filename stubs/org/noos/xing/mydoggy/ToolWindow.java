// Stand-in for MyDoggy's ToolWindow (MyDoggy is not served by the Maven registry), only the members
// obrilia calls: a window with one tab at an anchor, shown by its manager while it is available.
package org.noos.xing.mydoggy;

import java.awt.Component;

import javax.swing.Icon;

public class ToolWindow
{
    private final String id;
    private final String title;
    private final Icon icon;
    private final ToolWindowAnchor anchor;
    private final ToolWindowTab[] tabs;
    private final Runnable onAvailabilityChange;
    private boolean available;

    public ToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor anchor, Runnable onAvailabilityChange)
    {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.anchor = anchor;
        this.tabs = new ToolWindowTab[] { new ToolWindowTab(component) };
        this.onAvailabilityChange = onAvailabilityChange;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public ToolWindowAnchor getAnchor()
    {
        return anchor;
    }

    public ToolWindowTab[] getToolWindowTabs()
    {
        return tabs;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
        onAvailabilityChange.run();
    }
}
