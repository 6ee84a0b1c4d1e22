package org.dalreza.server.interapplicationenvironment;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;
import org.dalreza.server.process.ProcessException;
import org.dalreza.server.process.RefProcess;

/***
 * This class will be useful for controlling the Ref process running on the Ref
 * system
 * 
 */
public class SystemProcessManager implements UserProcessAccess {
	/**
	 * Shared by every process started through this manager. Hashtable synchronizes each single
	 * operation, but not sequences of operations.
	 */
	private Hashtable<Object, Object> commonArea = new Hashtable<Object, Object>();
	/**
	 * Keyed by the generated process name, e.g. "MyProc_<uuid>", not by class name.
	 */
	private Hashtable<String, RefProcess> activeProcess = new Hashtable<String, RefProcess>();
	private REFUserProcessManagerPlugin eventPlugin = null;
	private static SystemProcessManager instance = null;
	/**
	 * One random value per class load, given to every process this manager starts.
	 */
	private  static String sessionID  = UUID.randomUUID().toString();
	
	
	private SystemProcessManager() {
		
	}

	public synchronized static SystemProcessManager getInstance() {
		if (instance == null) {
			instance = new SystemProcessManager();
		}
		return instance;
	}

	
	@Override
	public void init() {
		this.getLogger().info("Init SystemProcessManager");
	}
	
	/**
	 * Processes are disposed of first, while the plugin still holds its connection; the logger is
	 * cleaned up afterwards.
	 */
	@Override
	public void deinit() {
		this.disposeAllProcesses();
		if (this.getLogger() != null) {
			RTTFLogManager.cleanLogger(this.getLogger());
		}
		this.getLogger().info("Deinit SystemProcessManager");
	}
	
	/**
	 * Returns the common area of the system Process manager
	 */
	@Override
	public Hashtable<Object, Object> getCommonArea() {
		return commonArea;
	}

	/**
	 * Sets the common area of the system Process Manager. The common area would
	 * be used by all active processes in the JVM
	 */
	public void setCommonArea(Hashtable<Object, Object> newCommonArea) {
		commonArea = newCommonArea;
	}

	/**
	 * Allows to use a Process class object
	 */
	public synchronized RefProcess startProcess(
			Class<? extends RefProcess> processClass
		) throws Throwable {
		// Passes the fully qualified class name and no parent.
		return startProcess(processClass.getName(), null);
	}

	/**
	 * Allows to create a new instance of a process and register it
	 * 
	 * @throws a
	 *             general Throwable
	 */
	public synchronized String startProcess(String processClassName) throws Throwable {
		return this.startProcess(processClassName, null).getProcessName();
	}
	
	@Override
	public Object execAction(String processInstanceName, String actionName, Object actionParameter)
			throws Throwable {
		return null;
	}

	@Override
	public RefProcess startProcessByClassName(String processClassName, String parentProcessInstance)
			throws Throwable {
		return this.startProcess(processClassName, parentProcessInstance);
	}

