/*
 * Base for server processes. It holds a JDBC connection, the process name, the parent and child
 * links, and a cache of DataAccess objects keyed by class name. Each DataAccess is created lazily,
 * either by reflection or through an optional DataAccessAllocator, and receives this process's
 * connection and a back-reference to it. setConnection passes a new connection on to every cached
 * DataAccess. close rolls back and closes the connection only for a process with no parent. It
 * then closes the cached DataAccess objects and releases the logger. Child processes are started
 * and stopped through the UserProcessAccess.
 */
package org.dalreza.server.process;

import java.io.PrintStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.data.DataAccess;
import org.dalreza.server.data.DataAccessInstantiator;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;
import org.dalreza.server.interapplicationenvironment.UserProcessAccess;

public abstract class RefProcess implements Serializable, DataAccessInstantiator {
	private static final long serialVersionUID = -5385541296055652960L;
	private String processName = null;
	private Connection con = null;
	private transient UserProcessAccess userProcessAccess = null;
	/**
	 * Maps class names to DataAccess instances, and is filled by getDataAccessInstance.
	 */
	private transient Hashtable<String, DataAccess> dataAccess = new Hashtable<String, DataAccess>(); 
	private boolean transactionActive = false;
	private boolean lockStatus = false;
	/**
	 * Set under mutextFolEnd in close, to tell this process's worker code to stop.
	 */
	protected boolean threadMustEnd = false;
	protected Object mutextFolEnd = new Object();
	private String parentProcessInstance = null;
	private Vector<String> childProcesses = new Vector<String>();
	private String sessionID = null;
	private PrintStream alternateOutputWriter = null;
	private boolean reinitializeLogger = false;
	private DataAccessAllocator daAllocator = null;
	
	public void init() throws Throwable {

	}

	/**
	 * Does nothing when no connection is set. rollback behaves the same way.
	 */
	public void commit() throws SQLException {
		if (this.getConnection() != null) {
			this.getConnection().commit();
		}
	}

	public void rollback() throws SQLException {
		if (this.getConnection() != null) {
			this.getConnection().rollback();
		}
	}

	public Connection getConnection() {
		return this.con;
	}

	/**
	 * Updates the DataAccess objects already cached. Ones created later receive the connection in
	 * getDataAccessInstance.
	 */
	public void setConnection(Connection newCon) {
		this.con = newCon;

		Collection<DataAccess> dAccess = this.dataAccess.values();
		for (DataAccess dataAccess: dAccess) {
			dataAccess.setConnection(this.con);
		}
	}

	/**
	 * Uncommitted work is rolled back before the connection is closed, and a child process leaves
	 * the connection open. The DataAccess objects are closed in turn, so the first failure stops
	 * the loop. Any Throwable is wrapped in ProcessException, and the finally block releases the
	 * logger in every case.
	 */
	public void close() throws ProcessException {
		try {
			synchronized (this.mutextFolEnd) {
				this.threadMustEnd = true;
				if ((this.getConnection() != null) && (this.getParentProcessInstance() == null) ) {
					synchronized (this.getConnection()) {
						if (!this.getConnection().isClosed()) {
							this.getConnection().rollback();
							this.getConnection().close();
						}
					}
				}
				Enumeration<DataAccess> dataAccessToClean = this.dataAccess.elements();
				while (dataAccessToClean.hasMoreElements()) {
					DataAccess dataAccess = dataAccessToClean.nextElement();
					dataAccess.close();
				}
			}
		} 
		catch (Throwable t) {
			throw new ProcessException(t);
		}
		finally {
			if (this.getLogger() != null) {
				RTTFLogManager.cleanLogger(this.getLogger());
			}
		}
	}
	
	/**
	 * A null class gives null. A non-empty publicAlias in ProcessDescription is used as the name.
	 * Otherwise the simple name is tried first (org.x.FooProcess gives FooProcess), then the
	 * canonical name if that returns null. This process's name is passed as the parent.
	 */
	public RefProcess startChildProcess(Class<? extends RefProcess> processClass) throws Throwable {
		String processName = null;
		RefProcess resultProcess = null;
		
		if (processClass == null) {
			return null;
		}
		
		ProcessDescription processDescription = processClass.getAnnotation(ProcessDescription.class);
		
		if ((processDescription != null) && (! processDescription.publicAlias().equals(""))) {
			processName = processDescription.publicAlias();
			resultProcess = this.getUserProcessAccess().startProcess(processName, this.getProcessName());
		}
		else {
			processName = processClass.getName().substring(processClass.getName().lastIndexOf(".") + 1);
			resultProcess = this.getUserProcessAccess().startProcess(processName, this.getProcessName());
			if (resultProcess == null) {
				resultProcess = this.getUserProcessAccess().startProcess(processClass.getCanonicalName(), this.getProcessName());
			}
		}
		
		return resultProcess;
	}
	
