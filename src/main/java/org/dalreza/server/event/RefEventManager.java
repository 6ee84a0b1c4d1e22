package org.dalreza.server.event;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dalreza.common.business.event.RefEventDescription;
import org.dalreza.common.business.event.RefEventGroupDescription;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.helper.RefReflectionHelper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.event.annotation.RefEventDescriptionAnnotation;
import org.dalreza.server.event.annotation.RefEventGroupDescriptionAnnotation;
import org.dalreza.server.interapplicationenvironment.SystemProcessManager;

/**
 * Classe che gestisce gli eventi all'interno di REF
 * 
 *
 */
public class RefEventManager {
	
	/**
	 * Configuration key whose value lists packages separated by semicolons. For example, "a.b;c.d"
	 * scans two packages, and empty entries between consecutive semicolons are skipped.
	 */
	public static final String REF_EVENT_PACKAGE_SCAN = "ref.event.manager.package_to_scan";
	
	private Logger logger = null;
		
	private static RefEventManager instance = null;

	
	private RefEventProcess eventProcess = null;
	
	/**
	 * Metodo di recupero istanza
	 * 
	 * @return ritorna l'istanza di REF Event Manager
	 */
	public static RefEventManager getInstance() {
		// Created lazily on first call. getEventProcess stays null until init has run.
		if (instance == null) {
			instance = new RefEventManager();
		}
		return instance;
	}
	
	/**
	 * Istanziamento
	 * 
	 * @throws RefException
	 * 	Nel caso di problemi di scrittura o recupero delle informazioni.
	 * 
	 */
	public void init() throws Throwable {
		logger = RTTFLogManager.getLogInstance(getClass().getName());
		logger.debug(Messages.getString("RefEventManager.1"));
		eventProcess = (RefEventProcess) SystemProcessManager.getInstance().startProcess(RefEventProcess.class);
		eventProcess.initializeStructure();
		
		if (eventProcess == null) throw new RefException(Messages.getString("RefEventManager.2"));
		
		// When the key is absent, no package is scanned and only the event structure is
		// initialized.
		String packageToScan = REFServerConfiguration.getInstance().getParam().get(REF_EVENT_PACKAGE_SCAN);
		
		//Se sono presenti package da scannerizzare avvia la scansione
		if (packageToScan != null) {
			StringTokenizer tok = new StringTokenizer(packageToScan, ";");
			
			while (tok.hasMoreTokens())
				scanPackage(tok.nextToken());
				
		}
		logger.info(Messages.getString("RefEventManager.7"));
				
	}
	
	/**
	 * (Ri)scansione del package
	 * 
	 * @param packageToScan
	 * 	Package di partenza da scannerizzare
	 * @throws RefException
	 * @throws NullPointerException
	 * 
	 */
	private void scanPackage(String packageToScan) throws Throwable {
		logger.info(String.format(Messages.getString("RefEventManager.4"), packageToScan));
		Class<?>[] classes = RefReflectionHelper.getInstance().getClasses(packageToScan);
		
		//Per ogni classe cerca le annotazioni e mette a posto le strutture di persistenza
		for (Class<?> classToCheck : classes) {
			checkClass(classToCheck);
		}
	}
	
	/**
	 * Verifica le annotazioni della classe passata
	 * 
	 * @param classToCheck
	 * 	Classe da analizzare
	 * @throws RefException
	 * @throws SQLException
	 * @throws NullPointerException
	 * 
	 */
	private void checkClass(Class<?> classToCheck) throws Throwable {
		RefEventDescriptionAnnotation eventDesc = null;
		RefEventGroupDescriptionAnnotation eventGroupDesc = null;
		
		// Null entries returned by the scan are ignored.
		if (classToCheck == null) return;
		logger.info(String.format(Messages.getString("RefEventManager.5"), classToCheck.getName()));
		//Verifica la presenza dell'annotazione sulla classe
		if (!classToCheck.isAnnotationPresent(RefEventGroupDescriptionAnnotation.class)) return;
		// Only classes carrying the group annotation are registered; any other class is logged and
		// skipped.
		eventGroupDesc = classToCheck.getAnnotation(RefEventGroupDescriptionAnnotation.class);
		logger.info(String.format(Messages.getString("RefEventManager.6"), eventGroupDesc.groupEventName()));
		RefEventGroupDescription groupDescription = new RefEventGroupDescription();
		groupDescription.setName(eventGroupDesc.groupEventName());
		groupDescription.setDescription(eventGroupDesc.description());
		// The group is stored before its events, so each event's parent group name refers to a
		// stored group.
		getEventProcess().addGroupEvent(groupDescription);
		
		//Ora recupera i singoli eventi
		Field[] fields = classToCheck.getDeclaredFields();
		// getDeclaredFields covers only this class, so event fields inherited from a superclass
		// are not registered.
		for (Field field : fields) {
			if (field.isAnnotationPresent(RefEventDescriptionAnnotation.class)) {
				eventDesc = field.getAnnotation(RefEventDescriptionAnnotation.class);
				RefEventDescription eventdescription = new RefEventDescription();
				eventdescription.setParentGroupName(groupDescription.getName());
				eventdescription.setName(eventDesc.eventName());
				eventdescription.setDescription(eventDesc.eventDescription());
				getEventProcess().addEvent(eventdescription);
			}
		}
	}
	
	public RefEventProcess getEventProcess(){
		return eventProcess;
	}
}