	/**
	 * Prende in ingresso un puntatore alla classe di cui creare l' istanza del processo e il nome dell' eventuale processo padre
	 */
	@Override
	public synchronized RefProcess startProcess(String processClassName, String parentProcessInstance)
			throws Throwable {
		RefProcess parentProcess = null;
		RefProcess instantiatedProcess = null;
		// Outside the try block, so ClassNotFoundException reaches the caller unwrapped.
		// Exceptions raised inside are wrapped in a Throwable.
		Class<?> processClass = Class.forName(processClassName);
		try {
			// Prima di tutto devo controllare se il processo  esiste gia'
			logDebug(new StringBuilder()
					.append("Controllo se il processo ").append(processClassName)
					.append(" e' istanziato").toString());
			instantiatedProcess = this.getActiveProcess().get(
					processClassName);
			if (instantiatedProcess != null) {
				logDebug(new StringBuilder()
						.append("Il processo ")
								.append(processClassName)
								.append(" e' istanziato")
								.toString());
				return instantiatedProcess;
			} else {
				// Chiamo l' evento f->procussWillBeCreated
				if (this.getUserProcessManagerPlugin() != null) {
					logDebug("Chiamo il plugin processWillBeCreated");
					this.getUserProcessManagerPlugin().processWillBeCreated(
							processClass);
				}

				logDebug(new StringBuilder()
						.append("Avvio processo: ").append(processClassName)
						.toString());

				// Requires a public no-argument constructor.
				instantiatedProcess = (RefProcess) Class
						.forName(processClassName).newInstance();

				// Controllo su eventuale processo padre
				if (parentProcessInstance != null) {
					// An unknown parent name leaves parentProcess null, and the process starts
					// with no parent.
					parentProcess = this.getActiveProcess().get(
							parentProcessInstance);
				}
				// Each process gets its own pooled connection with autocommit off. Its work must
				// be committed explicitly; deallocProcess rolls back whatever is left.
				instantiatedProcess.setConnection(ConnectionPoolManager
						.getInstace().getPooledConnection());
				instantiatedProcess.setUserProcessAccess(this);
				instantiatedProcess.getConnection().setAutoCommit(false);
				// metto il sessionid
				instantiatedProcess.setSessionID(sessionID);
				// Setto il nome del processo
				instantiatedProcess.setProcessName(processClassName.substring(
						processClassName.lastIndexOf(".") + 1).concat("_")
						.concat(UUID.randomUUID().toString()));
				if (parentProcess != null) {
					// Se definito un processo padre
					parentProcess.getChildProcesses().add(
							instantiatedProcess.getProcessName());
					instantiatedProcess
							.setParentProcessInstance(parentProcess
									.getProcessName());
				}

				// Registered before init so that stopProcess can find the process and release its
				// connection if init fails.
				this.getActiveProcess().put(
						instantiatedProcess.getProcessName(),
						instantiatedProcess);
				try {
					instantiatedProcess.init();
				} catch (Exception e) {
					// Releases the connection and fires the close events, then rethrows. The outer
					// catch wraps the exception in a Throwable.
					this.stopProcess(instantiatedProcess.getProcessName());
					// devo lanciare l' eccezione
					throw e;

				}
				// Chiamo l' evento f->procussDidCreated
				if (this.getUserProcessManagerPlugin() != null) {
					logDebug("Chiamo il plugin processDidCreated");
					this.getUserProcessManagerPlugin().processDidCreated(
							processClass);
				}
			}
		} catch (Exception e) {
			throw new Throwable(e);
		}
		return instantiatedProcess;
	}

	/**
	 * Allow to stop a process
	 */
	@Override
	public synchronized void stopProcess(String processName) throws Throwable {
		// An unknown or already stopped name is a no-op.
		RefProcess processToStop = this.getActiveProcess().get(
				processName);
		if (processToStop == null) {
			return;
		}
		Class<?> processClass = processToStop.getClass();
		// Prima di tutto Controllo se esiste un parent
		if (processToStop.getParentProcessInstance() != null
				&& !processToStop.getParentProcessInstance().equals("")) {
			// Bene esiste un parent devo togliere l' istanza del child process
			// dalla lista del padre
			RefProcess parentProcess = this.getActiveProcess()
					.get(processToStop.getParentProcessInstance());
			if (parentProcess != null) {
				parentProcess.removeChildFromProcessList(processName);
			}
		}
		// Controllo se ci sono altre istanze di processo child a questo
		// processo
		// Prendo una lista locale
		@SuppressWarnings("unchecked")
		Vector<String> childProcess = (Vector<String>) processToStop
				.getChildProcesses().clone();
		if (childProcess.size() > 0) {
			for (String childProcessInstance : childProcess) {
				try {
					// Children stop depth-first before the parent. A child's Exception is ignored,
					// but Errors still propagate.
					this.stopProcess(childProcessInstance);
				} catch (Exception e) {

				}
			}
			// Pulisco la lista
			processToStop.clearChildList();
		}
		if (processToStop != null) {
			// Controllo se e' istanziato un plugin di gestione degli eventi sui
			// processi
			if (this.getUserProcessManagerPlugin() != null) {
				// se c'e' un plugin per gli eventi richiamo l'evento
				// f->processWillBeClosed
				logDebug("Chiamo il plugin processWillBeClosed");
				this.getUserProcessManagerPlugin().processWillBeClosed(
						processClass);
			}
			logDebug(new StringBuilder().append("Stop del processo: ")
					.append(processName).toString());
			// Removed before deallocation, so a failing close leaves the process unregistered and
			// processDidClosed is not fired.
			this.getActiveProcess().remove(processName);
			this.deallocProcess(processToStop);
			logDebug(new StringBuilder().append("Processo ").append(processName)
					.append(" fermato").toString());
			processToStop = null;
			// Controllo se e' istanziato un plugin di gestione degli eventi sui
			// processi
			if (this.getUserProcessManagerPlugin() != null) {
				// se c'e' un plugin per gli eventi richiamo l'evento
				// f->processDidClosed
				logDebug("Chiamo il plugin processDidClosed");
				this.getUserProcessManagerPlugin().processDidClosed(processClass);
			}
		}
	}

