/*
 * Modal popup that runs a text search through its query driver, lists the returned business
 * objects and passes the selected one back. The driver must be set with setQueryDriver before
 * Search or OK is clicked, since both listeners call it directly. The list's value change listener
 * keeps workingObject and the OK button's enabled state in step with the selection. OK forwards
 * workingObject to the driver and closes the window; Cancel only closes it.
 */
package org.dalreza.server.webapp.field;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.server.webapp.dialog.RefVaadinErrorDialog;

public class RefVTextSearchWindow extends Window {
	private Button cancelButton = new Button("Annulla");
	private Button okButton = new Button("OK");
	private RefVTextSearchQueryDriver queryDriver = null;
	private ListSelect resultList;
	private Button searchButton = new Button("Cerca");
	private TextField searchTextField = new TextField();
	/**
	 * The object currently selected in the result list, or null when nothing valid is selected.
	 */
	protected BusinessObject workingObject;

	public RefVTextSearchWindow() {
		super();
		init();
	}

	protected Button getOkButton() {
		return okButton;
	}

	public RefVTextSearchQueryDriver getQueryDriver() {
		return queryDriver;
	}

	protected ListSelect getResultList() {
		return resultList;
	}

	protected Button getSearchButton() {
		return searchButton;
	}

	protected TextField getSearchTextField() {
		return searchTextField;
	}

	protected BusinessObject getWorkingObject() {
		return workingObject;
	}

	private void init() {
		setModal(true);

		// la funzione base che costituisce la "search" funzionallita...
		searchButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Runs only when the text has two or more characters, so "ab" searches and "a" or
				// an empty field does nothing.
				if (getSearchTextField().getValue().toString().length() > 1) {
					String testo = getSearchTextField().getValue().toString();
					try {
						Vector<? extends BusinessObject> ret = queryDriver.execSearch(testo);
						fillResultList(ret);
					} catch (Throwable e) {
						e.printStackTrace();
						// On failure the previous results are cleared so they are not offered next
						// to the error, and the error is shown on the application's main window.
						getResultList().removeAllItems();
						RefVaadinErrorDialog.showExceptionError(getApplication().getMainWindow(), "Cerca", e);
					}
				}
			}
		});
		// la ListSelect da riempire con la funzione base
		// della search ...
		resultList = new ListSelect();
		// The user cannot click the list back to an empty selection, so a choice stays until a new
		// search replaces the items.
		resultList.setNullSelectionAllowed(false);
		// Each selection is sent to the server at once, so OK is enabled as soon as an item is
		// picked.
		resultList.setImmediate(true);
		resultList.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// A list cleared by a new search gives null: OK is disabled and the old choice dropped.
				boolean chosen = event.getProperty().getValue() instanceof BusinessObject;
				getOkButton().setEnabled(chosen);
				setWorkingObject(chosen ? (BusinessObject) event.getProperty().getValue() : null);
			}
		});

		// fisso il comportamento di default dei bottoni di OK e
		// Annulla...
		okButton.setEnabled(false);
		// OK starts disabled; only the list's value change listener enables it.
		okButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Guards against a click arriving while no object is selected, so the driver is
				// never handed null.
				if (getWorkingObject() != null) {
					queryDriver.returnResult(getWorkingObject());
					close();
				}
			}
		});
		cancelButton.setEnabled(true);
		cancelButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				close();
			}
		});

		// costruisco l'interfaccia...
		HorizontalLayout searchHL = new HorizontalLayout();
		VerticalLayout searchVL = new VerticalLayout();
		searchTextField.setInputPrompt("Cerca...");
		searchTextField.setWidth(100, UNITS_PERCENTAGE);
		searchHL.addComponent(searchTextField);
		searchHL.addComponent(searchButton);
		searchHL.setWidth(100, UNITS_PERCENTAGE);
		// The search text field takes the width the Search button leaves free.
		searchHL.setExpandRatio(searchTextField, 1);
		resultList.setSizeFull();
		searchVL.addComponent(searchHL);
		searchVL.addComponent(resultList);
		searchVL.addComponent(getOkButton());
		searchVL.addComponent(cancelButton);
		// The result list takes the height left over by the search row and the two buttons.
		searchVL.setExpandRatio(resultList, 1);
		searchVL.setSizeFull();
		setWidth(200, UNITS_PIXELS);
		setHeight(250, UNITS_PIXELS);
		setContent(searchVL);
	}

	protected void fillResultList(Vector<? extends BusinessObject> ret) {
		getResultList().removeAllItems();
		// The beans themselves become the item ids, so a selected value is the BusinessObject,
		// which the list listener's instanceof check relies on.
		BeanItemContainer<BusinessObject> bit = new BeanItemContainer<BusinessObject>(BusinessObject.class, ret);
		getResultList().setContainerDataSource(bit);
	}

	public void setQueryDriver(RefVTextSearchQueryDriver queryDriver) {
		this.queryDriver = queryDriver;
	}

	/**
	 * Fills the list the same way as fillResultList, but builds the new container before clearing
	 * the old items.
	 */
	public void setResult(Vector<? extends BusinessObject> dats) {
		BeanItemContainer<BusinessObject> bit = new BeanItemContainer<BusinessObject>(BusinessObject.class, dats);
		getResultList().removeAllItems();
		getResultList().setContainerDataSource(bit);
	}

	protected void setWorkingObject(BusinessObject workingObject) {
		this.workingObject = workingObject;
	}

}
