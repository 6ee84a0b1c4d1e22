package org.dalreza.common.httptransaction;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.adaptortransfertinfo.UtilityDataTransfer;
import org.dalreza.common.auth.AuthorizationChangedListener;
import org.dalreza.common.httptransaction.threadedprocesspolling.ThreadedProcessStateListener;
import org.dalreza.common.process.ThreadedProcessExecutionState;

/**
 * Client end of REFServletMediator: posts DataTransporter objects to one endpoint over HTTP(S),
 * keeping the server session, and gives back the answers or rethrows the server's exception.
 */
public class ProcessProxyManager {

	public static final String CLIENT_VERSION = "2.0";
	public static final String CLIENT_TYPE = "SLFClient";

	/**
	 * Milliseconds between two state requests of a threaded action.
	 */
	private static final long THREADED_POLLING_INTERVAL = 500;

	private static ProcessProxyManager instance = null;
	private static String serverTrustDN = null;
	private static SSLSocketFactory sslSocketFactory = null;

	private String endPointURL = null;
	private String sessionCookie = null;
	private AuthorizationChangedListener authorizationListener = null;
	private Timer heartBeatTimer = null;
	private boolean compressed = false;

	/**
	 * @param newInstance true for a new proxy (one per endpoint), false for the shared one
	 */
	public static synchronized ProcessProxyManager getInstance(boolean newInstance) {
		if (newInstance) {
			return new ProcessProxyManager();
		}
		if (instance == null) {
			instance = new ProcessProxyManager();
		}
		return instance;
	}

	/**
	 * The distinguished name the server certificate must carry on HTTPS endpoints.
	 */
	public static void setServerTrustDN(String dn) {
		serverTrustDN = dn;
	}

	/**
	 * Sets up HTTPS with a client certificate: the key store holds the client key and the
	 * certificates trusted for the server, whose DN must also match setServerTrustDN.
	 * @param keyStorePath path of a JKS or PKCS12 key store
	 * @param keyStorePassword its password
	 * @param keyPassword the password of the client key
	 */
	public static void initSSL(String keyStorePath, String keyStorePassword, String keyPassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, keyStorePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, keyPassword.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		final X509TrustManager trusted = (X509TrustManager) tmf.getTrustManagers()[0];
		TrustManager serverDNCheck = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trusted.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trusted.checkServerTrusted(chain, authType);
				if (!isTrustedServer(chain[0])) {
					throw new CertificateException("Untrusted server " + chain[0].getSubjectX500Principal());
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return trusted.getAcceptedIssuers();
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { serverDNCheck }, null);
		sslSocketFactory = context.getSocketFactory();
	}

	private static boolean isTrustedServer(X509Certificate certificate) {
		return serverTrustDN == null || new X500Principal(serverTrustDN).equals(certificate.getSubjectX500Principal());
	}

	public void setEndPointURL(String endPointURL) {
		this.endPointURL = endPointURL;
	}

	public void setAuthorizationListener(AuthorizationChangedListener authorizationListener) {
		this.authorizationListener = authorizationListener;
	}

	/**
	 * Asks for GZIP compression of requests and answers.
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Starts a new server session: the next request opens it.
	 */
	public void init() {
		sessionCookie = null;
	}

