/*
 * SAX handler that installs jobs and schedulers into a RefJobsManager while an XML configuration
 * is parsed. A process element names a batch job class, which is registered either as a plain job
 * or with a schedule built from its RefBacthJobDescription annotation. A scheduler element names a
 * scheduler class that is handed to the manager. A failure on one element is logged and parsing
 * goes on with the next element.
 */
package org.dalreza.server.process.job;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.business.jobs.RefJobScheduleInfoFactory;
import org.dalreza.common.log.RTTFLogManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RefBatchJobLoaderHandler extends DefaultHandler {

	private RefJobsManager refJobsManager = null;
	
	private Logger logger = null;  
	

	/**
	 * Principale costruttore per l'handler.
	 * @param refJobsManager L'istanza al manager dei job.
	 */
	public RefBatchJobLoaderHandler(RefJobsManager refJobsManager){
		this.refJobsManager = refJobsManager;
		logger=RTTFLogManager.getLogInstance(RefBatchJobLoaderHandler.class.getName());

	}
	

	/**
	 * The document and end-element callbacks only delegate; all the work happens in startElement.
	 */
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

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Without a manager, every element is ignored.
		if (refJobsManager==null) return;

		if (qName.equals("process")){
			RTTFLogManager.info(logger,String.format("Install del batch job %s",attributes.getValue("class")) );
			try {
				// The cast is unchecked, so this line does not check that the class extends
				// RefBatchJob.
				Class<? extends RefBatchJob> processClass = (Class<? extends RefBatchJob>) Class.forName(attributes.getValue("class"));
				RefBacthJobDescription descAnnotation = processClass.getAnnotation(RefBacthJobDescription.class);
				// A class without the annotation is loaded, but nothing is installed and no
				// success line is logged.
				if (descAnnotation!=null){
					// An empty startDate installs the job with no schedule; any other value builds
					// a schedule from the annotation.
					if (descAnnotation.startDate().equals("")){
						refJobsManager.insertNewJob(processClass);
					}else{
						RefJobScheduleInfo scheduleInfo = RefJobScheduleInfoFactory.getInstance().getScheduleFormAnnotation(descAnnotation);
						//forzo la chiave univoca.
						scheduleInfo.setUUID(descAnnotation.customUUID());
						// Only the class and the schedule are passed; the other arguments are
						// null.
						refJobsManager.submitScheduleJob(processClass, null, null, scheduleInfo, null);
					}
					RTTFLogManager.info(logger,String.format("%s installato con successo",processClass.getName()));
				}
			} catch (ClassNotFoundException e) {
				RTTFLogManager.info(logger,String.format("Errore nell'installazione del batch\n%s",e.getMessage()) );
			} catch (Throwable e) {
				// Catching Throwable keeps an error from the manager calls from stopping the parse
				// of later elements.
				RTTFLogManager.info(logger,String.format("Errore nell'installazione del batch\n%s",e.getMessage()) );
			}
		}else if (qName.equals("scheduler")){
			// Any element name other than process or scheduler is skipped.
			RTTFLogManager.info(logger,String.format("Install dello schedule %s",attributes.getValue("class")) );
			try {
				Class<?> schedulerClass =  Class.forName(attributes.getValue("class"));
				if (schedulerClass!=null){
					refJobsManager.installNewScheduler((Class<? extends RefJobScheduler>) schedulerClass);
				}
			} catch (ClassNotFoundException e) {
				RTTFLogManager.info(logger,String.format("Errore nell'installazione dello scheduler\n%s",e.getMessage()) );
			} catch (InstantiationException e) {
				RTTFLogManager.info(logger,String.format("Errore nell'instanziazione dello scheduler\n%s",e.getMessage()) );
			} catch (IllegalAccessException e) {
				RTTFLogManager.info(logger,String.format("Errore nell'instanziazione dello scheduler\n%s",e.getMessage()) );
			} catch (Throwable e) {
				RTTFLogManager.info(logger,String.format("Errore nell'instanziazione dello scheduler\n%s",e.getMessage()) );
			}
		}
	}

}
