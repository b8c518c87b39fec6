package obrilia;

/**
 * Formats elapsed wall-clock time for log messages.
 */
public class TimeUtil {
	private TimeUtil() {
	}

	/**
	 * The time since start, a System.currentTimeMillis value, such as "125ms".
	 */
	public static String since(long start) {
		return (System.currentTimeMillis() - start) + "ms";
	}
}
