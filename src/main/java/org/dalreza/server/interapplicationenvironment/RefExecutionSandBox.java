package org.dalreza.server.interapplicationenvironment;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;
import org.dalreza.server.process.RefProcess;
import org.dalreza.server.process.RefProcessPorpertyAnnotation;
import org.dalreza.server.scripting.api.RefScriptApiGroup;

/**
 *
 * RefExecutionSandBox è la classe che gestisce un istanza della sessione di
 * elaborazione di un postazione della REF.
 *
 * Rappresenta l'interfaccia a partire dalla quale i processi possono notificare
 * degli avvenimenti.
 *
 */

public class RefExecutionSandBox implements UserProcessAccess, MethodInterceptor {

	public static final String AUTH_IDENTIFIER_x509_PERSONAL_CERTIFICATE = "AUTH_IDENTIFIER_x509_PERSONAL_CERTIFICATE";
	public static final String AUTH_IDENTIFIER_x509_HOST_CERTIFICATE = "AUTH_IDENTIFIER_x509_HOST_CERTIFICATE";
	public static final String AUTH_IDENTIFIER_x509_SERVICE_CERTIFICATE = "AUTH_IDENTIFIER_x509_SERVICE_CERTIFICATE";
	public static final String AUTH_IDENTIFIER_DEBUG_USER_IDENTIFIER = "AUTH_IDENTIFIER_DEBUG_USER_IDENTIFIER";
	/**
	 * Shared by every process in this sandbox, so processes can pass objects to each other.
	 */
	private Hashtable<Object, Object> commonArea = new Hashtable<Object, Object>();
	/**
	 * Keyed by instance name ("Name_uuid"). instanceProcessToProcessName maps the same keys to the
	 * process name.
	 */
	private Hashtable<String, RefProcess> activeProcess = new Hashtable<String, RefProcess>();
	private Hashtable<String,String> instanceProcessToProcessName = new Hashtable<String, String>() ;

	private RefExecutionClassAccessor executionClassAccessor = null;


	/**
	 * Plugin per la gestione della sessione.
	 */
	private REFUserProcessManagerPlugin eventPlugin = null;

	private String sessionID = null;
	private RefSandBoxContainer refSandboxContainer = null;
	private boolean bypassSecurity = false;

	/**
	 * @param sessionID
	 * 		identificativo della sessione; se null ne viene generato uno
	 * @param sandboxContainer
	 * 		contenitore della sandbox
	 */
	public RefExecutionSandBox(String sessionID, RefSandBoxContainer sandboxContainer) {
		// A null sessionID is replaced by a random UUID.
		setSessionID(sessionID == null ? UUID.randomUUID().toString()
				: sessionID);
			this.refSandboxContainer =  sandboxContainer ;

	}

	/**
	 * Inizializza il plugin di gestione della sessione, se presente.
	 *
	 * @throws Throwable
	 */
	public void init() throws Throwable {
		if (getUserProcessManagerPlugin() != null) {
			getUserProcessManagerPlugin().init();
		}
	}

	/**
	 * Esegue il deinit della sandbox.
	 */
	public void deinit() {
		// Every process is stopped before the plugin is notified. A failure on one process is
		// swallowed so the others still stop.
		Enumeration<String> enumeration = getActiveProcess().keys();
		while (enumeration.hasMoreElements()) {
			try {
				stopProcess(enumeration.nextElement().toString());
			} catch (Throwable e) {
			}
		}

		if (getUserProcessManagerPlugin() != null) {
			logDebug("Chiamo il plugin sessionWillBeClosed");
			getUserProcessManagerPlugin().sessionWillBeClosed();
			try {
				// The plugin's uncommitted work is rolled back before its connection is closed.
				if (eventPlugin.getConnection() != null
						&& !eventPlugin.getConnection().isClosed()) {
					eventPlugin.getConnection().rollback();
					eventPlugin.getConnection().close();
				}
			} catch (SQLException e) {
			}

			try {
				// Passing null only clears the field; nothing is reinitialised.
				setUserProcessManagerPlugin(null);
			} catch (Throwable e2) {
			}
		}

		if (getLogger() != null) {
			RTTFLogManager.cleanLogger(getLogger());
		}
	}

	public void idle() {
		if (eventPlugin != null) {
			eventPlugin.idleEvent();
		}
	}

	/**
	 * Crea un proxy del processo le cui chiamate passano per questa sandbox.
	 *
	 * @param classProcess
	 * 		classe del processo
	 * @return istanza proxy del processo
	 */
	private RefProcess getProxyedRefProcess(Class<RefProcess> classProcess) {
		assert (classProcess != null) : "processObject must be not null";
		// Builds a cglib subclass with this sandbox as callback, so every call on the returned
		// object goes through intercept.
		Enhancer e = new Enhancer();
		e.setSuperclass(classProcess);
		e.setCallback(this);
		return (RefProcess) e.create();
	}

