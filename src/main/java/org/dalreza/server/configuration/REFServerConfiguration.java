package org.dalreza.server.configuration;

import java.util.Hashtable;

import org.dalreza.server.interapplicationenvironment.ConfigProcessHandler;

/**
 * Process-wide store of server paths, the base URL and string parameters, reached through
 * getInstance.
 */
public class REFServerConfiguration
{
	private Hashtable<String, String> param = new Hashtable<String, String>();
	private static REFServerConfiguration instance = null;
	private final String LOG_FOLDER_NAME = "RefLog";
	private String basePath = null;
	private String webInfPath = null;
	private ConfigProcessHandler processConfiguration = null;
	private String baseServerURL = null;

	private REFServerConfiguration()
	{

	}

	public static synchronized REFServerConfiguration getInstance()
	{
		if (instance == null)
		{
			instance = new REFServerConfiguration();
		}

		return instance;
	}

	public void addParamKeyVaule(String key, String value)
	{
		this.getParam().put(key, value);
	}

	/**
	 * Despite its name, this looks the value up by key. It returns null for an absent key.
	 */
	public String getStringParamByValue(String key)
	{
		return this.getParam().get(key);
	}

	public void setParam(Hashtable<String, String> param)
	{
		// Replaces the whole table, so later reads and writes use the table passed in.
		this.param = param;
	}

	public Hashtable<String, String> getParam()
	{
		return this.param;
	}

	/**
	 * Ritorna il folder dove vengono inseriti i log a chiamta asincrona
	 * 
	 * @return
	 */
	public String getLogBasePath()
	{
		// String.valueOf turns an unset base path into "null", giving "null/RefLog" instead of
		// failing. For example, "/srv/app" gives "/srv/app/RefLog".
		return new StringBuilder(String.valueOf(this.basePath)).append("/").append(this.LOG_FOLDER_NAME).toString();
	}

	/**
	 * @return the basePath
	 */
	public String getBasePath()
	{
		return this.basePath;
	}

	/**
	 * @param basePath
	 *            the basePath to set
	 */
	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * Set the effective path for web application (es /localhost:8080/myWebApp/WEB-INF/)
	 * 
	 * @param webInfPath
	 */
	public void setWebInfPath(String webInfPath)
	{
		this.webInfPath = webInfPath;
	}

	/**
	 * Get the effective path for web application (es /localhost:8080/myWebApp/WEB-INF/)
	 */
	public synchronized String getWebInfPath()
	{
		return this.webInfPath;
	}

	/**
	 * Sets the default prcess configuration file
	 * 
	 * @param processConfiguration
	 */
	public void setProcessConfiguration(ConfigProcessHandler processConfiguration)
	{
		this.processConfiguration = processConfiguration;
	}

	/**
	 * Gets the default prcess configuration file that can be used with InterApplicationContext
	 */
	public ConfigProcessHandler getProcessConfiguration()
	{
		return this.processConfiguration;
	}

	/**
	 * Sets the base URL of REF server from the request URL, only if not set yet and ovewrite is true
	 * 
	 * @param requestURL
	 * @param ovewrite
	 */
	public void setBaseServerURL(String requestURL,boolean ovewrite)
	{
		// Only the first call made with ovewrite true takes effect; every later call is ignored.
		if (this.baseServerURL == null && ovewrite)
		{
			// Keeps everything before the last slash, e.g. "a/b/c" gives "a/b". A URL with no
			// slash makes substring throw StringIndexOutOfBoundsException.
			this.baseServerURL = requestURL.substring(0, requestURL.lastIndexOf('/'));

		}
	}

	/**
	 * Returns the base URL of REF server
	 */
	public String getServerBaseURL()
	{
		return this.baseServerURL;
	}
}
