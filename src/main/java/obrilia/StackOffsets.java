/*
 * Immutable pair for one block: lowest running stack offset and net change.
 */
package obrilia;

class StackOffsets {
   final int minOffset;
   final int delta;
   StackOffsets(int minOffset, int delta) {
      this.minOffset = minOffset;
      this.delta = delta;
   }
}
