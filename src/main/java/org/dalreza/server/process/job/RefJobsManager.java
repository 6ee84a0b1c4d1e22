/*
 * Runs batch jobs on a fixed-size thread pool, driven by a daemon timer. init starts the job
 * management process as the first scheduler, loads default batch jobs from an XML file, builds the
 * pool and starts the timer. Each timer tick calls checkForNewJobs, which asks the schedulers in
 * round-robin order for as many schedules as there are idle threads and hands each schedule to the
 * pool. A map from schedule to scheduler lets completion, log and heartbeat calls reach the
 * scheduler that produced the schedule, and the canCommitTransaction lock serializes those
 * scheduler calls. deinit stops the timer, drains the pool and stops the process schedulers.
 */
package org.dalreza.server.process.job;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefBacthJobDescription;
import org.dalreza.common.business.jobs.RefJobDescription;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.interapplicationenvironment.SystemProcessManager;
import org.dalreza.server.process.RefProcess;

public class RefJobsManager {

	public static final String REF_JOB_MANAGER_THREAD_NUMBER = "ref.job.manager.threadnumber";
	public static final String REF_JOB_MANAGER_TIMER_CHK_JOB_REPEAT_TIME = "ref.job.manager.timer.checkjob.repeattime";
	public static final String REF_JOB_MANAGER_DEFAULT_BATCH_JOB_CONFIG_PATH = "ref.job.manager.batch.job.config.path";
	public static final String REF_JOB_MANAGER_DEFAULT_BATCH_JOB_LOG_GLOBALPATH = "ref.job.manager.batch.job.log.globalpath";
	
	public static final String REF_JOB_MANAGER_SCRIPT_PROCESS_MANAGER = "ref.job.manager.scrip_process_manager";
	
	public static final String REF_SCRIPT_JOB_IMPL = "ref.job.manager.script_job_impl";
	
	/**
	 * Defaults apply when the pool size is unset, zero or unparseable, and when the check interval
	 * is unset or unparseable; the interval is in seconds and init multiplies it by 1000.
	 */
	public static final Integer REF_JOB_MANAGER_DEFAULT_THREAD_NUMBER = 1;
	public static final Integer REF_JOB_MANAGER_DEFAULT_TIMER_CHK_JOB_REPEAT_TIME = 60;
	
	
	/**
	 * Numero di thread destinati all'esecuzione dei job
	 */
	private int threadNumber = 0;

	/**
	 * Tempo di attesa (in millisecondi) tra due ricerche di job da eseguire.
	 */
	private int timerDelay = 0;

	/**
	 * init builds this pool with equal core and maximum size and the unbounded tpoolQueue, so jobs
	 * beyond the thread count wait in the queue.
	 */
	private ThreadPoolExecutor tpool = null;
	private LinkedBlockingQueue<Runnable> tpoolQueue = null;
	/**
	 * Only stored and returned by its setter and getter here.
	 */
	private Hashtable<String, String> jobManagerParameter = null;
	/**
	 * List that contains all installed Scheduler.
	 */
	private LinkedList<RefJobScheduler> jobSchedulers = null;
	/**
	 * Manager of all jobs
	 */
	private RefJobManagmentProcess refJobManagmentProcess = null;

	/**
	 * Daemon timer whose active task is checkTimerTask; rescheduleTaskTimer replaces that task and
	 * deinit cancels the timer.
	 */
	private Timer checkTimer = null;

	private Logger logger = null;

	private RefCheckJobAvailabilityTT checkTimerTask = null;

	private static RefJobsManager instance = null;

	/**
	 * deinit sets this once; rescheduleTaskTimer and checkForNewJobs return early when it is true.
	 */
	private Boolean closing = false;
	
	/**
	 * Maps each schedule handed to the pool to the scheduler that returned it; checkForNewJobs
	 * adds entries and jobCompleted removes them.
	 */
	private Hashtable<Object, RefJobScheduler> jobForSchedulerHash = new Hashtable<Object, RefJobScheduler>();
	
	/**
	 * Used only as a lock that serializes connection checks and all calls into schedulers.
	 */
	private Boolean canCommitTransaction = true;
	

	private RefJobsManager() {
	}
	
