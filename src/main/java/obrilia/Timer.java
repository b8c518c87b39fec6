package obrilia;

/**
 * The global timer of the function translations: reset starts the timing of the next translation
 * from zero.
 */
public final class Timer {
    private static long start = System.currentTimeMillis();

    private Timer() {
    }

    public static void reset() {
        start = System.currentTimeMillis();
    }
}
