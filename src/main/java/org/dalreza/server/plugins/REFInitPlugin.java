/*
 * Contract for a plugin that runs its own startup work through customInit.
 */
package org.dalreza.server.plugins;

public interface REFInitPlugin {
    public abstract void customInit();
}
