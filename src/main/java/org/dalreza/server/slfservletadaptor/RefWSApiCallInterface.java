/*
 * Serves a session-scoped SOAP endpoint that runs a named API with XML-serialized arguments and
 * always answers with an XML-serialized REFWSCallResult, never a fault. Each call first authorizes
 * the HTTP session once, from a debug identifier in the server configuration or from the client
 * X.509 chain. It then unmarshals the parameters with a JAXB context cached in the session, and
 * either hands them to the session's process manager or invokes the method by reflection on a new
 * instance. Errors are caught and written into the result's error description. The static package
 * list feeds the JAXB context path, so packages must be registered before a session first builds
 * its context.
 */
package org.dalreza.server.slfservletadaptor;

import com.sun.xml.ws.developer.servlet.HttpSessionScope;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.helper.RefReflectionHelper;
import org.dalreza.common.helper.X509Helper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.common.protocol.ProtocolCostants;
import org.dalreza.common.wscallinterface.REFWSCallParam;
import org.dalreza.common.wscallinterface.REFWSCallResult;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.process.RefProcess;
import org.dalreza.server.scripting.api.RefApiLoader;
import org.dalreza.server.wscallinterface.REFWsProcessManager;
import org.xml.sax.InputSource;

/**
 * With the JAX-WS session scope one endpoint instance serves each HTTP session, so the
 * synchronized getters serialize concurrent requests of the same session.
 */
@HttpSessionScope
@WebService
public class RefWSApiCallInterface {

	/**
	 * Matched case-insensitively only when the group name resolves to no class; together with api
	 * name "hb" it just logs a heartbeat and returns an empty result.
	 */
	private static final String REF_SESSION_API_GROUP = "refsessionapigroup";
	

	
	@Resource
	WebServiceContext wsCtxt;
	
	/**
	 * Static and shared by every session; each entry becomes one colon-separated element of the
	 * JAXB context path.
	 */
	private static Vector <String> wsPackage = new Vector<String>();
	
	@WebMethod(action = "executeApi")
	@WebResult(name = "refApiSerializedOutput")
	public String executeApi(@WebParam(name = "refApiGroupName") String apiGroupName,
			@WebParam(name = "refApiName") String apiName,
			@WebParam(name = "refApiParamsXmlSerialized") String apiSerializedParameter) {
		
		String serializedResult = null;
		// Stays empty when no parameter XML is sent, so the API is invoked with zero arguments.
		Object[] apiDeserializedParam = new Object[]{};
		Marshaller masrhaller = null; 
		Unmarshaller unmarshaller = null;
		JAXBContext context = null;
		REFWSCallResult result = new REFWSCallResult();
		Object resultObj = null;
		try {
			// If this throws, context stays null and the finally block falls back to a context
			// built for REFWSCallResult alone.
			validateCertificateChainAndAuthorize();
			
			/*
			 * Get the session scoped JAXB context
			 *  
			 * */
			context = getJaxbSessionContext();

			if (apiSerializedParameter != null) {
				unmarshaller = context.createUnmarshaller();

				/* parse the caller's XML without resolving external entities */
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The root element must unmarshal to REFWSCallParam, otherwise the cast fails and
				// the error is reported in the result.
				REFWSCallParam callParam = (REFWSCallParam) unmarshaller
						.unmarshal(new SAXSource(parserFactory.newSAXParser().getXMLReader(),
								new InputSource(new BufferedReader(
								new InputStreamReader(
										new ByteArrayInputStream(
												apiSerializedParameter
														.getBytes()))))));

				// Copies the parameter vector in order into an array so it can be passed as method
				// arguments.
				apiDeserializedParam = new Object[callParam.getWebServicesParam().size()];

				for (int i = 0; i < callParam.getWebServicesParam()
						.size(); i++)
					apiDeserializedParam[i] = callParam.getWebServicesParam()
							.elementAt(i);
			}
			
			// A null group name executes nothing and returns a result with neither value nor
			// error.
			if (apiGroupName != null ){
				
				String className = RefApiLoader.getInstance().getClassFullName(null, apiGroupName);
				if (className != null)
				{
					Class<?> apiGroupClass = Class.forName(className);
					// Subclasses of RefProcess go through the session process manager; any other
					// class is instantiated and called by reflection.
					if (isRefProcess(apiGroupClass))
						resultObj =  executeRefBaseApiApi(apiGroupName, apiName, apiDeserializedParam);
					else 
						resultObj =  executeNormalApi(apiGroupClass, apiName, apiDeserializedParam);
					
					
					if (resultObj != null)
					{
						// A Vector result goes into the list field and anything else into the
						// single result field, so callers must read the field that matches the
						// returned type.
						if (resultObj instanceof Vector)
							result.setListResult((Vector<Object>)resultObj);
						else
							result.setResult(resultObj);
					}
					
				}
				else
				{
					if (apiGroupName.toLowerCase().equals(REF_SESSION_API_GROUP.toLowerCase()))
						if (apiName != null)
							if (apiName.toLowerCase().equals("hb"))
								RTTFLogManager.getSystemLogger().debug(String.format("Heartbeat received"));
				}
			}
			

		} catch (Throwable e) {

			
			/*
			 * unwrap invocation target exceptions to report the original cause
			 */
		 
				if (e instanceof InvocationTargetException) {
					// Reports the exception thrown inside the invoked API, not the reflection
					// wrapper around it.
					Throwable exceptionSrc = ExceptionHelper.getInstance()
							.discendInvocationTargetException(
									(InvocationTargetException) e);
					result.setErrorDescription(exceptionSrc.toString());

				} else {
					result.setErrorDescription(e.toString());
				}
			
			
		} finally {

			/* Marshall results */
			try {
				ByteArrayOutputStream marshalled = new ByteArrayOutputStream();
				// context is null when the authorization step or the context creation threw
				masrhaller = (context != null ? context : JAXBContext.newInstance(REFWSCallResult.class)).createMarshaller();
				masrhaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
				masrhaller.marshal(result, new BufferedWriter(
						new OutputStreamWriter(marshalled)));
				serializedResult = new String(marshalled.toByteArray());
			} catch (JAXBException e) {
				// If marshalling fails the caller receives the exception text instead of XML.
				serializedResult = e.toString();
			}
		}
		
		return serializedResult;
	}
	
