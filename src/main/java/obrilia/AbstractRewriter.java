package obrilia;

/**
 * Turns the reads of the function's stack operands into reads of its arguments. On entry the
 * return address lies at the stack pointer and argument n in the slot at s+s*n, s being the width
 * of a stack push (the stack layout's alignment: 4 bytes in 32-bit code, 8 in 64-bit code); a read
 * of 4, 2 or 1 bytes at the start of a slot reads the argument or its low part. Subclasses give the
 * address of argument n for the read's 2-bit size code: 0 dword, 2 word, 3 byte.
 */
abstract class AbstractRewriter implements Rewriter {
	/** The dword that the size codes count down from. */
	private static final int SLOT = 4;

	protected final FunctionContext context;

	protected AbstractRewriter(FunctionContext context) {
		this.context = context;
	}

	@Override
	public Expression2 replace(Expression2 expr) {
		if (!(expr instanceof LiftExpr) || expr.size == null) {
			return expr;
		}
		Long offset = entryStackOffset(((LiftExpr) expr).getChild(0));
		int slot = context.getStackLayout().alignment;
		if (offset == null || offset < slot || offset % slot != 0) {
			return expr;
		}
		int bytes = expr.size.getSize();
		if (bytes != 1 && bytes != 2 && bytes != 4) {
			return expr;
		}
		Expression2 load = new LiftExpr(createAddressOperand((int) (offset / slot) - 1, (SLOT - bytes) & 3));
		// The read of the argument is the read it replaces: same size and the same type.
		expr.addEqualTrait(load);
		return load;
	}

	/** The address of argument number, read with the size code (3 byte, 2 word, 0 dword). */
	protected abstract Expression2 createAddressOperand(int number, int sizeCode);

	/**
	 * The constant k of an address sp + k, where sp is the stack pointer on entry, else null. The
	 * base of the stack segment, which x86 addresses add, is left out.
	 */
	private static Long entryStackOffset(Expression2 address) {
		if (!(address instanceof SumOperation)) {
			return null;
		}
		SumOperation sum = (SumOperation) address;
		long offset = 0;
		int pointers = 0;
		for (int i = 0; i < sum.childCount(); i++) {
			Expression2 term = sum.getChild(i);
			if (term instanceof InitStackPointer) {
				pointers++;
			} else if (term instanceof IntConstant) {
				offset += ((IntConstant) term).getSignedValue();
			} else if (!(term instanceof NormalizeNode)) {
				return null;
			}
		}
		return pointers == 1 ? offset : null;
	}
}
