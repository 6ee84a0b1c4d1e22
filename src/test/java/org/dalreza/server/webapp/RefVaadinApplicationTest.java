/*
 * Starts the tests' webapp once; each test starts one or more RefVaadinApplication instances on
 * LoginController, all closed in @After. Page loads are simulated by handleParameters with maps
 * built by page. RecordingPlugin.EVENTS, filled by the process-manager plugin, shows which
 * processes close and whether idle events continue. The last test drives RttfITMillApplication
 * with a view class and with a class that is no view.
 */
package org.dalreza.server.webapp;

import static org.dalreza.server.webapp.VaadinApps.button;
import static org.dalreza.server.webapp.VaadinApps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UriFragmentUtility.FragmentChangedEvent;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dalreza.server.WebappServer;
import org.dalreza.server.testapp.LoginController;
import org.dalreza.server.testapp.RecordingPlugin;
import org.dalreza.server.testapp.TestRttfView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's login, close and error paths with the tests' LoginController, and the older
 * entry RttfITMillApplication, on the tests' webapp (its mediator runs Echo and TestAuthPlugin).
 */
public class RefVaadinApplicationTest {

	private static String url;
	/**
	 * Every application started through start, closed after each test, including one a test has
	 * already closed.
	 */
	private final List<RefVaadinApplication> apps = new ArrayList<RefVaadinApplication>();

	@BeforeClass
	public static void webapp() throws Exception {
		url = WebappServer.start(WebappServer.TEST);
	}

	@After
	public void close() {
		for (RefVaadinApplication app : apps) {
			app.close();
		}
	}

	private RefVaadinApplication start(String controller) throws Exception {
		Properties init = new Properties();
		init.setProperty("ref.vaadin.application.controller", controller);
		init.setProperty("ref.vaadin.application.refprocessendpoint", "test#" + url + "/REFServletMediator");
		init.setProperty("ref.vaadin.application.hbtimeout", "100");
		apps.add(VaadinApps.start(new RefVaadinApplication(), url + "/", init));
		// Returns the instance just added.
		return apps.get(apps.size() - 1);
	}

	private static LoginController controller(RefVaadinApplication app) {
		// The root controller is taken as the first fragment-changed listener of the template's
		// URI fragment utility, so it must be the first one registered.
		return (LoginController) ((RefVaadinTemplate) app.getMainWindow()).urifu.getListeners(FragmentChangedEvent.class).iterator().next();
	}

