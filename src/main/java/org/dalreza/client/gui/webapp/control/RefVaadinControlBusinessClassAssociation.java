package org.dalreza.client.gui.webapp.control;

/**
 * A GUI control bound to a field of a business class, so panels can copy values between the
 * control and business objects.
 */
public interface RefVaadinControlBusinessClassAssociation {

	/**
	 * @return the simple name of the bound business class
	 */
	String getBusinessClassName();

	/**
	 * @return the name (or dotted path) of the bound field in the business class
	 */
	String getBusinessFieldName();

	/**
	 * @return the control's value converted to the requested class
	 */
	Object getTypedValue(Class<?> returnTypedValueClass) throws Exception;

	/**
	 * Shows the given business value in the control.
	 */
	void setTypedValue(Object value) throws Exception;

	/**
	 * @return true if the control's value must not be written back to the business object
	 */
	boolean readOnly();
}
