/*
 * Holds three expression operands fixed at construction; the constructor stores any values, null
 * included, without checks.
 */
package obrilia;

class OperandTriple {

   final Expression2 first, second, third;

   public OperandTriple(Expression2 first, Expression2 second, Expression2 third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }

}
