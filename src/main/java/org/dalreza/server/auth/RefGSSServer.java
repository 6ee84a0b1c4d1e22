package org.dalreza.server.auth;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.dalreza.common.auth.AcceptAuthContext;
import org.dalreza.common.auth.AuthCallBack;
import org.dalreza.common.auth.RefGSSConfiguration;

/**
 * Server side of a GSS/Kerberos exchange. It logs in once through JAAS in startServer, then
 * accepts client tokens under that login's Subject.
 */
public class RefGSSServer
{
    private int serverPort = 0;
    private String kerberosRealm = null;
    private String kdcServerAddress = null;
    /**
     * Default principal name, used both for the keytab entry and for the callback handler unless
     * setServerName replaces it.
     */
    private String serverName = "REF_GSS_SERVER_NAME";
    private String serverPassword = null;
    private AuthCallBack authCallbackHandler = null;
    private LoginContext serverLC = null;
    private byte[] initialToken = null;
    private String keyTabFilePath = null;

    public RefGSSServer()
    {

    }

    /**
     * Da lanciare dopo la lettura della configurazione del/i server
     * 
     * @throws LoginException
     * @throws GSSException
     */
    public void startServer() throws LoginException, GSSException
    {
        RefGSSConfiguration conf = new RefGSSConfiguration();
        // With a keytab the principal's key comes from the file. Without one, login relies on the
        // name and password given to the callback handler.
        if (this.keyTabFilePath != null)
        {
            conf.setServerKeytabPath(this.keyTabFilePath);
            conf.setServerPrincipal(this.serverName);
        }

        conf.refresh();

        // Installs the JAAS configuration for the whole JVM, so it affects every LoginContext
        // created later in this process.
        Configuration.setConfiguration(conf);

        this.authCallbackHandler = new AuthCallBack(this.serverName, this.serverPassword);

        // Realm and KDC are JVM-wide system properties and must be in place before login below,
        // which reads them.
        if (this.kerberosRealm != null)
        {
            System.setProperty("java.security.krb5.realm", this.kerberosRealm);
        }

        if (this.kdcServerAddress != null)
        {
            System.setProperty("java.security.krb5.kdc", this.kdcServerAddress);
        }

        // Kerberos debug tracing stays as the caller set it (k5.debug), off otherwise.
        System.getProperties().putIfAbsent("sun.security.krb5.debug", "false");

        // The entry name must match the one RefGSSConfiguration registers. A failed login throws
        // LoginException and leaves serverLC unusable.
        this.serverLC = new LoginContext(RefGSSConfiguration.SERVER_KEY_NAME, this.authCallbackHandler);
        this.serverLC.login();
    }

    /**
     * Accetta il token iniziale
     * 
     * @param tgt
     * @throws Throwable
     */
    public byte[] acceptInizialToken(byte[] tgt) throws Throwable
    {
        // startServer must have succeeded first; without it there is no Subject to accept the
        // token under.
        if (this.serverLC == null)
        {
            throw new Throwable("Login non effettuata!");
        }

        AcceptAuthContext aac = new AcceptAuthContext(tgt, this.serverName);
        // Runs the acceptance as the server Subject so its Kerberos credentials are used. The
        // returned token is also kept in initialToken.
        this.initialToken = (byte[]) Subject.doAs(this.serverLC.getSubject(), aac);
        return this.initialToken;
    }

    /**
     * Esegue un'azione previlegiata di autenticaione
     * 
     * @param action
     */
    public Object execSecureAction(PrivilegedAction<Object> action)
    {
        // Call only after startServer, because the action runs as the logged-in server Subject.
        return Subject.doAs(serverLC.getSubject(), action);
    }

    /**
     * @return the kdcServerAddress
     */
    public String getKdcServerAddress()
    {
        return this.kdcServerAddress;
    }

    /**
     * @param kdcServerAddress
     *            the kdcServerAddress to set
     */
    public void setKdcServerAddress(String kdcServerAddress)
    {
        this.kdcServerAddress = kdcServerAddress;
    }

    /**
     * @return the kerberosRealm
     */
    public String getKerberosRealm()
    {
        return this.kerberosRealm;
    }

    /**
     * @param kerberosRealm
     *            the kerberosRealm to set
     */
    public void setKerberosRealm(String kerberosRealm)
    {
        this.kerberosRealm = kerberosRealm;
    }

    /**
     * @return the serverPassowrd
     */
    public String getServerPassowrd()
    {
        return this.serverPassword;
    }

    /**
     * @param serverPassword
     *            the serverPassowrd to set
     */
    public void setServerPassword(String serverPassword)
    {
        this.serverPassword = serverPassword;
    }

    /**
     * @return the serverPort
     */
    public int getServerPort()
    {
        return this.serverPort;
    }

    /**
     * @param serverPort
     *            the serverPort to set
     */
    public void setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
    }

    /**
     * @return the serverName
     */
    public String getServerName()
    {
        return this.serverName;
    }

    /**
     * @param serverName
     *            the serverName to set
     */
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    /**
     * @return the keyTabFilePath
     */
    public String getKeyTabFilePath()
    {
        return this.keyTabFilePath;
    }

    /**
     * @param keyTabFilePath
     *            the keyTabFilePath to set
     */
    public void setKeyTabFilePath(String keyTabFilePath)
    {
        this.keyTabFilePath = keyTabFilePath;
    }

}