	/**
	 * Sends a heart beat every period, to keep the server session alive.
	 */
	public synchronized void initHeartBeat(int period) {
		deinitHeartBeat();
		heartBeatTimer = new Timer("ProcessProxyManager heart beat", true);
		heartBeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					execOperation(DataTransporter.HEART_BEAT, null, null, null, null);
				} catch (Throwable e) {
					// a lost beat is retried at the next period
				}
			}
		}, period, period);
	}

	public synchronized void deinitHeartBeat() {
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
	}

	/**
	 * @return the instance name of the opened process
	 */
	public Object openProcess(String processName) throws Throwable {
		return openProcessAsChild(processName, null);
	}

	public Object openProcessAsChild(String processName, String parentInstance) throws Throwable {
		return execOperation(DataTransporter.PROCESS_START, processName, parentInstance, null, null).getProcessName();
	}

	public void closeProcess(String processInstance) throws Throwable {
		execOperation(DataTransporter.PROCESS_STOP, processInstance, null, null, null);
	}

	/**
	 * @param params the action's arguments, or null for none
	 * @param processName instance name, or the process name of a stateless call
	 * @param stateless true to start, run and stop the process in one request
	 * @return what the action returned
	 */
	public Object execProcessAction(Object[] params, String processName, String action, boolean stateless) throws Throwable {
		int operation = stateless ? DataTransporter.STATELESS : DataTransporter.NORMAL_OPERATION;
		return execOperation(operation, processName, null, action, params).getParamData();
	}

	/**
	 * Launches the action in its own thread on the server, then polls its state in the background
	 * and tells the listener until the state says stopped.
	 * @return the key of the threaded action
	 */
	public Object queueTProcessRequest(Object data, String processInstance, String action, final ThreadedProcessStateListener listener) throws Throwable {
		final String key = (String) execOperation(DataTransporter.THREADED_PROCESS_START, processInstance, null, action, data).getParamData();
		Thread polling = new Thread(new Runnable() {
			public void run() {
				ThreadedProcessExecutionState state = null;
				try {
					do {
						Thread.sleep(THREADED_POLLING_INTERVAL);
						state = (ThreadedProcessExecutionState) execOperation(DataTransporter.THREADED_PROCESS_STATE, null, null, null, key).getParamData();
						if (listener != null && state != null) {
							listener.processStateChanged(key, state);
						}
					} while (state != null && !state.isStopped());
				} catch (Throwable e) {
					if (listener != null) {
						ThreadedProcessExecutionState failed = new ThreadedProcessExecutionState();
						failed.setException(e);
						failed.setStopped(true);
						listener.processStateChanged(key, failed);
					}
				}
			}
		}, "ProcessProxyManager polling " + key);
		polling.setDaemon(true);
		polling.start();
		return key;
	}

	private DataTransporter execOperation(int operation, String processName, String parentInstance, String action, Object data) throws Throwable {
		DataTransporter request = new DataTransporter();
		request.setInternalOperation(operation);
		request.setProcessName(processName);
		request.setParentProcessInstance(parentInstance);
		request.setProcessAction(action);
		request.setParamData(data);
		return execTransaction(request);
	}

	/**
	 * Posts one transporter and reads the answer: the authorization listener is told of new
	 * authorization data, and an exception of the server is thrown here.
	 */
	public DataTransporter execTransaction(DataTransporter request) throws Throwable {
		UtilityDataTransfer udt = UtilityDataTransfer.getInstance();
		DataTransporter answer;
		HttpURLConnection connection = (HttpURLConnection) new URL(endPointURL).openConnection();
		if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			https.setSSLSocketFactory(sslSocketFactory);
			if (serverTrustDN != null) {
				// the server is trusted by its certificate's DN, whatever host name it is reached by
				https.setHostnameVerifier((host, session) -> true);
			}
		}
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", CLIENT_TYPE);
			connection.setRequestProperty("CLIENT_VERSION_KEY", CLIENT_VERSION);
			connection.setRequestProperty("CLIENT_SERIALIZATION_TYPE", String.valueOf(udt.getSerializationType()));
			connection.setRequestProperty("CLIENT_COMPRESSION_REQUEST", compressed ? "Y" : "N");
			connection.setRequestProperty("Content-Type", "java-internal/*");
			synchronized (this) {
				if (sessionCookie != null) {
					connection.setRequestProperty("Cookie", sessionCookie);
				}
			}
			byte[] body;
			synchronized (udt) {
				udt.setCompressed(compressed);
				body = udt.serializeData(request);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				synchronized (this) {
					sessionCookie = null;
				}
				throw new IllegalStateException("Server answered HTTP " + connection.getResponseCode() + " from " + endPointURL);
			}
			keepSessionCookie(connection.getHeaderFields().get("Set-Cookie"));
			byte[] reply = connection.getInputStream().readAllBytes();
			synchronized (udt) {
				udt.setCompressed(compressed);
				answer = (DataTransporter) udt.deserializeInputStream(new ByteArrayInputStream(reply));
			}
		} finally {
			connection.disconnect();
		}
		if (answer.getAuthorizationInfo() != null && authorizationListener != null) {
			authorizationListener.auhtorizationChanged(this, answer.getAuthorizationInfo());
		}
		if (answer.getProcessException() != null) {
			throw answer.getProcessException();
		}
		return answer;
	}

	private synchronized void keepSessionCookie(List<String> cookies) {
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies) {
			if (cookie.startsWith("JSESSIONID=")) {
				sessionCookie = cookie.split(";", 2)[0];
			}
		}
	}
}
