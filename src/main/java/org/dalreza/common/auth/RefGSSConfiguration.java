package org.dalreza.common.auth;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration of the GSS server login: a single entry, SERVER_KEY_NAME, using the
 * Kerberos login module as acceptor only. With a keytab the key is read from it without
 * prompting; without one the callback handler supplies name and password.
 */
public class RefGSSConfiguration extends Configuration {

	/**
	 * Name of the JAAS entry for the server login.
	 */
	public static final String SERVER_KEY_NAME = "RefGSSServer";

	private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

	private String serverKeytabPath = null;
	private String serverPrincipal = null;

	public RefGSSConfiguration() {
	}

	/**
	 * @return the Kerberos login entry for SERVER_KEY_NAME, null for any other name
	 */
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		if (!SERVER_KEY_NAME.equals(name)) {
			return null;
		}
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("isInitiator", "false");
		options.put("storeKey", "true");
		if (serverKeytabPath != null) {
			options.put("useKeyTab", "true");
			options.put("keyTab", serverKeytabPath);
			options.put("doNotPrompt", "true");
		}
		if (serverPrincipal != null) {
			options.put("principal", serverPrincipal);
		}
		return new AppConfigurationEntry[] { new AppConfigurationEntry(KRB5_LOGIN_MODULE,
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
	}

	/**
	 * @param serverKeytabPath path of the keytab holding the server key
	 */
	public void setServerKeytabPath(String serverKeytabPath) {
		this.serverKeytabPath = serverKeytabPath;
	}

	/**
	 * @param serverPrincipal Kerberos principal of the server
	 */
	public void setServerPrincipal(String serverPrincipal) {
		this.serverPrincipal = serverPrincipal;
	}
}
