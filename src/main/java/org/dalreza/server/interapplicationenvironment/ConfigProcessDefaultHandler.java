/*
 * Builds a flat lookup table from the process configuration XML while a SAX parser walks it. Each
 * process element is resolved by loading its class: an annotated class registers itself and its
 * annotated public methods, while any other class is registered from its name and class attributes
 * and becomes the current process that later action elements attach to. Keys are process names or
 * processName.actionName; values are class names or method names. The table is read through
 * getConfigurazione once parsing ends.
 */
package org.dalreza.server.interapplicationenvironment;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigProcessDefaultHandler extends DefaultHandler {

	/**
	 * Later puts with the same key replace earlier ones, so a repeated process or action keeps its
	 * last definition.
	 */
	private Hashtable<String, String> configurazione = new Hashtable<String, String>();
	/**
	 * Null until a non-annotated process is seen; actions met before that get keys starting with
	 * "null.".
	 */
	private String processoCorrente = null;
	private Logger logger = null;

	public ConfigProcessDefaultHandler() {
		logger = RTTFLogManager.getLogInstance(getClass().getName());
	}

	public Hashtable<String, String> getConfigurazione() {
		return configurazione;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (qName.equals("process")) {
			RTTFLogManager.info(logger, String.format("Scansione del processo %s  ", attributes.getValue("class")));
			try {
				Class<?> processClass = Class.forName(attributes
						.getValue("class"));
				ProcessDescription processDescription = processClass
						.getAnnotation(ProcessDescription.class);
				if (processDescription != null){
					// An empty alias falls back to the simple class name: org.x.FooProcess gives
					// FooProcess.
					String processName = processDescription.publicAlias().length() > 0 ? processDescription
						.publicAlias() : processClass.getName().substring(
						processClass.getName().lastIndexOf('.') + 1);
					configurazione.put(processName, processClass.getName());
					RTTFLogManager.info(logger, String.format("Registrazione del processo %s  ", processName));
					Method[] actionMethod = processClass.getMethods();
					for (Method action : actionMethod) {
						if (action
								.isAnnotationPresent(ProcessActionDescription.class)) {
							ProcessActionDescription actionDescription = action
									.getAnnotation(ProcessActionDescription.class);
							// Actions use the same fallback: an unaliased run() in FooProcess is
							// stored as FooProcess.run with value run.
							String actionName = actionDescription.publicAlias().length() > 0 ? actionDescription
									.publicAlias()
									: action.getName();
							configurazione.put(processName + "." + actionName,
									action.getName());

							RTTFLogManager.info(logger, String.format("Azione %s del processo %s registrata", actionName, processName));
						}
					}
				} else {
					if ((null != attributes.getValue("name")) && (null != attributes.getValue("class"))){
						processoCorrente = attributes.getValue("name");
						configurazione.put(processoCorrente, attributes.getValue("class"));
					}
				}
				
			} catch (ClassNotFoundException e) {
				// The process name is still kept so its action elements attach to it, though no
				// class entry is stored.
				processoCorrente = attributes.getValue("name");
				e.printStackTrace();
			}

		} else if (qName.equals("action")) {
			if ((null != attributes.getValue("name"))
					&& (null != attributes.getValue("method"))) {
				// The key uses the last process registered through the "name" attribute, or named
				// with a missing class. Annotated processes never change processoCorrente.
				configurazione.put(processoCorrente + "."
						+ attributes.getValue("name"), attributes
						.getValue("method"));
				RTTFLogManager.info(logger, String.format("Azione %s del processo %s registrata", attributes.getValue("name"), processoCorrente));

			}
		}

	}
}
