/*
 * Base for Vaadin panels that tag child components with string keys and find them again, tell
 * observers about view events, and copy values between the panel's control fields and a
 * BusinessObject. Key lookup is a depth-first walk of nested containers that matches each
 * component's data value, ignoring case. Events go out through the panel's own MVCObservable as
 * ViewNotifyEvent objects. Both copy directions use reflection to collect the fields that
 * implement RefVaadinControlBusinessClassAssociation. They handle superclass fields before
 * subclass fields, stopping below RefVaadinBasePanel. Subclasses supply initGui and update.
 */
package org.dalreza.server.webapp;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.dalreza.client.gui.webapp.control.RefVaadinControlBusinessClassAssociation;
import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.mvc.MVCObservable;
import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.common.reflection.ReflectionUtils;

public abstract class RefVaadinBasePanel extends Panel implements
		Observer {
	/*
	 * Panel-Component model
	 */
	private final MVCObservable observable = new MVCObservable();
	/**
	 * Random per-instance id, handed to subclasses as a string by getViewInstance.
	 */
	private final UUID viewInstance=UUID.randomUUID();
	abstract public void initGui();
	
	public AbstractComponent getComponentByKey(String componentKey) {
		return getComponentByKey(componentKey, this);
	}
	/**
	 * Returns the first match in depth-first order, or null. A container is only searched, never
	 * matched itself: the container branch always ends in continue or break before the key test.
	 */
	private AbstractComponent getComponentByKey(String componentKey,AbstractComponentContainer container) {
		AbstractComponent ac = null;
		Iterator<Component> cIter = container.getComponentIterator();
		while(cIter.hasNext()){
			Component child = cIter.next();
			if (child instanceof AbstractComponentContainer) {
				ac = getComponentByKey(componentKey,(AbstractComponentContainer)child);
				if (ac ==null){
					continue;
				}
				else break;
			}
			if (child instanceof AbstractComponent){
				// Components with no data key are skipped, so only components tagged through
				// setComponentKey (or setData) can be found.
				if (((AbstractComponent)child).getData()==null) continue;
				if (!((AbstractComponent)child).getData().toString().equalsIgnoreCase(componentKey)) continue;
				ac = (AbstractComponent)child;
				break;
			}
		}
		return ac;
		
	}
	protected void setComponentKey(String componentKey,AbstractComponent ac){
		ac.setData(componentKey);
	}
	protected String getViewInstance(){
		return this.viewInstance.toString();
	}
	protected void notifyEventoToControllerWithData(Object eventKind,Object eventSource,
			Object eventData) {
		// The panel is marked modified before the event is sent to the observers.
		this.getObservable().setModified();
		this.getObservable().notifyObservers(new ViewNotifyEvent(eventKind,eventSource,eventData));
	}
	
	public MVCObservable getObservable() {
		return observable;
	}
	abstract public void update(Observable source, Object sourceData);
	
	protected void fillGUIFromBusinessObject(BusinessObject objectToFill) throws Exception{
		
		fillGUIFromBusinessObject(objectToFill,this.getClass());
	}
	/**
	 * Recurses up the superclass chain first, so fields declared in ancestors are filled before
	 * the subclass's own fields. Each level then handles only the fields declared on its own
	 * targetClass.
	 */
	protected void fillGUIFromBusinessObject(BusinessObject objectToFill, Class<?> targetClass) throws Exception {
		if (targetClass!=null && targetClass.getSuperclass()!=null){
			if (!targetClass.getSuperclass().equals(RefVaadinBasePanel.class)){
				fillGUIFromBusinessObject(objectToFill,targetClass.getSuperclass());
			}
		}
		Field[] declaredFields = ReflectionUtils.getInstance().getFieldsImplementingInterfaceClass(targetClass, RefVaadinControlBusinessClassAssociation.class);
		// A null business object leaves the GUI untouched at every level of the recursion.
		if (objectToFill==null){
			return;
		}
		// Reduces the class name to its simple form with '$' turned into '.', e.g.
		// "a.b.Order$Line" becomes "Order.Line". That form is compared, ignoring case, with each
		// control's business class name.
		String objectToFillClassName = objectToFill.getClass().getName();
		if (objectToFillClassName.lastIndexOf(".")>0 ){
			objectToFillClassName = objectToFillClassName.substring(objectToFillClassName.lastIndexOf(".")+1);
		}
		objectToFillClassName=objectToFillClassName.replace('$', '.');
		for (Field declaredField : declaredFields) {
			declaredField.setAccessible(true);
			RefVaadinControlBusinessClassAssociation castedField =(RefVaadinControlBusinessClassAssociation)(declaredField.get(this));
			if (castedField==null) {
				
				continue;
			}

			if (castedField.getBusinessClassName()==null) {
				continue;
			}
			if (castedField.getBusinessFieldName()==null) {
				continue;
			}
			if (!objectToFillClassName.equalsIgnoreCase(castedField.getBusinessClassName())) {
				
				continue;
			}
			// The value is read by business field name and pushed into the control, which converts
			// it to its own type.
			Object targetValue=ReflectionUtils.getInstance().getObjectValueFromFieldByName(objectToFill, castedField.getBusinessFieldName());
			
			castedField.setTypedValue(targetValue);
		}
		
	}
	protected void fillBusinessObject(BusinessObject objectToFill) throws Exception{
		fillBusinessObject(objectToFill,this.getClass());
	}
	/**
	 * Same superclass-first walk and class-name matching as fillGUIFromBusinessObject.
	 * objectToFill must not be null, because getClass() is called on it with no guard.
	 */
	protected void fillBusinessObject(BusinessObject objectToFill,Class<?> targetClass) throws Exception{
		if (targetClass!=null && targetClass.getSuperclass()!=null){
			if (!targetClass.getSuperclass().equals(RefVaadinBasePanel.class)){
				fillBusinessObject(objectToFill,targetClass.getSuperclass());
			}
		}
		Field[] declaredFields = ReflectionUtils.getInstance().getFieldsImplementingInterfaceClass(targetClass, RefVaadinControlBusinessClassAssociation.class);
		String objectToFillClassName = objectToFill.getClass().getName();
		if (objectToFillClassName.lastIndexOf(".")>0 ){
			objectToFillClassName = objectToFillClassName.substring(objectToFillClassName.lastIndexOf(".")+1);
		}
		objectToFillClassName=objectToFillClassName.replace('$', '.');
		for (Field declaredField : declaredFields) {
			declaredField.setAccessible(true);
			RefVaadinControlBusinessClassAssociation castedField =(RefVaadinControlBusinessClassAssociation)(declaredField.get(this));
			if (castedField==null) {
				continue;
			}
			// Read-only controls are shown but never written back into the business object.
			if (castedField.readOnly()){
				continue;
			}
			if (castedField.getBusinessClassName()==null) {
				continue;
			}
			if (castedField.getBusinessFieldName()==null) {
				continue;
			}
			if (!objectToFillClassName.equalsIgnoreCase(castedField.getBusinessClassName())) {
				continue;
			}
			this.setValueOnFieldByName(objectToFill, castedField.getBusinessFieldName(),castedField);
		}
	}
	/**
	 * Walks a dot-separated path, e.g. "address.city": it finds the declared field "address"
	 * (ignoring case), recurses into its value with "city", then sets that leaf. A null instance
	 * or path, a null intermediate value, or no matching name ends the call silently. Only fields
	 * declared on the runtime class itself are searched, not inherited ones.
	 */
	public void setValueOnFieldByName(Object objectInstance,String filedNamePath,RefVaadinControlBusinessClassAssociation beanContainingValue)
		throws	Exception {
		if (objectInstance==null) return;
		if (filedNamePath==null) return;
		boolean toRecurse=filedNamePath.contains(".");
		String localBusinessFieldName =toRecurse? filedNamePath.substring(0, filedNamePath.indexOf('.')):filedNamePath;
		Field[] declaredfields = objectInstance.getClass().getDeclaredFields();
		for (Field declaredField : declaredfields) {
			if (!declaredField.getName().equalsIgnoreCase(localBusinessFieldName)) continue;
			
			declaredField.setAccessible(true);
			if (toRecurse){
				this.setValueOnFieldByName(declaredField.get(objectInstance),filedNamePath.substring(filedNamePath.indexOf('.')+1, filedNamePath.length()),beanContainingValue);
				
			}
			else {
				declaredField.setAccessible(true);
				// The control converts its value to the target field's declared type before it is
				// assigned.
				declaredField.set(objectInstance,beanContainingValue.getTypedValue(declaredField.getType()));
			}
			break;
		}
	}
	

}
