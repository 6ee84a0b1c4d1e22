package org.dalreza.server.process;

/**
 * Checked exception of a process, wrapping its cause.
 */
public class ProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessException(Throwable cause) {
		super(cause);
	}
}
