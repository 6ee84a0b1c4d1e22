package org.dalreza.server.testapp;

import org.dalreza.server.process.RefProcess;

/**
 * A test process without annotations, named in the process XML with its actions.
 */
public class NamedProcess extends RefProcess {

	private static final long serialVersionUID = 1L;

	public String pong() {
		return "pong";
	}
}
