package org.dalreza.server.interapplicationenvironment;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;
import org.dalreza.server.plugins.RefAuthenticationPlugin;
import org.dalreza.server.process.RefProcess;
import org.dalreza.server.process.ThreadedProcessManager;

/**
 * In REF ogni processo per essere eseguito deve essere inserito all'interno di un contenitore: il sandbox e gestito dalla classe 
 * RefExecutionSandBox. <br>
 * 
 * La classe UserProcessManager incapsula un sandbox (cioe' un oggetto di classe  org.dalreza.server.interapplicationenvironment.RefExecutionSandBox)
 * e a sua volta un pool di processi.<br> 
 * 
 */
public class UserProcessManager implements RefSandBoxContainer,
		HttpSessionBindingListener, HttpSessionListener {

	private HttpSession session = null;

	// contiene i processi in esecuzione in quest'istanza
	private ThreadedProcessManager threadProcessManager = null;

	// il contenitore
	private RefExecutionSandBox sandboxProcessExecution = null;

	private RefAuthenticationPlugin authPlugin = null;

	private DataTransporter.AUTHNETICATION_TYPE authenticationType = null;

	/**
	 * costruttore della classe
	 * 
	 * @param session
	 *            la sessione http
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public UserProcessManager(HttpSession session) throws Throwable {

		// Passes this before the session and sandbox fields are assigned, so
		// ThreadedProcessManager receives a partly built instance.
		this.threadProcessManager = new ThreadedProcessManager(this);

		this.session = session;

		// The sandbox is keyed by the HTTP session id, so session must not be null here, unlike in
		// getSessionID().
		sandboxProcessExecution =
				new RefExecutionSandBox(this.session.getId(), this);

		// lettura del plugin (se esiste)
		String pluginName =
				REFServerConfiguration.getInstance()
						.getStringParamByValue(
								"ref.process.manager.plugin");
		// The plugin is optional. The named class needs a public no-argument constructor and must
		// implement REFUserProcessManagerPlugin, otherwise the exception leaves the constructor.
		if (pluginName != null) {
			sandboxProcessExecution
					.setUserProcessManagerPlugin((REFUserProcessManagerPlugin) Class
							.forName(pluginName).newInstance());
		}

		// setUserProcessManagerPlugin has already run the plugin's init(), so the sandbox's init()
		// is not called again here.
		sandboxProcessExecution
				.setExecutionClassAccessor(ConfigProcessHandler.getInstance());

	}

	/**
	 * restituisce il contenitore del processo (sandbox).<br>
	 * 
	 * 
	 * @return
	 */
	public RefExecutionSandBox getSandboxProcessExecution() {
		return sandboxProcessExecution;
	}

	/**
	 * il session id
	 * 
	 * @return
	 */
	private String getSessionID() {
		// After deinit() clears the session, this returns "" so log lines still get a "-" prefix.
		String sessionID = "";
		if (session != null) {
			sessionID = session.getId();
		}
		return sessionID;
	}

	/**
	 * Verifica se un processo e' in running
	 * 
	 * @param processInstancename
	 *            la chiave del processo
	 * @return true se e' in running
	 */
	public boolean isProcessActive(String processInstancename) {
		// A process counts as active only while the sandbox's active-process map holds a non-null
		// entry under this key.
		if (sandboxProcessExecution.getActiveProcess().get(processInstancename) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Ferma un processo in esecuzione.<br>
	 * 
	 * @param inputDTP
	 *            il contenitore con i dati di input
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public void stopProcess(DataTransporter inputDTP) throws Throwable {
		sandboxProcessExecution.stopProcess(inputDTP.getProcessName());
	}

	/**
	 * Avvia un processo.<br>
	 * 
	 * @param dataTransporter
	 *            il contenitore con i dati di input
	 * @return il contenitore con i dati di output
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter startProcess(DataTransporter dataTransporter)
			throws Throwable {

		RefProcess process =
				sandboxProcessExecution.startProcess(dataTransporter
						.getProcessName(), dataTransporter
						.getParentProcessInstance());
		// The name returned by the started process replaces the requested one, so callers must use
		// the returned name for later calls.
		dataTransporter.setProcessName(process.getProcessName());

		return dataTransporter;
	}

	/**
	 * Esecuzione di una azione su un processo.<br>
	 * 
	 * @param dataCarrier
	 *            il contenitore con i dati di input
	 * @return il contenitore con i dati di output
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	private DataTransporter execAction(DataTransporter dataCarrier)
			throws Throwable {

		Object result =
				sandboxProcessExecution.execAction(dataCarrier.getProcessName(),
						dataCarrier.getProcessAction(), dataCarrier
								.getParamData());
		// The action result overwrites the input parameters in the same transporter, so the
		// caller's input data is no longer there afterwards.
		dataCarrier.setParamData(result);

		return dataCarrier;

	}

	/**
	 * Launches an action of an active process in its own thread.<br>
	 * 
	 * @param dtp
	 *            process instance, action and its arguments
	 * @return the same container, whose data is the key of the threaded action
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter launchThreadedAction(DataTransporter dtp) throws Throwable {
		String methodName = sandboxProcessExecution.getExecutionClassAccessor().getClassMethodName(dtp.getProcessName(), dtp.getProcessAction());
		dtp.setParamData(threadProcessManager.launchProcessAction(sandboxProcessExecution.getActiveProcess().get(dtp.getProcessName()), methodName, dtp.getParamData()));
		return dtp;
	}

	/**
	 * @param dtp
	 *            container whose data is the key of a threaded action
	 * @return the same container, whose data is the ThreadedProcessExecutionState of that action
	 */
	public DataTransporter checkThreadedAction(DataTransporter dtp) {
		dtp.setParamData(threadProcessManager.checkProcessState(dtp.getParamData()));
		return dtp;
	}

	/**
	 * Notifica al contenitore un evento di inattivita' (idle).<br>
	 */
	public void idleEvent() {
		if (sandboxProcessExecution != null) {
			logDebug("Chiamo il plugin idleEvent");
			sandboxProcessExecution.idle();
		}
	}

	/**
	 * Metodo principale per eseguire un processo.<br>
	 * 
	 *Efettua l'esecuzione di un metodo di un processo.<br>
	 * Se il processo non e' in running allora viene prima avviato.<br>
	 * Il dialogo e basato sugli argomenti contenuti nella classe
	 * DataTransporter, usata sia in input sia in output.
	 * 
	 * @param dtp
	 *            il contenitore con i dati di input
	 * @return il contenitore con i dati di output
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter execRequest(DataTransporter dtp) throws Throwable {

		RefProcess process = null;
		// A process is started only when no active entry exists. The returned name is written back
		// so execAction targets the instance that was just started.
		if (!isProcessActive(dtp.getProcessName())) {
			process =
					sandboxProcessExecution.startProcess(dtp.getProcessName(),
							dtp.getParentProcessInstance());
			dtp.setProcessName(process.getProcessName());
		}

		dtp = execAction(dtp);

		return dtp;

	}

	/**
	 * setta un plugin di autenticazione alla macchina REF.
	 * 
	 * @param authenticationPlugin
	 *            il plugin da utilizzare
	 * @throws InstantiationException
	 *             in caso di errore
	 * @throws IllegalAccessException
	 *             in caso di errore
	 * @throws ClassNotFoundException
	 *             in caso di errore
	 */
	public void initAuthenticationPlugin(String authenticationPlugin)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {

		Class<? extends RefAuthenticationPlugin> authPluginClass = null;

		// A null class name leaves authPlugin and authenticationType as they were, so
		// authenticate() and checkAuthentication() keep passing requests through.
		if ((authenticationPlugin == null)) {
			return;
		}

		authPluginClass =
				(Class<? extends RefAuthenticationPlugin>) Class
						.forName(authenticationPlugin);
		if (authPluginClass != null) {
			this.authPlugin = authPluginClass.newInstance();
			// The plugin gets the session and sandbox before the type is set to PLUGIN, which is
			// what turns on plugin handling in the authenticate methods.
			authPlugin.setHttpSession(this.session);
			authPlugin.setExecutionSandBox(sandboxProcessExecution);
			authenticationType = DataTransporter.AUTHNETICATION_TYPE.PLUGIN;
		}

	}

	/**
	 * inizia un processo di autenticazione.<br>
	 * 
	 * @param inputDTP
	 *            il contenitore con i dati in input necessari per
	 *            l'autenticazione.
	 * @return il contenitore con i dati di output necessari per l'autenticazione
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter initAuthentication(DataTransporter inputDTP)
			throws Throwable {
		DataTransporter result = inputDTP;

		// Unlike authenticate(), this has no pass-through: without a plugin it always throws
		// RefException.
		if (authPlugin != null) {
			result = authPlugin.initAuthentication(inputDTP);
			result.setAutheticationType(authenticationType);
			return result;
		}
		throw new RefException("No ref authentication method found", 0,
				"RefAuthenticationManager::initAuthentication");

	}

	/**
	 * Effettua l'autenticazione all'interno della macchina REF.<br>
	 * 
	 * 
	 * @param inputDTP
	 *            contenitore con i dati di autenticazione
	 * @return contenitore con i dati di autenticazione.
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter authenticate(DataTransporter inputDTP)
			throws Throwable {

		DataTransporter result = inputDTP;

		// With no authentication type configured, the input is returned unchanged and no
		// authentication is done.
		if (authenticationType == null) {
			return inputDTP;
		}

		// plugin o kerberos ?
		switch (authenticationType) {
		case KERBEROS:
			throw new RefException("KERBEROS not yet implemented", 0,
					"RefAuthenticationManager::initAuthentication");
		case PLUGIN:
			result = authPlugin.authenticate(inputDTP);
			break;
		}

		return result;
	}

	/**
	 * Effettua il deautenticazione all'interno della macchina REF.<br>
	 * 
	 * Notare che viene utilizzato solo il plugin e non Kerberos.
	 * 
	 * @param inputDTP
	 *            contenitore con i dati di deautenticazione
	 * @return contenitore con i dati di deautenticazione
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter deauthenticate(DataTransporter inputDTP)
			throws Throwable {

		DataTransporter result = inputDTP;

		// This switches on the type carried by inputDTP, as set by initAuthentication() or
		// isAuthneticated(), not on this instance's field.
		if (inputDTP.getAutheticationType() == null) {
			return inputDTP;
		}

		// plugin o kerberos ?
		switch (inputDTP.getAutheticationType()) {
		case KERBEROS:
			throw new RefException("KERBEROS not yet implemented", 0,
					"RefAuthenticationManager::initAuthentication");
		case PLUGIN:
			result = authPlugin.deauthenticate(inputDTP);
			break;
		}

		return result;
	}

	/**
	 * verifica se l'utente e' autenticato.<br>
	 * 
	 * Viene utilizzato per determinare se e' valida un sessione gia autenticata.
	 * Notare che viene utilizzato solo il plugin e non Kerberos.
	 * 
	 * @param inputDTP
	 *            contenitore con i dati di autenticazione
	 * @return contenitore con i dati di autenticazione
	 * @throws Throwable
	 *             in caso di errore interno di sistema
	 */
	public DataTransporter isAuthneticated(DataTransporter inputDTP)
			throws Throwable {

		DataTransporter result = inputDTP;
		// result is the same object as inputDTP, so false is written into the caller's
		// transporter. It is the answer returned when no plugin is set.
		result.setParamData(new Boolean(false));

		if (authPlugin != null) {
			result = authPlugin.isAuthenticated(inputDTP);
			result.setAutheticationType(authenticationType);
		}

		return result;
	}

	public void checkAuthentication(DataTransporter inputDTP) throws Throwable {

		// Same pass-through as authenticate(): with no type configured, no check is made.
		if (authenticationType == null) {
			return;
		}
		// plugin?
		switch (authenticationType) {
		case KERBEROS:
			throw new RefException("KERBEROS not yet implemented", 0,
					"RefAuthenticationManager::initAuthentication");

		case PLUGIN:
			if (authPlugin != null) {
				authPlugin.checkAuthentication(inputDTP);
			}
			break;
		default:
			break;
		}

	}

	// *****************************************

	// interface HttpSessionBindingListener

	/**
	 * rappresenta l'implemetazione del metodo
	 * javax.servlet.http.HttpSessionBindingListener#valueBound(HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * rappresenta l'implemetazione del metodo
	 * javax.servlet.http.HttpSessionBindingListener#valueUnbound(HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Any Throwable from the sandbox shutdown is dropped here, so unbinding never propagates
		// it to the servlet container.
		try {
			logInfo("Chiusura della sessione ");
			this.sandboxProcessExecution.deinit();
		} catch (Throwable e) {
		}

	}

	// *****************************************
	// interface HttpSessionListener

	/**
	 * rappresenta l'implemetazione del metodo
	 * javax.servlet.http.HttpSessionListener#sessionCreated(HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent arg) {

	}

	/**
	 * rappresenta l'implemetazione del metodo
	 * javax.servlet.http.HttpSessionListener#sessionDestroyed(HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent arg) {
		logInfo("sessionDestroyed");

	}

	/**
	 * va invocato per terminare il processo.<br>
	 * 
	 * Libera tutte le risorse utilizzate.
	 * 
	 */
	public void deinit() {
		// Only the thread manager, the session reference and the logger are released here. The
		// sandbox is shut down in valueUnbound().
		if (threadProcessManager != null) {
			threadProcessManager.clear();
		}

		session = null;

		if (getLogger() != null) {
			RTTFLogManager.cleanLogger(getLogger());
		}

	}

	// ***************************************************
	// log
	/**
	 * scrive nel file di log una stringa di debug
	 * 
	 * @param debugMessage
	 *            la stringa di debug
	 */
	protected void logDebug(String debugMessage) {
		getLogger().debug(getSessionID() + "-" + debugMessage);
	}

	/**
	 * scrive nel file di log una stringa di info
	 * 
	 * @param infoMessage
	 *            la stringa di info
	 */
	protected void logInfo(String infoMessage) {
		getLogger().info(getSessionID() + "-" + infoMessage);
	}

	/**
	 * restituisce l'oggetto Logger
	 * 
	 * @return
	 */
	protected Logger getLogger() {
		// Looked up by class name on every call rather than kept in a field, so every instance
		// asks for the same logger name.
		return RTTFLogManager.getLogInstance(UserProcessManager.class.getName());
	}

	@Override
	public void sandboxHasHalted() {
		// A halted sandbox ends the whole HTTP session. This needs session still set, which stops
		// being true once deinit() has run.
		session.invalidate();
	}

	public Hashtable<Object, Object> getCommonArea() {
		return this.sandboxProcessExecution.getCommonArea();
	}

	/**
	 * Takes the process key directly, with no DataTransporter around it.
	 */
	public void stopProcess(String processKey) throws Throwable {
		this.sandboxProcessExecution.stopProcess(processKey);
	}

	/**
	 * Unlike startProcess(DataTransporter), this returns the RefProcess itself and writes no name
	 * back.
	 */
	public RefProcess startProcess(String processName, String parentProcessInstance)
			throws Throwable {
		return this.sandboxProcessExecution.startProcess(processName,
				parentProcessInstance);
	}

}
