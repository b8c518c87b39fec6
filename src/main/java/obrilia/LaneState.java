package obrilia;

/**
 * How a lane appears at a single row, as returned by ActivityLane.stateAt.
 */
public enum LaneState
{
   NONE,  // lane does not exist
   /**
    * Inside the lane's bounds but in a gap between its ranges.
    */
   INACTIVE,
   ACTIVE,
   ACTIVE_START,
   ACTIVE_END
}
