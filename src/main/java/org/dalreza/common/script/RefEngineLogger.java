package org.dalreza.common.script;

import java.io.PrintStream;
import java.util.GregorianCalendar;

/**
 * Logger given to scripts: writes timed lines with their level on a print stream (the job log).
 */
public class RefEngineLogger {

	private PrintStream out = null;

	public RefEngineLogger(PrintStream out) {
		this.out = out;
	}

	public void info(String message) {
		log("INFO", message);
	}

	public void debug(String message) {
		log("DEBUG", message);
	}

	public void error(String message) {
		log("ERROR", message);
	}

	private void log(String level, String message) {
		out.println(String.format("[%tT] - %s - %s", GregorianCalendar.getInstance(), level, message));
	}
}
