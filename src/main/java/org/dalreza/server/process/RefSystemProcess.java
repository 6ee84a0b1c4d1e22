/*
 * Concrete RefProcess that adds nothing to the base behaviour.
 */
package org.dalreza.server.process;

public class RefSystemProcess extends RefProcess {

}
