/*
 * Answers JAAS name and password callbacks with the values given to the constructor. Any other
 * kind of callback ends the loop with UnsupportedCallbackException, which leaves the callbacks
 * after it unanswered.
 */
package org.dalreza.common.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler that answers the name and password callbacks with fixed values.
 */
public class AuthCallBack implements CallbackHandler {

	private final String name;
	private final String password;

	public AuthCallBack(String name, String password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// A null password is passed on as null. Otherwise toCharArray makes a new array on
			// each call.
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				// The callbacks before this one are already filled in when it throws.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
