package org.dalreza.server.hook;

import java.sql.Connection;

/**
 * Hook classes are created by name through a no-argument constructor and run once per launch.
 */
public interface HookAction {
	/**
	 * Execute a specific hook 
	 * @param conn Connection to be used for database access transactions  
	 */
	public void executeHook(Connection conn);
}
