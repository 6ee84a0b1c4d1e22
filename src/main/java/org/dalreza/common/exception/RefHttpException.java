package org.dalreza.common.exception;

/**
 * Error of the HTTP process channel; the code tells the state of the process handle (1 closed, 0 closing).
 */
public class RefHttpException extends RefException {

	private static final long serialVersionUID = 1L;

	public RefHttpException(String message, int code) {
		super(message, code, null);
	}
}
