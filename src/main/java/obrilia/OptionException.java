/*
 * Checked exception for command-line errors reported by the option parser.
 */
package obrilia;

public class OptionException extends Exception {
	OptionException(String message) {
		super(message);
	}
	
	public OptionException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
