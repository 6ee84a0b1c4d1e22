package org.dalreza.server.testapp;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.server.auth.RefAuthneticatorListener;
import org.dalreza.server.webapp.RefVaadinApplicationController;
import org.dalreza.server.webapp.RefVaadinMenuManager;

/**
 * The tests' root controller for the web login through TestAuthenticator. "Server login" passes
 * the password to the tests' mediator (endpoint alias "test"), whose authorization change reaches
 * this controller and its child. The process Echo stays open, on the mediator and in this JVM,
 * until the application closes.
 */
public class LoginController extends RefVaadinApplicationController implements RefAuthneticatorListener {

	public final TestAuthenticator authenticator = new TestAuthenticator();
	/** What the listener was told, in order. */
	public final List<String> events = new Vector<String>();
	/** The last authorization data that reached this controller. */
	public Object authorization = null;
	public LoginController child = null;
	public final Label state = new Label("not logged in");

	/**
	 * The child (opened by the root) only records the authorizations.
	 */
	@Override
	public void initController() throws Throwable {
		if (getParentController() != null) {
			return;
		}
		getApplicationMainWindowContainer().setAuthenticator(authenticator);
		getApplicationMainWindowContainer().setAuthenticatorListener(this);
		VerticalLayout page = new VerticalLayout();
		page.addComponent(state);
		page.addComponent(new Button("Server login", event -> serverLogin()));
		page.addComponent(new Button("Logout", event -> logout()));
		page.addComponent(new Button("Exit", event -> getApplicationMainWindowContainer().exit()));
		getViewAggregator().updateMainView(this, page);
		initRspm("echo", "test", "Echo").open();
		openProcess("Echo", null);
		child = (LoginController) openController(LoginController.class);
	}

	private void serverLogin() {
		DataTransporter request = new DataTransporter();
		request.setInternalOperation(DataTransporter.AUTHENTICATION);
		request.setParamData("secret");
		try {
			getApplicationMainWindowContainer().getProcessProxyManagerForAlias("test").execTransaction(request);
		} catch (Throwable e) {
			state.setValue(e.toString());
		}
	}

	private void logout() {
		authenticator.deauthenticate();
		state.setValue("logged out");
		try {
			setNeedLogin(true);
		} catch (Exception e) {
			state.setValue(e.toString());
		}
	}

	public void loggedIn(Object... objects) {
		events.add("loggedIn");
		state.setValue("logged in as " + authenticator.user);
	}

	public void loggedOut(Object... objects) {
		events.add("loggedOut");
		state.setValue("logged out");
	}

	@Override
	public void auhtorizationChanged(Object source, Object authData) {
		authorization = authData;
		state.setValue("logged in as " + authenticator.user + ", authorization " + authData);
		super.auhtorizationChanged(source, authData);
	}

	@Override
	public void updateMainView(RefVaadinApplicationController caller, Component view) {
	}

	@Override
	public void updateMainView(String key, RefVaadinApplicationController caller, Component view) {
	}

	@Override
	public void update(Observable o, Object arg) {
	}

	@Override
	protected void manageFragmentParameters(String[] fragmentParts) {
	}

	@Override
	public void setMenuManager(RefVaadinMenuManager menuManager) {
	}

	@Override
	public void handleParameters(Map<String, String[]> parameters) {
	}
}
