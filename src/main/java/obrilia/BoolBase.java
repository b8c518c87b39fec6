/*
 * Abstract BoolAtom whose subclasses report whether they are signed and whether they are
 * checkable.
 */
package obrilia;

public abstract class BoolBase extends BoolAtom {
	public abstract boolean isSigned();
	public abstract boolean isCheckable();
}
