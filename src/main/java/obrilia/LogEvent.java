package obrilia;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A message for the event log and the status bar, with its severity and the time it was made.
 */
public class LogEvent {
	private final Severity severity;
	private final String message;
	private final Date date;

	public LogEvent(Severity severity, String message) {
		this.severity = severity;
		this.message = message;
		this.date = new Date();
	}

	public Severity getSeverity() {
		return severity;
	}

	/**
	 * The type shown in the event log is the severity.
	 */
	public Severity getType() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * The time of day of the event, such as "14:05:09".
	 */
	public String getTag() {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}
}
