/*
 * Checked exception that addExclude throws when a new exclude would overlap an existing block.
 */
package obrilia;

public class MarkConflictException extends Exception {
	public MarkConflictException(String message) {
		super(message);
	}
}
