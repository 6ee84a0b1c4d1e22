package org.dalreza.example.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Window;

import java.util.Map;
import java.util.Observable;

import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.server.process.job.RefUserJobManagment;
import org.dalreza.server.webapp.HeaderBodyFooterTemplate;
import org.dalreza.server.webapp.RefVaadinApplication;
import org.dalreza.server.webapp.RefVaadinApplicationController;
import org.dalreza.server.webapp.RefVaadinBasePanel;
import org.dalreza.server.webapp.RefVaadinMenuManager;
import org.dalreza.server.webapp.dialog.RefVaadinErrorDialog;

/**
 * The example's root controller. The URI fragment names a view and where it opens:
 * "schedules" (the table) or "schedule" (one schedule) in the body, with "/footer" in the footer,
 * with "/window" in a window, with "/dialog" in a modal dialog; each fragment is a view of its
 * own. The views read the batch jobs through the process ExampleJobs over HTTP (endpoint alias
 * "example"); the log of a schedule is read through the same process opened in this JVM.
 */
public class ExampleController extends RefVaadinApplicationController {

	/** Alias of the example's mediator in ref.vaadin.application.refprocessendpoint. */
	public static final String ENDPOINT = "example";
	/** Key of the ExampleJobs process shared by the views. */
	public static final String JOBS = "jobs";
	/** To a view just opened; data: the ExampleJobs process. */
	public static final String START = "start";
	/** From the table: a schedule was chosen; to the "schedule" view: show it. Data: the schedule. */
	public static final String SELECTED = "selected";
	/** To the "schedule" view; data: the log of its schedule. */
	public static final String LOG = "log";
	/** From a view: close me. */
	public static final String CLOSE = "close";
	/** From a view, then to every view and the template; data: a status line. */
	public static final String STATUS = "status";

	private RefVaadinMenuManager menuManager = null;
	private RefUserJobManagment localJobs = null;

	@Override
	public void initController() throws Throwable {
		addMenu("Schedules", "schedules");
		addMenu("Schedule", "schedule");
		addMenu("Schedule in the footer", "schedule/footer");
		addMenu("Schedules in a window", "schedules/window");
		addMenu("Schedule in a dialog", "schedule/dialog");
		menuManager.addMenuItem(new Button("Exit", event -> getApplicationMainWindowContainer().exit()));
		initRspm(JOBS, ENDPOINT, "ExampleJobs").open();
	}

	private void addMenu(String caption, String fragment) {
		menuManager.addMenuItem(new Button(caption, event -> getUriFragManager().changeFragment(fragment)));
	}

	@Override
	protected void manageFragmentParameters(String[] fragmentParts) {
		String key = String.join("/", fragmentParts);
		Class<? extends RefVaadinBasePanel> panel = "schedules".equals(fragmentParts[0]) ? SchedulesPanel.class
				: "schedule".equals(fragmentParts[0]) ? SchedulePanel.class : null;
		if (panel == null) {
			return;
		}
		String where = fragmentParts.length > 1 ? fragmentParts[1] : "";
		try {
			if (where.equals("window") || where.equals("dialog")) {
				openViewByKeyAndClass(key, panel, where.equals("window") ? OpenViewIn.WINDOW : OpenViewIn.DIALOG, key, 700, 450);
			} else {
				openViewByKeyAndClass(where.equals("footer") ? HeaderBodyFooterTemplate.FOOTER : HeaderBodyFooterTemplate.CENTER, key, panel);
			}
			// the key goes into the panel's data, for its close event
			this.<RefVaadinBasePanel> getViewByKey(key).setData(key);
			notifyEventoToViewWithData(key, START, this, getRspmByKey(JOBS));
		} catch (Exception e) {
			RefVaadinErrorDialog.showExceptionError(getMainWindow(), "Cannot open " + key, e);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (!(arg instanceof ViewNotifyEvent)) {
			return;
		}
		ViewNotifyEvent event = (ViewNotifyEvent) arg;
		try {
			if (CLOSE.equals(event.getEventKind())) {
				RefVaadinBasePanel view = (RefVaadinBasePanel) event.getEventSource();
				deleteViewByKey((String) view.getData());
				if (view.getParent() instanceof ComponentContainer) {
					((ComponentContainer) view.getParent()).removeComponent(view);
				}
				// the same menu item opens the view again
				getUriFragManager().changeFragment(false, "");
			} else if (STATUS.equals(event.getEventKind())) {
				notifyEventoToViewWithData(STATUS, this, event.getEventData());
			} else if (SELECTED.equals(event.getEventKind())) {
				RefJobScheduleInfo schedule = (RefJobScheduleInfo) event.getEventData();
				getUriFragManager().changeFragment("schedule");
				notifyEventoToViewWithData("schedule", SELECTED, this, schedule);
				if (localJobs == null) {
					localJobs = (RefUserJobManagment) openProcess("ExampleJobs", null);
				}
				notifyEventoToViewWithData("schedule", LOG, this, localJobs.getLogForSchedule(schedule.getUUID(), schedule.getScheduleInstance()));
			}
		} catch (Throwable e) {
			RefVaadinErrorDialog.showExceptionError(getMainWindow(), "Example", e);
		}
	}

	private Window getMainWindow() {
		return ((RefVaadinApplication) getApplicationMainWindowContainer()).getMainWindow();
	}

	@Override
	public void updateMainView(RefVaadinApplicationController caller, Component view) {
	}

	@Override
	public void updateMainView(String key, RefVaadinApplicationController caller, Component view) {
	}

	@Override
	public void setMenuManager(RefVaadinMenuManager menuManager) {
		this.menuManager = menuManager;
	}

	@Override
	public void handleParameters(Map<String, String[]> parameters) {
	}
}
