package org.dalreza.server.scripting.api;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dalreza.server.interapplicationenvironment.ConfigProcessHandler;
import org.dalreza.server.interapplicationenvironment.RefExecutionClassAccessor;
import org.xml.sax.SAXException;

/**
 * Si occupa del mapping tra gli alias delle api nei comandi di ref e lo 
 * effettivo path completo nel sistema. Gestisce anche i sottogruppi di api.
 * Una api con un metodo di gruppo ha un path differente e in particolare
 * l'alias viene sostituito con il nome della classe e il metodo da chiamare
 * Come esempio riportiamo la definizione dell'api reportTimeOverControlGroup
 * <p>
 * {@code <api_group key="overControlGroup" class="org.dalreza.server.admreports.timeovercontrolgroup.apiservice"/>}
 * <p>{@code <api key="reportTimeOverControlGroupsOfPerson" class="org.dalreza.server.admreports.timeovercontrolgroup.TmControlGroupApiServiceReports.getReportsTimemtnOnCcgPerOperatori"/>}
 * rispettivamente per l'alias del gruppo di api e per l'alias del sottogruppo
 * 
 */
public class RefApiLoader implements RefExecutionClassAccessor{
	private static RefApiLoader instance = null;
	
	RefApiLoaderHandler handler = new RefApiLoaderHandler();
	private RefExecutionClassAccessor parentAccessor = null;
	
	private RefApiLoader(){}
	
	/**
	 * restituisce l'istanza singleton
	 */
	public static synchronized RefApiLoader getInstance(){
		if (instance==null){
			instance = new RefApiLoader();
			instance.setExecutionClassAccessorParen	(ConfigProcessHandler.getInstance());
		}
		return instance;
	}
	
	/**
	 * Dove stanno i file xml da cui caricare le definizioni delle api
	 * @param configFileName
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void init(String configFileName) throws ParserConfigurationException, 
		SAXException, FileNotFoundException, IOException{ 
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// nessuna entita' esterna viene risolta nel file di configurazione
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try (FileInputStream in = new FileInputStream(configFileName)) {
			saxParser.parse(in, handler);
		}
	}
	
	/**
	 * Utile per ottenere una lista di tutti i gruppi di api installati nell'
	 * ambiente di scripting
	 */
	public Vector<String> getAllApiGroupNames(){
		return handler.getApiGroupNames();
	}

	/**
	 * @see RefExecutionClassAccessor
	 */
	@Override
	public synchronized String getClassFullName(String classKeyParent, String classKey) {
		String className = handler.getApiNamingHash().get(classKey);
		if (className == null && getExecutionClassAccessorParen() != null)
			className = getExecutionClassAccessorParen().getClassFullName(classKeyParent, classKey);
		return className;
	}
	
	/**
	 * @see RefExecutionClassAccessor
	 */
	@Override
	public synchronized String getClassMethodName(String classKey, String classAction){
		String className = handler.getApiNamingHash().get(
				classKey.substring(0, classKey.indexOf('_')) + "." + classAction);
		if (className == null && getExecutionClassAccessorParen() != null)
			className = getExecutionClassAccessorParen().getClassMethodName(classKey, classAction);
		return className;
	}

	@Override
	public RefExecutionClassAccessor getExecutionClassAccessorParen() {
		return parentAccessor;
	}

	@Override
	public void setExecutionClassAccessorParen(RefExecutionClassAccessor parentAccessor) {
		this.parentAccessor = parentAccessor;
		
	}
}
