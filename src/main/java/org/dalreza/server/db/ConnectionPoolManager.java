/*
 * Lazily created single instance that hands out JDBC connections, either from an
 * application-server DataSource found through JNDI or from DriverManager using driver, URL, user
 * and password settings. setAppServerDS switches data-source mode on whenever a non-empty name is
 * given, so the settings must be made before the first connection is requested. The DataSource is
 * looked up once and then cached, while driver connections are opened anew on each call.
 */
package org.dalreza.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Singleton che fornisce connessioni JDBC mente a pulling di connessioni<br>
 * Da ridefinire in presenza di data source definiti a livello applicativo
 * 
 */
public class ConnectionPoolManager extends Thread {
	
	/**
	 * Created on the first getInstace call and shared afterwards.
	 */
	private static ConnectionPoolManager instance = null;
	
	
	private String driver = null;
	private String url = null;
	private String username = null;
	private String password = null;
	/**
	 * dataSourceName and proxyUsername are only stored and returned in this class; the JNDI lookup
	 * uses appServerDS instead.
	 */
	private String dataSourceName = null;
	private String appServerDS = null;
	private String proxyUsername = null;
	
	private DataSource definedDataSource = null;
	/**
	 * Chooses the connection source in both connection getters; it is set by setAppServerDS or
	 * directly.
	 */
	private boolean useDataSource = false;
	
	public static ConnectionPoolManager getInstace(){
		if(instance==null)
			instance = new ConnectionPoolManager();
		return instance;
	}
	
	/**
	 *  E' configurato ?
	 *  
	 * @return
	 */
	public boolean isConfigured(){
		// True when all four driver settings are present, or when any non-null app-server name is
		// set, even if data-source mode is off.
		if((driver != null && url != null && username != null && password != null) || appServerDS != null)
			return true;
		return false;
	}
	
	/**
	 * Restituiosce una connessione JDBC configurata
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Connection getPooledConnection() throws SQLException{
		Connection conn = null;
		
		if(isUseDataSource()){
			conn = getDefinedDataSource().getConnection();
		}else{
			conn = getDriverConnection();
		}
		
		// A null connection, which comes from missing driver settings, is returned as is. Any
		// other connection gets auto-commit turned off, so callers must commit or roll back
		// themselves.
		if(conn != null)
			conn.setAutoCommit(false);
		
		return conn;
	}
	
	/**
	 * Uses the same source choice as getPooledConnection but leaves the connection's auto-commit
	 * setting as the source gave it.
	 */
	public Connection getNoProxiePooledConnection() throws SQLException{
		Connection conn = null;
		
		if(isUseDataSource()){
			conn = getDefinedDataSource().getConnection();
		}else{
			conn = getDriverConnection();
		}
		
		return conn;
	}
	
	/**
	 * Opens a connection from the JDBC driver settings; null when they are not all set
	 * 
	 * @return
	 * @throws SQLException
	 */
	private Connection getDriverConnection() throws SQLException{
		if(driver == null || url == null || username == null || password == null)
			return null;
		try {
			// Loads the driver class so that it can register with DriverManager; a missing class
			// becomes an SQLException with the cause attached.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + driver, e);
		}
		return DriverManager.getConnection(url, username, password);
	}
	
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Recupera via JNDI il data source dell'application server
	 * 
	 * @return
	 */
	private DataSource getDefinedDataSource() {
		// The lookup under java:comp/env/ plus appServerDS runs only while nothing is cached. If
		// it fails, the error is printed, null is returned and the next call tries again. The
		// context is closed in every case.
		if(definedDataSource == null){
			Context init = null;
			try {
				init = new InitialContext();
				definedDataSource = (DataSource) init.lookup("java:comp/env/"+getAppServerDS());
			} catch (NamingException e) {
			    e.printStackTrace();
			}finally{
			    try{
			    	if(init != null)
			        init.close();
			    }catch (NamingException e) {
			    	e.printStackTrace();
			    }
			}
		}
		return definedDataSource;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public boolean isUseDataSource() {
		return useDataSource;
	}

	public void setUseDataSource(boolean useDataSource) {
		this.useDataSource = useDataSource;
	}

	public void setAppServerDS(String appServerDS) {
		this.appServerDS = appServerDS;
		// A null or empty name turns data-source mode off, so the driver settings are used.
		setUseDataSource(appServerDS!=null && !appServerDS.equals(""));
	}

	public String getAppServerDS() {
		return appServerDS;
	}

	public void reinit() {
		
	}

	public String getProxyUsername() {
		return this.proxyUsername;
	}

	public void setProxyUsername(String globalsProxyUser) {
		this.proxyUsername = globalsProxyUser;
	}

}
