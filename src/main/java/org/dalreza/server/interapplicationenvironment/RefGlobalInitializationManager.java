/*
 * Sets up and tears down the server's global services from configuration parameters, through one
 * lazily created instance. init runs a fixed sequence: logging, the security policy and security
 * manager plus extra restricted packages, process/action and scripting API registration,
 * connection pool settings, the start hook, an optional Kerberos GSS server, an optional custom
 * init plugin, the SystemProcessManager with its optional event plugin, and an optional job
 * manager. Most optional steps run only when their parameter is non-null or equals "true", and
 * many failures are caught and logged so the sequence goes on. deinit runs the deinit plugin, job
 * manager, process manager and stop hook. The initialized flag makes each method a no-op until the
 * other has run.
 */
package org.dalreza.server.interapplicationenvironment;

import java.io.IOException;
import java.security.Security;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSException;
import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.auth.RefAuthenticationManager;
import org.dalreza.server.auth.RefGSSServer;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.db.ConnectionPoolManager;
import org.dalreza.server.hook.HookManager;
import org.dalreza.server.plugins.REFDeinitPlugin;
import org.dalreza.server.plugins.REFInitPlugin;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;
import org.dalreza.server.process.job.RefJobsManager;
import org.dalreza.server.scripting.api.RefApiLoader;
import org.dalreza.server.slfservletadaptor.REFServletMediator;

/**
 * Singleton per l'inizializzazione di tutte le risorse utilizzate per il fuzionamento di REF
 * 
 * 
 */
public class RefGlobalInitializationManager {
	/**
	 * The shared instance, created on the first getInstance call and kept for the life of the
	 * class.
	 */
	static RefGlobalInitializationManager instance = null;
	/**
	 * Set true only on the last line of init and false on the last line of deinit. It lets each of
	 * those methods run only once before the other.
	 */
	private boolean initialized = false;
	private Logger logger = null;

	private RefGlobalInitializationManager() {
		// At first the logger is named after this class. init replaces it with one named after
		// REFServletMediator once the log manager has been configured.
		logger = RTTFLogManager.getLogInstance(this.getClass().getName());
	}

	/**
	 * Synchronized on the class, so two threads making the first call at the same moment still
	 * create only one instance.
	 */
	public synchronized static RefGlobalInitializationManager getInstance() {
		if (instance == null) {
			instance = new RefGlobalInitializationManager();
		}
		return instance;
	}

