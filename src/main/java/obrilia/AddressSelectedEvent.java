package obrilia;

/**
 * Posted on the bus when an address is picked in one of the views.
 */
public class AddressSelectedEvent {
	private final CodeAddress address;

	public AddressSelectedEvent(CodeAddress address) {
		this.address = address;
	}

	public CodeAddress getAddress() {
		return address;
	}
}
