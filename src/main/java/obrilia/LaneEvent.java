/*
 * Marks the time a lane starts or ends, for the column sweep in TimelinePanel. Sorting compares
 * time alone. equals and hashCode also use only the time, so a start and an end at the same time,
 * or events of two different lanes, count as equal.
 */
package obrilia;

import com.google.common.primitives.Longs;

// A lane start or end event, ordered by time
class LaneEvent implements Comparable
{
   private final long time;
   // Is it a lane entry?
   final boolean start;
   final ActivityLane lane;

   LaneEvent(long time, boolean start, ActivityLane lane)
   {
      this.time = time;
      this.start = start;
      this.lane = lane;
   }

   public int compareTime(LaneEvent other)
   {
      return Longs.compare(time, other.time);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      LaneEvent laneEvent = (LaneEvent) o;
      return time == laneEvent.time;
   }

   @Override
   public int hashCode()
   {
      // Folds the high 32 bits of the time into the low ones, so times that differ only in the
      // upper half still hash differently.
      int result = (int) (time ^ (time >>> 32));
      return result;
   }

   @Override
   public int compareTo(Object o)
   {
      return compareTime((LaneEvent) o);
   }
}
