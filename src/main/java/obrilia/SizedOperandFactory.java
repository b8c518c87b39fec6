/*
 * Rewriter that turns a numbered argument slot plus a size code into a wrapped, sized argument
 * expression taken from the function context.
 */
package obrilia;

class SizedOperandFactory extends AbstractRewriter {

   SizedOperandFactory(FunctionContext context) {
      super(context);
   }

   @Override
   protected Expression2 createAddressOperand(int number, int size2) {
      // Size codes map 3 to 1 byte, 2 to 2 and 0 to 4; any other code, such as 1, throws.
      int size;
      if (size2 == 3) {
         size = 1;
      } else if (size2 == 2) {
         size = 2;
      } else if (size2 == 0) {
         size = 4;
      } else
         throw new IllegalArgumentException("Bad " + size2);
      Argument a = context.getArgument(number, size);
      a.setSize(size);
      Expression2 res = new LongValuedWrapper(a);
      res.setDefaultSize();
      return res;
   }

}
