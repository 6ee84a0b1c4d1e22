package org.dalreza.server.process.job;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dalreza.common.business.jobs.RefJobScheduleInfo;
import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.interapplicationenvironment.SystemProcessManager;
import org.dalreza.server.process.script.RefScriptBatchJob;
import org.dalreza.server.process.script.ScriptEngineProcessManager;

/**
 * Classe di supporto per l'esecuzione dei job prevedendo l'assegnazione del job
 * ad un thread.
 * 
 */
public class RefJobTheadExecutionEnvironment implements Runnable {

	private RefJobsManager manager = null;

	private static org.apache.log4j.Logger logger = RTTFLogManager.getLogInstance(RefJobTheadExecutionEnvironment.class
	        .getName());

	/**
	 * Configuration values are read once, when each instance is created.
	 */
	private String logFilePrefixPath = REFServerConfiguration.getInstance().getParam()
	        .get("ref.job.manager.batch.job.log.globalpath");

	private String sepmName = REFServerConfiguration.getInstance().getParam()
	        .get("ref.job.manager.scrip_process_manager");

	private String scriptJobImpl = REFServerConfiguration.getInstance().getParam()
	        .get("ref.job.manager.script_job_impl");

	private HBScheduleThread hbThread = null;

	private RefJobScheduleInfo queueElement = null;

	public RefJobTheadExecutionEnvironment(RefJobsManager manager, RefJobScheduleInfo queueElement) {
		this.manager = manager;
		this.queueElement = queueElement;
	}

