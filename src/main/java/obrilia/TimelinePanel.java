/*
 * Draws activity lanes as vertical lines, one column per lane and one row every rowHeight pixels.
 * The constructor first sweeps over lane start and end events to give each lane a column and an
 * order, then fixes the panel size to columns times rows. paint draws only the rows inside the
 * clip, asking each lane for its state in each row to pick a dot, a full line or a half line.
 * Colours cycle by lane order through six hues.
 */
package obrilia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

// Draws activity lanes as columns across rows.
public class TimelinePanel extends JPanel
{
   private final int rowHeight;
   private final int rowCount;
   private final int columnWidth;
   /**
    * Lanes are written to by the constructor, which sets each lane's column and order, so a lane
    * list shared between panels has those values overwritten.
    */
   private final List lanes;
   private final List activeColors = new ArrayList();
   private final List inactiveColors = new ArrayList();

   public TimelinePanel(int rowHeight, int rowCount, int columnWidth, List lanes)
   {
      this.rowHeight = rowHeight;
      this.rowCount = rowCount;
      this.columnWidth = columnWidth;
      this.lanes = lanes;

      int laneCount = assignColumns();

      // Width is the number of columns used, not the number of lanes. For example, 3 columns of
      // width 12 and 50 rows of 16 give 36x800.
      Dimension size = new Dimension(columnWidth * laneCount,
         rowHeight * rowCount);

      setMinimumSize(size);
      setMaximumSize(size);
      setPreferredSize(size);
      setSize(size);

      initColors();

      setBackground(Color.white);
   }

   private void initColors()
   {
      // Six hues at full brightness and saturation 0.8; for example, 30 becomes a hue fraction of
      // 30/360.
      int[] angles = new int[] {30, 150, 270, 90, 330, 210};
      for (int angle : angles)
      {
         float a = angle / 360f;
         activeColors.add(Color.getHSBColor(a, 0.8f, 1.0f));
         // Inactive colours are all gray, but the list is kept the same length so both lists can
         // be indexed by the same order value.
         inactiveColors.add(Color.gray);
      }
   }

   private int assignColumns()
   {
      // Sweep lanes from top to the bottom and assign them columns
      // such as not to overlap.
      List events = new ArrayList();

      for (ActivityLane lane : (List<ActivityLane>) lanes)
      {
         // Each lane adds one start and one end event, and its column is reset to -1 so the
         // asserts below catch a lane given two columns.
         events.add(new LaneEvent(lane.getBounds().getStart(), true, lane));
         events.add(new LaneEvent(lane.getBounds().getEnd(), false, lane));
         lane.setColumn(-1);
      }

      // Sorting uses time only and Collections.sort is stable, so events at the same time keep
      // list order. A lane's start therefore precedes its own end. A lane starting at the same
      // time another ends can reuse that column only if the ending lane comes earlier in the list.
      Collections.sort(events);

      // Strategy for assigning columns: Find the first free column and fill
      // it up.

      // All lanes within the activity so far; null represents a free
      // slot; keyed by column index.
      ActivityLane[] allLanes = new ActivityLane[100];
      int order = 0;
      for (LaneEvent event : (List<LaneEvent>) events)
      {
         ActivityLane lane = event.lane;

         if (event.start)
         {
            // Taking the lowest free index reuses columns. For example, lanes over 0..5 and 2..8
            // get columns 0 and 1, and a lane starting at 9 gets column 0 again.
            int col = findFreeColumn(allLanes);
            assert(lane.getColumn() == -1);
            lane.setColumn(col);
            // The order counts start events, so it ranks lanes by start time and later picks their
            // colour.
            lane.setOrder(order);
            order += 1;
            allLanes[col] = lane;
         }
         else
         {
            assert(lane.getColumn() != -1);
            assert(allLanes[lane.getColumn()] == lane);
            // Freeing the slot lets a lane that starts later take this column.
            allLanes[lane.getColumn()] = null;
         }
      }

      // Return number of columns
      int maxCol = -1;
      for (ActivityLane lane : (List<ActivityLane>) lanes)
      {
         assert(lane.getColumn() != -1);
         maxCol = Math.max(maxCol, lane.getColumn());
      }

      // Adding one to the highest column used gives the column count; an empty lane list gives 0
      // and a zero-width panel.
      return maxCol + 1;
   }

