/*
 * Database-backed implementation of the scheduler interface. Most operations get a
 * RefJobProcessDA, perform their steps and commit, and they roll back and rethrow on any
 * Throwable. Every database method is synchronized on the instance, so polling for jobs, status
 * changes, heartbeats and log writes from several threads run one at a time. getNextJobToSchedule
 * claims pending schedules. updateScheduleStatus and updateScheduleHeartBeat track their progress,
 * and writeScheduleLog stores their output.
 */
package org.dalreza.server.process.job;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.data.RefJobProcessDA;
import org.dalreza.server.process.RefNonUserLevelProcess;
import org.dalreza.server.process.RefSystemProcess;

/**
 * Processo di accesso al database che implementa l'interfaccia
 * di lavoro per i jobs scheduler.<br>
 */
@RefNonUserLevelProcess
public class RefJobManagmentProcess extends RefSystemProcess 
	implements RefJobScheduler {

	/**
	 * Logger di riferimento. 
	 */
	private Logger logger = null;
	
	/**
	 * A random identifier is made once for each instance and is returned by getSID.
	 */
	private String sid = UUID.randomUUID().toString();
	
	/**
	 * Costruttore per il processo.
	 */
	public RefJobManagmentProcess(){
		// The logger is registered under the RefSystemProcess name, not under this class.
		logger = RTTFLogManager.getLogInstance(RefSystemProcess.class.getName());
	}

	
	@Override
	public synchronized Vector<RefJobScheduleInfo> getNextJobToSchedule(
			int numberOfJobThatCanBeExecuted) throws Throwable {
		Vector<RefJobScheduleInfo> result = null;
		// A request for zero jobs returns null before any database access; any other value,
		// negative included, goes to the query.
		if (numberOfJobThatCanBeExecuted==0) return null;
		RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
		logger.debug(String.format("Search for %d job to execute", numberOfJobThatCanBeExecuted));
		// The table lock, the reset of timed-out jobs, the selection and the state change all run
		// in one transaction, so the timed-out jobs are reset before the selection runs.
		try{
			//lock sulla tabella delle scheduled.
			pDA.lockScheduleTable();
			//reset dei job che hanno scadenza precedente al tempo attuale e sono in esecuzione.
			pDA.resetTimeoutJob();
			//raccolta dell'informazione.
			result = pDA.getNextAvailableSchedule(numberOfJobThatCanBeExecuted);
			//Transizione di stato per le schedule da eseguire.
			if (result!=null){
				logger.debug(String.format("found %d job to execute", result.size()));
				for (RefJobScheduleInfo refJobScheduleInfo : result) {
					logger.debug(String.format("executing job: %s", refJobScheduleInfo));
					// Each selected schedule gets its parameters filled and its state set to 1
					// before the single commit.
					pDA.fillScheduleParameterByScheduleUUID(refJobScheduleInfo);
					pDA.updateScheduleStatus(refJobScheduleInfo.getUUID() , refJobScheduleInfo.getScheduleInstance(), 1);
				}
			}
			this.commit();
		}catch (Throwable e) {
			this.rollback();
			throw e;
		}
		
		return result;
	}
	
	@Override
	public synchronized void updateScheduleStatus(RefJobScheduleInfo scheduleInfo) throws Throwable {
		RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
		try{
			logger.debug(String.format("starting updateScheduleStatus for schedule %s ", scheduleInfo.toString()));
			pDA.updateScheduleStatus(scheduleInfo.getUUID(), scheduleInfo.getScheduleInstance(), scheduleInfo.getState());
			// The status change and the repeat procedure share one commit, so a failure in either
			// undoes both.
			pDA.callProcedureForScheduleRepeat(scheduleInfo);
			this.commit();
			logger.debug(String.format("starting updateScheduleStatus for schedule %s ", scheduleInfo.toString()));
		}catch (Throwable e) {
			this.rollback();
			throw e;
		}
	}

	public synchronized RefJobDescription insertNewJob(String label, Class<? extends RefBatchJob> jobClass,String customUUID)
	throws Throwable {
		RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
		RefJobDescription descriptionForJob = new RefJobDescription();
		try{
			// The type is always the fixed batch label, and the description holds the job class
			// name.
			descriptionForJob.setJobsType("REF_BATCH_JOBS");
			descriptionForJob.setJobsDescription(jobClass.getName());
			descriptionForJob.setLabel(label);
			// An existing description with this UUID is returned unchanged, with no insert and no
			// commit, even if its label or class differ. Without a customUUID (null or "") every call
			// inserts a new description.
			if (customUUID!=null && !customUUID.equals("")){
				if (pDA.checkIfJobDescriptionExist(customUUID)){
					return pDA.getJobDescriptionByUUID(customUUID);
				}
				descriptionForJob.setUUID(customUUID);
			}else{
				descriptionForJob.setUUID(UUID.randomUUID().toString());
			}
			// The description returned by the data access replaces the local one and is what the
			// caller receives.
			descriptionForJob = pDA.addJobDescription(descriptionForJob);
			this.commit();
		}catch (Throwable e) {
			this.rollback();
			throw e;
		}
		return descriptionForJob;
	}

	public synchronized void insertNewScheduledForJob(
			RefJobScheduleInfo scheduleInfo, Hashtable<String, Object> parameter,RefJobDescription jobDescription) throws Throwable {
		
		RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
		try{
			logger.debug(String.format("Inserimento di una nuova schedula: %s",scheduleInfo.toString()) );
			if (parameter!=null){
				String paramName = null;
				Enumeration<String> keys = parameter.keys();
				while (keys.hasMoreElements()){
					paramName = keys.nextElement();
					logger.debug(String.format("Parametro %s \nvalore: %s",paramName,String.valueOf(parameter.get(paramName))) );
				}
			}
			// The parameters are attached to the caller's object even when the method returns
			// early below.
			scheduleInfo.setJobParameter(parameter);
			//Se ho un UUID allora mi assicuro che non stia già utilizzando quest'ultimo.
			if (scheduleInfo.getUUID()!=null){
				// When a schedule with this UUID already exists at this start date, the method
				// returns with no insert and no commit; a null UUID always inserts.
				if (pDA.checkIfScheduleExist(scheduleInfo.getUUID(), scheduleInfo.getStartDate().getDate()))
					return;
			}
			pDA.addNewScheduleForJob(scheduleInfo, jobDescription.getUUID());
			this.commit();
		}catch (Throwable e) {
			this.rollback();
			throw e;
		}
	}

	/**
	 * This is a read only: it does no commit and no rollback, and errors are rethrown unchanged.
	 */
	public synchronized RefJobScheduleInfo getScheduleByUUIDEData(String uuid,	Date startDate) throws Throwable {
		RefJobScheduleInfo result = null;
		try{
			RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
			result = pDA.getScheduleByUUIDEData(uuid, startDate);
		}catch (Throwable e) {
			throw e;
		}
		return result;
	}

	@Override
	public synchronized void writeScheduleLog(final RefJobScheduleInfo queueElement,final InputStream fileInputStream)
	throws Throwable {
		int readed=0;
		// The buffer holds 128000 chars, so a 300000-char log is copied in at least three reads,
		// for example 128000, 128000 and 44000.
		char[] characterBuffer = new char[128000];
		
		RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
		try{
			// A null stream returns before any log row is touched.
			if (fileInputStream==null) return;
			logger.debug(String.format("Inizio scrittura log per schedula di id: %s", queueElement.getUUID()));
			// The stored log is cleared first, and the writer starts at position 1 because Clob
			// positions are 1-based, so the new content replaces the old.
			Clob logLob = pDA.getCleanedScheduleLogForWrite(queueElement.getUUID(), queueElement.getScheduleInstance());
			Writer writer = logLob.setCharacterStream(1);
			// The bytes are decoded with the platform default charset.
			Reader reader = new InputStreamReader(fileInputStream);
			// The copy ends when read returns -1 at end of stream.
			while ( (readed=reader.read(characterBuffer) )>0 ){
				writer.write(characterBuffer,0,readed);
			}
			writer.flush();
			// The writer is closed before the commit so that all buffered text reaches the Clob
			// first.
			writer.close();
			this.commit();
			logger.debug(String.format("Scrittura log per schedula %s avvenuta correttamente", queueElement.getUUID()));
		}catch (Throwable e) {
			logger.debug(String.format("Scrittura log per schedula %s non avvenuta", queueElement.getUUID()));
			this.rollback();
			throw e;
		}
	}

	@Override
	public String getSID() {
		return sid;
	}
	
	
	@Override
	public synchronized void updateScheduleHeartBeat(RefJobScheduleInfo scheduleInfo,boolean firstHB)
	throws Throwable {
		try{
			RefJobProcessDA pDA = (RefJobProcessDA)getDataAccessInstance(RefJobProcessDA.class);
			// The first-heartbeat flag is passed through to the data access with the schedule, and
			// the change is committed in its own transaction.
			pDA.updateScheduleHeartBeat(scheduleInfo,firstHB);
			this.commit();
			logger.debug(String.format("Hartbeat per schedula %s non avvenuta", scheduleInfo.getUUID()));
		}catch (Throwable e) {
			this.rollback();
			throw e;
		}
	}

}
