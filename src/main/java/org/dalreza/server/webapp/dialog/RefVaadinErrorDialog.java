/*
 * Shows an error popup with a scrollable, read-only message area above a Close button that closes
 * the popup. showError builds the dialog, makes it modal and attaches it to the given parent
 * window. showExceptionError first turns a Throwable into text. The label and message fields keep
 * the title and message, but the popup's caption and text area are filled straight from the
 * constructor arguments.
 */
package org.dalreza.server.webapp.dialog;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.commons.lang.StringUtils;

public class RefVaadinErrorDialog extends Window {
	private static final long serialVersionUID = 1866994718967297309L;
	private String label = null;
	private String message = null;

	public RefVaadinErrorDialog(String errorTitle, String message) {
		setLabel(errorTitle);
		setCaption(errorTitle);
		setMessage(message);
		setWidth(40, UNITS_PERCENTAGE);
		setHeight(50, UNITS_PERCENTAGE);

		Panel panel = new Panel();
		panel.setSizeFull();
		panel.setStyleName("light");
		panel.setScrollable(true);
		panel.getContent().setSizeFull();
		TextArea tf = new TextArea();
		tf.setValue(message);
		tf.setSizeFull();
		tf.setReadOnly(true);
		panel.addComponent(tf);
		Button close = new Button("Close", new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				RefVaadinErrorDialog.this.close();
			}
		});
		close.setHeight(30, UNITS_PIXELS);

		// The cast relies on the window's default content being a VerticalLayout; any other
		// content type throws ClassCastException here.
		VerticalLayout layout = (VerticalLayout) getContent();
		layout.setSizeFull();
		layout.setMargin(true);
		layout.setSpacing(true);
		layout.addComponent(panel);
		layout.addComponent(close);
		layout.setComponentAlignment(close, Alignment.MIDDLE_CENTER);
		// The panel takes all height the layout has left, so the fixed 30 px Close button stays
		// visible below the scrolling message.
		layout.setExpandRatio(panel, 1);

		center();
	}

	public static void showError(Window masterWindow, String errorTitle,
			String message) {
		RefVaadinErrorDialog errorDialog = new RefVaadinErrorDialog(errorTitle,
				message);
		errorDialog.setModal(true);
		masterWindow.addWindow(errorDialog);
	}

	public static void showExceptionError(Window win, String titolo,
			Throwable e) {
		// For example, new IllegalStateException("boom") with no cause gives
		// "java.lang.IllegalStateException: boom\n" plus "boom". A null message puts the stack
		// frames there instead, one per line, and a cause adds its text plus a newline.
		String msg = e.toString() != null ? e.toString() + "\n" : "";
		msg += e.getMessage() != null ? e.getMessage()
				: StringUtils.join(e.getStackTrace(), "\n");
		msg += e.getCause() != null ? e.getCause() + "\n" : "";
		RefVaadinErrorDialog.showError(win, titolo, msg);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
