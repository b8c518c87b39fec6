package obrilia;

/**
 * The type context for writing declarations of their own: one without type information.
 */
public class DeclarationContext extends TypeContext {

	public DeclarationContext() {
		super(null);
	}
}
