/*
 * Pairs one split declaration's kind with its normalised, space-joined text.
 */
package obrilia;

public class ParsedDecl {
	final DeclKind kind;
	final String text;

	public ParsedDecl(DeclKind kind, String text) {
		this.kind = kind;
		this.text = text;
	}
}
