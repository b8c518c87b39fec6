package obrilia;

import javax.annotation.Nullable;

/**
 * A global symbol given by the user: the address (its timestamp), the name with its declared
 * type, and an optional comment as the entry's name. Symbols sort by address.
 */
public final class TimedOrigin extends ProgramEntry implements Comparable {
	private final long timestamp;
	private final TypedName origin;

	public TimedOrigin(@Nullable String comment, long timestamp, TypedName origin) {
		super(comment);
		this.timestamp = timestamp;
		this.origin = origin;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getOriginName() {
		return origin.getName();
	}

	@Nullable
	public OriginType getOriginType() {
		return origin.getType();
	}

	@Override
	public int compareTo(Object o) {
		return Long.compare(timestamp, ((TimedOrigin) o).timestamp);
	}
}
