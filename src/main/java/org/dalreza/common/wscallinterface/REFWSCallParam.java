package org.dalreza.common.wscallinterface;

import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML form of the arguments of a web service API call; the elements are the positional
 * arguments.
 */
@XmlRootElement
public class REFWSCallParam {

	private Vector<Object> webServicesParam = new Vector<Object>();

	public REFWSCallParam() {
	}

	/**
	 * @return the arguments, in call order
	 */
	public Vector<Object> getWebServicesParam() {
		return webServicesParam;
	}

	public void setWebServicesParam(Vector<Object> webServicesParam) {
		this.webServicesParam = webServicesParam;
	}
}