	private static Map<String, String[]> page(String... parameters) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		// Arguments come as name, value pairs: page("user", "ann") gives {user=[ann]}; an odd
		// count throws at parameters[p + 1].
		for (int p = 0; p < parameters.length; p += 2) {
			map.put(parameters[p], new String[] { parameters[p + 1] });
		}
		return map;
	}

	@Test
	public void loginInTwoPagesAndAuthorizationFromTheServer() throws Exception {
		RefVaadinApplication app = start(LoginController.class.getName());
		LoginController login = controller(app);
		// A first load without parameters only starts the login: started becomes 1 and the
		// listener hears nothing.
		app.handleParameters(page());
		assertEquals(1, login.authenticator.started);
		assertTrue(login.events.isEmpty());
		app.handleParameters(page("user", "ann", "password", "secret"));
		assertEquals("ann", login.authenticator.user);
		assertEquals(Collections.singletonList("loggedIn"), login.events);
		assertEquals("logged in as ann", login.state.getValue());

		// the server's authorization change reaches the root controller and its child
		button(app.getMainWindow(), "Server login").click();
		// The button sends "secret" to the mediator, whose plugin sets "role:user"; that change
		// reaches both the root controller and its child.
		assertEquals("role:user", login.authorization);
		assertEquals("role:user", login.child.authorization);

		// logging out starts over: the next page loads start a new login
		button(app.getMainWindow(), "Logout").click();
		// Logout sets need-login again, so the next loads run a new two-page login and started
		// reaches 2.
		assertTrue(app.isNeedLogin());
		app.handleParameters(page());
		assertEquals(2, login.authenticator.started);
		app.handleParameters(page("user", "bob", "password", "secret"));
		assertEquals("bob", login.authenticator.user);
		// without the need of a login an authenticated session is logged out
		app.setNeedLogin(false);
		app.handleParameters(page());
		assertEquals("loggedOut", login.events.get(login.events.size() - 1));
	}

	@Test
	public void loginErrorsShowTheTitledErrorDialog() throws Exception {
		RefVaadinApplication app = start(LoginController.class.getName());
		app.handleParameters(page());
		app.handleParameters(page("user", "ann", "password", "guess"));
		Window dialog = app.getMainWindow().getChildWindows().iterator().next();
		// The expected caption has two spaces between "Authentication" and "Error".
		assertEquals("RefVaadinApplication Authentication  Error", dialog.getCaption());
		assertTrue(find(dialog, TextArea.class).getValue().toString().contains("wrong password"));

		// a listener without an authenticator: page loads go on without errors
		app = start(LoginController.class.getName());
		// With the authenticator removed but the listener kept, page loads open no error window.
		app.setAuthenticator(null);
		app.handleParameters(page());
		assertTrue(app.getMainWindow().getChildWindows().isEmpty());
	}

	@Test
	public void closingEndsTheProcessesAndTheHeartBeats() throws Exception {
		RefVaadinApplication app = start(LoginController.class.getName());
		// Waits until an idle event has appeared, so the later check shows such events stopped
		// after the close.
		waitFor("idle");
		List<String> before = new ArrayList<String>(RecordingPlugin.EVENTS);
		app.close();
		// Keeps only the events produced by the close itself, starting at the size taken just
		// before it.
		List<String> closed = new ArrayList<String>(RecordingPlugin.EVENTS.subList(before.size(), RecordingPlugin.EVENTS.size()));
		// the process on the mediator and the one in this JVM
		assertEquals(2, Collections.frequency(closed, "willBeClosed EchoProcess"));
		assertTrue(controller(app).getContollerProcess().isEmpty());
		// The first sleep lets events already on their way arrive; then a mark is taken and no
		// idle event may follow within the next half second.
		Thread.sleep(500);
		int events = RecordingPlugin.EVENTS.size();
		Thread.sleep(500);
		assertFalse(RecordingPlugin.EVENTS.subList(events, RecordingPlugin.EVENTS.size()).contains("idle"));
	}

	private static void waitFor(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 s; the assert after the loop fails the test if the event
		// never came.
		while (!RecordingPlugin.EVENTS.contains(event) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(RecordingPlugin.EVENTS.contains(event));
	}

	@Test
	public void olderEntryOpensItsView() throws Exception {
		Properties init = new Properties();
		init.setProperty("app_class_name", TestRttfView.class.getName());
		RttfITMillApplication app = VaadinApps.start(new RttfITMillApplication(), url + "/legacy/", init);
		assertTrue(app.getMainWindow() instanceof TestRttfView);
		assertEquals("Legacy view", app.getMainWindow().getCaption());
		assertEquals("echo:legacy", find(app.getMainWindow(), Label.class).getValue());

		// at the server's root, with a class that is no view: an error window
		init.setProperty("app_class_name", Label.class.getName());
		// Replacing "/app" with "/" moves to the server root; Label is no view, so the main window
		// is a plain Window.
		app = VaadinApps.start(new RttfITMillApplication(), url.replace("/app", "/"), init);
		assertEquals(Window.class, app.getMainWindow().getClass());
		// Web-content resources resolve against the application's URL, here the server root, so
		// "img/a.png" becomes the root URL plus img/a.png.
		assertEquals(url.replace("/app", "/img/a.png"), app.getResourceURLWebContentRelative("img/a.png").toString());
	}
}
