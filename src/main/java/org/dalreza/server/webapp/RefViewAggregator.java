/*
 * Contract for placing a view component in the main area for a controller, either with a view name
 * or without one.
 */
package org.dalreza.server.webapp;

import com.vaadin.ui.Component;

public interface RefViewAggregator {
	public void updateMainView(RefVaadinApplicationController controller,Component viewToPut);
	public void updateMainView(String viewName, RefVaadinApplicationController controller,Component viewToPut);

}