	/**
	 * Tenta di disalloccare tutti i processi attivi
	 */

	public void disposeAllProcesses() {
		// Processes and the plugin are shut down before the container is told the sandbox halted.
		deinit();
		getRefSandboxContainer().sandboxHasHalted();
	}

	/**
	 * Restituisce l'area usata per i messaggi anche tra processi diversi.
	 *
	 * @return Hashtable
	 */
	public Hashtable<Object, Object> getCommonArea() {
		return commonArea;
	}

	public RefProcess startProcess(String processName, String parentProcessInstance) throws Throwable {

		// The parent instance is turned into its process type for the lookup. An unknown instance
		// gives null.
		String realParentProcessType = parentProcessInstance != null ? instanceProcessToProcessName.get(parentProcessInstance) : null;

		String className = getExecutionClassAccessor().getClassFullName(
				realParentProcessType, processName);

		if (className == null) {
			String errorLog = String.format("Nessuna classe trovata per il processo %s", processName);
			logDebug(errorLog);
			throw new RefException(errorLog , 0 , "RefExecutionSandBox::startProcess");
		}
		return startProcessByClassName(className, parentProcessInstance);
	}

	/**
	 * 	Funzione che provvede all'avvio associato ad un processo
	 * (il nuovo processo creato potrà ospitare sia processi di default
	 *  sia processi collegati a script prelevati da database)
	 */
	public RefProcess startProcessByClassName(String processClassName, String parentProcessInstance) throws Throwable {
		RefProcess processCreated = null, parentProcess = null;
		Class<RefProcess> classProcess = null;
		String processName = null;

		classProcess = (Class<RefProcess>) Class.forName(processClassName);

		RefProcessPorpertyAnnotation refProcessPorperty = classProcess.getAnnotation(RefProcessPorpertyAnnotation.class);
		if (getUserProcessManagerPlugin() != null) {
			logDebug("Chiamo il plugin processWillBeCreated");
			getUserProcessManagerPlugin().processWillBeCreated(classProcess);
		}

		if (parentProcessInstance == null)
			logDebug("Avvio processo: " + processClassName);
		else
			logDebug(String.format("Avvio processo %s come figlio di %s", processClassName, parentProcessInstance));

		if (parentProcessInstance != null)
			parentProcess = getActiveProcess().get(parentProcessInstance);

		// Name precedence: ProcessDescription alias, then RefScriptApiGroup name, then the simple
		// class name. An empty alias falls through to the class name.
		if (classProcess.isAnnotationPresent(ProcessDescription.class))
			processName = classProcess.getAnnotation(ProcessDescription.class).publicAlias();
		else if (classProcess.isAnnotationPresent(RefScriptApiGroup.class))
			processName = classProcess.getAnnotation(RefScriptApiGroup.class).name();

		if (processName == null || processName.length() == 0)
			// Estraggo il nome classe del processo dal nome classe completo
			processName = processClassName.substring(processClassName.lastIndexOf(".") + 1);

		processCreated = getProxyedRefProcess(classProcess);
		processCreated.setSessionID(getSessionID());

		// A root process gets its own pooled connection with autocommit off. A child shares the
		// parent's connection and so takes part in the same transaction.
		if (parentProcess == null) {
			// se il parametro needSqlConnection non è explicitamente settato
			// viene asserito a true, quindi viene richeista la connessione.
			boolean needsqlConnection = refProcessPorperty == null ? true: refProcessPorperty != null ? refProcessPorperty.needSqlConnection() : true;
			if (ConnectionPoolManager.getInstace().isConfigured() && needsqlConnection) {
				processCreated.setConnection(ConnectionPoolManager.getInstace().getPooledConnection());
				processCreated.getConnection().setAutoCommit(false);
			}
		} else
			processCreated.setConnection(parentProcess.getConnection());

		processCreated.setUserProcessAccess(this);
		// The instance name is name + "_" + random UUID, e.g. "Foo_3f2a…". Action lookup uses the
		// text before the first '_'.
		processCreated.setProcessName(processName + "_" + UUID.randomUUID());
		getInstanceProcessToProcessName().put(processCreated.getProcessName(), processName) ;
		
		if (parentProcess != null) {
			parentProcess.getChildProcesses().add(processCreated.getProcessName());
			processCreated.setParentProcessInstance(parentProcess.getProcessName());
		}

		// Registered before init so that stopProcess can find and clean up the process if init
		// fails.
		getActiveProcess().put(processCreated.getProcessName() , processCreated);

		// richiama la funzione di inizializzazione propria del processo
		try {
			processCreated.init();
		} catch (Exception e) {
			// The process is stopped and the exception rethrown. processDidCreated is then not
			// called.
			stopProcess(processCreated.getProcessName());
			throw e;
		}

		if (getUserProcessManagerPlugin() != null) {
			logDebug("Chiamo il plugin processDidCreated");
			getUserProcessManagerPlugin().processDidCreated(classProcess);
		}

		return processCreated;
	}

