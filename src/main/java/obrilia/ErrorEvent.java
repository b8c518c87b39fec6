package obrilia;

/**
 * Posted on the bus for an error; the main window logs its message.
 */
public class ErrorEvent {
	private final String message;

	public ErrorEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
