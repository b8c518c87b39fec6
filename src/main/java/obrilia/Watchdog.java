/*
 * Tracks running actions against timeouts from a daemon thread started by the constructor.
 * beginAction registers an action and returns its id, which must later go to endAction. Ending an
 * unknown or already-ended id throws. An action past its timeout is logged as slow, and one past
 * ten times its timeout is logged as stalled with every thread's stack trace. After a stall the
 * JVM exits unless a debugger agent appeared on the command line.
 */
package obrilia;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple watchdog spawns a background thread to check for invocations that
 * take too long.
 */
public class Watchdog {
    static final Log LOG = Log.get(Watchdog.class);
    private static final boolean NOT_DEBUGGED = !isDebuggerAttached();
    /**
     * Creating the shared instance at class load starts its checker thread; each further Watchdog
     * would start another.
     */
    private static final Watchdog INSTANCE = new Watchdog();
    /**
     * Incremented on every add, so ids are never reused even when slots are.
     */
    private long nextId;
    /**
     * Ended actions leave a null slot that addAction reuses, so checkActions must skip nulls.
     */
    private final List actions = new ArrayList();

    /**
     * Searches the string form of the JVM input arguments for the jdwp agent option.
     */
    private static boolean isDebuggerAttached() {
        RuntimeMXBean raw = ManagementFactory.getRuntimeMXBean();
        String arguments = raw.getInputArguments().toString();
        return arguments.indexOf("-agentlib:jdwp") > 0;
    }

    public static long beginAction(long timeoutMs, Watchable action) {
        return INSTANCE.addAction(timeoutMs, action);
    }

    public static void endAction(long id) {
        INSTANCE.removeAction(id);
    }

    public Watchdog() {
        Thread t = new Thread(new WatchdogRunnable(this), "aldero Watchdog");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the watchdog thread over a copy of the list taken under the lock that addAction and
     * removeAction hold. Each action is reported slow once and stalled once.
     */
    final void checkActions() {
        long currTimeMs = System.currentTimeMillis();
        Object[] snapshot;
        synchronized (this) {
            snapshot = actions.toArray();
        }
        for (int i = 0; i < snapshot.length; ++i) {
            WatchedAction action = (WatchedAction) snapshot[i];
            if (action != null) {
                long elapsedMs = currTimeMs - action.startTimeMs;
                if (elapsedMs > action.timeoutMs && !action.reportedSlow) {
                    String message = action.action.describeProblem();
                    LOG.warnRaw("An action took " + elapsedMs + "ms which is over " + action.timeoutMs + "ms. Action is " + message);
                    action.reportedSlow = true;
                }
                // For example, a 500 ms timeout reports slow after 500 ms and stalled after 5000
                // ms.
                if (elapsedMs > action.timeoutMs * 10L && !action.reportedStalled) {
                    String message = action.action.describeProblem();
                    LOG.errorRaw("An action took " + elapsedMs + "ms which is over " + action.timeoutMs + "ms. Action is " + message);
                    for (Map.Entry entry : Thread.getAllStackTraces().entrySet()) {
                        LOG.error("Stack trace of " + entry.getKey());
                        for (StackTraceElement ste : (StackTraceElement[]) entry.getValue()) {
                            LOG.error("  " + ste);
                        }
                    }

                    action.reportedStalled = true;
                    if (NOT_DEBUGGED) {
                        LOG.error("Will exit the JVM now!");
                        System.exit(1);
                    }
                }
            }
        }
    }

    private synchronized long addAction(long timeoutMs, Watchable a) {
        long result = nextId;
        ++nextId;
        WatchedAction action = new WatchedAction(timeoutMs, a, result);

        // Fills the first free slot before growing the list.
        for (int i = 0; i < actions.size(); ++i) {
            if (actions.get(i) == null) {
                actions.set(i, action);
                return result;
            }
        }

        actions.add(action);
        return result;
    }

    private synchronized void removeAction(long id) {
        for (int i = 0; i < actions.size(); ++i) {
            WatchedAction action = (WatchedAction) actions.get(i);
            if (action != null && action.id == id) {
                actions.set(i, null);
                return;
            }
        }

        // Reached when no live slot has this id, including when endAction is called twice for the
        // same id.
        throw new RuntimeException("Unknown id");
    }
}
