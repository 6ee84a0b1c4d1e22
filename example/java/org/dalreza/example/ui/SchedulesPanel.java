/*
 * A table of job schedules, built on the first START event. That event's process backs a bean
 * container whose row fetcher reads pages from it. Each START, the first and any later one, runs a
 * new search of the JOB_SCHEDULE_SEARCH type with PAGE rows a page. It then reports the
 * container's size to the controller as a status line. Selecting a row sends that row's bean as
 * SELECTED, and Close asks the controller to remove the view.
 */
package org.dalreza.example.ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;

import java.util.Observable;

import org.dalreza.common.business.PagedSearchFilter;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.server.data.SearchJobScheduleDA;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.webapp.RefVaadinBasePanel;
import org.dalreza.server.webapp.container.RefVaadinBeanContainer;
import org.dalreza.server.webapp.container.RefVaadinColumnGenerator;
import org.dalreza.server.webapp.container.RefVaadinPageRowFetchDelegator;
import org.dalreza.server.webapp.dialog.RefVaadinErrorDialog;

/**
 * The job schedules in a table that fetches its rows page by page from the process ExampleJobs
 * (the paged search of SearchJobScheduleDA); choosing a row tells the controller.
 */
public class SchedulesPanel extends RefVaadinBasePanel {

	private static final long serialVersionUID = 1L;

	/** Rows fetched at a time. */
	public static final int PAGE = 20;
	/** A schedule's start is a common Timestamp; the column shows its java.util.Date. */
	private static final String START_DATE = "startDate.date";

	private final Table table = new Table();
	private RefVaadinBeanContainer<RefJobScheduleInfo> container = null;

	@Override
	public void initGui() {
		table.setWidth("100%");
		table.setSelectable(true);
		table.setImmediate(true);
		// The listener also fires when the selection is cleared, and the null check keeps that
		// from sending an event. Because the table is immediate, a new selection reaches the
		// server as soon as it is made.
		table.addListener((Property.ValueChangeListener) event -> {
			if (table.getValue() != null) {
				notifyEventoToControllerWithData(ExampleController.SELECTED, this, container.getItem(table.getValue()).getBean());
			}
		});
		addComponent(table);
		addComponent(new Button("Close", event -> notifyEventoToControllerWithData(ExampleController.CLOSE, this, null)));
	}

	/**
	 * On START builds the table on the process of the event the first time, then searches.
	 */
	@SuppressWarnings("serial")
	@Override
	public void update(Observable source, Object arg) {
		if (!(arg instanceof ViewNotifyEvent) || !ExampleController.START.equals(((ViewNotifyEvent) arg).getEventKind())) {
			return;
		}
		try {
			// The container is built once, on the process of the first START; later START events
			// reuse it and only run the search again.
			if (container == null) {
				RefServerProcessManage jobs = (RefServerProcessManage) ((ViewNotifyEvent) arg).getEventData();
				container = new RefVaadinBeanContainer<RefJobScheduleInfo>(RefJobScheduleInfo.class,
						new RefVaadinPageRowFetchDelegator<RefJobScheduleInfo>(jobs, table), table) {
					@Override
					public BeanItem<RefJobScheduleInfo> getItem(Object itemId) {
						// A null id yields a null item, which is returned as is. Otherwise the
						// nested property that reads startDate.date is added to every item this
						// method returns.
						BeanItem<RefJobScheduleInfo> item = super.getItem(itemId);
						if (item != null) {
							item.addItemProperty(START_DATE, new NestedMethodProperty(item.getBean(), START_DATE));
						}
						return item;
					}
				};
				// Registering the nested property on the container is what lets setVisibleColumns
				// and the generated column refer to START_DATE.
				container.addNestedContainerProperty(START_DATE);
				table.setContainerDataSource(container);
				table.addGeneratedColumn(START_DATE, new RefVaadinColumnGenerator());
				// Position by position, the two arrays pair each column with its header, so a
				// change to one needs the same change to the other.
				table.setVisibleColumns(new Object[] { START_DATE, "state", "submitterIdentification", "UUID" });
				table.setColumnHeaders(new String[] { "Start", "State", "Submitter", "Schedule" });
			}
			PagedSearchFilter filter = new PagedSearchFilter();
			filter.setType(SearchJobScheduleDA.JOB_SCHEDULE_SEARCH);
			filter.setPageDimension(PAGE);
			container.updateSearch(filter);
			// The size is read after updateSearch, so the status line shows the result of the new
			// filter.
			notifyEventoToControllerWithData(ExampleController.STATUS, this, container.size() + " job schedules");
		} catch (Throwable e) {
			RefVaadinErrorDialog.showExceptionError(getWindow(), "Job schedules", e);
		}
	}
}
