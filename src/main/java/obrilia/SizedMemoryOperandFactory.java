package obrilia;

// Builds address expressions for operands given with a 2-bit size code.
class SizedMemoryOperandFactory extends AbstractRewriter {
  SizedMemoryOperandFactory(FunctionContext fc) {
    super(fc);
  }

  @Override
  protected Expression2 createAddressOperand(int op, int size) {

    // Maps the code to a byte count: 3 gives 1, 2 gives 2, 0 gives 4.
    if (size == 3) {
      size = 1; // Byte
    } else if (size == 2) {
      size = 2; // Word
    } else if (size == 0) {
      size = 4; // Double word
    } else {
      throw new IllegalArgumentException("Bad " + size);
    }

    Argument arg = this.context.getArgument(op, size);
    arg.setSize(size);
    Expression2 expr = new LongValuedWrapper(arg);
    expr.setDefaultSize();
    return expr;
  }
}