	/**
	 * Runs the certificate and debug checks only until the session carries WS_AUTH_VALIDATED. A
	 * non-empty ref.debug.auth value wins over any certificate. Otherwise the first certificate
	 * whose subject DN contains OU=Personal Certificate, OU=Host or OU=Service (case-insensitive)
	 * sets the auth type and key. For example, DN "CN=web01, OU=Host, O=X" gives key "web01", the
	 * text between "CN=" and the first comma. An expired or not-yet-valid certificate throws from
	 * checkValidity before the flag is set, so the next call checks again.
	 */
	private void validateCertificateChainAndAuthorize() throws Throwable {
		
		
		String authType = null;
		String keyValue = null;
		MessageContext mc = wsCtxt.getMessageContext(); 
		HttpServletRequest  req = (HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
		
		
		HttpSession session = req.getSession();

		
		if (session.getAttribute("WS_AUTH_VALIDATED") == null)
		{
			StringBuffer certChain = new StringBuffer();
			X509Certificate[] certs = (X509Certificate[]) req.getAttribute(
					"javax.servlet.request.X509Certificate");
			
			String developAuthUUID =  REFServerConfiguration.getInstance().getStringParamByValue("ref.debug.auth");
			if ((developAuthUUID != null) && 
					(developAuthUUID.trim().length() > 0))
			{
				RTTFLogManager.getSystemLogger().debug(
						String.format("Activate debug authentication mode with info %s", developAuthUUID));			
				authType = "AUTH_IDENTIFIER_DEBUG_USER_IDENTIFIER";
				keyValue = developAuthUUID;
			}
			else if (certs != null && certs.length > 0)
			{
				RTTFLogManager.getSystemLogger().debug(
						String.format("Authenticating with certificate"));
				
				for (X509Certificate x509Certificate: certs)
				{
			
					certChain.append(x509Certificate.getSubjectDN());
					certChain.append("\n");
					
					String dn = x509Certificate.getSubjectDN().toString();
					x509Certificate.checkValidity();
					// get Common name (by domain) and Alt name by IdentityType
				
					
					if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf
							("OU=Personal Certificate".toLowerCase()) > -1)
					{
						authType = "AUTH_IDENTIFIER_x509_PERSONAL_CERTIFICATE";
						keyValue = X509Helper.getInstance().getAlternateName(x509Certificate, 1).toString();
						break;
					}
					else if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf ("OU=Host".toLowerCase()) >-1)
					{
						authType = "AUTH_IDENTIFIER_x509_HOST_CERTIFICATE";
						keyValue= dn.substring(dn.indexOf("CN=")+3, dn.indexOf(","));
						break;
					}
					else if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf ("OU=Service".toLowerCase()) >-1)
					{
						authType = "AUTH_IDENTIFIER_x509_SERVICE_CERTIFICATE";
						keyValue = dn.substring(dn.indexOf("CN=")+3, dn.indexOf("/"));
						break;
					}
				}		
			}
			else 
				RTTFLogManager.getSystemLogger().
				debug(String.format("No autehntication mode has been provided for api call"));
			
