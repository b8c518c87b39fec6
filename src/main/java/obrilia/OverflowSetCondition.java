/*
 * Condition descriptor that ignores both operands and answers with the owning X86Syntax's "o"
 * flag, created afresh on each apply call.
 */
package obrilia;

class OverflowSetCondition extends OpDescriptor {

   final X86Syntax owner;

   OverflowSetCondition(X86Syntax owner, String cc, String sgn, SignMode signMode, String flags, Expression2 required) {
      super(cc, sgn, signMode, flags, required);
      this.owner = owner;
   }

   @Override
   public Expression2 apply(Expression2 right, Expression2 left) {
      return owner.createFlag("o");
   }

}
