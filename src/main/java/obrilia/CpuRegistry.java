package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * The Amiga library functions that a "libcall" line of 68000 code may name, each with its
 * signature. No library description ships with the program, so the table holds no entry and
 * every libcall name is reported as unknown.
 */
public final class CpuRegistry {
	/** FunctionType entries, one a library function. */
	private static final List signatures = new ArrayList();

	private CpuRegistry() {
	}

	/** A fresh list of the known signatures. */
	public static List getSupported() {
		return new ArrayList(signatures);
	}

	/**
	 * The call of the named library function as a statement of its own; an unknown name throws
	 * when throwIfMissing is set and gives null otherwise.
	 */
	public static Expression2 resolveLibcall(String name, boolean throwIfMissing) {
		for (FunctionType signature : (List<FunctionType>) signatures) {
			if (signature.getName().equals(name)) {
				ObriLiaCall call = new ObriLiaCall(new NamedSymbol(name));
				call.setVoidSize();
				return call;
			}
		}
		if (throwIfMissing) {
			throw new RuntimeException("Unknown library call " + name);
		}
		return null;
	}
}
