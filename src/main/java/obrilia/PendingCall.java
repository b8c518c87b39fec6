/*
 * Records one jump queued in IrreducibleFixer, resolving the caller and callee ids to Region
 * objects of the structurer's region graph at construction, so both ids must already exist there.
 */
package obrilia;

class PendingCall {
   final Region caller;
   final Region callee;
   final int newBlockRegionId;
   final IrreducibleFixer owner;

   PendingCall(IrreducibleFixer owner, int caller, int callee, int newBlockRegionId) {
      this.owner = owner;
      this.caller = (Region)owner.owner.regions.getBlock(caller);
      this.callee = (Region)owner.owner.regions.getBlock(callee);
      this.newBlockRegionId = newBlockRegionId;
   }
}
