package org.dalreza.common.auth;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Accepts a client's Kerberos GSS token as the server. Run it with Subject.doAs under the
 * server's login Subject, so the server key is taken from there.
 */
public class AcceptAuthContext implements PrivilegedExceptionAction<Object> {

	private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
	private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

	private final byte[] clientToken;
	private final String serverName;

	/**
	 * @param clientToken the token received from the client
	 * @param serverName the server's Kerberos principal
	 */
	public AcceptAuthContext(byte[] clientToken, String serverName) {
		this.clientToken = clientToken;
		this.serverName = serverName;
	}

	/**
	 * @return the token to send back to the client (byte[]), null if none is needed
	 */
	@Override
	public Object run() throws Exception {
		GSSManager manager = GSSManager.getInstance();
		Oid krb5 = new Oid(KRB5_MECHANISM);
		GSSName name = manager.createName(serverName, new Oid(KRB5_PRINCIPAL_NAME));
		GSSCredential credential = manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, krb5,
				GSSCredential.ACCEPT_ONLY);
		GSSContext context = manager.createContext(credential);
		return context.acceptSecContext(clientToken, 0, clientToken.length);
	}
}
