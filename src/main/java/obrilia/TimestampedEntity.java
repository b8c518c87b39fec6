/*
 * TextSpan with a long timestamp fixed at construction and read back through getTimestamp.
 */
package obrilia;

public class TimestampedEntity extends TextSpan
{
    private final long timestamp;

    public TimestampedEntity(String str, SpanStyle style, long timestamp)
    {
        super(str, style);
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