	/**
	 * Esegue un'azione dell'interfaccia.
	 *
	 * @param processInstanceName	Nome dell'istanza del processo
	 * @param actionName
	 * @param actionParameter	Parametri da passare
	 * @return Object
	 * @throws Throwable
	 * 	eccezione se qualcosa non va nella chiamata
	 */
	public Object execAction (String processInstanceName , String actionName, Object actionParameter) throws Throwable {

		String methodName = null ;
		Object result = null;
		Class<?>[] parameterTypes = new Class[0];
		Object[] paramObject = new Object[0];
		RefProcess targetProcess = getActiveProcess().get(processInstanceName);

		// commit and rollback skip the accessor mapping and call methods with those names
		// directly.
		if (actionName.equals("commit") || actionName.equals("rollback")) {
			methodName = actionName;
		} else {
			methodName = getExecutionClassAccessor().getClassMethodName(processInstanceName, actionName );
		}

		logInfo("Eseguo l'azione " +actionName + " del processo " +processInstanceName);

		// Parameter types come from the arguments' runtime classes, so getMethod needs an exact
		// match. An Integer argument does not match a method that takes int or Number.
		if (actionParameter != null) {

			if (actionParameter.getClass().isArray()) {
				paramObject = (Object[]) actionParameter;
				int arrayLenght = ((Object[]) actionParameter).length;

				parameterTypes = new Class[arrayLenght];
				for (int idx = 0; idx < arrayLenght; idx++) {
					parameterTypes[idx] = paramObject[idx].getClass();
				}
			} else {
				parameterTypes = new Class[1];
				paramObject = new Object[1];
				parameterTypes[0] = actionParameter.getClass();
				paramObject[0] = actionParameter;
			}
		}

		// targetProcess is the cglib proxy, so the call passes through intercept and its plugin
		// hooks.
		Method method = targetProcess.getClass().getMethod(methodName, parameterTypes);
		result = method.invoke(targetProcess, paramObject);
		return result;
	}

