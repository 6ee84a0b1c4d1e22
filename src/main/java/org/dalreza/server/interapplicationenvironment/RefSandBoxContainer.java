package org.dalreza.server.interapplicationenvironment;

/**
 *  The implementor of this interface is delegated to receive the notification from a Sandbox that is being halted
 * 
 *
 */
public interface RefSandBoxContainer {

	/*
	 * called to notify that the sandbox has been halted
	 */
	public void sandboxHasHalted();
	
}
