/*
 * Configures log4j for the "obrilia" and "aldero" loggers in two stages. configureConsole sets
 * both to INFO and gives them a shared console appender plus a RecordingAppender registered as
 * "recording". attachFileLogging then swaps every appender for a new console appender and an
 * appending file appender on obrilia_log.txt under dest, and replays the recorded events into that
 * file, so output logged before the switch lands there too.
 */
package obrilia;

import java.io.File;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sets up log4j output for the "obrilia" and "aldero" loggers; not instantiable.
 */
public class LogConfig {

    private LogConfig() {
    }

    public static void configureConsole() {

        RecordingAppender recordingAppender = new RecordingAppender("recording");
        ConsoleAppender ca = new ConsoleAppender(new PatternLayout("%-5p %d{HH:mm:ss} %c{1} - %m%n"));
        Logger lgr = Logger.getLogger("obrilia");
        Logger rootlgr = Logger.getLogger("aldero");

        lgr.setLevel(Level.INFO);
        rootlgr.setLevel(Level.INFO);

        lgr.addAppender(recordingAppender);
        lgr.addAppender(ca);
        rootlgr.addAppender(recordingAppender);
        rootlgr.addAppender(ca);

    }

    public static void attachFileLogging(File dest, boolean includeTime) {

        try {

            FileUtils.mkdirs(dest);

            Logger lgr = Logger.getLogger("obrilia");
            Logger rootlgr = Logger.getLogger("aldero");
            // Fetched before removeAllAppenders, since after removal the lookup by name would
            // return null; it is not re-attached, so a second call has nothing to replay.
            RecordingAppender recordingAppender = (RecordingAppender) lgr.getAppender("recording");
            lgr.removeAllAppenders();
            rootlgr.removeAllAppenders();

            ConsoleAppender ca = new ConsoleAppender(
                    new PatternLayout(includeTime
                            ? "%-5p %d{HH:mm:ss} %c{1} - %m%n"
                            : "%-5p %c{1} - %m%n"));

            File logFile = new File(dest, "obrilia_log.txt");
            FileAppender fa = new FileAppender(
                    new PatternLayout(includeTime
                            ? "%-5p %d{HH:mm:ss} %c{2} - %m%n"
                            : "%-5p %c{2} - %m%n"),
                    logFile.getPath(), true);

            if (recordingAppender != null) {
                List<LoggingEvent> events = recordingAppender.getEvents();
                for (LoggingEvent event : events) {
                    fa.doAppend(event);
                }
            }

            lgr.addAppender(fa);
            lgr.addAppender(ca);
            rootlgr.addAppender(fa);
            rootlgr.addAppender(ca);

        } catch (Throwable t) {
            // Any failure, including the IOException the FileAppender constructor declares,
            // propagates unchanged without being declared here.
            throw sneakyThrow(t);
        }

    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at call sites and the erased cast performs no check,
        // so checked throwables pass the compiler; the return type lets callers write throw
        // sneakyThrow(t).
        throw (T) t;
    }
}