	/**
	 * Richiede all'oggetto di eseguire le azioni di chiusura del processo.
	 * Scongiura deadlock dovuti alla presenza di processi che non hanno chiuso la connessione al database.
	 * @param processName
	 * 		Nome del processo da chiudere
	 */
	public void stopProcess(String processName) throws Throwable  {

		// A null or unknown instance name does nothing.
		if (processName == null) return ;

		RefProcess processToStop = getActiveProcess().get(processName);

		if (processToStop == null)
			return;

		// The process's own class, as at creation: processToStop is its cglib subclass.
		Class<?> processClass = processToStop.getClass().getSuperclass();

		// The process is detached from its parent's child list before its own children are
		// stopped.
		if (processToStop.getParentProcessInstance() != null && !processToStop.getParentProcessInstance().equals("")) {
			RefProcess parentProcess = getActiveProcess().get(processToStop.getParentProcessInstance());
			if (parentProcess != null)
				parentProcess.removeChildFromProcessList(processName);
		}

		// Copied because stopping a child removes it from this process's list while the loop runs.
		// Child failures are ignored.
		Vector<?> childProcess = (Vector<?>) processToStop.getChildProcesses().clone();
		if (childProcess.size() > 0) {

			for (String childProcessInstance : (Vector<String>) childProcess) {
				try {
					stopProcess(childProcessInstance);
				} catch (Exception e2) {
				}
			}
			processToStop.clearChildList();
		}

		// The name mapping is removed before the plugin callbacks run.
		getInstanceProcessToProcessName().remove(processToStop.getProcessName());
		if (processToStop != null) {
			if (getUserProcessManagerPlugin() != null) {
				logDebug("Chiamo il plugin processWillBeClosed");
				getUserProcessManagerPlugin().processWillBeClosed(processClass);
			}

			logDebug("Stop del processo: " + processName);
			getActiveProcess().remove(processName);
			logDebug("Chiamato metodo close del processo " + processToStop.getProcessName());
			processToStop.close();
			/*
			 * Se il processo si trova è parte di un processo padre, non
			 * staccare la connessione.
			 */
			if (processToStop.getParentProcessInstance() != null) {
				// A child leaves the shared connection to the root; processDidClosed follows as for a root.
			} else if (processToStop.getConnection() == null || processToStop.getConnection().isClosed()) {
				// An absent or already closed connection (close() closes a root's) is left as it is.
				logDebug("Connessione al db del processo "+ processToStop.getProcessName() + " chiusa");
			} else {
				// Pooled connections were opened with autocommit off, so pending work is rolled back
				// before the connection goes back.
				if (processToStop.getConnection().getAutoCommit() == false) {
					logDebug("Connessione al db del processo "+ processToStop.getProcessName() + " non in autocommit");
					processToStop.getConnection().rollback();
					logDebug("Rollback della connessione del processo "	+ processToStop.getProcessName());
				}
				processToStop.getConnection().close();
				logDebug("Connessione del processo " + processToStop.getProcessName() + " chiusa");
			}
			logDebug("Processo " + processName + " fermato");
			processToStop = null;

			if (getUserProcessManagerPlugin() != null) {
				logDebug("Chiamo il plugin processDidClosed");
				getUserProcessManagerPlugin().processDidClosed(processClass);
			}
		}
	}

	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		Object result = null;
		// Plugin hooks run only around annotated actions, and not when bypassSecurity is set. The
		// superclass is passed because obj's class is the cglib subclass.
		if (method.isAnnotationPresent(ProcessActionDescription.class)) {
			if (getUserProcessManagerPlugin() != null && !this.isBypassSecurity()) {
				getUserProcessManagerPlugin().actionWillBeExecuted(obj.getClass().getSuperclass(), method);
			}
		}
		// invokeSuper runs the real implementation. Invoking method on obj would go through
		// intercept again.
		result = proxy.invokeSuper(obj, args);
		// Runs only if the action returned normally. An exception skips actionHasBeenExecuted.
		if (method.isAnnotationPresent(ProcessActionDescription.class)) {
			if (getUserProcessManagerPlugin() != null && !this.isBypassSecurity())
				getUserProcessManagerPlugin().actionHasBeenExecuted(obj.getClass().getSuperclass(), method);
		}
		return result;
	}

	protected void logDebug(String debugMessage) {
		getLogger().debug(getSessionID() + "-" + debugMessage);
	}

	protected void logInfo(String infoMessage) {
		getLogger().info(getSessionID() + "-" + infoMessage);
	}

	protected Logger getLogger() {
		// One logger named after UserProcessManager is shared by all sandboxes. The session ID
		// prefix tells the sessions apart.
		return RTTFLogManager.getLogInstance(UserProcessManager.class.getName());
	}

	/**
	 * @param eventPlugin
	 * 		classe di gestione del plugin
	 */
	public void setUserProcessManagerPlugin(REFUserProcessManagerPlugin eventPlugin) throws Throwable {
		// Order: store the plugin, give it a pooled connection if it asks for one, link it to this
		// sandbox, then call init.
		this.eventPlugin = eventPlugin;
		if (this.eventPlugin == null)
			return;
		if (this.eventPlugin.needDatabseConnection()) {
			this.eventPlugin.setConnection(ConnectionPoolManager.getInstace().getPooledConnection());
		}
		this.eventPlugin.setUserProcessAccess(this);
		this.eventPlugin.init();
	}

	/**
	 * @return UserProcessManagerPlugin
	 */
	public REFUserProcessManagerPlugin getUserProcessManagerPlugin() {
		return eventPlugin;
	}

	/**
	 *
	 * @return Hashtable (String, RefProcess)
	 * activeProcess
	 * 		di chiave , processo attivo
	 */
	public Hashtable<String, RefProcess> getActiveProcess() {
		return activeProcess;
	}

	/**
	 * @param sessionID
	 * 		identificativo della sessione
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * @return sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	public RefSandBoxContainer getRefSandboxContainer() {
		return refSandboxContainer;
	}

	public void setExecutionClassAccessor(RefExecutionClassAccessor executionClassAccessor) {
		this.executionClassAccessor = executionClassAccessor;
	}

	public RefExecutionClassAccessor getExecutionClassAccessor() {
		return this.executionClassAccessor;
	}

	public Hashtable<String,String> getInstanceProcessToProcessName() {

		return instanceProcessToProcessName;
	}

	/**
	 * Only turns off the plugin's action hooks in intercept.
	 */
	public void setBypassSecurity(boolean bypassSecurity) {
		this.bypassSecurity = bypassSecurity;
	}

	public boolean isBypassSecurity() {
		return bypassSecurity;
	}
}
