package obrilia;

import java.util.List;

/** Pass that recognizes local variables in the stack frame. */
public class LocalsRecognizer extends DecompilerPass
{
	private final AbstractCallEmitter methodInfo;
	private final FunctionType fti;
	private final ProgramData regSet;
	private final CodeAddress address;

	public LocalsRecognizer(AbstractCallEmitter methodInfo, FunctionType fti, ProgramData regSet, CodeAddress address)
	{
		super("recognize_locals", "recognize locals", DumpLevel.STATEMENTS_WITH_DEPS);
		this.methodInfo = methodInfo;
		this.fti = fti;
		this.regSet = regSet;
		this.address = address;
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		StackLayout sa = new StackLayout(methodInfo.getContext().getWordSize(),
				methodInfo.getContext().getAlignment());
		decompiler.setStackLayout(sa);
		BasicBlock2 entryNode = decompiler.getEntry();
		// Exactly one exit block is required; having none or more than one aborts the pass.
		if (decompiler.exitBlocks.isEmpty()) {
			throw new RuntimeException(decompiler + " has no exit blocks");
		}
		if (decompiler.exitBlocks.size() > 1) {
			throw new RuntimeException("Multiple exit blocks in L" + entryNode.id);
		}
		// The stack usage is negated before it is stored; for example, a result of -32 stores 32.
		sa.maximumStackUsage = -decompiler.computeStackUsage();

		LabelValue label = new LabelValue("local");
		decompiler.localLabel = label;
		label.seal();
		DecompilerContext.INSTANCE.setFrame(decompiler.localLabel, sa.maximumStackUsage);
		OperandSizes tsr = AsmDecompiler.INSTANCE.getConfig().getDataModel();
		final FunctionContext dr = new FunctionContext(label, fti, sa, methodInfo.getContext(), tsr);
		applyLocals(decompiler, dr);
		// update function
		if (!dr.getFunction().equals(fti)) {
			regSet.setFunction(address, dr.getFunction());
			regSet.flushIfDirty();
		}
	}

	private void applyLocals(Decompiler decompiler, FunctionContext dr)
	{
		final Decompiler fdec = decompiler;

		for (BasicBlock2 block : (List<BasicBlock2>) fdec.getBlocks()) {
			block.addNode(methodInfo, dr);
		}
	}
}
