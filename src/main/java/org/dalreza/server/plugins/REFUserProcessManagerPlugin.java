/*
 * Base class for plugins that hook the life cycle of user processes. Subclasses are notified
 * before and after a process is created or closed, before and after an action method runs, when a
 * session is closing, and on idle. The "will" hooks may throw, while the "did" and "has been"
 * hooks cannot. Subclasses also carry a UserProcessAccess and an optional JDBC Connection, which
 * are set from outside.
 */
package org.dalreza.server.plugins;

import java.lang.reflect.Method;
import java.sql.Connection;

import org.dalreza.server.interapplicationenvironment.UserProcessAccess;

public abstract class REFUserProcessManagerPlugin {
    private UserProcessAccess userProcessAccess = null;
    private Connection connection = null;
    
    public abstract void init() throws Throwable;
    
    /**
     * Returns false unless overridden. getConnection stays null until setConnection is called.
     */
    public boolean needDatabseConnection() {
        return false;
    }
    
    public abstract void processWillBeCreated(Class<? extends Object> processClass) throws Throwable;
    public abstract void processDidCreated(Class<? extends Object> processClass);
    public abstract void processWillBeClosed(Class<? extends Object> processClass) throws Throwable;
    public abstract void processDidClosed(Class<? extends Object> processClass);
    public abstract void actionWillBeExecuted(Class<? extends Object> processClass, Method actionMethod) throws Throwable;
    public abstract void actionHasBeenExecuted(Class<? extends Object> processClass, Method actionMethod);
    public abstract void sessionWillBeClosed();
    public abstract void idleEvent();

    public void setUserProcessAccess(UserProcessAccess userProcessAccess) {
        this.userProcessAccess = userProcessAccess;
    }

    public UserProcessAccess getUserProcessAccess() {
        return this.userProcessAccess;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    
}
