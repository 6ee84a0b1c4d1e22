/*
 * SAX handler that builds the alias tables used to resolve script API names: for each api_group
 * element it loads the named class, and if that class carries RefScriptApiGroup it records the
 * group alias and every public RefScriptApi method. Results accumulate in a Hashtable and a Vector
 * that are read later through the getters, and currentApiGroup carries the alias across the
 * registration loop. Other elements, and classes that are unannotated or missing, add nothing.
 */
package org.dalreza.server.scripting.api;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RefApiLoaderHandler extends DefaultHandler {

	private Logger logger = null;
	/**
	 * Group aliases in registration order; a repeated alias is appended again, while its hash
	 * entry is overwritten.
	 */
	private Vector<String> apiGroupNames = new Vector();
	/**
	 * Maps a group alias to its full class name and "alias.apiName" to the Java method name, e.g.
	 * "RefApiEchoTest" to "org.dalreza.server.scripting.api.RefApiEchoTest" and
	 * "RefApiEchoTest.echo" to "echo".
	 */
	private Hashtable<String, String> apiNamingHash = new Hashtable<String, String>();
	private String currentApiGroup = null;
	
	public RefApiLoaderHandler(){
		logger = RTTFLogManager.getLogInstance(RefApiLoaderHandler.class.getName());
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, 
			String localName, String qName, Attributes attributes)
			throws SAXException {
		if (qName.equals("api_group")){
			RTTFLogManager.info(logger, String.format("Scansione del gruppo API %s", attributes.getValue("class")));
			
			try {
				Class apiClass = Class.forName(attributes.getValue("class"));
				if (apiClass!=null && !apiClass.isAnnotationPresent(RefScriptApiGroup.class)){
					// solo se siamo sicuri che esiste e che e' annotato procediamo a 
					// caricare l'api nel gestore dei sui path
					RTTFLogManager.info(logger,
						String.format("Il gruppo API %s non esiste o non usa le annotatio RefScriptApiGroup e RefScriptApi", 
								attributes.getValue("class")));
					return;
				}
				
				// tira fuori il gruppo di api in oggetto del file annotations
				RefScriptApiGroup descApiGorupAnnotation = (RefScriptApiGroup) apiClass.getAnnotation(RefScriptApiGroup.class);
				// An empty annotation name falls back to the simple class name: with no name
				// given, org.example.Foo registers as "Foo".
				currentApiGroup = (descApiGorupAnnotation.name()==null||
						(descApiGorupAnnotation.name().length()<=0)?
								apiClass.getName().substring(apiClass.getName().lastIndexOf('.')+1):descApiGorupAnnotation.name());
				apiNamingHash.put(currentApiGroup, apiClass.getName());
				apiGroupNames.addElement(currentApiGroup);
				
				// carca api del gruppo in oggetto se ce ne sono
				Method[] actionMethod = apiClass.getMethods();
				for (Method api: actionMethod){
					if (api.isAnnotationPresent(RefScriptApi.class)){
						RefScriptApi descApiAnnotation = api.getAnnotation(RefScriptApi.class);
						String apiName = descApiAnnotation.name()==null||
							   		(descApiAnnotation.name().length()<=0)?
							   				api.getName():descApiAnnotation.name();
						apiNamingHash.put(currentApiGroup + "." + apiName, api.getName());
						RTTFLogManager.info(logger, String.format("Api %s del Gruppo di Api %s registrata", apiName, currentApiGroup));
					}
				}
				
				RTTFLogManager.info(logger, 
						String.format("Il gruppo di api %s installato con successo", apiClass.getName()));
				
			} catch (ClassNotFoundException e) {
				RTTFLogManager.info(logger, 
						String.format("Il gruppo di api %s non e' stato installato\n%s", attributes.getValue("class"), e.toString()));
				return;
			}
		}
		
	}

	public Hashtable<String, String> getApiNamingHash() {
		return apiNamingHash;
	}
	
	public Vector<String> getApiGroupNames(){
		return apiGroupNames;
	}
}
