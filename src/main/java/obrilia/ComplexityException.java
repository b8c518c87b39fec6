/*
 * Unchecked exception that checkComplexity throws when a new tree scores above 500.
 */
package obrilia;

public class ComplexityException extends RuntimeException {
	public ComplexityException(String msg) {
		super(msg);
	}
}
