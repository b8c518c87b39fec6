package obrilia;

/**
 * Thrown when structuring had to change the blocks, so that the regions are built again.
 */
public class DecodeException extends Exception {
	public DecodeException(String message) {
		super(message);
	}
}
