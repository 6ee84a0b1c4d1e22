/*
 * Abstract Vaadin window that serves as the application template. Subclasses build it in
 * initTemplate, place views in the main area through updateMainView, and manage menu items through
 * the abstract RefVaadinMenuManager methods. The window carries a UriFragmentUtility created with
 * it. It reports events to its observers as ViewNotifyEvent objects through its own MVCObservable.
 */
package org.dalreza.server.webapp;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.UriFragmentUtility;
import com.vaadin.ui.Window;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.dalreza.common.mvc.MVCObservable;
import org.dalreza.common.mvc.ViewNotifyEvent;

abstract public class RefVaadinTemplate extends Window implements Observer,RefVaadinMenuManager
					{
	/*
	 * Template-model
	 */
	private final MVCObservable observable = new MVCObservable();
	public final UriFragmentUtility urifu = new UriFragmentUtility();
	/*
	 * Main start point for the template
	 */
	abstract public void initTemplate();
	
	/*
	 * Puts the given view into the template's main area
	 */
	abstract public void updateMainView(String viewName,RefVaadinApplicationController controller,Component viewToPut);
	

	
	
	/*
	 * RefObservable interface
	 */
	protected void notifyEventoToApplicationWithData(Object eventKind,Object eventSource,
			Object eventData) {
		// Marks the observable modified first, as the panel base does, then sends the event.
		this.getObservable().setModified();
		this.getObservable().notifyObservers(new ViewNotifyEvent(eventKind,eventSource,eventData));
	}

	public MVCObservable getObservable() {
		return observable;
	}
		
		
		
	abstract public void update(Observable source, Object sourceData);
	/*
	 * RefVaadinMenuManager
	 */

	abstract public boolean addMenuItem(AbstractComponent menuItem);
	abstract public List<AbstractComponent> getMenuItems();
	abstract public boolean removeMenuItem(AbstractComponent menuItem);
	abstract public void removeAllMenuItems();

	}
