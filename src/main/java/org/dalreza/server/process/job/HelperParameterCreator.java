/*
 * Standalone entry point that builds a sample map of four integer parameters and prints its
 * XStream XML form.
 */
package org.dalreza.server.process.job;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class HelperParameterCreator {

	public static void main(String[] args) throws UnsupportedEncodingException {
		XStream xs = new XStream(new DomDriver());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A Hashtable of String to Object matches the parameter map type that batch jobs receive.
		Hashtable<String,Object> param = new Hashtable<String, Object>();
		param.put("ID_ANAGRAFICA", new Integer(6182));
		param.put("ID_TIPO_ALBERO", new Integer(1));
		param.put("ID_NODO_ALBERO", new Integer(108));
		param.put("ID", new Integer(42));
		xs.toXML(param, new OutputStreamWriter(baos,"UTF-8"));
		System.out.println(new String(baos.toByteArray()));
	}

}
