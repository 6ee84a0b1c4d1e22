/*
 * Sets up and tears down server-wide state with the web application's lifecycle. On startup it
 * copies every servlet context init parameter into REFServerConfiguration, records the
 * application's real base and WEB-INF paths, and calls RefGlobalInitializationManager.init. On
 * shutdown it logs and calls deinit.
 */
package org.dalreza.server.slfservletadaptor;

import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.RefGlobalInitializationManager;


public class RefContextListener implements ServletContextListener
{

    public void contextDestroyed(ServletContextEvent event)
    {
        Logger logger = RTTFLogManager.getLogInstance(this.getClass().getName());
        if(logger!=null) logger.info("Ref Context is stopped");  
        // deinit runs whether or not a logger was obtained.
        RefGlobalInitializationManager.getInstance().deinit();
    }

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        Logger logger = RTTFLogManager.getLogInstance(this.getClass().getName());
        if(logger!=null) logger.info("Ref Context is starting");
        Enumeration<String> initParamKey = event.getServletContext().getInitParameterNames();
        while(initParamKey.hasMoreElements())
        {
            String key = initParamKey.nextElement();
            REFServerConfiguration.getInstance().addParamKeyVaule(key, event.getServletContext().getInitParameter(key));
        }
            
        // getRealPath returns null when the container does not serve the application from an
        // expanded directory, so both paths can be null.
        REFServerConfiguration.getInstance().setBasePath(event.getServletContext().getRealPath("/"));
        REFServerConfiguration.getInstance().setWebInfPath(event.getServletContext().getRealPath("/WEB-INF/"));
        // Global initialization runs last, after every parameter and both paths have been stored.
        RefGlobalInitializationManager.getInstance().init();
    }

}
