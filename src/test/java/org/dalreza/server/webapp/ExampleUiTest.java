/*
 * Starts the example webapp once and fills its job tables with three job descriptions and 45
 * schedules. Before each test it builds a fresh RefVaadinApplication with the example controller
 * and template, and the tests drive it by clicking buttons and setting URI fragments. They check
 * menus and fragment navigation, the paged schedules table with its generated start column, and
 * the search field that picks a schedule's job description.
 */
package org.dalreza.server.webapp;

import static org.dalreza.server.webapp.VaadinApps.browseTo;
import static org.dalreza.server.webapp.VaadinApps.button;
import static org.dalreza.server.webapp.VaadinApps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.sql.Connection;
import java.util.Properties;

import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.helper.DateHelper;
import org.dalreza.common.type.Timestamp;
import org.dalreza.example.ui.ExampleController;
import org.dalreza.example.ui.ExampleTemplate;
import org.dalreza.example.ui.SchedulePanel;
import org.dalreza.example.ui.SchedulesPanel;
import org.dalreza.server.WebappServer;
import org.dalreza.server.data.RefJobProcessDA;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.webapp.field.RefVTextSearchField;
import org.dalreza.server.webapp.field.RefVTextSearchWindow;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's screens, on the application object as the example's web.xml configures it, with
 * its processes on the example webapp's mediator and schedules put in through RefJobProcessDA.
 */
public class ExampleUiTest {

	/**
	 * The schedules created in setup; the table may hold others already in the database, so counts
	 * are checked as at least this number.
	 */
	private static final int SCHEDULES = 45;
	private static String url;

	private RefVaadinApplication app;
	private ExampleTemplate template;

	@BeforeClass
	public static void schedules() throws Throwable {
		url = WebappServer.start(WebappServer.EXAMPLE);
		Connection connection = ConnectionPoolManager.getInstace().getPooledConnection();
		RefJobProcessDA jobs = new RefJobProcessDA();
		jobs.setConnection(connection);
		RefJobDescription[] descriptions = new RefJobDescription[3];
		for (int d = 0; d < descriptions.length; d++) {
			descriptions[d] = new RefJobDescription();
			descriptions[d].setJobsType("REF_BATCH_JOBS");
			descriptions[d].setJobsDescription("ui.test.Job" + d);
			descriptions[d].setLabel("Job " + d);
			// Descriptions 0 and 1 get creator ui-alice and description 2 gets ui-bob, so a search
			// for ui-alice later lists exactly two.
			descriptions[d].setCreatorIdentification(d < 2 ? "ui-alice" : "ui-bob");
			jobs.addJobDescription(descriptions[d]);
		}
		// a day ahead, so that no scheduler runs them
		for (int s = 0; s < SCHEDULES; s++) {
			RefJobScheduleInfo schedule = new RefJobScheduleInfo();
			schedule.setSubmitterIdentification("ui-user" + s);
			// Start times step by one minute from one day ahead: schedule 0 starts at now +
			// 86,400,000 ms and schedule 2 at now + 86,520,000 ms.
			schedule.setStartDate(new Timestamp(System.currentTimeMillis() + 86400000L + s * 60000L));
			// s % 3 spreads the 45 schedules over the three descriptions, 15 each.
			jobs.addNewScheduleForJob(schedule, descriptions[s % 3].getUUID());
		}
		// Committed before any application starts, so the processes reading on other connections
		// see the rows.
		connection.commit();
		connection.close();
	}

	@Before
	public void start() throws Exception {
		Properties init = new Properties();
		init.setProperty("ref.vaadin.application.controller", ExampleController.class.getName());
		init.setProperty("ref.vaadin.application.template", ExampleTemplate.class.getName());
		// Endpoint format is the alias, then "#", then the mediator URL.
		init.setProperty("ref.vaadin.application.refprocessendpoint", "example#" + url + "/REFServletMediator");
		app = VaadinApps.start(new RefVaadinApplication(), url + "/ui/", init);
		// The template property makes the main window an ExampleTemplate.
		template = (ExampleTemplate) app.getMainWindow();
	}

	private void menu(String caption) {
		button(template, caption).click();
	}

