package obrilia;

/**
 * Something that has a name in the decompiled output, such as an address or a symbol.
 */
public abstract class Named {

	public abstract String getName();
}
