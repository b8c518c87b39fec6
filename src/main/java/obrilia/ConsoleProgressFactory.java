/*
 * Hands out ConsoleProgress monitors that print to System.out, passing through the task name and
 * work amount and applying the factory-wide compact flag.
 */
package obrilia;

import java.io.PrintStream;

public class ConsoleProgressFactory implements MethodContext
{
    private final PrintStream out;
    private final boolean compact;

    public ConsoleProgressFactory(boolean compact)
    {
        this.compact = compact;
        this.out = System.out;
    }

    @Override
    public Monitor createTask(String name, int amount) {
        return new ConsoleProgress(out, name, amount, compact);
    }
}