	@Test
	public void templateMenusAndViewsByFragment() {
		assertEquals(6, template.getMenuItems().size());
		assertNotNull(find(template.getHeader(), Label.class));
		// a deep link into a dialog, before any main view
		browseTo(template, "schedule/dialog");
		// The fragment alone opens a modal dialog holding a SchedulePanel, with no main view shown
		// before it.
		Window dialog = template.getChildWindows().iterator().next();
		assertTrue(dialog.isModal());
		assertNotNull(find(dialog, SchedulePanel.class));
		button(dialog, "Close").click();
		assertTrue(template.getChildWindows().isEmpty());

		menu("Schedules");
		// Choosing a menu entry sets the URI fragment, which lets browser history return to the
		// view.
		assertEquals("schedules", template.urifu.getFragment());
		SchedulesPanel table = find(template.getBody(), SchedulesPanel.class);
		assertNotNull(table);
		menu("Schedule in the footer");
		assertNotNull(find(template.getFooter(), SchedulePanel.class));
		menu("Schedules in a window");
		assertFalse(template.getChildWindows().iterator().next().isModal());
		menu("Schedule");
		assertNull(find(template.getBody(), SchedulesPanel.class));
		// the back button
		browseTo(template, "schedules");
		// Navigating back to the fragment brings back the same panel instance, not a new one.
		assertSame(table, find(template.getBody(), SchedulesPanel.class));

		// deleted, then shown again in the same slot
		button(table, "Close").click();
		assertNull(find(template.getBody(), SchedulesPanel.class));
		menu("Schedules");
		SchedulesPanel again = find(template.getBody(), SchedulesPanel.class);
		assertNotNull(again);
		// After Close removed the panel, the menu builds a fresh instance in the same slot.
		assertNotSame(table, again);
	}

	@Test
	public void pagedTableOfTheSchedules() {
		menu("Schedules");
		Table table = find(template.getBody(), Table.class);
		assertTrue(table.size() >= SCHEDULES);
		// The header label states the row count, for example "45 job schedules" when only the
		// setup rows exist.
		assertEquals(table.size() + " job schedules", find(template.getHeader(), Label.class).getValue());
		// a row of the last page, fetched when asked for; its start through RefVaadinColumnGenerator
		int last = table.size() - 1;
		// Asking for the last index makes the paged table fetch the final page on demand.
		RefJobScheduleInfo schedule = (RefJobScheduleInfo) ((BeanItem<?>) table.getItem(last)).getBean();
		// The generated start cell must match DateHelper's formatting of the same bean's start
		// date.
		Label start = (Label) table.getColumnGenerator("startDate.date").generateCell(table, last, "startDate.date");
		assertEquals(DateHelper.getInstance().getString(schedule.getStartDate().getDate()), start.getValue());
	}

	@Test
	public void searchFieldChoosesTheJobOfASchedule() throws Exception {
		menu("Schedules");
		Table table = find(template.getBody(), Table.class);
		int row = 0;
		// Skips rows until one created in setup, whose submitter starts with "ui-user"; the loop
		// has no bound, so such a row must be present.
		while (!((RefJobScheduleInfo) ((BeanItem<?>) table.getItem(row)).getBean()).getSubmitterIdentification().startsWith("ui-user")) {
			row++;
		}
		RefJobScheduleInfo schedule = (RefJobScheduleInfo) ((BeanItem<?>) table.getItem(row)).getBean();
		// the table tells the controller, which opens the schedule and sends it and its log there
		table.setValue(row);
		SchedulePanel panel = find(template.getBody(), SchedulePanel.class);
		RefVTextSearchField field = find(panel, RefVTextSearchField.class);
		assertEquals(schedule.getJobDescription().toString(), field.getTextField().getValue());
		// Component 4 of the panel's layout is the log label, holding only its prefix because
		// these schedules start a day ahead and have not run.
		assertEquals("Log: ", ((Label) ((VerticalLayout) panel.getContent()).getComponent(4)).getValue());

		field.getSearchButton().click();
		RefVTextSearchWindow search = (RefVTextSearchWindow) template.getChildWindows().iterator().next();
		search(search, "ui-alice");
		ListSelect list = find(search, ListSelect.class);
		// Two results: the descriptions created with d = 0 and d = 1.
		assertEquals(2, list.size());
		Object chosen = list.getItemIds().iterator().next();
		list.setValue(chosen);
		// a new search drops the choice
		search(search, "nobody");
		assertFalse(button(search, "OK").isEnabled());
		search(search, "ui-alice");
		chosen = list.getItemIds().iterator().next();
		list.setValue(chosen);
		button(search, "OK").click();
		assertTrue(template.getChildWindows().isEmpty());
		// OK closes the window and hands the chosen object itself to the field.
		assertSame(chosen, field.getSelectedObject());
		button(panel, "Apply").click();
		// Apply writes the field's object into the schedule bean shown in the table.
		assertSame(chosen, schedule.getJobDescription());
	}

	private void search(RefVTextSearchWindow search, String text) {
		find(search, TextField.class).setValue(text);
		button(search, "Cerca").click();
	}
}
