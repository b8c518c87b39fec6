/*
 * Gives a control flow graph three bulk setters; each walks every block and writes one flag,
 * reachableKnown, missingRegsKnown or memoryKnown, to the same value. Every block must be a
 * BasicBlock2, or the cast throws ClassCastException.
 */
package obrilia;

import java.util.Iterator;

public abstract class FlagSetter extends ControlFlowGraph {
   public void setFirstFlag(boolean flag) {
      Iterator iterator = this.getBlocks().iterator();

      while(iterator.hasNext()) {
         BasicBlock2 block = (BasicBlock2)iterator.next();
         block.setReachableKnown(flag);
      }
   }

   public void setSecondFlag(boolean flag) {
      Iterator iterator = this.getBlocks().iterator();

      while(iterator.hasNext()) {
         BasicBlock2 block = (BasicBlock2)iterator.next();
         block.setMissingRegsKnown(flag);
      }
   }

   public void setThirdFlag(boolean flag) {
      Iterator iterator = this.getBlocks().iterator();

      while(iterator.hasNext()) {
         BasicBlock2 block = (BasicBlock2)iterator.next();
         block.setMemoryKnown(flag);
      }
   }
}
