/*
 * An immutable issue: its severity, a line number and a message, compared by identity because
 * equals is not overridden.
 */
package obrilia;

public class Issue2 {
	private final Severity level;
	private final int line;
	private final String message;
	
	public Issue2(Severity level, int line, String message) {
		this.level = level;
		this.line = line;
		this.message = message;
	}
	
	public Severity getLevel() {
		return level;
	}
	public int getLine() {
		return line;
	}
	public String getMessage() {
		return message;
	}
}
