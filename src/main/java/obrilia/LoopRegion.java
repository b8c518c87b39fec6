package obrilia;

import java.util.SortedSet;

/**
 * A for-loop around an inner LoopRegion2. Its state stays unset until the loop is analysed; once
 * the counter is known (setLoopVariables) it is ACTIVE.
 */
public class LoopRegion extends Region {
   private final int innerLoop;
   private LoopState loopState;
   private long loopCount;
   private Register initialExp;
   private Register currentExp;
   private Register nextExp;

   public LoopRegion(SortedSet outgoingEdges, ControlFlowGraph regionGraph, ControlFlowGraph blockGraph, int innerLoop) {
      super(outgoingEdges, regionGraph, blockGraph);
      this.innerLoop = innerLoop;
   }

   public int getInnerLoop() {
      return innerLoop;
   }

   public LoopState getLoopState() {
      return loopState;
   }

   public void setLoopState(LoopState loopState) {
      this.loopState = loopState;
   }

   /**
    * @param initial the counter's value before the loop
    * @param current the counter inside the loop, before its update
    * @param next the counter after its update
    */
   public void setLoopVariables(long loopCount, Register initial, Register current, Register next) {
      this.loopCount = loopCount;
      this.initialExp = initial;
      this.currentExp = current;
      this.nextExp = next;
      this.loopState = LoopState.ACTIVE;
   }

   public long getLoopCount() {
      return loopCount;
   }

   public Register getCurrentExp() {
      return currentExp;
   }

   public Register getNextExp() {
      return nextExp;
   }

   private Region inner() {
      return (Region) regionGraph.getBlock(innerLoop);
   }

   @Override
   public SingleBlockRegion getEntry() {
      return inner().getEntry();
   }

   @Override
   public SingleBlockRegion getExit() {
      return inner().getExit();
   }

   @Override
   protected String describeFields() {
      return "innerLoop=" + innerLoop + ", state=" + loopState + ", count=" + loopCount + ", initial=" + initialExp
            + ", current=" + currentExp + ", next=" + nextExp;
   }

   @Override
   public boolean isIncomplete() {
      return inner().isIncomplete();
   }

   @Override
   public boolean containsRegion(int regionId) {
      return inner().containsRegion(regionId);
   }
}
