/*
 * Prints a one-line console progress bar: the constructor writes a label padded to a fixed column,
 * addBytes appends dots as reported work grows, and markClosed, also reached through finish, fills
 * the bar and ends the line with "[ done ]" or the elapsed seconds. A work amount of zero or less
 * turns off all output and also the closing check that reported work equals planned work.
 */
package obrilia;

import java.io.PrintStream;

public class ConsoleProgress implements Monitor
{
    private static final int LABEL_WIDTH = 40;
    private static final int BAR_WIDTH = 60;

    private final PrintStream out;
    private final String label;
    private final boolean compact;
    private final int amountOfWork;
    private final boolean enabled;
    private final long startTime;
    private int workAdded;
    private int dotsOutput;

    ConsoleProgress(PrintStream out, String label, int amountOfWork, boolean compact)
    {
        this.out = out;
        this.label = label;
        this.compact = compact;
        // Being disabled also keeps addBytes from dividing by a zero work amount.
        this.enabled = amountOfWork > 0;
        this.amountOfWork = amountOfWork;
        this.workAdded = 0;
        this.dotsOutput = 0;
        this.startTime = System.currentTimeMillis();

        if (enabled) {
            if (label.length() > LABEL_WIDTH) {
                // Only the parameter is cut here; the field keeps the full label for the error
                // message in markClosed.
                label = label.substring(0, LABEL_WIDTH);
            }
            String extendedLabel = label + StringUtil2.repeat(" ", LABEL_WIDTH - label.length());
            out.print(extendedLabel + ": ");
            out.flush();
        }
    }

    @Override
    public void finish()
    {
        markClosed(false);
    }

    @Override
    public void markClosed(boolean obriliaExitingAbnormally)
    {
        if (enabled) {
            while (dotsOutput < BAR_WIDTH) {
                out.print(".");
                dotsOutput += 1;
            }
            out.print(" ");
            if (compact) {
                out.print("[ done ]");
            }
            else {
                long deltaTimeMs = System.currentTimeMillis() - startTime;
                // For example 1234 ms prints "[  1.23s]".
                out.format("[%6.2fs]", (double) deltaTimeMs / 1000);
            }
            out.println();
            out.flush();
            if (!obriliaExitingAbnormally && workAdded != amountOfWork) {
                throw new RuntimeException("For " + StringUtil2.quote(label) + ": worked=" + workAdded + " planned=" + amountOfWork);
            }
        }
    }

    @Override
    public void addBytes(int workAdded)
    {
        this.workAdded += workAdded;
        if (enabled) {
            // Scales the running total to the 60-column bar, truncating, so 250 of 1000 units
            // gives 15 dots; only the difference from dots already printed is written.
            int dotsWanted = (int) ((double) this.workAdded / amountOfWork * BAR_WIDTH);
            int newDots = dotsWanted - dotsOutput;
            if (newDots > 0) {
                for (int i = 0; i < newDots; i++) {
                    out.print(".");
                }
                out.flush();
                dotsOutput = dotsWanted;
            }
        }
    }
}
