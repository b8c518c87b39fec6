// Stand-in for MyDoggy's ExtendedTableLayout (MyDoggy is not served by the Maven registry), only what
// obrilia uses: a grid given by column widths and row heights, where a size >= 0 is a fixed number of
// pixels and -1.0 (fill) shares the space left over. A component is added at a cell "column,row".
package org.noos.xing.mydoggy.plaf.ui.cmp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtendedTableLayout implements LayoutManager2
{
    private final double[] columns;
    private final double[] rows;
    private final Map<Component, int[]> cells = new LinkedHashMap<>();

    /** sizes[0] are the column widths, sizes[1] the row heights. */
    public ExtendedTableLayout(double[][] sizes)
    {
        this.columns = sizes[0].clone();
        this.rows = sizes[1].clone();
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
        // "1,1" and "1,1," both name column 1, row 1.
        String[] parts = String.valueOf(constraints).split(",");
        cells.put(comp, new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) });
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp)
    {
        cells.remove(comp);
    }

    /** Pixel sizes of the tracks when the given total is shared out. */
    private static int[] distribute(double[] sizes, int total)
    {
        int[] result = new int[sizes.length];
        int fixed = 0;
        int fills = 0;
        for (double s : sizes)
        {
            if (s >= 0)
                fixed += (int) s;
            else
                fills++;
        }
        int left = Math.max(0, total - fixed);
        for (int i = 0; i < sizes.length; i++)
        {
            if (sizes[i] >= 0)
            {
                result[i] = (int) sizes[i];
            }
            else
            {
                // the last fill track takes the remainder of the division
                result[i] = left / fills;
                left -= result[i];
                fills--;
            }
        }
        return result;
    }

    private static int offset(int[] tracks, int index)
    {
        int o = 0;
        for (int i = 0; i < index; i++)
            o += tracks[i];
        return o;
    }

    @Override
    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        int[] widths = distribute(columns, parent.getWidth() - in.left - in.right);
        int[] heights = distribute(rows, parent.getHeight() - in.top - in.bottom);
        for (Map.Entry<Component, int[]> e : cells.entrySet())
        {
            int c = e.getValue()[0];
            int r = e.getValue()[1];
            e.getKey().setBounds(in.left + offset(widths, c), in.top + offset(heights, r), widths[c], heights[r]);
        }
    }

    private Dimension size(Container parent, boolean preferred)
    {
        // A fixed track counts its own size, a fill track the largest of its components.
        int[] widths = new int[columns.length];
        int[] heights = new int[rows.length];
        for (int i = 0; i < columns.length; i++)
            widths[i] = columns[i] >= 0 ? (int) columns[i] : 0;
        for (int i = 0; i < rows.length; i++)
            heights[i] = rows[i] >= 0 ? (int) rows[i] : 0;
        for (Map.Entry<Component, int[]> e : cells.entrySet())
        {
            Dimension d = preferred ? e.getKey().getPreferredSize() : e.getKey().getMinimumSize();
            int c = e.getValue()[0];
            int r = e.getValue()[1];
            if (columns[c] < 0)
                widths[c] = Math.max(widths[c], d.width);
            if (rows[r] < 0)
                heights[r] = Math.max(heights[r], d.height);
        }
        Insets in = parent.getInsets();
        return new Dimension(offset(widths, widths.length) + in.left + in.right, offset(heights, heights.length) + in.top + in.bottom);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target)
    {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target)
    {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target)
    {
    }
}
