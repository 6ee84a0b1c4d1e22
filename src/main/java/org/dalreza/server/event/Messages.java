package org.dalreza.server.event;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the event package, read from the bundle org/dalreza/server/event/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "org.dalreza.server.event.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text of the key, or !key! when the key is missing
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
