/*
 * Condition descriptor whose apply ignores both compared operands and returns a new "d" flag
 * expression from the owning X86Syntax on every call.
 */
package obrilia;

class DirectionSetCondition extends OpDescriptor {

   final X86Syntax owner;

   DirectionSetCondition(X86Syntax owner, String cc, String sgn, SignMode unsigned, String flags, Expression2 required, String string, boolean b,
         boolean c) {
      super(cc, sgn, unsigned, flags, required, string, b, c);
      this.owner = owner;
   }

   @Override
   public Expression2 apply(Expression2 right, Expression2 left) {
      return owner.createFlag("d");
   }

}
