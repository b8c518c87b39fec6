/*
 * Records one watched action with its id, timeout, start time taken at construction, and flags
 * that keep each report from repeating.
 */
package obrilia;

class WatchedAction {
    final Watchable action;
    final long id;
    final long timeoutMs;
    final long startTimeMs;
    public boolean reportedSlow;
    public boolean reportedStalled;

    WatchedAction(long timeoutMs, Watchable action, long id) {
        this.timeoutMs = timeoutMs;
        this.action = action;
        this.id = id;
        this.startTimeMs = System.currentTimeMillis();
    }
}
