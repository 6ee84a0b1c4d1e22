/*
 * Jersey application configuration that registers only the REFWSBusinessSerialization resource.
 */
package org.dalreza.server.wscallinterface.rest;

import org.glassfish.jersey.server.ResourceConfig;

public class RefResourceConfig extends ResourceConfig {

	public RefResourceConfig() {
		super(REFWSBusinessSerialization.class);
	}

}
