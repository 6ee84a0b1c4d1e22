/*
 * Routes authentication requests from one shared manager to a single authentication plugin loaded
 * by class name. initAuthenticationPlugin must run first: it instantiates the plugin and records
 * the PLUGIN type, and until then initAuthentication, isAuthneticated and checkAuthentication
 * throw RefException. initAuthentication and isAuthneticated stamp that type onto the transporter
 * they return. authenticate and deauthenticate choose their path from the type the incoming
 * transporter carries, not from the manager's own field.
 */
package org.dalreza.server.auth;

import javax.servlet.http.HttpSession;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.exception.RefException;
import org.dalreza.server.plugins.RefAuthenticationPlugin;

public class RefAuthenticationManager
{
    /**
     * Created lazily on the first getInstance call, so the plugin and type below are shared by
     * every caller.
     */
    private static RefAuthenticationManager instance = null;
    private RefGSSServer gssServerInstance = null;
    private RefAuthenticationPlugin authPLugin = null;
    private HttpSession httpSession = null;
    /**
     * Null until a plugin class is loaded, then PLUGIN; copied onto transporters so later calls
     * can dispatch on it.
     */
    private DataTransporter.AUTHNETICATION_TYPE authenticationType = null;

    public static RefAuthenticationManager getInstance()
    {
        if (instance == null)
        {
            instance = new RefAuthenticationManager();
        }
        return instance;
    }

    private RefAuthenticationManager()
    {

    }

    public RefGSSServer getGssServerInstance()
    {
        return gssServerInstance;
    }

    public void setGssServerInstance(RefGSSServer gssServerInstance)
    {
        this.gssServerInstance = gssServerInstance;
    }

    public void setHttpSession(HttpSession httpSession)
    {
        this.httpSession = httpSession;
    }

    /**
     * Initializes a Ref authentication system
     * 
     * @param authenticationPlugin
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    public void initAuthenticationPlugin(String authenticationPlugin) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        Class<? extends RefAuthenticationPlugin> authPluginClass = null;

        // A null class name leaves any plugin and type loaded earlier unchanged.
        if (authenticationPlugin == null)
        {
            return;
        }

        // The cast is unchecked, so a loaded class that is not a RefAuthenticationPlugin fails
        // only when its instance is assigned below, with ClassCastException.
        authPluginClass = (Class<? extends RefAuthenticationPlugin>) Class.forName(authenticationPlugin);

        if (authPluginClass != null)
        {
            // Needs an accessible no-argument constructor, otherwise InstantiationException or
            // IllegalAccessException reaches the caller.
            authPLugin = authPluginClass.newInstance();
            this.authenticationType = DataTransporter.AUTHNETICATION_TYPE.PLUGIN;
        }
    }

    

    public RefAuthenticationPlugin getAuthPLugin()
    {
	return authPLugin;
    }

    /**
     * Inizialize the supplied dtp for authentication input params
     * 
     * @param inputDTP
     * @return
     * @throws Throwable
     */
    public DataTransporter initAuthentication(DataTransporter inputDTP) throws Throwable
    {
        DataTransporter result = inputDTP;
        if (authPLugin != null)
        {
            result = authPLugin.initAuthentication(inputDTP);
            // This stamp is what later lets authenticate or deauthenticate take the PLUGIN branch
            // for this transporter.
            result.setAutheticationType(authenticationType);
        }
        else
        {
            throw new RefException("No ref authentication method found", 0, "RefAuthenticationManager::initAuthentication");
        }
        return result;
    }

    public DataTransporter authenticate(DataTransporter inputDTP) throws Throwable
    {
        DataTransporter result = inputDTP;
        // The type is read from the transporter, so it must have come from initAuthentication or
        // isAuthneticated, or been set by the caller.
        switch (inputDTP.getAutheticationType())
        {

            case PLUGIN:
                result = authPLugin.authenticate(inputDTP);

                break;
            default:
                throw new RefException("No ref authentication method found", 0, "RefAuthenticationManager::authenticate");
        }

        return result;
    }

    /**
     * Make a deauthentication
     * 
     * @param inputDTP
     * @return
     * @throws Throwable
     */
    public DataTransporter deauthenticate(DataTransporter inputDTP) throws Throwable
    {
        DataTransporter result = inputDTP;
        // Dispatches like authenticate, on the type the transporter carries.
        switch (inputDTP.getAutheticationType())
        {

            case PLUGIN:
                result = authPLugin.deauthenticate(inputDTP);
                break;
            default:
                throw new RefException("No ref authentication method found", 0, "RefAuthenticationManager::deauthenticate");
        }

        return result;
    }

    /**
     * Verify that a sintactic authentication flag is logged
     * 
     * @param inputDTP
     * @return
     * @throws Throwable
     */
    public DataTransporter isAuthneticated(DataTransporter inputDTP) throws Throwable
    {
        DataTransporter result = inputDTP;

        // Default answer; the plugin's returned transporter replaces result, so false remains only
        // if the plugin returns this same object without setting new param data.
        result.setParamData(new Boolean(false));

        if (authPLugin != null)
        {
            result = authPLugin.isAuthenticated(inputDTP);
            // Re-stamps the type so this answer can go straight to authenticate or deauthenticate.
            result.setAutheticationType(authenticationType);

        }
        else
        {
            throw new RefException("No ref authentication method found", 0, "RefAuthenticationManager::isAuthneticated");
        }

        return result;
    }

    /**
     * Do an authentication check and throw an exception ff is not logged
     * 
     * @param inputDTP
     * @throws Throwable
     */
    public void checkAuthentication(DataTransporter inputDTP) throws Throwable
    {
        if (authPLugin != null)
        {
            // Failure is reported only by an exception from the plugin; nothing is returned.
            authPLugin.checkAuthentication(inputDTP);
        }
        else
        {
            throw new RefException("No ref authentication method found", 0, "RefAuthenticationManager::isAuthneticated");
        }

    }

}
