/*
 * Shows a chosen business object as text in a read-only text field, next to a search button.
 * Clicking the button hands the field to its query driver, which opens the search popup and later
 * calls setValue with the object the user picked. Most Field methods are passed straight to the
 * inner text field. The value itself lives in selectedObject and, when a property data source is
 * bound, is also written to that data source. Because the text field stays read-only, both
 * setValue and setSelectedObject unlock it briefly while writing.
 */
package org.dalreza.server.webapp.field;

import com.vaadin.data.Buffered;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.util.Collection;

import org.dalreza.client.gui.webapp.control.RefVaadinControlBusinessClassAssociation;
import org.dalreza.common.business.BusinessObject;

public class RefVTextSearchField extends CustomComponent implements Field, RefVaadinControlBusinessClassAssociation {
		/**
		 * Must be set with setQueryDrive before the search button is clicked, because
		 * openSearchWindow calls it with no null check.
		 */
		private RefVTextSearchQueryDriver queryDriver;
		/**
		 * Created on first use by getSearchButton. The constructor adds the click listener and
		 * puts that instance in the layout, so a button set later through setSearchButton is not
		 * shown or wired.
		 */
		private Button searchButton = null;
		/**
		 * Created at field initialisation because the constructor lays it out. Replacing it with
		 * setTextField changes where calls are sent, not what is displayed.
		 */
		private TextField textField = new TextField(); 
		private String caption;	
		
		// un controllo customizzato come questo ha la necessita di referenziare sempre una BusinessClass e un field di questa:
		private String businessClassName;
		private String businessFieldName;					  
		private String targetClassReferralFieldName;
		
		/**
		 * The object last chosen or set. It is kept even when a data source holds the bound value.
		 */
		private Object selectedObject;
		public RefVTextSearchField() {
			super();
			// The user cannot type here; the shown text only changes through a search result or
			// setTypedValue.
			textField.setReadOnly(true);
			HorizontalLayout layout = new HorizontalLayout();
			layout.setSpacing(true);
			layout.addComponent(textField);
			// The listener is attached to the same lazily created instance that is added to the
			// layout just below.
			getSearchButton().addListener(new Button.ClickListener(){
				@Override
				public void buttonClick(Button.ClickEvent event) {
					openSearchWindow();					
				}});
			layout.addComponent(getSearchButton());
			setCompositionRoot(layout);

		}
	
