/*
 * Contract for adding, listing, removing and clearing menu item components.
 */
package org.dalreza.server.webapp;

import com.vaadin.ui.AbstractComponent;

import java.util.List;

public interface RefVaadinMenuManager {
	boolean addMenuItem(AbstractComponent menuItem);
	List<AbstractComponent> getMenuItems();
	boolean removeMenuItem(AbstractComponent menuItem);	
	void removeAllMenuItems();	
}
