package obrilia;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps every event it receives, so LogConfig.attachFileLogging can replay the output that was
 * logged before the log file existed.
 */
public class RecordingAppender extends AppenderSkeleton {
    private final List<LoggingEvent> events = new ArrayList<>();

    public RecordingAppender(String name) {
        setName(name);
    }

    @Override
    protected void append(LoggingEvent event) {
        events.add(event);
    }

    public List<LoggingEvent> getEvents() {
        return events;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
