// Stand-in for MyDoggy's MyDoggyToolWindowManager (MyDoggy is not served by the Maven registry), only
// the members obrilia calls. Each anchor is a tabbed pane holding the available tool windows of that
// anchor; split panes place LEFT beside RIGHT, TOP above them and BOTTOM below. The layout that the
// persistence delegate saves and applies is the selected tab of each anchor and the divider positions.
package org.noos.xing.mydoggy.plaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.noos.xing.mydoggy.PersistenceDelegate;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;

public class MyDoggyToolWindowManager extends JPanel
{
    private final List<ToolWindow> toolWindows = new ArrayList<>();
    private final Map<ToolWindowAnchor, JTabbedPane> anchors = new EnumMap<>(ToolWindowAnchor.class);
    private final JSplitPane middle;
    private final JSplitPane upper;
    private final JSplitPane whole;
    private static final int DIVIDER_SIZE = 6;
    private boolean laidOut;

    public MyDoggyToolWindowManager()
    {
        super(new BorderLayout());
        for (ToolWindowAnchor anchor : ToolWindowAnchor.values())
        {
            JTabbedPane tabs = new JTabbedPane(anchor == ToolWindowAnchor.BOTTOM ? JTabbedPane.BOTTOM : JTabbedPane.TOP);
            tabs.setVisible(false);
            anchors.put(anchor, tabs);
        }
        middle = split(JSplitPane.HORIZONTAL_SPLIT, anchors.get(ToolWindowAnchor.LEFT), anchors.get(ToolWindowAnchor.RIGHT), 0.4);
        upper = split(JSplitPane.VERTICAL_SPLIT, anchors.get(ToolWindowAnchor.TOP), middle, 0.0);
        whole = split(JSplitPane.VERTICAL_SPLIT, upper, anchors.get(ToolWindowAnchor.BOTTOM), 0.75);
        add(whole, BorderLayout.CENTER);
    }

    /**
     * The first layout splits the space by the resize weights rather than by the preferred sizes of
     * the tool windows, so that a tall table at one anchor does not squeeze the others.
     */
    @Override
    public void doLayout()
    {
        super.doLayout();
        if (!laidOut && getHeight() > 0)
        {
            laidOut = true;
            middle.setDividerLocation(middle.getResizeWeight());
            whole.setDividerLocation(whole.getResizeWeight());
        }
    }

    private static JSplitPane split(int orientation, Component a, Component b, double resizeWeight)
    {
        JSplitPane pane = new JSplitPane(orientation, true, a, b);
        pane.setResizeWeight(resizeWeight);
        pane.setBorder(null);
        pane.setDividerSize(0);
        return pane;
    }

    /**
     * The new tool window is not available, and so not shown, until setAvailable(true).
     */
    public ToolWindow registerToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor anchor)
    {
        ToolWindow[] holder = new ToolWindow[1];
        ToolWindow tw = new ToolWindow(id, title, icon, component, anchor, () -> update(holder[0]));
        holder[0] = tw;
        toolWindows.add(tw);
        return tw;
    }

    public ToolWindow[] getToolWindows()
    {
        return toolWindows.toArray(new ToolWindow[0]);
    }

    private void update(ToolWindow tw)
    {
        JTabbedPane tabs = anchors.get(tw.getAnchor());
        Component c = tw.getToolWindowTabs()[0].getHolder();
        int index = tabs.indexOfComponent(c);
        if (tw.isAvailable() && index < 0)
        {
            tabs.addTab(tw.getTitle(), tw.getIcon(), c);
        }
        else if (!tw.isAvailable() && index >= 0)
        {
            tabs.removeTabAt(index);
        }
        tabs.setVisible(tabs.getTabCount() > 0);
        // A split pane shows its divider only while both of its sides are shown.
        for (JSplitPane pane : new JSplitPane[] { middle, upper, whole })
        {
            pane.setDividerSize(pane.getLeftComponent().isVisible() && pane.getRightComponent().isVisible() ? DIVIDER_SIZE : 0);
        }
        revalidate();
        repaint();
    }

    public PersistenceDelegate getPersistenceDelegate()
    {
        return new PersistenceDelegate()
        {
            @Override
            public void save(OutputStream out)
            {
                Properties p = new Properties();
                for (Map.Entry<ToolWindowAnchor, JTabbedPane> e : anchors.entrySet())
                {
                    int selected = e.getValue().getSelectedIndex();
                    if (selected >= 0)
                    {
                        p.setProperty("selected." + e.getKey(), findId(e.getValue().getComponentAt(selected)));
                    }
                }
                p.setProperty("divider.middle", String.valueOf(middle.getDividerLocation()));
                p.setProperty("divider.upper", String.valueOf(upper.getDividerLocation()));
                p.setProperty("divider.whole", String.valueOf(whole.getDividerLocation()));
                try
                {
                    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                    p.store(w, null);
                    w.flush();
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void apply(InputStream in)
            {
                Properties p = new Properties();
                try
                {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
                for (ToolWindow tw : toolWindows)
                {
                    JTabbedPane tabs = anchors.get(tw.getAnchor());
                    int index = tabs.indexOfComponent(tw.getToolWindowTabs()[0].getHolder());
                    if (index >= 0 && tw.getId().equals(p.getProperty("selected." + tw.getAnchor())))
                    {
                        tabs.setSelectedIndex(index);
                    }
                }
                applyDivider(middle, p.getProperty("divider.middle"));
                applyDivider(upper, p.getProperty("divider.upper"));
                applyDivider(whole, p.getProperty("divider.whole"));
            }
        };
    }

    private String findId(Component holder)
    {
        for (ToolWindow tw : toolWindows)
        {
            if (tw.getToolWindowTabs()[0].getHolder() == holder)
            {
                return tw.getId();
            }
        }
        throw new IllegalStateException("no tool window shows " + holder);
    }

    private static void applyDivider(JSplitPane pane, String location)
    {
        if (location != null)
        {
            pane.setDividerLocation(Integer.parseInt(location));
        }
    }
}
