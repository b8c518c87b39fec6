/*
 * Marks a wall-clock moment timeout seconds after construction; checkDeadline throws a
 * RuntimeException naming the description once that moment has passed.
 */
package obrilia;

public class Deadline
{
    private final long deadline;
    private final String description;

    public Deadline(int timeout, String description) {
        deadline = System.currentTimeMillis() + 1000 * timeout;
        this.description = description;
    }

    public void checkDeadline()
    {
        if (System.currentTimeMillis() > deadline) {
            throw new RuntimeException("Timeout while doing " + description + ".");
        }
    }
}
