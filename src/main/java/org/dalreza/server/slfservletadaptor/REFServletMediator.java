/*
 * Serves a binary request/reply protocol over HTTP, where GET and POST are handled the same way
 * through execTransaction. Each HTTP session keeps one UserProcessManager under the
 * USER_PROCESS_MANAGER attribute. makeNewProcessManager builds it on the session's first request:
 * it checks the client version header, stores server details in the manager's common area, and
 * records an identity taken from a client X.509 certificate. Only requests whose User-Agent is
 * "SLFClient" reach execRefAction; others get status 406 and lose their session. execRefAction
 * reads a DataTransporter from the body, sends it to the manager by its operation code, and writes
 * back a serialized reply that carries any exception inside it rather than as an HTTP error.
 */
package org.dalreza.server.slfservletadaptor;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.adaptortransfertinfo.UtilityDataTransfer;
import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.helper.X509Helper;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.common.protocol.ProtocolCostants;
import org.dalreza.server.auth.RefAuthenticationManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.UserProcessManager;

public class REFServletMediator extends HttpServlet
{

    public static final String       CONTENT_TYPE       = "text/html; charset=windows-1252";
    /**
     * Session attribute name under which execTransaction and makeNewProcessManager store and look
     * up the session's UserProcessManager.
     */
    public static final String       USER_PROCESS_MANAGER       = "USER_PROCESS_MANAGER";

    /**
     * Stays null until init runs, so it is usable only for requests after the container has called
     * init.
     */
    private Logger                  logger                 = null;
    
    
    @Override 
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Runs after super.init, so the servlet config is in place before logging starts.
        logger = RTTFLogManager.getLogInstance(REFServletMediator.class.getName());
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        this.execTransaction(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        this.execTransaction(request, response);
    }
    
