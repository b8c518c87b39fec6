/*
 * Condition descriptor whose apply ignores both operands and returns a new logical NOT of the
 * owner's "o" flag, sized as a single bit.
 */
package obrilia;

class OverflowClearCondition extends OpDescriptor {

   final X86Syntax owner;

   OverflowClearCondition(X86Syntax owner, String cc, String sgn, SignMode signMode, String flags, Expression2 required, String implies) {
      super(cc, sgn, signMode, flags, required, implies);
      this.owner = owner;
   }

   @Override
   public Expression2 apply(Expression2 right, Expression2 left) {
      LogicalNot o = new LogicalNot(owner.createFlag("o"));
      o.setBitSize();
      return o;
   }

}
