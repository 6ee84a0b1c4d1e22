package org.dalreza.server.hook;

import java.sql.Connection;
import java.sql.SQLException;

import org.dalreza.server.db.ConnectionPoolManager;

/**
 * Hooking system
 *
 */
public class HookManager {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static HookManager instance=null;
	
	/**
	 * Start action name
	 */
	private String startActionName=null;
	/**
	 * Stop action name
	 */
	private String stopActionName=null;
	
	/**
	 * HookManager contructor
	 */
	private HookManager(){
		
	}
	
	public static HookManager getInstance(){
		if(instance==null){
			instance=new HookManager();
		}
		
		return instance;
	}
	
	/**
	 * Launch the hook class specified in the startActionName 
	 */
	public void launchStartHook(){
		Connection conn=null;
		try {
			// With no class name set, the hook is skipped and no pooled connection is taken.
			if(startActionName!=null){
				conn=ConnectionPoolManager.getInstace().getPooledConnection();
				
				// The named class must implement HookAction and have an accessible no-argument
				// constructor; a class of another type throws ClassCastException out of this
				// method.
				HookAction startHook=(HookAction)Class.forName(startActionName).newInstance();
				// The hook gets the connection for this call only; finally closes it once
				// executeHook returns or fails.
				startHook.executeHook(conn);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				// conn is still null when no hook was set or the pool call failed.
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Launch the hook class specified in the stopActionName 
	 */
	public void launchStopHook(){
		Connection conn=null;
		try {
			// Same steps as launchStartHook, driven by stopActionName.
			if(stopActionName!=null){
				conn=ConnectionPoolManager.getInstace().getPooledConnection();
				
				HookAction stopHook=(HookAction)Class.forName(stopActionName).newInstance();
				stopHook.executeHook(conn);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @return the hook class name used to start the application
	 */
	public String getStartActionName() {
		return startActionName;
	}
	/**
	 * Set an hook class name to be used for app startup
	 * @param startActionName hook class name to be used for app startup
	 */
	public void setStartActionName(String startActionName) {
		this.startActionName = startActionName;
	}
	
	/**
	 * 
	 * @return the hook class name used to stop the application
	 */
	public String getStopActionName() {
		return stopActionName;
	}
	
	/**
	 * Set an hook class name to be used for app stop 
	 * @param stopActionName hook class name to be used for app stop
	 */
	public void setStopActionName(String stopActionName) {
		this.stopActionName = stopActionName;
	}
}
