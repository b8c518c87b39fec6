package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.google.common.eventbus.MyEventBus;
import com.google.common.eventbus.Subscribe;

public class Logger3Test {

	private final List<ErrorEvent> errors = new ArrayList<>();

	@Subscribe
	public void onError(ErrorEvent event) {
		errors.add(event);
	}

	@Subscribe
	public void onText(String text) {
		throw new IllegalStateException("cannot handle " + text);
	}

	@After
	public void detachBus() {
		Logger3.eventBus = null;
	}

	@Test
	public void aFailingHandlerIsPostedOnTheBusAsAnError() {
		MyEventBus bus = new MyEventBus("test", new Logger3());
		Logger3.eventBus = bus;
		bus.register(this);

		bus.post("x");

		assertEquals(1, errors.size());
		String message = errors.get(0).getMessage();
		assertTrue(message, message.startsWith("Could not dispatch event: x to handler"));
	}
}
