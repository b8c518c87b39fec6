package obrilia;

/**
 * The stack calling convention of the 68000 and of x86 (cdecl): every parameter, varargs
 * included, is passed on the stack in slots of the word size, 4 bytes on the 68000; no register
 * is a parameter, and a single result comes back in a register (d0, eax).
 */
public class DefaultRegisterHandler extends IndexedAdjuster {

	public DefaultRegisterHandler() {
		super(4);
	}

	public DefaultRegisterHandler(int slotSize) {
		super(slotSize);
	}

	/**
	 * The varargs are plain stack words, as allocateArg gives one slot each (the 68000's takes
	 * no wider type): setting each one's stack slot again drops the hidden flag, as the location
	 * set by CallingConventionPass does on AArch64, so a call does not offer each as an int, a
	 * double and a long double.
	 */
	@Override
	public FunctionType transform(FunctionType signature, int varargs) {
		FunctionType type = super.transform(signature, varargs);
		if (type == signature) {
			return type;
		}
		FunctionBuilder builder = new FunctionBuilder(type);
		for (int i = signature.getParameters().size(); i < type.getParameters().size(); i++) {
			builder.setParameterLocation(i, type.getParameters().get(i).getLocation());
		}
		return builder.build();
	}
}