	/**
	 * Creates the single instance with an empty scheduler list on first call; init must still run
	 * before any job can execute.
	 */
	public static RefJobsManager getInstance()
	{
		if (instance == null)
		{
			instance = new RefJobsManager();
			instance.jobSchedulers = new LinkedList<RefJobScheduler>();
		}
		return instance;
	}

	public void init() throws Throwable {
	
		this.logger = RTTFLogManager.getLogInstance(this.getClass().getName());
		// The management process is added first, so after init the scheduler list holds at least
		// one entry for getNextScheduler to rotate.
		this.refJobManagmentProcess = (RefJobManagmentProcess) SystemProcessManager.getInstance().startProcess(RefJobManagmentProcess.class);
		jobSchedulers.addLast(this.refJobManagmentProcess);
		
		// We need to load the default batch job
		String batchJobInitFilePath  = REFServerConfiguration.getInstance().getParam().get(REF_JOB_MANAGER_DEFAULT_BATCH_JOB_CONFIG_PATH);
		
		if (batchJobInitFilePath!=null && !batchJobInitFilePath.equals(""))
		{
			// The configured path is relative to the WEB-INF directory; if the file does not
			// exist, loading is skipped without error.
			batchJobInitFilePath = String.format("%s/%s", REFServerConfiguration.getInstance().getWebInfPath(), batchJobInitFilePath);
			File configFile = new File(batchJobInitFilePath);
			if (configFile.exists())
			{
				logger.info(String.format("File di configurazione dei processi batch di default:%s", configFile.getAbsolutePath()));
				RefBatchJobLoaderHandler defaultBatchJobLoader = new RefBatchJobLoaderHandler(this);
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// External entities are disabled, so entity references in the file are not
				// resolved from outside sources; the handler receives this manager to register the
				// jobs it reads.
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				saxParser.parse(new FileInputStream(configFile), defaultBatchJobLoader );
			}
		}
		
		String threadNumber = REFServerConfiguration.getInstance().getParam().get(REF_JOB_MANAGER_THREAD_NUMBER);
		
		try
		{
			if (threadNumber != null)
				this.threadNumber = Integer.parseInt(threadNumber);
		}
		catch (NumberFormatException nfe)
		{
			// an invalid value falls back to the default below
		}
		
		// A missing, unparseable or zero value leaves 1 thread; a negative number is passed on,
		// and the ThreadPoolExecutor constructor rejects it with IllegalArgumentException.
		if (this.threadNumber ==0)
		{
			this.threadNumber = REF_JOB_MANAGER_DEFAULT_THREAD_NUMBER;
		}
		
		this.tpoolQueue = new LinkedBlockingQueue<Runnable>();
		logger.info(String.format("Start ThreadPoolExecutor with %d thread", this.threadNumber));
		
		this.tpool = new ThreadPoolExecutor(this.threadNumber, this.threadNumber, 0L,TimeUnit.SECONDS, tpoolQueue);
		
		// Starts one core thread at once; the others start as tasks arrive.
		this.tpool.prestartCoreThread();
		
		threadNumber = REFServerConfiguration.getInstance().getParam().get(REF_JOB_MANAGER_TIMER_CHK_JOB_REPEAT_TIME);
		
		if (threadNumber!= null)
		{
			try
			{
				// The setting is in seconds, so "30" gives 30000 ms; a missing or unparseable
				// value gives 60000 ms.
				this.timerDelay =1000* Integer.parseInt(threadNumber);
			}
			catch (NumberFormatException nfe )
			{
				this.timerDelay =1000* REF_JOB_MANAGER_DEFAULT_TIMER_CHK_JOB_REPEAT_TIME;
			}
		}
		else
		{
			this.timerDelay =1000* REF_JOB_MANAGER_DEFAULT_TIMER_CHK_JOB_REPEAT_TIME;
		}
		
		// Daemon timer, so it does not keep the JVM alive.
		this.checkTimer = new Timer("Check job availability", true);
		
		rescheduleTaskTimer();
		
	}
	
	/**
	 * Replaces the current check task with one that first runs after 500 ms and then every
	 * timerDelay ms, so calling it after a job completes brings the next check forward without
	 * stacking tasks; it does nothing once closing is set.
	 */
	private void rescheduleTaskTimer()
	{
		synchronized (closing) 
		{
			if (closing)
				return;
			
			if (checkTimerTask !=null)
			{
				checkTimerTask.cancel();
				checkTimer.purge();
			}
			
			checkTimer.schedule(checkTimerTask = new RefCheckJobAvailabilityTT(this), 500, this.timerDelay);
			
			logger.debug(String.format("time of check new job to runa as been set to %d seconds", this.timerDelay));
		}
	}
	
