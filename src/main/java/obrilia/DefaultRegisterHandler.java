package obrilia;

/**
 * The 68000 calling convention: every parameter, varargs included, is passed on the stack in
 * slots of 4 bytes; no register is a parameter, and a single result comes back in d0.
 */
public class DefaultRegisterHandler extends IndexedAdjuster {

	public DefaultRegisterHandler() {
		super(4);
	}
}