			// Identity is published only when both type and key were found, keyed by auth type in
			// the session sandbox's common area.
			if (authType!= null && keyValue!= null){
				RTTFLogManager.getSystemLogger().debug(String.format("A certificate has been validated with dn %s \n", certChain.toString()));
				// inject authentication data into common area
				getProcessManager().getSandboxProcessExecution().getCommonArea().put(authType, keyValue);
				
			}
			
			// Set even when no authentication mode matched, so later calls in this session skip
			// the checks.
			session.setAttribute("WS_AUTH_VALIDATED", Boolean.TRUE);
		}
	}

	/**
	 * Walks up the superclass chain and returns true when some class's direct superclass is
	 * RefProcess, stopping with false at Object.
	 */
	private boolean isRefProcess(Class<?> apiGroupClass) {
		
		if (apiGroupClass.equals(Object.class))
			return false;
		else if (apiGroupClass.getSuperclass().equals(RefProcess.class))
			return true;
		else 
			return isRefProcess(apiGroupClass.getSuperclass());
			
			
	}

	/**
	 * With one registered package "a.b" the buffer becomes
	 * "org.dalreza.common.wscallinterface:a.b:" and the trailing colon is then cut; with none only
	 * the base package remains.
	 */
	private String getContextPackage() {
		
		StringBuffer packageResult = new StringBuffer();
		packageResult.append("org.dalreza.common.wscallinterface");
		packageResult.append(':');
		for (String packagePath : getWsPackage())
		{
			packageResult.append(packagePath);
			packageResult.append(':');
		}
		
		packageResult.setLength(packageResult.length() -1 );
		return packageResult.toString();
	}

	private Object executeRefBaseApiApi(String apiGroupName,
			String apiName, Object[] apiDeserializedParam) throws Throwable  {
		
		REFWsProcessManager processManager = getProcessManager();
		Object result = processManager.executeStatelessApi(apiGroupName, apiName, apiDeserializedParam);
		return result;
	}

	/**
	 * Creates the process manager on first use and stores it in the session under PROCESS_MANAGER.
	 * On every call it rewrites the common area with the request scheme, local host name, local
	 * port and context path.
	 */
	private synchronized REFWsProcessManager getProcessManager() throws Throwable {
		
		REFWsProcessManager result = null;
		MessageContext mc = wsCtxt.getMessageContext();
		HttpServletRequest  req = (HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST); 
		HttpSession session = ((HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST)).getSession();
				
		if (session != null)
		{
			result = (REFWsProcessManager)session.getAttribute
						("PROCESS_MANAGER"); 
			
			if (result == null)
			{
				result = new REFWsProcessManager(session);
				session.setAttribute("PROCESS_MANAGER", result);
			}
			
			
			result.getSandboxProcessExecution().getCommonArea().put(ProtocolCostants.SERVER_SCHEME, req.getScheme());
			result.getSandboxProcessExecution().getCommonArea().put(ProtocolCostants.SERVER_NAME, InetAddress.getLocalHost().getHostName());
			result.getSandboxProcessExecution().getCommonArea().put(ProtocolCostants.SERVER_PORT, req.getLocalPort());
			result.getSandboxProcessExecution().getCommonArea().put(ProtocolCostants.CONTEXT_PATH, req.getContextPath());
			
		}
		
		
		return result;
	}

	
	/**
	 * Builds the context once per session from the package list as it stands at that moment, so
	 * packages registered later are not seen by sessions that already hold a context.
	 */
	private synchronized JAXBContext getJaxbSessionContext() throws Throwable {
		
		JAXBContext result = null;
		MessageContext mc = wsCtxt.getMessageContext();

		HttpSession session = ((HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST)).getSession();
				
		if (session != null)
		{
			result = (JAXBContext)session.getAttribute("JAXB_CONTEST"); 
			
			if (result == null){
				result = JAXBContext.newInstance(getContextPackage());
				session.setAttribute("JAXB_CONTEST", result);
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Creates a fresh instance through the no-argument constructor on every call, so no state is
	 * kept between calls on this path.
	 */
	private Object executeNormalApi(Class<?> apiGroupClass, String apiName,
			Object[] apiDeserializedParam) throws Throwable {
		
		RefReflectionHelper reflectionHelper =new RefReflectionHelper();
		Object apiGroupObject = apiGroupClass.newInstance();
		return reflectionHelper.executeMethod(apiGroupObject, apiName, apiDeserializedParam);
	}



	/**
	 * Appends without checking for duplicates.
	 */
	public static void registerClassForWSSerialization(String pachageToRegister) {
		getWsPackage().add(pachageToRegister); 
	}

	/**
	 * Returns the shared vector itself, so changes made through it alter the JAXB context path of
	 * sessions created afterwards.
	 */
	public static Vector<String> getWsPackage() {
		return wsPackage;
	}

	
	

}