	/**
	 * The order matters: closing blocks new timer tasks, cancelling the timer stops future checks,
	 * and stopQueue waits for running and queued jobs before the schedulers are stopped, so jobs
	 * finishing during shutdown can still reach their scheduler. Schedulers that are not processes
	 * are left untouched.
	 */
	public void deinit() {
		RefJobScheduler scheduler = null;
		synchronized (closing) {
			closing = true;
		}
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer.purge();
		}
		stopQueue();

		synchronized (jobSchedulers) {
			try {
				if (jobSchedulers.size() > 0) {
					Iterator<RefJobScheduler> schedulers = jobSchedulers.iterator();
					while (schedulers.hasNext()) {
						scheduler = schedulers.next();
						this.logger.info(String.format("Rimozione Scheduler %s", scheduler.toString()));
						// Schedulers that are processes, as installNewScheduler started them, are
						// stopped through SystemProcessManager.
						if (scheduler instanceof RefProcess) {
							try {
								SystemProcessManager.getInstance().stopProcess(((RefProcess) scheduler).getProcessName());
							} catch (Throwable e) {
								this.logger.info(String.format("Errore nella chiusura del processo scheduler %s", e.toString()));
							}
						}

					}
				}
			} catch (Exception e) {
				this.logger.info(String.format("Errore nella degli scheduler %s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			}
		}
		this.logger.info((String.format("Ref Job Manager Terminated")));
	}

	/**
	 * shutdown lets queued jobs run to the end; the loop polls every 100 ms and ignores
	 * interrupts, so it blocks until the last remaining job finishes.
	 */
	protected void stopQueue() {
		// No pool when init failed before creating it.
		if (this.tpool == null)
			return;
		this.tpool.shutdown();

		while (!tpool.isTerminated()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				//we not care about this
			}
		}
		this.logger.info((String.format("All thread are stopped")));

	}

	/**
	 * 
	 * @param job
	 * @param jobParameter
	 * @param scheduleInfo
	 */
	public void submitScheduleJob(Class<? extends RefBatchJob> job, String label, Hashtable<String, Object> jobParameter, RefJobScheduleInfo scheduleInfo, String customUUID)throws Throwable 
	{
		
		// Requires init, since it locks on the management process. The label and UUID come from
		// the argument if non-null, else from the class's RefBacthJobDescription annotation, else
		// an empty string; the job description is inserted before checkIntegrityValues runs, then
		// the schedule is stored against it.
		synchronized (this.refJobManagmentProcess)
		{
			RefBacthJobDescription batchDescription = job.getAnnotation(RefBacthJobDescription.class);
			String submitionLabel = label==null?(batchDescription!=null?batchDescription.label():""): label;
			String submitionJobUUID = customUUID==null?(batchDescription!=null?batchDescription.customUUID():""): customUUID; 
			RefJobDescription newJobDescription = this.refJobManagmentProcess.insertNewJob(submitionLabel, job, submitionJobUUID );
			scheduleInfo.checkIntegrityValues();
			this.refJobManagmentProcess.insertNewScheduledForJob(scheduleInfo, jobParameter, newJobDescription);
			logger.info(String.format("Sottomesso Job:%s, con schedula:%s", newJobDescription.toString(), scheduleInfo.toString()));
		}

	}

	/**
	 * Inserts a new batch job described by its annotation.
	 * 
	 * @param job
	 *            class of the batch job to insert
	 */
	public RefJobDescription insertNewJob(Class<? extends RefBatchJob> job) throws Throwable {
		RefJobDescription newJobDescription = null;
		// The class must carry RefBacthJobDescription; without it batchDescription is null and the
		// next call throws NullPointerException. No schedule is created here.
		RefBacthJobDescription batchDescription = job.getAnnotation(RefBacthJobDescription.class);

		newJobDescription = this.refJobManagmentProcess.insertNewJob(batchDescription.label(), job, batchDescription.customUUID());

		return newJobDescription;

	}

	/**
	 * Install a new scheduler. The new scheduler is added as last scheduler for execution
	 * 
	 * @param schedulerClass
	 *            Class that implement the scheduler
	 */
	public void installNewScheduler(Class<?> schedulerClass) throws Throwable {
		this.logger.info(String.format("Aggiunta di un nuovo scheduler %s", schedulerClass.getClass().getName()));
		Object scheduleObject = null;
		synchronized (jobSchedulers) {
			
			// Walks the superclass chain; if any ancestor is RefProcess the scheduler is started
			// through SystemProcessManager, otherwise it is created with its no-argument
			// constructor. Either way the object must implement RefJobScheduler, or the cast below
			// throws ClassCastException.
			for (Class<?> tmpClass = schedulerClass; tmpClass.getSuperclass()!=null; tmpClass = tmpClass.getSuperclass())
			{
				if (tmpClass.getSuperclass()!=null && tmpClass.getSuperclass().equals(RefProcess.class))
				{
					scheduleObject = SystemProcessManager.getInstance().startProcess((Class) schedulerClass);
					break;
				}
			}

			if (scheduleObject == null) {
				scheduleObject = schedulerClass.newInstance();
			}

			// Appended last, so it is asked after all earlier schedulers in each rotation.
			jobSchedulers.addLast((RefJobScheduler) scheduleObject);
		}
	}

	/**
	 * 
	 * @return return the scheduler for the next schedule.
	 */
	public RefJobScheduler getNextScheduler() {
		RefJobScheduler nextScheduler = null;
		synchronized (jobSchedulers) {

			// Moves the head to the tail and returns it, so successive calls cycle through every
			// scheduler; for example [A,B,C] returns A and leaves [B,C,A].
			nextScheduler = jobSchedulers.removeFirst();

			if (nextScheduler != null) {
				this.jobSchedulers.addLast(nextScheduler);
			}
		}
		return nextScheduler;
	}

	/**
	 * 
	 * Controlla se ci sono nuovi job da eseguire. Per portare avanti tale
	 * controllo sono usati tutti i vari scheduler istallati, scanditi a turno.
	 * Il numero di job richiesti a ogni scheduler è determinato dalla quantità
	 * di thread liberi nel gestore.
	 * 
	 */
	protected void checkForNewJobs() {
		Vector<RefJobScheduleInfo> scheduleDescriptions = null;
		RefJobScheduler currentScheduler = null;
		//Initialize at the size of schedulers
		int schedulerNumber = this.jobSchedulers.size();
		int availableThread = 0;

		synchronized (closing) {

			if (closing)
				return;
		}
		logger.debug("checkForNewJobs after syncronized");
		try {
			
			// Idle threads are the pool size minus the active tasks; for example, 4 threads with 1
			// active leaves 3, and if the first scheduler returns 2 schedules, the next one is
			// asked for 1.
			availableThread = this.threadNumber - this.tpool.getActiveCount();

			if (availableThread<=0)
			{
				logger.debug("Whe don't have any thread available");
				return;
			}
			logger.debug(String.format("We have %d thread to use for execute jobs", availableThread));
			
			while (availableThread > 0 && schedulerNumber-- > 0 && (currentScheduler = getNextScheduler()) != null) {
				boolean needNewConnection =false;
				// The connection check and the job query run under the shared lock, so they do not
				// interleave with status, log or heartbeat updates from job threads.
				synchronized (canCommitTransaction) 
				{
					if (currentScheduler instanceof RefProcess)
					{
						try
						{
							Connection con = ((RefProcess)currentScheduler).getConnection();
							
							// A null or closed connection, or one not valid within 1 second, is
							// replaced with a pooled one before asking for jobs.
							needNewConnection = con==null ||  con.isClosed() || !con.isValid(1);
						}
						catch (Exception e)
						{
							// a failed validity check keeps the current connection
						}
						
					}
					if (needNewConnection)
					{
						logger.debug(String.format("We need to reconnect to the database"));
						((RefProcess)currentScheduler).setConnection(ConnectionPoolManager.getInstace().getPooledConnection());
					}
					logger.debug(String.format("Check if we have %d job to execute", availableThread));
					scheduleDescriptions = currentScheduler.getNextJobToSchedule(availableThread);
				}
				// Null means no jobs from this scheduler; the loop moves on without changing
				// availableThread.
				if (scheduleDescriptions != null) {
					availableThread -= scheduleDescriptions.size();
					if (scheduleDescriptions.size()>0)
					{
						logger.debug(String.format("We have %d job to insert on pool", scheduleDescriptions.size()));
					}
					
					for (RefJobScheduleInfo refJobScheduleInfo : scheduleDescriptions) {
						// The mapping is stored before execute, so the job thread can find its
						// scheduler as soon as it runs.
						synchronized (jobForSchedulerHash) {
							jobForSchedulerHash.put(refJobScheduleInfo, currentScheduler);
						}
						logger.debug(String.format("Add the job %s to pool for executing", refJobScheduleInfo.toString()));
						tpool.execute(new RefJobTheadExecutionEnvironment(this, refJobScheduleInfo));

					}
					
				}
					
			}
			
		} catch (Throwable e) {
			// Any failure ends this check; the next timer tick tries again.
			logger.error(ExceptionHelper.getInstance().putExcetpionStackToString(e));
		} 

	}

	/**
	 * 
	 * This method is called when a schedule has been completed
	 * @param scriptElementQueueCompleted Element of the queue
	 */
	protected void jobCompleted(RefJobScheduleInfo scriptElementQueueCompleted) {
		// Called when a job thread finishes a schedule. Removing the entry keeps the map to
		// running schedules only; an unknown schedule leaves jobScheduler null, and the call on it
		// throws and is logged. The timer is then rescheduled, so free threads are refilled after
		// 500 ms rather than a full interval.
		RefJobScheduler jobScheduler = null;
		
		try {

			synchronized (this.jobForSchedulerHash) {
				jobScheduler = this.jobForSchedulerHash.get(scriptElementQueueCompleted);
				this.jobForSchedulerHash.remove(scriptElementQueueCompleted);
			}
			this.logger.info(String.format("The schedule %s has been terminated", scriptElementQueueCompleted.toString()));
			synchronized (canCommitTransaction) 
			{
				jobScheduler.updateScheduleStatus(scriptElementQueueCompleted);
			}
			
		} catch (Throwable e) {
			this.logger.info(String.format("Error updating the status of schedule %s \n%s", scriptElementQueueCompleted.toString(), e.getMessage()));
		}
		
		rescheduleTaskTimer();
	}

	/**
	 * Finds the scheduler that dispatched this schedule and passes it the log stream under the
	 * shared lock; failures, an unknown schedule included, are only logged. Being synchronized, it
	 * also serializes with updateScheduleHeartBeat.
	 */
	public synchronized void writeScheduleLog(RefJobScheduleInfo queueElement, FileInputStream fileInputStream) {
		try {
			RefJobScheduler jobScheduler = null;
			synchronized (this.jobForSchedulerHash) {
				jobScheduler = this.jobForSchedulerHash.get(queueElement);
			}
			this.logger.info(String.format("Write the log of the scheduler %s", queueElement.toString()));
			synchronized (canCommitTransaction) 
			{
				jobScheduler.writeScheduleLog(queueElement, fileInputStream);
			}
			
		} catch (Throwable e) {

			this.logger.error(String.format("Error writing the log of schedule %s \n%s", queueElement.toString(), e.getMessage()));
		}
	}

	/**
	 * Same lookup as writeScheduleLog; firstHB is passed to the scheduler unchanged.
	 */
	synchronized void updateScheduleHeartBeat(RefJobScheduleInfo queueElement, boolean firstHB) {
		RefJobScheduler jobScheduler = null;
		try {

			synchronized (this.jobForSchedulerHash) {
				jobScheduler = this.jobForSchedulerHash.get(queueElement);
			}
			this.logger.info(String.format("Write the heartbeat for the schedule %s", queueElement.toString()));
			synchronized (canCommitTransaction) 
			{
				jobScheduler.updateScheduleHeartBeat(queueElement, firstHB);
			}
			
		} catch (Throwable e) {
			this.logger.info(String.format("Error updating the heartbeat of the log %s \n%s", queueElement.toString(), e.getMessage()));
		}

	}
	
	

	public void setJobManagerParameter(Hashtable<String, String> jobManagerParameter) {
		this.jobManagerParameter = jobManagerParameter;
	}

	public Hashtable<String, String> getJobManagerParameter() {
		return jobManagerParameter;
	}

	public RefJobManagmentProcess getRefJobManagmentProcess() {
		return refJobManagmentProcess;
	}

	
}