	/**
	 * Destroys a Process object: closes it and, if its database connection is
	 * still open, rolls back any uncommitted work and closes the connection.
	 */
	protected void deallocProcess(RefProcess processToStop)
			throws SQLException, ProcessException {
		logDebug(new StringBuilder().append("Chiamato metodo close del processo ")
				.append(processToStop.getProcessName()).toString());
		// If close already closed the connection, the method returns without touching it.
		processToStop.close();
		if (processToStop.getConnection().isClosed()) {
			logDebug(new StringBuilder().append("Connessione al db del processo ")
					.append(processToStop.getProcessName()).append(" chiusa")
					.toString());
			processToStop = null;
			return;
		} else {
			// Uncommitted work is rolled back before the connection is closed.
			if (!processToStop.getConnection().getAutoCommit()) {
				logDebug(new StringBuilder()
						.append("Connessione al db del processo ")
								.append(processToStop.getProcessName())
								.append(" non in autocommit").toString());
				processToStop.getConnection().rollback();
				logDebug(new StringBuilder()
						.append("Rollback della connessione del processo ")
								.append(processToStop.getProcessName()).toString());
			}
			processToStop.getConnection().close();
			logDebug(new StringBuilder().append("Connessione del processo ")
					.append(processToStop.getProcessName()).append(" chiusa")
					.toString());
		}
	}

	protected void logDebug(String debugMessage) {
		this.getLogger().debug(debugMessage);
	}

	protected void logInfo(String infoMessage) {
		this.getLogger().info(infoMessage);
	}

	protected Logger getLogger() {
		// The logger is looked up again on every call, so it is never cached.
		return RTTFLogManager.getLogInstance(SystemProcessManager.class.getName());
	}

	/**
	 * Set a plugin for monitoring of the process Events.
	 */
	public void setUserProcessManagerPlugin(
			REFUserProcessManagerPlugin eventPlugin) {
		this.eventPlugin = eventPlugin;
		// The plugin gets its own pooled connection only if it asks for one. On SQLException the
		// plugin stays set without a connection.
		if (this.eventPlugin.needDatabseConnection()) {
			try {
				this.eventPlugin.setConnection(ConnectionPoolManager
						.getInstace().getPooledConnection());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		this.eventPlugin.setUserProcessAccess(this);
	}

	public REFUserProcessManagerPlugin getUserProcessManagerPlugin() {
		return eventPlugin;
	}

	/**
	 * Remove all registered processes from the manager
	 */
	@Override
	public void disposeAllProcesses() {
		// A Hashtable keys() enumeration is not fail-fast, so removals made by stopProcess during
		// the loop do not throw. A child already stopped through its parent simply returns early.
		Enumeration<String> enumerator = this.getActiveProcess().keys();
		while (enumerator.hasMoreElements()) {
			try {
				this.stopProcess(enumerator.nextElement().toString());
			} catch (Throwable e) {
			}
		}
		if (this.getUserProcessManagerPlugin() != null) {
			// se c'e' un plugin per gli eventi richiamo l'evento
			// f->sessionWillBeClosed
			logDebug("Chiamo il plugin sessionWillBeClosed");
			this.getUserProcessManagerPlugin().sessionWillBeClosed();
		}
		// Chiude il resto
		try {
			// Any exception here, including one from a missing plugin or connection, is printed
			// and ignored.
			this.eventPlugin.getConnection().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Active process table
	 */
	public Hashtable<String, RefProcess> getActiveProcess() {
		return activeProcess;
	}

	@Override
	public void setBypassSecurity(boolean bypassSecurity) {
		
	}

	@Override
	public boolean isBypassSecurity() {
		return false;
	}

	@Override
	public String getSessionID() {
		return sessionID;
	}
}
