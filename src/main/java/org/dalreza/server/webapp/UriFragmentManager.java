package org.dalreza.server.webapp;

/**
 * Contract for changing the browser URI fragment from separate parts. Callers pass the parts
 * without the "#" separator.
 */
public interface UriFragmentManager {
	/**
	 * Changes the current fragment with the given new fragment. The fragment should not
	 * include the "#" separator.
	 * 
	 * @param fragmentParts
	 *            the parts of the new fragment
	 */
	public void changeFragment(String... fragmentParts);

	/**
	 * Change the current fragment with the given new fragment. The fragment should not
	 * include the "#" separator.
	 * 
	 * @param reportException
	 *            whether a failure is reported
	 * @param fragmentParts
	 *            the parts of the new fragment
	 */
	public void changeFragment(boolean reportException, String... fragmentParts);

	/**
	 * Appends the given fragment to the current fragment. The fragment should not include the
	 * separator.
	 * 
	 * @param fragmentParts
	 *            the parts of the fragment to append
	 */
	public void appendFragment(String... fragmentParts);
			/**
			 * Appends the given fragment to the current fragment. The fragment should not include the
			 * separator.
			 * 
			 * @param reportException
			 *            whether a failure is reported
			 * @param fragmentParts
			 *            the parts of the fragment to append
			 */
			public void appendFragment(boolean reportException, String... fragmentParts);
}