	/**
	 * Esegue il job della schedula ricevuta, istanziando il relativo job e
	 * scrivendone il log nel database al termine.
	 */
	public void run() {

		File tempLogFile = null;

		RefBatchJob batchJob = null;

		PrintStream currentLogPrintStream = null;

		FileInputStream readLogIS = null;

		// Senza gestore dei job si esce dall'esecuzione
		if (manager == null)
			return;

		// Se si e' ricevuta una schedula la si elabora
		if (queueElement != null) {

			try {

				logger.debug(String.format("Preparazione del job \"%s\" di schedula id %s per l'esecuzione",
				        queueElement.getJobDescription().getLabel(), queueElement.getUUID()));

				// Si istanzia il job da eseguire secondo il modo corretto di
				// creare il job tra quelli supportati
				if (queueElement.getJobDescription().getJobsType().equals("REF_BATCH_JOBS")) {
					batchJob = (RefBatchJob) SystemProcessManager.getInstance().startProcess(
					        queueElement.getJobDescription().getJobsDescription(), null);

				} else if (queueElement.getJobDescription().getJobsType().equals("REF_JS_BATCH_JOBS")
				        && sepmName != null && scriptJobImpl != null) {
					// Script jobs are built only when both implementation class names are
					// configured. Each class is loaded by name and needs a public no-argument
					// constructor.
					RefScriptBatchJob scriptJobImplementation = (RefScriptBatchJob) Class.forName(scriptJobImpl)
					        .newInstance();
					batchJob = scriptJobImplementation;
					scriptJobImplementation.setConnection(ConnectionPoolManager.getInstace().getPooledConnection());
					scriptJobImplementation.setScriptProcessManager((ScriptEngineProcessManager) Class.forName(sepmName)
					        .newInstance());
					scriptJobImplementation.setSubmitterIdentification(queueElement.getSubmitterIdentification());
				}

				// Si crea un file temporaneo su cui scrivere il log di
				// esecuzione
				tempLogFile = new File(String.format("%s/%s_%s.log", logFilePrefixPath, batchJob.getProcessName(),
				        UUID.randomUUID().toString()));
				// Creates the configured log directory if it does not exist yet.
				tempLogFile.getParentFile().mkdirs();
				if (!tempLogFile.exists())
					tempLogFile.createNewFile();

				// In un job si puo' prendere sempre l'id schedula corrente
				batchJob.setCurrentScheduleDescription(queueElement);

				logger.debug(String.format("Impostazione del buffer di log per la schedula %s",
				        queueElement.getUUID()));
				// Si imposta il file di log per il job
				batchJob.setOut(currentLogPrintStream = new PrintStream(new FileOutputStream(tempLogFile), true));

				logger.debug(String.format("Impostazione dei parametri di esecuzione per la schedula %s",
				        queueElement.getUUID()));
				// si impostano i parametri di input del job
				batchJob.setParamInput(queueElement.getJobParameter());

				logger.debug(String.format("Inizializzazione della schedula %s", queueElement.getUUID()));
				// si inizializza il job
				batchJob.init();

				// Creiamo un thread simile all'hearth beat per segnalare che il
				// job non e' caduto ma sta eseguendo
				logger.debug(String.format("Esecuzione della schedula %s", queueElement.getUUID()));
				startHBThread(queueElement);
				batchJob.execute();

				logger.debug(String.format("Schedula %s eseguita correttamente", queueElement.getUUID()));
				// State 2 is set only when execute returns without throwing. Any Throwable,
				// including errors from init, leads to state 3 instead.
				queueElement.setState(2);

			} catch (Throwable e) {

				logger.debug(String.format("Eccezione per la schedula %s", queueElement.getUUID()));

				// Se durante il job si e' verificato un errore si scrive il log
				if (batchJob != null && batchJob.getOut() != null)
					batchJob.getOut().println(ExceptionHelper.getInstance().printExceptionStack(e));
				queueElement.setState(3);

			} finally {
				// Si termina il job
				try {

					// The heartbeat is stopped before deinit and the database write, so the
					// schedule stops being reported as running once execute has ended, whether it
					// succeeded or failed.
					joinHBThread();

					logger.debug(String.format("Finalizzazione dell'esecuzione della schedula %s",
					        queueElement.getUUID()));
					batchJob.deinit();

					// scrivo nel DB il log del job

					logger.debug(String.format("Scrittura del log nel database per la scehdula %s",
					        queueElement.getUUID()));
					// The print stream auto-flushes only on println and similar calls, so an
					// explicit flush makes sure the file holds all output before it is read back
					// into the database.
					if (batchJob.getOut() != null)
						batchJob.getOut().flush();
					// The stream is kept in readLogIS so the inner finally can close it even when
					// writeScheduleLog fails.
					manager.writeScheduleLog(queueElement, readLogIS = new FileInputStream(tempLogFile));
				} catch (Throwable e) {
					try {
						logger.debug(String.format("Eccezione per la scrittura del log per la schedula %s (%s)",
						        queueElement.getUUID(), ExceptionHelper.getInstance().printExceptionStack(e)));
					} catch (Exception e1) {
					}

				} finally {
					if (readLogIS != null) {
						try {
							readLogIS.close();
						} catch (IOException e) {
						}
						readLogIS = null;
					}
				}

				try {
					if (batchJob != null)
						batchJob.setCurrentScheduleDescription(null);
				} catch (Exception e) {
				}

				try {
					if (currentLogPrintStream != null)
						currentLogPrintStream.close();
				} catch (Exception e) {
				}

				// Si cancella il file temporaneo
				try {
					// The file is deleted only after both the read stream and the print stream
					// have been closed.
					if (tempLogFile != null)
						tempLogFile.delete();
				} catch (Exception e) {
				}

				// Rimuove l'istanza del job eseguito
				try {
					// Batch jobs are started through SystemProcessManager and are stopped there by
					// process name. Script jobs are closed directly instead.
					if (queueElement.getJobDescription().getJobsType().equals("REF_BATCH_JOBS"))
						SystemProcessManager.getInstance().stopProcess(batchJob.getProcessName());
				} catch (Throwable e) {
				}

				try {
					if (queueElement.getJobDescription().getJobsType().equals("REF_JS_BATCH_JOBS"))
						batchJob.close();
				} catch (Throwable e) {
				}
			}

			// Si segnala al gestore il completamento del job
			manager.jobCompleted(queueElement);
			// Clearing the schedule turns a repeated call to run() into a no-op.
			queueElement = null;
		}
	}

	private void startHBThread(RefJobScheduleInfo queueElement) {
		hbThread = new HBScheduleThread(manager, queueElement);
		hbThread.start();
	}

	/**
	 * Clears the work flag and interrupts the heartbeat thread, then waits for it to end. Nothing to
	 * do when the job failed before the thread was started.
	 */
	private void joinHBThread() {
		if (hbThread == null)
			return;
		hbThread.setWork(false);
		try {
			hbThread.interrupt();
			hbThread.join();
		} catch (InterruptedException e) {
			// Quando viene interrotto nell'attesa viene lanciata questa
			// eccezione
			e.printStackTrace();
		}
	}
}