    @SuppressWarnings("unchecked")
    public void execTransaction(HttpServletRequest request, HttpServletResponse response)
    {
        UserProcessManager userProcessManager = null;
        HttpSession httpSession = null;
        // Passing true creates a session when none exists, so httpSession is never null below and
        // isNew is true on a client's first request.
        httpSession = request.getSession(true);
        try
        {

            // A session is handed to the RefAuthenticationManager singleton only once, on the
            // request that created it.
            if (httpSession.isNew())
            {
                RefAuthenticationManager.getInstance().setHttpSession(httpSession);
            }
            RTTFLogManager.info(logger,
                new StringBuilder("Eseguo la sessione: ").append(httpSession.getId()).toString());

            userProcessManager = (UserProcessManager) httpSession
                .getAttribute(REFServletMediator.USER_PROCESS_MANAGER);
            // Null only on a session's first request. makeNewProcessManager then creates the
            // manager and stores it in the session.
            if (userProcessManager == null)
            {
                userProcessManager = makeNewProcessManager(httpSession, request, response);
            }

            // The header must match exactly, case included. A missing header also fails the test,
            // but the manager has already been created by then.
            if ("SLFClient".equals(request.getHeader("User-Agent")))
            {
                execRefAction(userProcessManager, request, response);
            }
            else
            {
                // The session is dropped together with the manager stored in it, so a rejected
                // client starts from scratch next time.
                request.getSession().invalidate();
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            }
        }
        catch (Throwable e)
        {
            request.getSession().invalidate();
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    }

    /**
     * Returns the stored manager if one exists. Otherwise it builds, stores and returns a new one,
     * or throws after setting status 406 when the version header is wrong.
     */
    private UserProcessManager makeNewProcessManager(HttpSession httpSession,
                                                     HttpServletRequest request,
                                                     HttpServletResponse response) 
        throws Throwable
    {
        
        String authType = null;
        String keyValue = null;
        
        UserProcessManager userProcessManager = null;
        // A manager found here is returned as is: no logging, version check or certificate
        // handling is done again.
        userProcessManager = (UserProcessManager) httpSession.getAttribute(REFServletMediator.USER_PROCESS_MANAGER);
        if(userProcessManager!=null) return userProcessManager;
        
        RTTFLogManager.info(logger,
            new StringBuilder("Creo una nuova sessione: ").append(httpSession.getId())
                .append(" per l'ip:").append(request.getRemoteAddr()).append(" host:").append(
                    request.getRemoteHost()).toString());

        String clientVersion = request.getHeader("CLIENT_VERSION_KEY");
        // equalsIgnoreCase(null) is false, so a missing header is rejected the same way as any
        // version other than "2.0".
        if (!"2.0".equalsIgnoreCase(clientVersion))
        {
            request.getSession().invalidate();
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            throw new Throwable("Invalid Client Version");
        }

        userProcessManager = new UserProcessManager(httpSession);
        
        userProcessManager.getCommonArea().put(ProtocolCostants.SERVER_SCHEME,request.getScheme());
        // The host name stored is the canonical name of the local machine, not the host name the
        // client sent in the request.
        userProcessManager.getCommonArea().put(ProtocolCostants.SERVER_NAME,InetAddress.getLocalHost().getCanonicalHostName());
        userProcessManager.getCommonArea().put(ProtocolCostants.SERVER_PORT,request.getLocalPort());
        userProcessManager.getCommonArea().put(ProtocolCostants.CONTEXT_PATH,request.getContextPath());
        // The authentication plugin is chosen by the "ref.auth.plugin" server configuration
        // parameter.
        userProcessManager.initAuthenticationPlugin(
            REFServerConfiguration.getInstance().getStringParamByValue(
                "ref.auth.plugin"));
        // The manager is stored before the certificates are checked. If a check throws,
        // execTransaction invalidates the session, and the stored manager goes with it.
        httpSession.setAttribute(REFServletMediator.USER_PROCESS_MANAGER, userProcessManager);
        
        // This is the standard servlet attribute for the client's TLS certificate chain. It is
        // null when the client sent no certificate, and then no identity is recorded.
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs != null && 
                certs.length > 0) 
        {
            StringBuffer certChain = new StringBuffer();
            RTTFLogManager.getSystemLogger().debug(String.format("Authenticating with certificate"));
            // The chain is walked in order. The first certificate whose subject DN contains one of
            // the three OU markers decides authType and keyValue, and the loop stops there.
            for (X509Certificate x509Certificate : certs)
            {
                certChain.append(x509Certificate.getSubjectDN());
                certChain.append("\n");
                String dn = x509Certificate.getSubjectDN().toString();
                // Throws if the certificate is outside its validity period. That exception
                // propagates to execTransaction, which answers 406.
                x509Certificate.checkValidity();
                
                // Both the DN and the marker are lowercased, so the OU match ignores case.
                if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf("OU=Personal Certificate".toLowerCase()) > -1){
                    authType = "AUTH_IDENTIFIER_x509_PERSONAL_CERTIFICATE";
                    keyValue = X509Helper.getInstance().getAlternateName(x509Certificate, 1).toString();
                    break;
                }
                else if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf("OU=Host".toLowerCase()) > -1){
                    authType = "AUTH_IDENTIFIER_x509_HOST_CERTIFICATE";
                    // Takes the text between the first "CN=" and the first comma, e.g. "CN=node1,
                    // OU=Host, O=Org" gives "node1".
                    keyValue = dn.substring(dn.indexOf("CN=") + 3, dn.indexOf(","));
                    break;
                }else if (x509Certificate.getSubjectDN().toString().toLowerCase().indexOf("OU=Service".toLowerCase()) > -1){
                    authType = "AUTH_IDENTIFIER_x509_SERVICE_CERTIFICATE";
                    // Takes the text between the first "CN=" and the first "/", e.g. "CN=svc/app1,
                    // OU=Service" gives "svc".
                    keyValue = dn.substring(dn.indexOf("CN=") + 3, dn.indexOf("/"));
                    break;
                }
            }
            
