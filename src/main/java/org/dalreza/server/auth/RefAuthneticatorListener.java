package org.dalreza.server.auth;

/**
 * Callbacks for login and logout events; whoever fires them decides what the varargs hold.
 */
public interface RefAuthneticatorListener
{
	/**
	 * Event launched when a successful login
	 */
	public void loggedIn(Object... objects);

	/**
	 * event launched when a deauhentication done
	 */
	public void loggedOut(Object... objects);
}
