package org.dalreza.common.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * Helper for exception texts and causes.
 */
public class ExceptionHelper {

	private static final ExceptionHelper instance = new ExceptionHelper();

	private ExceptionHelper() {
	}

	public static ExceptionHelper getInstance() {
		return instance;
	}

	/**
	 * @return the stack trace of the throwable as text
	 */
	public String putExcetpionStackToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Same as putExcetpionStackToString.
	 */
	public String printExceptionStack(Throwable e) {
		return putExcetpionStackToString(e);
	}

	/**
	 * @return the innermost target of nested InvocationTargetExceptions
	 */
	public Throwable discendInvocationTargetException(InvocationTargetException e) {
		Throwable target = e.getTargetException();
		while (target instanceof InvocationTargetException) {
			target = ((InvocationTargetException) target).getTargetException();
		}
		return target;
	}
}