	/**
	 * Because the flag is set only at the end, an exception that escapes a step that is not
	 * wrapped leaves it false. A later call then runs every step again from the start.
	 */
	public synchronized void init() {
		if (initialized)
			return;
		String strParamTmp = null;
		// Inzializza il logger di sistema
		try {
			// The log configuration location comes from "log.configuration". A SecurityException
			// or IOException is swallowed, and init continues with whatever logging state exists.
			RTTFLogManager.initLogManager(REFServerConfiguration.getInstance().getStringParamByValue("log.configuration"));
			RTTFLogManager.getSystemLogger().info("System logger started!");
		} catch (SecurityException e) {

		} catch (IOException e) {
		}
		// The logger is fetched after initLogManager, so it reflects the configuration that was
		// just loaded.
		logger = RTTFLogManager.getLogInstance(REFServletMediator.class.getName());
		if (logger != null) {
			RTTFLogManager.info(logger, "Log Manager OK!");
		} else {
			RTTFLogManager.info(logger, "Log Manager non inizializzato");
		}
		RTTFLogManager.info(logger, "Start RTTF Framework");
		RTTFLogManager.info(logger, "Start Security check for script");
		// ////////////////////////////////////
		if (this.getClass().getResource("/org/dalreza/server/slfservletadaptor/securitySandbox.policy") != null) {
			// The policy resource URL is put in java.security.policy before the security manager
			// is installed below, so the default policy is read from this file.
			System.setProperty("java.security.policy", this.getClass().getResource("/org/dalreza/server/slfservletadaptor/securitySandbox.policy").toString());
			RTTFLogManager.info(logger,
					String.format("Registered the securitySandbox.policy with content %s", this.getClass().getResource("/org/dalreza/server/slfservletadaptor/securitySandbox.policy").toString()));
		}
		// ////////////////////////////////////
		System.setSecurityManager(new SecurityManager());
		// This value is appended to the package.access security property, comma-separated. For
		// example, "a.,b." plus "c." becomes "a.,b.,c.", and those packages become subject to
		// package access checks under the security manager.
		String packagesToSecure = REFServerConfiguration.getInstance().getStringParamByValue("ref.security.packages");
		if (packagesToSecure != null) {
			RTTFLogManager.info(logger, String.format("All security restriction will be made on the follow packages:%s", packagesToSecure));
			RTTFLogManager.info(logger, Security.getProperty("package.access"));
			Security.setProperty("package.access", Security.getProperty("package.access") + "," + packagesToSecure);
			RTTFLogManager.info(logger, Security.getProperty("package.access"));
		}

		RTTFLogManager.info(logger, "End Security check for script");
		// ////////////////////////////////////
		// Registrazione delle Action e dei processi del framework
		// ////////////////////////////////////
		if (REFServerConfiguration.getInstance().getStringParamByValue("ref.process.config.path") != null) {
			// The path is the WEB-INF path and the configured value joined by plain concatenation,
			// with no separator inserted between them.
			String configPath = REFServerConfiguration.getInstance().getWebInfPath() + REFServerConfiguration.getInstance().getStringParamByValue("ref.process.config.path");
			RTTFLogManager.info(logger, "Process/Action Registration");
			// The parsed process/action map is stored on the shared configuration, where the rest
			// of the server looks it up.
			ConfigProcessHandler configProcessHandler = ConfigProcessHandler.initProcessMap(configPath);
			REFServerConfiguration.getInstance().setProcessConfiguration(configProcessHandler);
			RTTFLogManager.info(logger, "Process/Action Registration OK!");
		}
		// ////////////////////////////////////
		// Registrazione del file di
		// configurazione per le api scripting
		// ////////////////////////////////////
		if (REFServerConfiguration.getInstance().getStringParamByValue("ref.api.config.path") != null) {
			String configPathApi = REFServerConfiguration.getInstance().getWebInfPath() + REFServerConfiguration.getInstance().getStringParamByValue("ref.api.config.path");
			try {
				RTTFLogManager.info(logger, "ApiGorup/Api Registration");
				// Any Throwable from API loading is logged only at debug level, and init carries
				// on without the scripting APIs.
				RefApiLoader.getInstance().init(configPathApi);
				RTTFLogManager.info(logger, "ApiGorup/Api Registration OK!");
			} catch (Throwable e) {
				RTTFLogManager.debug(logger, String.format("ApiGorup/Api Registration error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			}
		}
		// ////////////////////////////////////
		// Inzializzazione ConnectionPoolManager
		// ///////////////////////////////////
		RTTFLogManager.info(logger, "Inizializzazione Pool Manager");
		// Each database parameter is read on its own and handed unchanged to the pool manager's
		// setter.
		ConnectionPoolManager.getInstace().setDriver(REFServerConfiguration.getInstance().getStringParamByValue("db.jdbc.driver"));
		ConnectionPoolManager.getInstace().setUrl(REFServerConfiguration.getInstance().getStringParamByValue("db.url"));
		ConnectionPoolManager.getInstace().setPassword(REFServerConfiguration.getInstance().getStringParamByValue("db.password"));
		ConnectionPoolManager.getInstace().setUsername(REFServerConfiguration.getInstance().getStringParamByValue("db.username"));
		ConnectionPoolManager.getInstace().setAppServerDS(REFServerConfiguration.getInstance().getStringParamByValue("db.appserver.datasource"));
		ConnectionPoolManager.getInstace().setProxyUsername(REFServerConfiguration.getInstance().getStringParamByValue("db.proxyauth.username"));
		RTTFLogManager.info(logger, "Pool Manager: OK!");
		// ////////////////////////////////
		// Inizializzazione dell'Hook Manager
		// ////////////////////////////////
		RTTFLogManager.info(logger, "Inizializzazione Hook Manager");
		// Both hook names are set before the start hook fires. The stop name is kept for deinit,
		// which calls launchStopHook.
		HookManager.getInstance().setStartActionName(REFServerConfiguration.getInstance().getStringParamByValue("START_HOOK"));
		HookManager.getInstance().setStopActionName(REFServerConfiguration.getInstance().getStringParamByValue("STOP_HOOK"));
		HookManager.getInstance().launchStartHook();
		RTTFLogManager.info(logger, "Hook Manager: OK!");
		// ////////////////////////////////
		// Inizializzazione del RefGSSServer
		// ////////////////////////////////
		strParamTmp = REFServerConfiguration.getInstance().getStringParamByValue("k5.activation");
		// Only the exact string "true" enables Kerberos, so "TRUE" does not. The job activation
		// flag is lowercased before its comparison.
		if (strParamTmp != null && strParamTmp.equals("true")) {
			RTTFLogManager.info(logger, "Inizializzazione GSS Server");
			strParamTmp = REFServerConfiguration.getInstance().getStringParamByValue("k5.debug");
			if (strParamTmp != null && strParamTmp.equals("true")) {
				// This JDK Kerberos debug property is set before the GSS server is built and
				// started.
				System.getProperties().put("sun.security.krb5.debug", "true");
			}
			// The server is fully configured through these setters before startServer is called.
			RefGSSServer gssAuthServer = new RefGSSServer();
			// ////////////////////////
			// Setto la posizione del keytab file
			// /////////////////////////
			gssAuthServer.setKeyTabFilePath(REFServerConfiguration.getInstance().getStringParamByValue("k5.keytab_file_path"));
			// //////////////////////////
			// Setto l' indirizzo del KDC
			// //////////////////////////
			gssAuthServer.setKdcServerAddress(REFServerConfiguration.getInstance().getStringParamByValue("k5.kdc_server_address"));
			// //////////////////////////
			// Setto il realm per il servizio
			// //////////////////////////
			gssAuthServer.setKerberosRealm(REFServerConfiguration.getInstance().getStringParamByValue("k5.service_realm"));
			// //////////////////////////
			// Setto il nome del server GSS
			// //////////////////////////
			gssAuthServer.setServerName(REFServerConfiguration.getInstance().getStringParamByValue("k5.service_principal"));
			// The server is registered with RefAuthenticationManager only when startServer
			// succeeds. On either exception nothing is registered and the error is logged instead of "OK".
			try {
				gssAuthServer.startServer();
				RefAuthenticationManager.getInstance().setGssServerInstance(gssAuthServer);
				RTTFLogManager.info(logger, "GSS Server: OK!");
			} catch (LoginException e) {
				RTTFLogManager.info(logger, String.format("GSS Server error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			} catch (GSSException e) {
				RTTFLogManager.info(logger, String.format("GSS Server error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			}

		}
		// ////////////////////////////////
		// Inizializzazione del plugin personalizzato
		// ////////////////////////////////
		String customInitPlugin = REFServerConfiguration.getInstance().getStringParamByValue("ref.init.plugin");
		// The parameter holds a fully qualified class name that must implement REFInitPlugin. A
		// class that does not fails at the cast and is logged like any other error.
		if (customInitPlugin != null) {
			RTTFLogManager.info(logger, "RTTF Init Plugin Call");

			try {
				// The class needs a public no-argument constructor. Any Throwable is logged
				// instead of "OK".
				REFInitPlugin initPlugin = (REFInitPlugin) Class.forName(customInitPlugin).newInstance();
				initPlugin.customInit();
				RTTFLogManager.info(logger, "RTTF Init Plugin Call: OK!");
			} catch (Throwable e) {
				RTTFLogManager.info(logger, String.format("RTTF Init Plugin error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			}

		}
		// ////////////////////////////////
		// Avvio il SystemProcessManager
		// ////////////////////////////////
		RTTFLogManager.info(logger, "Inizializzazione SystemProcessManager");
		// A single try covers both the manager init and the plugin loading. A failure in either is
		// logged, and the job manager step still runs.
		try {
			// Inizzio il Gestore dei processi
			SystemProcessManager.getInstance().init();
			// ///////////////////////////////
			// Connetto eventuale plugin per i
			// processi
			// ///////////////////////////////
			String pluginName = REFServerConfiguration.getInstance().getStringParamByValue("ref.process.manager.plugin");
			if (pluginName != null) {
				// The plugin is set before its own init is called. The setter gives it a pooled
				// connection when it asks for one, and a back-reference to the manager.
				SystemProcessManager.getInstance().setUserProcessManagerPlugin((REFUserProcessManagerPlugin) Class.forName(pluginName).newInstance());
				SystemProcessManager.getInstance().getUserProcessManagerPlugin().init();
			}
		} catch (Throwable e) {
			RTTFLogManager.info(logger, String.format("SystemProcessManager Init Plugin error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
		}
		RTTFLogManager.info(logger, "Fine Inizializzazione SystemProcessManager");
		// Inizializzo il job manager
		boolean useJobManager = false;
		String refJobActivationParam = REFServerConfiguration.getInstance().getStringParamByValue("ref.job.activation");
		// The comparison ignores case, so "True" or "TRUE" enables the job manager. A missing
		// parameter leaves it disabled.
		useJobManager = refJobActivationParam != null && refJobActivationParam.toLowerCase().equals("true") ? true : false;
		if (useJobManager) {
			RTTFLogManager.info(logger, "Inizializzazione RefJobsManager");
			try {
				RefJobsManager.getInstance().init();
			} catch (Throwable e) {
				RTTFLogManager.info(logger, String.format("Erore nell'inizializzazione del job manager: %s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			} finally {
				// The end marker is logged whether or not the job manager's init threw.
				RTTFLogManager.info(logger, "Fine Inizializzazione RefJobsManager");
			}
		}

		// This is reached even when optional steps failed, because their errors were caught. A
		// later deinit will therefore run.
		initialized = true;
	}

	/**
	 * De-Inizializza RTTF
	 */
	public synchronized void deinit() {
		// This is a no-op unless init completed. Teardown runs the deinit plugin, then the job
		// manager, then the process manager, then the stop hook.
		if (!initialized)
			return;
		// ////////////////////////////////
		// Deinizializzazione del plugin personalizzato
		// ////////////////////////////////
		String customDeinitPlugin = REFServerConfiguration.getInstance().getStringParamByValue("ref.deinit.plugin");
		// The deinit plugin is loaded the same way as the init plugin: by class name and
		// no-argument constructor, cast to REFDeinitPlugin. Any Throwable is logged.
		if (customDeinitPlugin != null) {
			RTTFLogManager.info(logger, "RTTF Deinit Plugin Call");

			try {
				REFDeinitPlugin deinitPlugin = (REFDeinitPlugin) Class.forName(customDeinitPlugin).newInstance();
				deinitPlugin.customDeinit();
				RTTFLogManager.info(logger, "RTTF Deinit Plugin Call: OK!");
			} catch (Throwable e) {
				RTTFLogManager.info(logger, String.format("RTTF Deinit Plugin error:%s", ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			}
		}

		// stoppo il job manager
		boolean useJobManager = false;
		String refJobActivationParam = REFServerConfiguration.getInstance().getStringParamByValue("ref.job.activation");
		// The parameter is read again instead of being remembered from init, so the decision
		// follows the value current at teardown.
		useJobManager = refJobActivationParam != null && refJobActivationParam.toLowerCase().equals("true") ? true : false;
		if (useJobManager) {
			RefJobsManager.getInstance().deinit();
		}
		// ////////////////////////////////
		// Deinizializzo il SystemProcessManager
		// ////////////////////////////////
		SystemProcessManager.getInstance().deinit();
		// The stop hook fires after every process has been disposed, using the action name that
		// init set.
		HookManager.getInstance().launchStopHook();

		// Clearing the flag lets a later init call run the whole startup sequence again.
		initialized = false;

	}

}
