package obrilia;

import com.google.common.eventbus.EventBus;

/**
 * Handles uncaught exceptions and failed event handlers: each is logged and posted on the event
 * bus as an ErrorEvent, so the main window shows it.
 */
public class Logger3 implements Thread.UncaughtExceptionHandler {
    private static final Log LOG = Log.get(Logger3.class);
    // Set by CommandLineDriver.installExceptionHandler before the window is built.
    public static EventBus eventBus;

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        error("Uncaught exception in thread " + thread.getName(), e);
    }

    public void error(String message, Throwable e) {
        LOG.error(message, e);
        eventBus.post(new ErrorEvent(message + ": " + e));
    }
}
