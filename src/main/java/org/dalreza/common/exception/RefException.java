package org.dalreza.common.exception;

/**
 * Checked exception of the framework, with an optional error code and the place that raised it.
 */
public class RefException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Error code, 0 when not given.
	 */
	private int code = 0;

	/**
	 * Where the error was raised (class::method), null when not given.
	 */
	private String where = null;

	public RefException(String message) {
		super(message);
	}

	public RefException(String message, int code, String where) {
		super(message);
		this.code = code;
		this.where = where;
	}

	public int getCode() {
		return code;
	}

	public String getWhere() {
		return where;
	}

	@Override
	public String toString() {
		return where == null ? super.toString() : super.toString() + " [" + code + "@" + where + "]";
	}
}
