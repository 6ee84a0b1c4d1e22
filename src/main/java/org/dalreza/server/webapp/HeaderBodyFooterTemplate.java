/*
 * Lays out a page as header, rule, body, rule and footer in a vertical layout, where the body is a
 * menu column beside a scrollable panel. Subclasses supply the title label, the logo URI and the
 * developer link. Each region is built lazily by its getter and cached, so initTemplate and later
 * updateMainView calls work on the same instances. updateMainView replaces the contents of one
 * region chosen by key, and the menu item list mirrors the components placed in the menu column.
 */
package org.dalreza.server.webapp;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public abstract class HeaderBodyFooterTemplate extends RefVaadinTemplate {
	
	
	/**
	 * Keys for updateMainView; a null key is treated like CENTER.
	 */
	public final static String CENTER = "HeaderBodyFooterTemplate.center";
	public final static String FOOTER = "HeaderBodyFooterTemplate.footer";
	public final static String HEADER = "HeaderBodyFooterTemplate.header";
	
	
	private Panel body = null;
	private VerticalLayout menu = null;
	/**
	 * Kept alongside the menu layout so that duplicate and absent items can be detected.
	 */
	private ArrayList<AbstractComponent> menuitems = null;
	private HorizontalLayout header = null;
	private HorizontalLayout footer = null;
	private HorizontalLayout bodyL = null;
	
	@Override
	public void initTemplate() {
		
		VerticalLayout vl = new VerticalLayout();
		
		setContent(vl);
		getContent().setSizeFull();
		
		

		addComponent(urifu);
		
		addComponent(getHeader());
		addComponent(new Label("<hr/>",Label.CONTENT_XHTML ));
		addComponent(getBodyLayout());
		addComponent(new Label("<hr/>",Label.CONTENT_XHTML ));
		addComponent(getFooter());
		
		
		// Gives all spare height to the body, while header and footer keep their natural height;
		// this relies on getBodyLayout returning the cached instance already added.
		vl.setExpandRatio(getBodyLayout(), (float)1.0);
		
		
		requestRepaint();
	}
	
	/**
	 * The label and link sit in an undefined-size inner layout centered inside a full-width one,
	 * so they stay together in the middle.
	 */
	protected HorizontalLayout getFooter() {
		
		if (footer == null)
		{
		
			Label s = new Label("Sviluppato da ", Label.CONTENT_XHTML );
			Link l = getDeveloperLink();
			HorizontalLayout hl = new HorizontalLayout();
			
			
			hl.setSizeUndefined();
			hl.addComponent(s);
			hl.addComponent(l);
			hl.setComponentAlignment(s, Alignment.MIDDLE_CENTER);
			hl.setComponentAlignment(l, Alignment.MIDDLE_CENTER);
			hl.setSpacing(true);
			
			footer = new HorizontalLayout();
			
			footer.setWidth(100, UNITS_PERCENTAGE);
			footer.addComponent(hl);
			footer.setComponentAlignment(hl, Alignment.MIDDLE_CENTER);
		}
		
		return footer;
	}
	
	
	protected abstract Link getDeveloperLink() ;

	protected AbstractLayout getBodyLayout() {
		if (bodyL == null)
		{
			bodyL = new HorizontalLayout();
			bodyL.setSizeFull();
			bodyL.addComponent(getMenu());
			bodyL.addComponent(getBody());
			// The panel takes all spare width and the menu column keeps its natural width.
			bodyL.setExpandRatio(getBody(), (float)1.0);
		}
		return bodyL;
	}
	
	protected Panel getBody() {
		
		if (body==null)
		{
			body = new Panel();
			body.setStyleName("light");
			body.setSizeFull();
			body.getContent().setSizeFull();
			body.setScrollable(true);
		}
		
		return body;
	}
	
	protected AbstractLayout getMenu(){
		if (menu==null)
		{
			menu = new VerticalLayout();
			// Starts without margin while empty; addMenuItem turns the margin on with the first
			// item.
			menu.setSizeUndefined();
			menu.setSpacing(false);
			menu.setMargin(false);
		}
		return menu;
	}
	
	protected AbstractLayout getHeader() {
		
		
		
		if (header == null)
		{
			header = new HorizontalLayout();
			header.setWidth(100, UNITS_PERCENTAGE);
			Label intestazione = getHeaderTitle();
			
			intestazione.setSizeUndefined();
	
			// The logo is aligned left and the title takes the remaining width, centered.
			Embedded logo = new Embedded(null, new ExternalResource(getLogoUri()));
			
			header.setSpacing(true);
			header.addComponent(logo);
			header.addComponent(intestazione);
			header.setComponentAlignment(logo, Alignment.MIDDLE_LEFT);
			header.setComponentAlignment(intestazione, Alignment.MIDDLE_CENTER);
			header.setExpandRatio(intestazione, (float)1.0);
		}
		
		return header;
	}
	
	protected abstract Label getHeaderTitle();
	protected abstract String getLogoUri() ;
	@Override
	public void updateMainView(String key,
			RefVaadinApplicationController controller,
			Component applicationViewComponent) {
		// Replacing the header or footer discards the default logo, title or developer link; an
		// unrecognized key changes nothing.
		if (key == null)
		{
			getBody().removeAllComponents();
			if (applicationViewComponent != null)
				getBody().addComponent (applicationViewComponent);
		}
		else if (key.equals(CENTER ))
		{
			getBody().removeAllComponents();
			if (applicationViewComponent != null)
				getBody().addComponent (applicationViewComponent);
		}
		else if (key.equals(FOOTER))
		{
			getFooter().removeAllComponents();
			if (applicationViewComponent != null)
				getFooter().addComponent (applicationViewComponent);
		}
		else if (key.equals(HEADER))
		{
			getHeader().removeAllComponents();
			if (applicationViewComponent != null)
				getHeader().addComponent (applicationViewComponent);
		}
		
		
	}


	@Override
	public void update(Observable source, Object sourceData) {
		
		
		
	}


	@Override
	public boolean addMenuItem(AbstractComponent item) {

		// Returns false for an item already present, judged by equals, leaving the menu unchanged.
		if (getMenuItems().contains(item))
			return false;
		getMenu().setMargin(true);
		getMenu().addComponent(item);		
		getMenuItems().add(item);
		
		return true;
		
	}


	@Override
	public List<AbstractComponent> getMenuItems() {
		
		if (menuitems == null)
			menuitems = new ArrayList<AbstractComponent>();
		
		return menuitems;
	} 


	@Override
	public boolean removeMenuItem(AbstractComponent item) {
		
		// Returns false when the item was never added through addMenuItem.
		if (!getMenuItems().contains(item))
			return false;
		getMenu().removeComponent(item);
		getMenuItems().remove(item);
		
		return true;
		
	}


	@Override
	public void removeAllMenuItems() {
		
		// Removes only the components recorded in the list, then clears the list so it matches the
		// emptied menu.
		for (AbstractComponent item : getMenuItems())
			getMenu().removeComponent(item);
		
		getMenuItems().clear();
		
	}
}
