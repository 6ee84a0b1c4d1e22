package org.dalreza.example.ui;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;

import java.util.Observable;

import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.server.webapp.HeaderBodyFooterTemplate;

/**
 * The example's page: logo and title in the header, the menu on the left of the body, a link in
 * the footer. The title shows the status lines the controller sends to all its views.
 */
public class ExampleTemplate extends HeaderBodyFooterTemplate {

	private static final long serialVersionUID = 1L;

	private final Label title = new Label("dalreza example: batch jobs");

	@Override
	protected Link getDeveloperLink() {
		return new Link("the dalreza example", new ExternalResource("#schedules"));
	}

	@Override
	protected Label getHeaderTitle() {
		return title;
	}

	/**
	 * An icon of the Runo theme that the Vaadin jar serves at /VAADIN/, relative to the page at /ui/.
	 */
	@Override
	protected String getLogoUri() {
		return "../VAADIN/themes/runo/icons/32/calendar.png";
	}

	@Override
	public void update(Observable source, Object sourceData) {
		if (sourceData instanceof ViewNotifyEvent && ExampleController.STATUS.equals(((ViewNotifyEvent) sourceData).getEventKind())) {
			title.setValue(((ViewNotifyEvent) sourceData).getEventData());
		}
	}
}
