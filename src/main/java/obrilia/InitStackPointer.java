package obrilia;

/**
 * The value that the stack pointer holds when a function starts, kept in a register of its own.
 */
public class InitStackPointer {
	private Register value;

	public void setValue(Register value) {
		this.value = value;
	}

	public Register getValue() {
		return value;
	}
}
