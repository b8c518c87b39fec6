package obrilia;

/**
 * Posted on the bus when the exclude at the address of an issue is to change.
 */
public class ExcludeChangedEvent {
	private final CodeAddress address;
	private final Issue issue;

	public ExcludeChangedEvent(CodeAddress address, Issue issue) {
		this.address = address;
		this.issue = issue;
	}

	public CodeAddress getAddress() {
		return address;
	}
}
