package org.dalreza.server.interapplicationenvironment.thread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.process.RefProcess;
import org.dalreza.server.process.ThreadedProcessCommander;

/**
 * Quando un processo e' all'interno di uno thread, la classe ThreadedProcessAction associa tale thread
 * con il processo in oggetto.<br>
 * Una volta realizzato la chiamata al metodo del processo in oggetto notifica la terminazione del thread 
 * al gestore di thread tramite la notifica dell'evento attraverso il componente ThreadedProcessCommander.<br>
 * 
 *
 */
public class ThreadedProcessAction implements Runnable {

	// il processo associato all'esecuzione del thread.
	private RefProcess targetProcess = null;
	// il nome del metodo associato all'esecuzione del thread.
	private String processMethodName = null;
	// l'oggetto da passare al metodo associato all'esecuzione del thread.
	private Object processParam = null;
	
	// logger
	private Logger logger = null;
	private ThreadedProcessCommander threadeProcessListener = null;
	private long startTimeTask = 0;
	private long endTimeTask = 0;
	private Throwable exceptionError = null;
	private Object resultObject = null;
	
	// segnala se il task è finito.
	private boolean ended = false;
	
	private String threadedActionKey = null;
	
		
	/**
	 * Costruttore della classe.
	 * 
	 * @param threadeProcessListener Il componente ThreadedProcessCommander.
	 * @param targetProcess L'istanza di RefProcess associata a questo thread.
	 * @param processMethodName Il nome del metodo associato all'esecuzione del thread.
	 * @param processParam L'oggetto da passare al metodo associato all'esecuzione del thread.
	 * @param threadedActionKey La chiave associta al processo
	 */
	public ThreadedProcessAction(ThreadedProcessCommander threadeProcessListener,
					RefProcess targetProcess,
					String processMethodName,
					Object processParam, String threadedActionKey) {
		this.targetProcess = targetProcess;
		// The logger name is the class name followed directly by the process name, so each process
		// gets its own logger. targetProcess must not be null.
		logger = RTTFLogManager.getLogInstance(ThreadedProcessAction.class.getName()+ targetProcess.getProcessName());
		this.threadeProcessListener = threadeProcessListener;
		this.processMethodName = processMethodName;
		this.processParam = processParam;
		this.threadedActionKey = threadedActionKey;
	}
	
	/**
	 * Implementa l'interfaccia java.lang.Runnable.<br> 
	 * 
	 * Effettua l'esecuzione del metodo associato a questo thread e notifica il 
	 * gestore ThreadedProcessManager (tramite ThreadedProcessCommander) di notificare la terminazione dell'esecuzione del thread.<br>
	 * 
	 */
	public void run() {
		startTimeTask = System.currentTimeMillis();
		
		// Empty arrays are the default, so a null processParam selects the public no-argument
		// method.
		Object[] paramObject = new Object[0];
		Class[] parameterTypes = new Class[0];
		
		int idx = 0;
		try {
			if (processParam != null) {
				// Each array element becomes one argument. Types come from the elements' runtime
				// classes, so getMethod needs an exact match: an Integer element matches an
				// Integer parameter but not int or Number. A null element or a primitive array
				// such as int[] throws, and that is caught below.
				if (processParam.getClass().isArray()) {
					paramObject = (Object[]) processParam;
					int arrayLenght = paramObject.length;
					parameterTypes = new Class[arrayLenght];
					for (idx = 0; idx < arrayLenght; idx++) {
						parameterTypes[idx] = paramObject[idx].getClass();
					}
				} else {
					// A non-array parameter is passed as a single argument of its runtime class.
					parameterTypes = new Class[1];
					paramObject = new Object[1];
					parameterTypes[0] = processParam.getClass();
					paramObject[0] = processParam;
				}
			}			

			// cerco il metodo da eseguire
			Method method = targetProcess.getClass().getMethod(processMethodName,
					parameterTypes);
			
			// passo all'esecuzione
			resultObject = method.invoke(targetProcess,
					paramObject);
		} catch (Throwable e) {
			// Lookup and invocation failures are logged and kept for the state; resultObject stays null.
			exceptionError = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
			logger.info("Threaded error for:"+ targetProcess.getProcessName()+ " : \n"+ e.toString());
		} finally {
			// The finally block sets ended and notifies the listener even when the call failed.
			endTimeTask = System.currentTimeMillis();
			// Written under the same lock that isEnded() reads with.
			synchronized (this) {
				ended = true;
			}
			// The listener is called after ended is set, so isEnded() already returns true inside
			// processEnded().
			threadeProcessListener.processEnded(threadedActionKey, this);
		}	
		
	}

	/**
	 * ritorna il tempo di fine esecuzione del task
	 * associato al processo e a questo thread.
	 * @return tempo di fine esecuzione
	 */
	public long getEndTimeTask() {
		return this.endTimeTask;
	}

	/**
	 * ritorna il tempo d'inizio esecuzione del task.
	 * associato al processo e a questo thread.
	 * @return tempo di inizio esecuzione
	 */	
	public long getStartTimeTask() {
		return startTimeTask;
	}

	/**
	 * Ritorna l'eventuale eccezione verificatasi durante l'esecuzione del metodo mappato
	 * sul thread corrente.
	 * @return l'errore rilevato.
	 */
	public Throwable getExceptionError() {
		return exceptionError;
	}	
	
	/**
	 * Ritorna l'eventuale oggetto di risposta restituito durante l'esecuzione del metodo mappato
	 * sul thread corrente.
	 * @return l'oggetto del risultato.
	 */
	public Object getResultObject() {
		return resultObject;
	}
	
	/**
	 * Verifica se il task si è concluso.
	 * @return true se si è concluso.
	 */
	public boolean isEnded() {
		boolean ret = false;
		// Reads ended under the lock that run() uses to set it.
		synchronized (this) {
			ret = ended;
		}
		return ret;
	}
}
