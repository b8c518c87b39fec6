/*
 * Queues jumps that make control flow irreducible and routes them all through one new control
 * block that dispatches on a freshly named mode variable. Calls are queued with addPendingCall;
 * the second method then builds the blocks, patches every queued jump and ends by throwing.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class IrreducibleFixer {
   private final List pendingCalls = new ArrayList();
   final RegionStructurer owner;

   IrreducibleFixer(RegionStructurer owner) {
      this.owner = owner;
   }

   public void addPendingCall(int caller, int callee, int id) {
      this.pendingCalls.add(new PendingCall(this, caller, callee, id));
   }

   public void fixIrreducible(List callIds, List calls) {
      try {
         String mode = this.owner.variables.nextName(VariableNames2.IF_ELSE_MODE);
         BasicBlock controlBlock = this.owner.createJumpControlBlock(mode, this.pendingCalls.size(), callIds);
         // i is the call's position in pendingCalls, so the first queued call gets 0, matching the
         // pendingCalls.size() count given to createJumpControlBlock.
         int i = 0;

         for(Iterator iterator = this.pendingCalls.iterator(); iterator.hasNext(); ++i) {
            PendingCall call = (PendingCall)iterator.next();
            BasicBlock settingBlock = this.owner.createVariableSettingBlock(mode, i, call.newBlockRegionId, controlBlock.id);
            this.owner.patchJump(call.caller, call.callee, settingBlock.id, "fix unstructed", calls);
         }

         // Reached on every run whose steps succeed: the DecodeException carries the new variable
         // name, the call region ids and the control block id.
         throw new DecodeException(
            "Add "
               + mode
               + " to avoid an irreducible control flow. region ids of calls = "
               + callIds
               + " new control block = "
               + controlBlock.id
         );
      } catch (Throwable t) {
         // Every throwable, including the DecodeException above, leaves unchecked and unwrapped.
         throw sneakyThrow(t);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
