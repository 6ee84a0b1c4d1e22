package org.dalreza.common.auth;

/**
 * Told when the authorization data of a session changes.
 */
public interface AuthorizationChangedListener {

	/**
	 * @param source the object that received the new authorization data
	 * @param authData the new authorization data
	 */
	void auhtorizationChanged(Object source, Object authData);
}
