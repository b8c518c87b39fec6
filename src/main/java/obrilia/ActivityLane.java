package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A lane made of a list of ranges
public class ActivityLane
{
   private final Range bounds;  // overall enclosing range 
   // Ranges, sorted by start. Adjacent ranges get merged.
   // Being empty makes no sense.
   private final List segments;
   // column index in timeline; assigned during layout
   private int column;

   public ActivityLane(List segments)
   {
      // Bounds are read from the merged list, which is sorted by start; an empty list throws.
      this.segments = mergeOverlapping(segments);
      long start = ((Range) this.segments.get(0)).getStart();
      long end = ((Range) this.segments.get(this.segments.size() - 1)).getLimit();
      // The length is end minus start, so a lane with ranges 5..8 and 12..15 gets bounds starting
      // at 5 with length 10.
      bounds = new Range(start, end - start);
   }

   /**
    * Returns a new sorted list in which every pair of adjacent ranges has been replaced by their
    * union; the input list is left unchanged.
    */
   private List mergeOverlapping(List _segments)
   {
      List workList = new ArrayList(_segments); 

      for (Range range : (List<Range>) _segments)
      {
         // Each range must cover at least one row; this check only runs when assertions are
         // enabled.
         assert(range.getCount() > 0); 
      }

      Collections.sort(workList);

      // Merge naive algorithm; yeah, this is shamelessly sloooow
      for (int i = 0; i < workList.size()-1; ++i)
      {
         Range ri = (Range) workList.get(i);
         Range rj = (Range) workList.get(i+1);
         
         if (ri.isAdjacent(rj))
         {
            workList.remove(i);
            workList.set(i, ri.union(rj));
            // Restarts the scan from the first pair, because a union can become adjacent to the
            // range before it.
            i = -1;
         }
      }

      return workList;
   }

   public Range getBounds()
   {
      return bounds;
   }

   // State of the lane at the given row
   public LaneState stateAt(int row)
   {
      if (!bounds.contains(row))
      {
         return LaneState.NONE;
      }
      else if (bounds.getStart() == row)
      {
         return LaneState.ACTIVE_START;         
      }
      else if (bounds.getEnd() == row)
      {
         return LaneState.ACTIVE_END;         
      }

      for (Range range : (List<Range>) segments)
      {
         if (range.contains(row))
         {
            return LaneState.ACTIVE;            
         }
      }
      // Rows inside the bounds that fall in a gap between ranges are inactive.
      return LaneState.INACTIVE;
   }

   public int getColumn()
   {
      return column;
   }

   public void setColumn(int column)
   {
      this.column = column;
   }

   private int order;

   public int getOrder()
   {
      return order;
   }

   public void setOrder(int order)
   {
      this.order = order;
   }
}
