package obrilia;

/**
 * Counts the passes begun by the verbose pass runner.
 */
public final class PassTracker {
    public static final PassTracker INSTANCE = new PassTracker();

    private int passCount;

    private PassTracker() {
    }

    public void beginPass() {
        passCount++;
    }
}
