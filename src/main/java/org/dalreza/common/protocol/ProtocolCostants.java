package org.dalreza.common.protocol;

/**
 * Keys under which the server puts the address of the request into a sandbox's common area.
 */
public interface ProtocolCostants {
	public static final String SERVER_SCHEME = "SERVER_SCHEME";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String SERVER_PORT = "SERVER_PORT";
	public static final String CONTEXT_PATH = "CONTEXT_PATH";
}
