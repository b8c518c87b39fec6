/*
 * Consumer that forwards each value to a delegate and remembers the most recent one.
 */
package obrilia;

import java.util.function.Consumer;

public class LastValueConsumer implements Consumer {
	private final Consumer delegate;
	private Object lastValue;

	public LastValueConsumer(Consumer consumer) {
		delegate = consumer;
	}
	
	@Override
	public void accept(Object value) {
		lastValue = value;
		delegate.accept(value);
	}
	
	/**
	 * Null until the first accept.
	 */
	public Object get() {
		return lastValue;
	}
}
