/*
 * Replaces a LiftExpr whose address folds to a constant with the value read from the memory image
 * at that address. This happens only when the address lies in a section that is read-only or
 * matches the program data's long filter.
 */
package obrilia;

/** Replaces loads from constant memory with the loaded values. */
public class LiteralLoader extends DecompilerPass
{
	private final Image literalPool;
	private final SectionTable constantInfo;
	private final ProgramData regInfo;

	public LiteralLoader(Image literalPool, SectionTable constantInfo, ProgramData regInfo)
	{
		super("load_literals", "replace load with loaded values", DumpLevel.STATEMENTS);
		this.literalPool = literalPool;
		this.constantInfo = constantInfo;
		this.regInfo = regInfo;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		decompiler.applyReplacer(new ContextualReplacer(false, false, true,
				new RecursiveReplacer(expr -> {
					if (expr instanceof LiftExpr) {
						LiftExpr lift = (LiftExpr) expr;
						// A null result means the address is not constant, and the load is kept.
						Long ea = lift.getChild(0).getConstantLong();
						if (ea != null) {
							int num = lift.size.getBits();
							Section section = constantInfo.findSectionFor(ea, num);
							// The read width is the lift's size in bits. Integer sizes become an
							// IntConstant and float sizes a FloatConstant; any other size keeps
							// the load.
							if (section != null && (section.isReadOnly() || regInfo.matchesLongFilter(ea))) {
								if (lift.size.isInteger()) {
									BitVector sizedValue = literalPool.readInteger(ea, num);
									return new IntConstant(sizedValue);
								}
								if (lift.size.isFloat()) {
									CompareOps value = literalPool.readValue(ea, num);
									return new FloatConstant(value);
								}
							}
						}
					}
					return expr;
				})));
	}
}
