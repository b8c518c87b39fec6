package obrilia;

/**
 * One body entry of a loop: a region, how control leaves it, and an optional extra region (-1 when
 * absent).
 */
public class LoopItemFlow {
   public final int mainRegion;
   public final FlowKind type;
   public final int extraRegion;

   public LoopItemFlow(int mainRegion, FlowKind type, int extraRegion) {
      this.mainRegion = mainRegion;
      this.type = type;
      this.extraRegion = extraRegion;
      // Only break or continue items may carry an extra region.
      assert extraRegion == -1 || type == FlowKind.WITH_BREAK || type == FlowKind.WITH_CONTINUE;
   }

   @Override
   public String toString() {
      return "LoopItemFlow{mainRegion=" + this.mainRegion + ", type=" + this.type + (this.extraRegion == -1 ? "" : ", extraRegion=" + this.extraRegion) + '}';
   }
}
