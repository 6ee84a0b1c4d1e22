package org.dalreza.server.testapp;

import com.vaadin.ui.Label;

import org.dalreza.server.process.RefProcess;
import org.dalreza.server.webapp.RttfBaseView;

/**
 * The tests' view for the older entry RttfITMillApplication: it shows what the process Echo,
 * opened in this JVM, answers.
 */
public class TestRttfView extends RttfBaseView {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() {
		try {
			RefProcess echo = openProcess("Echo", null);
			addComponent(new Label(((EchoProcess) echo).hello("legacy")));
			closeProcess(echo);
		} catch (Throwable e) {
			addComponent(new Label(e.toString()));
		}
	}

	@Override
	public String getAppplicationTitle() {
		return "Legacy view";
	}
}
