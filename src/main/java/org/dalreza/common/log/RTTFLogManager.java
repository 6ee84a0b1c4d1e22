package org.dalreza.common.log;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Static entry point to the log4j 1.2 loggers of the framework.
 */
public class RTTFLogManager {

	/**
	 * Name of the logger used by the system as a whole.
	 */
	private static final String SYSTEM_LOGGER_NAME = "org.dalreza.system";

	private RTTFLogManager() {
	}

	/**
	 * Configures log4j from a properties file; with no path the basic console configuration is used.
	 * @param cfgPath path of a log4j 1.2 properties file, or null
	 * @throws IOException when the file cannot be read
	 */
	public static void initLogManager(String cfgPath) throws IOException {
		if (cfgPath == null || cfgPath.trim().isEmpty()) {
			BasicConfigurator.configure();
			return;
		}
		java.io.File file = new java.io.File(cfgPath);
		if (!file.canRead()) {
			throw new IOException("Log configuration not readable: " + cfgPath);
		}
		PropertyConfigurator.configure(file.getPath());
	}

	/**
	 * @return the logger of the system
	 */
	public static Logger getSystemLogger() {
		return Logger.getLogger(SYSTEM_LOGGER_NAME);
	}

	/**
	 * @param name logger name
	 * @return the logger with that name, never null
	 */
	public static Logger getLogInstance(String name) {
		return Logger.getLogger(name == null ? SYSTEM_LOGGER_NAME : name);
	}

	/**
	 * Logs at info level; a null logger falls back to the system logger.
	 */
	public static void info(Logger logger, String message) {
		(logger == null ? getSystemLogger() : logger).info(message);
	}

	/**
	 * Logs at debug level; a null logger falls back to the system logger.
	 */
	public static void debug(Logger logger, String message) {
		(logger == null ? getSystemLogger() : logger).debug(message);
	}

	/**
	 * Releases the appenders attached to this logger alone; the logger itself stays usable.
	 */
	public static void cleanLogger(Logger logger) {
		logger.removeAllAppenders();
	}
}
