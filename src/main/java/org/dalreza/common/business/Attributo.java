package org.dalreza.common.business;

/**
 * A key/value pair, mapped to the database object type ATTRIBUTO through AttributoUDT.
 */
@DBUdtWrapper(wrapperClass = "org.dalreza.server.data.sqlmapper.AttributoUDT")
public class Attributo extends BusinessObject {

	private static final long serialVersionUID = 1L;

	private String key = null;
	private String value = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
