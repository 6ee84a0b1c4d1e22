/*
 * Plain holder pairing a script with its integer identifier.
 */
package org.dalreza.server.process.job;

public class ScriptIdentifier {
	public Integer scriptIdentifier = null;
	public String script = null;
}
