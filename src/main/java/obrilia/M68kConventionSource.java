package obrilia;

/**
 * The stack arguments of the 68000 C convention: on entry the return address is at (sp) and
 * argument i is the long at 4+4*i(sp). A read of that long becomes the argument; a word read at
 * +2 or a byte read at +3 of the slot is its low part, as a promoted short or char.
 */
public class M68kConventionSource implements Rewriter {
	private final FunctionContext context;

	public M68kConventionSource(FunctionContext context) {
		this.context = context;
	}

	@Override
	public Expression2 replace(Expression2 expr) {
		if (!(expr instanceof LiftExpr) || expr.size == null) {
			return expr;
		}
		Long offset = entryStackOffset(((LiftExpr) expr).getChild(0));
		if (offset == null || offset < 4) {
			return expr;
		}
		int bytes = expr.size.getSize();
		int slot = (int) ((offset - 4) / 4);
		int inSlot = (int) ((offset - 4) % 4);
		// Big-endian: the low part of a slot ends at its last byte.
		if (inSlot + bytes != 4) {
			return expr;
		}
		Argument argument = context.getArgument(slot, (int) (offset - inSlot));
		argument.setSize(4);
		if (bytes == 4) {
			return argument;
		}
		Expression2 low = new TypeConversionExpr(argument);
		low.setPrimitiveSize(bytes);
		return low;
	}

	/** The constant k of an address sp + k, where sp is the stack pointer on entry; else null. */
	private static Long entryStackOffset(Expression2 address) {
		if (isEntryStackPointer(address)) {
			return 0L;
		}
		if (!(address instanceof SumOperation) || ((SumOperation) address).childCount() != 2) {
			return null;
		}
		SumOperation sum = (SumOperation) address;
		for (int i = 0; i < 2; i++) {
			Expression2 base = sum.getChild(i);
			Expression2 other = sum.getChild(1 - i);
			if (isEntryStackPointer(base) && other instanceof IntConstant) {
				return ((IntConstant) other).getSignedValue();
			}
		}
		return null;
	}

	private static boolean isEntryStackPointer(Expression2 expr) {
		return expr instanceof InitStackPointer;
	}
}
