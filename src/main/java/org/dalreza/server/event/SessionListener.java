/*
 * Implements HttpSessionListener with empty callbacks, so session creation and destruction are
 * observed but trigger no action.
 */
package org.dalreza.server.event;

import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener
{
  Logger logger;
  public void sessionCreated(HttpSessionEvent se)
  {
  }
  public void sessionDestroyed(HttpSessionEvent se)
  {
  }
}
