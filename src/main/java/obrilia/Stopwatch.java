/*
 * Measures wall-clock time from construction with System.currentTimeMillis; toString gives raw
 * milliseconds, and formatElapsed drops partial seconds, e.g. 125,400 ms gives "2min 5sec".
 */
package obrilia;

public class Stopwatch {

    private final long startTime;

    public Stopwatch() {
        startTime = System.currentTimeMillis();
    }

    public String toString() {
        long delta = elapsedMillis();
        return delta + "ms";
    }

    private long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public String formatElapsed() {
        long d = elapsedMillis() / 1000;
        long s = d % 60;
        long m = d / 60;
        return String.format("%dmin %dsec", m, s);
    }
}