   private int findFreeColumn(ActivityLane[] allLanes)
   {
      for (int i = 0; i < allLanes.length; ++i)
      {
         if (allLanes[i] == null)
         {
            return i;
         }
      }
      // Reached only when all 100 slots are taken.
      throw new RuntimeException();
   }

   // Paint the rows
   @Override
   public void paint(Graphics g)
   {
      super.paint(g);

      // Row bounds come from dividing the clip by the row height. For example, a clip from y=40 to
      // 100 with rowHeight 16 gives rows 0 (2.5-2, truncated) to 8 (6.25+2, truncated).
      Rectangle clip = g.getClipBounds();
      // Add +-2 buffer to emergency scenarios with miscalculation when
      // finding min/max row
      drawRows((Graphics2D) g,
         (int) (clip.getMinY() / rowHeight - 2),
         (int) (clip.getMaxY() / rowHeight + 2));
   }

   private void drawRows(Graphics2D g, int rowA, int rowB)
   {
      // The margin added in paint can run past either end, so it is clamped to the rows that
      // exist.
      if (rowA < 0)
      {
         rowA = 0;
      }
      if (rowB >= rowCount)
      {
         rowB = rowCount - 1;
      }

      // Round caps and joins
      g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND,
         BasicStroke.JOIN_ROUND));

      for (int row = rowA; row <= rowB; ++row)
      {
         for (ActivityLane lane : (List<ActivityLane>) lanes)
         {
            LaneState state = lane.stateAt(row);
            if (state == LaneState.NONE)
            {
               continue;
            }
            int col = lane.getColumn();
            // This is the centre of the column plus one pixel; for example, column 2 of width 12
            // gives x=31.
            int x = col * columnWidth + columnWidth / 2 + 1;
            int y = row * rowHeight;

            // The dot spans 80 percent of the column width; for example, width 12 gives a dot of
            // 9.
            int dotSize = (int) (columnWidth * 0.8);
            // Colours repeat every six lanes; for example, order 7 picks index 1, the hue at 150.
            Color activeColor = (Color) activeColors.get(lane.getOrder()
               % activeColors.size());
            Color inactiveColor = (Color) inactiveColors.get(lane.getOrder()
               % inactiveColors.size());

            g.setColor(activeColor);

            if (state == LaneState.ACTIVE_START)
            {
               // The dot is centred on the lane line at the middle of the cell.
               g.fillOval(x - dotSize / 2, y
                  + (rowHeight - dotSize) / 2, dotSize, dotSize);
               // From the dot the line runs down to the row's bottom edge, so it joins the next
               // row's line.
               g.drawLine(x, y + rowHeight / 2, x, y + rowHeight);
            }
            else if (state == LaneState.ACTIVE_END)
            {
               g.fillOval(x - dotSize / 2, y
                  + (rowHeight - dotSize) / 2, dotSize, dotSize);
               // The line runs from the row's top edge down to the dot, closing the lane.
               g.drawLine(x, y, x, y + rowHeight / 2);
            }
            else if (state == LaneState.ACTIVE)
            {
               g.drawLine(x, y, x, y + rowHeight);
            }
            else if (state == LaneState.INACTIVE)
            {
               g.setColor(inactiveColor);
               g.drawLine(x, y, x, y + rowHeight);
               // The active colour is restored so the following lanes in this row start from it.
               g.setColor(activeColor);
            }
            else
            {
               // Reached only for a LaneState value not handled above; NONE is skipped earlier.
               throw new RuntimeException();
            }
         }
      }
   }
}
