package org.dalreza.common.wscallinterface;

import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML form of the outcome of a web service API call: a single result, a list result or an error
 * description.
 */
@XmlRootElement
public class REFWSCallResult {

	private Object result;
	private Vector<Object> listResult;
	private String errorDescription;

	public REFWSCallResult() {
	}

	/**
	 * @return the result, when the API returned something other than a Vector
	 */
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * @return the result, when the API returned a Vector
	 */
	public Vector<Object> getListResult() {
		return listResult;
	}

	public void setListResult(Vector<Object> listResult) {
		this.listResult = listResult;
	}

	/**
	 * @return the text of the error that stopped the call, null on success
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
