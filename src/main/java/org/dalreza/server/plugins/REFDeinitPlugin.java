/*
 * Contract for a plugin that runs its own teardown work through customDeinit.
 */
package org.dalreza.server.plugins;

public interface REFDeinitPlugin {
    public abstract void customDeinit();
}
