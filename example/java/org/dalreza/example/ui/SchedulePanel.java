/*
 * A panel for one job schedule, driven by the controller's events. START gives the search field a
 * query driver built on the event's process and the name
 * getJobDescriptionByCreationIdentification. SELECTED replaces the current schedule and fills the
 * fields from it. LOG sets the log text. Apply copies the field values back into the current
 * schedule, and the summary line is redrawn from that object after each change.
 */
package org.dalreza.example.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.util.Observable;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.webapp.RefVaadinBasePanel;
import org.dalreza.server.webapp.dialog.RefVaadinErrorDialog;
import org.dalreza.server.webapp.field.RefVTextSearchField;
import org.dalreza.server.webapp.field.RefVTextSearchQueryDriverForRSPM;

/**
 * One schedule: its job description, which the search field finds by the identification of its
 * creator and Apply writes into the schedule, and the schedule's log.
 */
public class SchedulePanel extends RefVaadinBasePanel {

	private static final long serialVersionUID = 1L;

	/** Bound to RefJobScheduleInfo.jobDescription. */
	private final RefVTextSearchField jobDescription = new RefVTextSearchField();
	private final Label schedule = new Label();
	private final Label log = new Label("", Label.CONTENT_PREFORMATTED);
	/**
	 * Starts as an empty bean so that show in initGui and an early Apply have an object to read
	 * and fill before any SELECTED event arrives.
	 */
	private RefJobScheduleInfo current = new RefJobScheduleInfo();

	@Override
	public void initGui() {
		// The class and field names are what fillGUIFromBusinessObject and fillBusinessObject
		// match against the bean, so they must keep naming RefJobScheduleInfo and its
		// jobDescription field.
		jobDescription.setBusinessClassName("RefJobScheduleInfo");
		jobDescription.setBusinessFieldName("jobDescription");
		jobDescription.getTextField().setWidth("40em");
		addComponent(new Label("Job description (search by the identification of its creator):"));
		addComponent(jobDescription);
		addComponent(new Button("Apply", event -> apply()));
		addComponent(schedule);
		addComponent(log);
		addComponent(new Button("Close", event -> notifyEventoToControllerWithData(ExampleController.CLOSE, this, null)));
		show();
	}

	@Override
	public void update(Observable source, Object arg) {
		if (!(arg instanceof ViewNotifyEvent)) {
			return;
		}
		ViewNotifyEvent event = (ViewNotifyEvent) arg;
		try {
			if (ExampleController.START.equals(event.getEventKind())) {
				jobDescription.setQueryDrive(new RefVTextSearchQueryDriverForRSPM((RefServerProcessManage) event.getEventData(),
						"getJobDescriptionByCreationIdentification", this));
			} else if (ExampleController.SELECTED.equals(event.getEventKind())) {
				// From here Apply writes into the very instance this event carried, because
				// current holds that reference.
				current = (RefJobScheduleInfo) event.getEventData();
				fillGUIFromBusinessObject(current);
				show();
			} else if (ExampleController.LOG.equals(event.getEventKind())) {
				log.setValue("Log: " + event.getEventData());
			}
		} catch (Exception e) {
			RefVaadinErrorDialog.showExceptionError(getWindow(), "Schedule", e);
		}
	}

	private void apply() {
		try {
			// Apply changes only the object held in current; nothing in this panel passes it on
			// afterwards.
			fillBusinessObject(current);
			show();
		} catch (Exception e) {
			RefVaadinErrorDialog.showExceptionError(getWindow(), "Schedule", e);
		}
	}

	private void show() {
		// The "no job" branch keeps a schedule without a description from failing on getLabel.
		schedule.setValue(String.format("Schedule %s of %s runs %s", current.getUUID(), current.getSubmitterIdentification(),
				current.getJobDescription() == null ? "no job" : current.getJobDescription().getLabel()));
	}
}
