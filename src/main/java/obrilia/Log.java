/*
 * Caches one wrapper per class over a log4j Logger; the first call to get, while the cache is
 * empty, configures console output. Each level method escapes its message first, except warnRaw
 * and errorRaw.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logger wrapper that escapes tabs and line breaks in messages.
 */
public final class Log {
	/**
	 * Keyed by class, so a class gets the same Log on every call.
	 */
	private final static Map loggers = new HashMap();
	private final Logger logger;

	private static final Level debugLevel = Level.toLevel(5000); 

	private static String escape(Object message) {
		// String.valueOf turns null into "null"; a message with a newline between a and b is
		// logged as the four characters a\nb.
		String string = String.valueOf(message);
		string = StringUtil2.replaceAll2(string, "\t", "\\t");
		string = StringUtil2.replaceAll2(string, "\r", "\\r");
		string = StringUtil2.replaceAll2(string, "\n", "\\n");
		return string;
	}

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Class type) {
		if (!loggers.containsKey(type)) {
			if (loggers.isEmpty()) {
				LogConfig.configureConsole();
			}
			loggers.put(type, new Log(Logger.getLogger(type)));
		}
		
		return (Log) loggers.get(type);
	}
	
	public void info(Object message) {
		logger.info(escape(message));
	}
	
	public void info(Object message, Throwable exception) {
		logger.info(escape(message), exception);
	}

	public void error(Object message) {
		logger.error(escape(message));
	}
	
	public void error(Object message, Throwable exception) {
		logger.error(escape(message), exception);
	}
	
	public void warn(Object message) {
		logger.warn(escape(message));
	}
	
	public void warn(Object message, Throwable exception) {
		logger.warn(escape(message), exception);
	}

	public void warnRaw(Object message) {
		// Passes the message object unchanged, so its line breaks reach the log.
		logger.warn(message);
	}

	public void errorRaw(Object message) {
		logger.error(message);
	}

	public void debug(Object message) {
		logger.debug(escape(message));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isEnabledFor(debugLevel);
	}

}
