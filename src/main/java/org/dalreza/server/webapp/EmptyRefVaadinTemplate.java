/*
 * Provides a bare Vaadin template that fills the available space with one scrollable application
 * view, which is replaced on each update; it has no regions, menu or observation.
 */
package org.dalreza.server.webapp;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Observable;

public class EmptyRefVaadinTemplate extends RefVaadinTemplate {

	private static final long serialVersionUID = -890783309884962830L;

	@Override	
	public void initTemplate() {
			setSizeFull();
            setScrollable(true);
        }

	@Override
	public void updateMainView(String key,
			RefVaadinApplicationController controller,
			Component applicationViewComponent) {
			// The key is ignored; clearing first keeps at most one view, and a null component just
			// empties the template.
			removeAllComponents();
			if (applicationViewComponent != null)
				addComponent (applicationViewComponent);
	}

	@Override
	public void update(Observable source, Object sourceData) {
		// No observation for this VIEW
		
	}


	@Override
	public boolean addMenuItem(AbstractComponent item) {
		// Not implemented
		return false;
	}



	/**
	 * Callers must handle null here rather than an empty list.
	 */
	@Override
	public List<AbstractComponent> getMenuItems() {
		// Not implemented
		return null;
	}



	@Override
	public boolean removeMenuItem(AbstractComponent item) {
		// Not implemented
		return false;
	}



	@Override
	public void removeAllMenuItems() {
		// Not implemented
		
	} 

}
