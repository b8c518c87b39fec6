package obrilia;

/**
 * A jump that structuring redirected: in block blockId (the exit of region regionId) the jump to
 * originalTarget now goes to patchedTarget.
 */
class PatchRecord {
   final int regionId;
   final int blockId;
   final int originalTarget;
   final int patchedTarget;

   PatchRecord(int regionId, int blockId, int originalTarget, int patchedTarget) {
      this.regionId = regionId;
      this.blockId = blockId;
      this.originalTarget = originalTarget;
      this.patchedTarget = patchedTarget;
   }
}