		@Override
		public void addListener(Property.ValueChangeListener listener) {
			textField.addListener(listener);
		}
		@Override
		public void addValidator(Validator validator) {
			textField.addValidator(validator);
		}
		@Override
		public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
			// When a data source is bound, getValue reads that data source, so commit writes its
			// current value back into it.
			textField.getPropertyDataSource().setValue(getValue());	
		}
		@Override
		public void discard() throws Buffered.SourceException {
			textField.discard();
		}
		@Override
		public void focus() {
			textField.focus();	
		}
		@Override
		public String getCaption() {
			// Returns only the locally stored caption; setCaption never passes the value to the
			// superclass.
			return caption;
		}
		@Override
		public Property getPropertyDataSource() {
			return textField.getPropertyDataSource();
		}
		@Override
		public String getRequiredError() {
			return textField.getRequiredError();
		}
		public Button getSearchButton() {
			if(searchButton == null){
				searchButton = new Button("Cerca...");				
			}
			return searchButton;
		}
		@Override
		public int getTabIndex() {
			return textField.getTabIndex();
		}
		public TextField getTextField() {
			return textField;
		}
		@Override
		public Class<?> getType() {
			// Reports BusinessObject as the field type whatever the selected object actually is.
			return BusinessObject.class;
		}
		@SuppressWarnings("rawtypes")
		@Override
		public Collection<Validator> getValidators() {
			return textField.getValidators();
		}
		/**
		 * The data source's value, or without a data source the selected object.
		 */
		@Override
		public Object getValue() {
			return textField.getPropertyDataSource() == null ? selectedObject : textField.getPropertyDataSource().getValue();
		}
		@Override
		public boolean isInvalidAllowed() { 
			return textField.isInvalidAllowed();
		}
		@Override
		public boolean isInvalidCommitted() {
			return textField.isInvalidCommitted();
		}
		@Override
		public boolean isModified() {
			return textField.isModified();
		}
		@Override
		public boolean isReadThrough() {
			return textField.isReadThrough();
		}
		@Override
		public boolean isRequired() {
			return textField.isRequired();
		}
		@Override
		public boolean isValid() {
			return textField.isValid();
		}
		@Override
		public boolean isWriteThrough() {
			return textField.isWriteThrough();
		}
		protected void openSearchWindow() {
			// Passes this field so the driver can call back setValue with the chosen object.
			queryDriver.startSearch(this);		
		}	
		
		@Override
		public void removeListener(Property.ValueChangeListener listener) {
			textField.removeListener(listener);						
		}
	
		@Override
		public void removeValidator(Validator validator) {
			textField.removeValidator(validator);
		}
	
		@Override
		public void setCaption(String caption) {
			this.caption = caption;
		}
	
		@Override
		public void setInvalidAllowed(boolean invalidValueAllowed)	throws UnsupportedOperationException {
			textField.setInvalidAllowed(invalidValueAllowed);			
		}
	
		@Override
		public void setInvalidCommitted(boolean isCommitted) {
			textField.setInvalidCommitted(isCommitted);			
		}
	
		@Override
		public void setPropertyDataSource(Property newDataSource) {
			textField.setPropertyDataSource(newDataSource);			
		}
	
		
		/**
		 * Wires the driver that openSearchWindow calls, so it has to happen before the field is
		 * used.
		 */
		public void setQueryDrive(RefVTextSearchQueryDriver qd) {
			queryDriver = qd;
			
		}

		@Override
		public void setReadThrough(boolean readThrough) throws Buffered.SourceException {
			textField.setReadThrough(readThrough);
		}
	
		@Override
		public void setRequired(boolean required) {
			textField.setRequired(required);
		}
	
		@Override
		public void setRequiredError(String requiredMessage) {
			textField.setRequiredError(requiredMessage);
		}
	
		public void setSearchButton(Button button) {
			this.searchButton = button;
		}
	
		@Override
		public void setTabIndex(int tabIndex) {
			textField.setTabIndex(tabIndex);
		}
	
		public void setTextField(TextField textField) {
			this.textField = textField;
		}
	
		/**
		 * The new value becomes the selected object. Without a data source the text field shows it;
		 * with one, the read-only text field is unlocked only while the data source is written.
		 */
		@Override
		public void setValue(Object newValue) throws Property.ReadOnlyException, Property.ConversionException {
			if (textField.getPropertyDataSource() == null) {
				setSelectedObject(newValue);
				return;
			}
			// Also kept locally so getSelectedObject and getTypedValue match what was written to
			// the data source.
			selectedObject = newValue;
			textField.setReadOnly(false);
			textField.getPropertyDataSource().setValue(newValue);
			textField.setReadOnly(true);
		}
	
		@Override
		public void setWriteThrough(boolean writeThrough) throws Buffered.SourceException, Validator.InvalidValueException {
			textField.setWriteThrough(writeThrough);
		}
	
		@Override
		public void validate() throws Validator.InvalidValueException {
			textField.validate();
		}
	
		@Override
		public void valueChange(Property.ValueChangeEvent event) {
			// Value change events are passed on to the inner text field.
			textField.valueChange(event);
		}
	
		@Override
		public String getBusinessClassName() {
			return businessClassName;
		}
	
		public void setBusinessClassName(String businessClassName) {
			this.businessClassName = businessClassName;
		}
	
		@Override
		public String getBusinessFieldName() {
			return businessFieldName;
		}
	
		public void setBusinessFieldName(String businessFieldName) {
			this.businessFieldName = businessFieldName;
		}

		public String getTargetClassReferralFieldName() {
			return targetClassReferralFieldName;
		}
	
		public void setTargetClassReferralFieldName(String targetClassReferralFieldName) {
			this.targetClassReferralFieldName = targetClassReferralFieldName;
		}
	
		/**
		 * Returns the selected object and ignores the requested class.
		 */
		@Override
		public Object getTypedValue(Class<?> returnTypedValueClass) throws Exception {
			return selectedObject;
		}
	
		@Override
		public void setTypedValue(Object value) throws Exception {
			setSelectedObject(value);
		}

		@Override
		public boolean readOnly() {
			// Always reports the composite as writable, whatever the inner text field's read-only
			// flag is.
			return false;
		}

		public Object getSelectedObject() {
			return selectedObject;
		}

		/**
		 * Reached by setTypedValue and, without a data source, by setValue.
		 */
		private void setSelectedObject(Object selectedObject) {
			this.selectedObject = selectedObject;
			// the text field is read-only, unlock it while showing the selection
			getTextField().setReadOnly(false);
			// A null selection shows an empty string; otherwise the object's toString is shown,
			// for example "X-12" for an object whose toString returns that.
			if(this.selectedObject==null)
				getTextField().setValue("");
			else
				getTextField().setValue(this.selectedObject.toString());
			getTextField().setReadOnly(true);
		}

}