	public RefProcess startChildProcessByClassName(String processClassName) throws Throwable {
		return this.getUserProcessAccess().startProcessByClassName(processClassName, this.getProcessName());
	}

	public void closeProcess(RefProcess process) throws Throwable {
		this.getUserProcessAccess().stopProcess(process.getProcessName());
	}

	@Override
	public DataAccess getDataAccessInstance(Class<? extends DataAccess> classType) throws RefException {
		if (classType != null) {
			return this.getDataAccessInstance(classType.getName());
		}
		else {
			return null;
		}
	}

	@Override
	public DataAccess getDataAccessInstance(String daName) throws RefException {
		DataAccess da = this.dataAccess.get(daName);		
		if (da == null) {
			// inizializzazione della classe DataAccess e associazione alla connessione della classe
			try {
				if (this.daAllocator == null) {
					da = (DataAccess)Class.forName(daName).newInstance();
				}
				else {
					da = this.daAllocator.allocateDA(daName);
				}
				da.setConnection(this.con);
				da.setDataAccessInstantiator(this);
				this.dataAccess.put(daName, da);
			} 
			catch (InstantiationException e) {
				throw new RefException(e.getMessage(), 1, "refProcess::getDataAccessInstance");
			} 
			catch (IllegalAccessException e) {
				throw new RefException(e.getMessage(), 2, "refProcess::getDataAccessInstance");
			} 
			catch (ClassNotFoundException e) {
				throw new RefException(e.getMessage(), 3, "refProcess::getDataAccessInstance");
			}
		}

		// ritorna l'istanza della classe DataAccess
		return da;
	}

	/**
	 * If the class name or the object is null, validation is skipped without error. Otherwise a
	 * new validator instance is created for each call.
	 */
	public void validateBusinessObject(BusinessObject bo, String className) throws RefException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		RefBusinessObjectValidator validator = null;
		
		if ((className == null) || (bo == null)) {
			return;
		}
		validator = (RefBusinessObjectValidator)Class.forName(className).newInstance();
		validator.validateBusinessObject(bo);
	}

	public void setUserProcessAccess(UserProcessAccess userProcessAccess) {
		this.userProcessAccess = userProcessAccess;
	}

	public UserProcessAccess getUserProcessAccess() {
		return this.userProcessAccess;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessName() {
		return this.processName;
	}
	
	/**
	 * Requires a non-null connection. This method and closeTransaction only toggle auto-commit,
	 * and leave the transactionActive flag unchanged.
	 */
	protected void openTransaction() throws SQLException {
		this.getConnection().setAutoCommit(false);
	}

	protected void closeTransaction() throws SQLException {
		this.getConnection().setAutoCommit(true);
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void setTransactionActive(boolean transactionActive) {
		this.transactionActive = transactionActive;
	}

	public boolean isLockStatus() {
		return lockStatus;
	}

	/**
	 * The logger line is prefixed with the session id and a dash. The alternate writer, when set,
	 * gets the bare message. logInfo follows the same pattern.
	 */
	public void logDebug(String debugMessage) {
		this.getLogger().debug(this.getSessionID() + "-" + debugMessage);
		if (this.getAlternateOutputWriter() != null) {
			this.getAlternateOutputWriter().println(debugMessage);
		}
	}
	
	public void logInfo(String infoMessage) {
		this.getLogger().info(this.getSessionID() + "-" + infoMessage);
		if (this.getAlternateOutputWriter() != null) {
			this.getAlternateOutputWriter().println(infoMessage);
		}
	}

	/**
	 * Looks up the logger on each call, using the runtime subclass's canonical name.
	 */
	protected Logger getLogger() {
		Logger logger = RTTFLogManager.getLogInstance(this.getClass().getCanonicalName());

		return logger;
	}

	public boolean isThreadMustEnd() {
		return this.threadMustEnd;
	}

	public void setThreadMustEnd(boolean threadMustEnd) {
		this.threadMustEnd = threadMustEnd;
	}

	public void setParentProcessInstance(String parentProcessInstance) {
		this.parentProcessInstance = parentProcessInstance;
	}

	public String getParentProcessInstance() {
		return this.parentProcessInstance;
	}

	/**
	 * Returns the process's own vector, so changes made by callers affect this process.
	 */
	public Vector<String> getChildProcesses() {
		return childProcesses;
	}

	public void removeChildFromProcessList(String childProcessInstance) {
		this.getChildProcesses().remove(childProcessInstance);
	}

	public void clearChildList() {
		this.getChildProcesses().clear();
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setAlternateOutputWriter(PrintStream alternateOutputWriter) {
		this.alternateOutputWriter = alternateOutputWriter;
		this.reinitializeLogger = true;
	}

	public PrintStream getAlternateOutputWriter() {
		return alternateOutputWriter;
	}

	public DataAccessAllocator getDaAllocator() {
		return daAllocator;
	}

	public void setDaAllocator(DataAccessAllocator daAllocator) {
		this.daAllocator = daAllocator;
	}
}