            // The identity is stored in the sandbox process execution's common area, keyed by
            // authType, only when some certificate matched a marker.
            if(authType !=null && keyValue != null){
                RTTFLogManager.getSystemLogger().debug(String.format("A certificate has been validated with dn %s \n", certChain.toString()));
                userProcessManager.getSandboxProcessExecution().getCommonArea().put(authType, keyValue);
                
            }
            
        }

        return userProcessManager;
    }


    @SuppressWarnings("unchecked")
    private void execRefAction(UserProcessManager userProcessManager,HttpServletRequest request,HttpServletResponse response )
    {
        DataTransporter inputDTP = null;
        DataTransporter returnDTP = null;
        OutputStream out = null;
        byte[] serializedOutput = null;
        boolean compression = false;
        
        
        // Borrowed here and handed back in the finally block once the reply has been serialized.
        UtilityDataTransfer udt  = UtilityDataTransfer.getInstanceFromPool();
        RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append("Acquired UDT n.").append(udt.getInstanceNumber()).append(" from pool").toString());
        
        int serializationType = 0;
        try
        {
      
            // Compression is on when the header, uppercased, starts with "Y", so "yes" and "y"
            // both turn it on and a missing header turns it off.
            compression = (request.getHeader("CLIENT_COMPRESSION_REQUEST")!=null && 
                           request.getHeader("CLIENT_COMPRESSION_REQUEST").toUpperCase().startsWith("Y"));
            // Defaults to 0 when the header is absent. A non-numeric value makes Integer.valueOf
            // throw, and the catch below turns that into the process exception of the reply.
            serializationType = request.getHeader("CLIENT_SERIALIZATION_TYPE")!=null ? Integer.valueOf(request.getHeader("CLIENT_SERIALIZATION_TYPE")).intValue() : 0;
            RTTFLogManager.debug(logger,new StringBuilder("Byte ricevuti ").append((compression ? "(Transazione Compressa)" : "")).append(": ").append(request.getContentLength()).toString());
            // Both flags are set on udt before it reads the body. The same udt later serializes
            // the reply.
            udt.setSerializationType(serializationType);
            udt.setCompressed(compression);
            inputDTP = (DataTransporter) udt.deserializeInputStream(request.getInputStream());
            
            // Runs before every operation, including INIT_AUTHENTICATION. If it throws, no
            // operation runs and the reply carries the exception.
            userProcessManager.checkAuthentication(inputDTP);
                
            switch (inputDTP.getInternalOperation())
            {
                case DataTransporter.NORMAL_OPERATION:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.NORMAL_OPERATION");
                    returnDTP = userProcessManager.execRequest(inputDTP);
                    break;
                case DataTransporter.STATELESS:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.STATELESS");
                    // A stateless call starts the process only if it is not already active, runs
                    // the request, and stops the process in finally, so the process ends even when
                    // the request fails.
                    if (!userProcessManager.isProcessActive(inputDTP.getProcessName())) inputDTP = userProcessManager.startProcess(inputDTP);
                    try
                    {
                        returnDTP = userProcessManager.execRequest(inputDTP);
                    }
                    catch(Throwable e)
                    {
                        throw e;
                    }
                    finally
                    {
                        userProcessManager.stopProcess(inputDTP);
                    }
                    break;
                case DataTransporter.PROCESS_START:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.PROCESS_START");
                    returnDTP = userProcessManager.startProcess(inputDTP);
                    break;
                case DataTransporter.PROCESS_STOP:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.PROCESS_STOP");
                    userProcessManager.stopProcess(inputDTP);
                    // The reply for a stop, like the one for a heartbeat, is the incoming
                    // DataTransporter sent back.
                    returnDTP = inputDTP;
                    break;
                case DataTransporter.THREADED_PROCESS_START:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.THREADED_PROCESS_START");
                    returnDTP = userProcessManager.launchThreadedAction(inputDTP);
                    break;
                case DataTransporter.THREADED_PROCESS_STATE:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.THREADED_PROCESS_STATE");
                    returnDTP = userProcessManager.checkThreadedAction(inputDTP);
                    break;
                case DataTransporter.HEART_BEAT:
                    RTTFLogManager.debug(logger,
                        new StringBuilder("Heart Beat per la sessione: ").append(
                            request.getSession().getId()).toString());
                    userProcessManager.idleEvent();
                    returnDTP = inputDTP;                    
                    break;   
                case DataTransporter.INIT_AUTHENTICATION:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.INIT_AUTHENTICATION");
                    returnDTP = userProcessManager.initAuthentication(inputDTP);
                    break;
                case DataTransporter.AUTHENTICATION:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.AUTHENTICATION");
                    returnDTP = userProcessManager.authenticate(inputDTP);
                    break;
                case DataTransporter.DEAUTHENTICATE:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.DEAUTHENTICATE");
                    returnDTP = userProcessManager.deauthenticate(inputDTP);
                    break;
                case DataTransporter.CHECK_AUTHNETICATION_STATUS:
                    RTTFLogManager.debug(logger, "Case: DataTransporter.CHECK_AUTHNETICATION_STATUS");
                    returnDTP =  userProcessManager.isAuthneticated(inputDTP);
                    break;
                // An unmatched code leaves returnDTP null. setSessionID then throws, and the catch
                // below returns inputDTP carrying that NullPointerException.
                default:
                    break;
            }           
           // Only replies that succeed get the session id. Replies built in the catch block do
           // not.
           returnDTP.setSessionID(request.getSession().getId());
        }
        catch(Throwable e)
        {
            // pn is empty when deserialization itself failed and inputDTP was never set.
            String pn = inputDTP != null ? inputDTP.getProcessName() : "";
            RTTFLogManager.debug(logger,"Server exception occured, closing the process: "+pn);
            // Picks the reply in this order: a partial result already set, else the request, else
            // an empty DataTransporter.
            if (returnDTP == null) returnDTP = inputDTP != null ? inputDTP : new DataTransporter();
            // For a reflective call, the exception thrown inside the target is sent instead of the
            // wrapper.
            if(e instanceof InvocationTargetException)returnDTP.setProcessException(((InvocationTargetException)e).getTargetException());
            else returnDTP.setProcessException(e);
            RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append(ExceptionHelper.getInstance().putExcetpionStackToString(e)).toString());
        }
        finally
        {
            try
            {
                // Authorization data is sent once: it is attached to this reply and then removed
                // from the common area, so later replies do not repeat it.
                Object autorizationData = userProcessManager.getCommonArea().get("AUTHORIZATION_DATA");
                if(autorizationData!=null)
                {
                    returnDTP.setAuthorizationInfo(autorizationData);
                    userProcessManager.getCommonArea().remove("AUTHORIZATION_DATA");
                }
                
                // If toString fails, the failure is only logged, so serialization and the response
                // still go ahead.
                try{RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append("returnDTP: ").append(returnDTP.toString()).toString());}
                catch(Exception e){RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append(ExceptionHelper.getInstance().putExcetpionStackToString(e)).toString());}
                
                RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append("Serialize result start").toString());
                serializedOutput = udt.serializeData(returnDTP);
                RTTFLogManager.debug(logger,new StringBuilder(request.getSession().getId()).append("- ").append("Serialize result end").toString());
                
                
                // udt goes back to the pool right after serialization and before the bytes are
                // written. Later steps use only serializedOutput.
                UtilityDataTransfer.returnInstanceToPool(udt);
                    RTTFLogManager.debug(logger, new StringBuilder(request.getSession().getId()).append("- ").append("Releasing UDT n.").append(udt.getInstanceNumber()).append(" to pool").toString());
            
            
                response.setContentType("java-internal/*");
                out = response.getOutputStream();
                out.write(serializedOutput);
                out.flush();
                out.close();
                RTTFLogManager.info(logger,new StringBuilder(request.getSession().getId()).append("- ").append("Byte inviati: ").append(serializedOutput.length).toString());          

            }
            catch(IOException e)
            {
                RTTFLogManager.debug(logger, ExceptionHelper.getInstance().putExcetpionStackToString(e));
            }
            catch(Throwable e)
            {
                RTTFLogManager.debug(logger, ExceptionHelper.getInstance().putExcetpionStackToString(e));
            }
        }
    }
}
