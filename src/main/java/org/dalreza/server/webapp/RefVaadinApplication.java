/*
 * Runs a Vaadin web application whose template window, root controller, theme, serialization
 * plugin and remote process endpoints are all chosen through application properties when init
 * runs. init builds the main window, registers the endpoint proxies and then wires the root
 * controller to the window as parameter handler, fragment listener and mutual observer. Each
 * request first passes through onRequestStart, which captures cookies and headers, and then
 * through handleParameters, which accumulates parameters and drives a two-step authentication
 * exchange tracked in authenticationState. close tears down the controller, the authentication and
 * every proxy heartbeat before closing the application.
 */
package org.dalreza.server.webapp;

import com.vaadin.Application;
import com.vaadin.terminal.ParameterHandler;
import com.vaadin.terminal.StreamResource;
import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dalreza.common.adaptortransfertinfo.UDTPlugin;
import org.dalreza.common.adaptortransfertinfo.UtilityDataTransfer;
import org.dalreza.common.auth.AuthorizationChangedListener;
import org.dalreza.common.helper.ExceptionHelper;
import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.auth.RefAuthenticator;
import org.dalreza.server.auth.RefAuthneticatorListener;
import org.dalreza.server.webapp.dialog.RefVaadinErrorDialog;

/**
 * A class that represent the application itself.
 */
@SuppressWarnings("deprecation")
public class RefVaadinApplication extends Application implements
		RefVaadinApplicationWindowContainer,RefViewAggregator,
		ParameterHandler, HttpServletRequestListener,
		UriFragmentManager,
		AuthorizationChangedListener,
		com.vaadin.ui.Window.CloseListener {	
	private static final String ROOT_CONTROLLER="ref.vaadin.application.controller";
	private static final String TEMPLATE="ref.vaadin.application.template";
	private static final String PROXY_PROCESS_END_POINTS="ref.vaadin.application.refprocessendpoint";
	//Three '#'-separated tokens: the first is a file path under WEB-INF, the other two are passed on to ProcessProxyManager.initSSL
	private static final String PROXY_PROCESS_END_POINTS_CERTIFICATE="ref.vaadin.application.refprocessendpoint_certificate";
	private static final String THEME="ref.vaadin.application.theme";
	private static final String UDT_PLUGIN="ref.vaadin.application.udtplugin";
	private HttpSession session=null;
	private RefVaadinApplicationController rootController=null;
	private RefVaadinTemplate rootWindow=null;
	private final Logger logger=RTTFLogManager.getSystemLogger();
	private final Hashtable<String, ProcessProxyManager> proxyManagerHash=new Hashtable<String, ProcessProxyManager>();
	private RefAuthenticator authenticator=null;
	private final Hashtable<String, String> headerValues=new Hashtable<String, String>();
	private int authenticationState=0;
	private Cookie[] cookies=null;
	private RefAuthneticatorListener authenticatorListener=null;
	public static final String fragmentSeparator="/";
	/**
	 * Default heartbeat timeout handed to each proxy, 150*1000 = 150000, unless the hbtimeout
	 * property parses as an int.
	 */
	private int hbTimeout=150*1000; 
	/**
	 * Parameters accumulated across requests by handleParameters and exposed through
	 * getPostParameter; later values for the same key replace earlier ones.
	 */
	private final Map<String, String[]> parameters=new Hashtable<String, String[]>();
	private boolean needLogin=true;
	/**
	 * Stream resources created on demand by name; an entry stays here once created.
	 */
	private final HashMap<String,StreamResource> streams=new HashMap<String, StreamResource>();
	private boolean needCloseOnExit=true;
	/**
	 * The init of the application, create the 
	 * root view and the root controller
	 */
	@Override
	public void init(){
		Class<?> rootControllerClass=null;
		Class<?> templateClass=null;
		try{
			String hbTimeoutStringValue=getProperty("ref.vaadin.application.hbtimeout");
			if(hbTimeoutStringValue!=null){
				try{
					// An unparsable value is swallowed, so the default 150000 stays in force.
					hbTimeout=Integer.parseInt(hbTimeoutStringValue);
				}catch(Exception e){
					
				}
			}
			String theme=getProperty(THEME);
			if(theme!=null){
				setTheme(theme);
			}
			String template=getProperty(TEMPLATE);
			if(template!=null){
				templateClass=Class.forName(template);
			}
			// Without a template property the EmptyRefVaadinTemplate is used, so a main window
			// always exists before setMainWindow.
			if(template==null){
				rootWindow=new EmptyRefVaadinTemplate();
			}
			else rootWindow=(RefVaadinTemplate) templateClass.newInstance();
			setMainWindow(rootWindow);
			rootWindow.initTemplate();
			// Registering this window's handlers lets handleParameters and windowClose receive the
			// window's parameters and close events.
			rootWindow.addParameterHandler(this);
			rootWindow.addListener(this);
			if(getProperty(ROOT_CONTROLLER)!=null){
				rootControllerClass=Class.forName(getProperty(ROOT_CONTROLLER));
			}
			// Only the direct superclass is compared, so a controller that extends a subclass of
			// RefVaadinApplicationController also gets the error notification.
			if(rootControllerClass==null||!rootControllerClass.getSuperclass().equals(RefVaadinApplicationController.class)){
				if(logger!=null) logger.info(String.format("No Root contorller defined for RefVaadinApplication "));
				getMainWindow().showNotification("Inizialization Error","Application Not Found");
			}
			// Endpoints and the serialization plugin are set up before the controller is created,
			// so proxies are already in proxyManagerHash when initController runs.
			scannRefProcessEndpoint();

			rootController=(RefVaadinApplicationController) rootControllerClass.newInstance();
			rootController.setApplicationMainWindowContainer(this);
			rootController.setViewAggregator(this);
			rootController.setUriFragManager(this);
			rootController.setMenuManager(rootWindow);
			rootController.initController();
			// Two-way wiring: the controller follows fragment changes and window parameters, and
			// controller and window each observe the other's observable.
			rootWindow.urifu.addListener(rootController);
			rootWindow.addParameterHandler(rootController);
			rootController.getObservable().addObserver(rootWindow);
			rootWindow.getObservable().addObserver(rootController);
			if(logger!=null) logger.info(String.format("RefVaadinApplication->%s started ",rootControllerClass.getName()));		

		}catch(Throwable e){
			if(logger!=null) logger.info(String.format("RefVaadinApplication start error\n%s ",ExceptionHelper.getInstance().putExcetpionStackToString(e)));
			else e.printStackTrace();
		}		
	}
	
	@Override
	public void changeFragment(String... newFragment){
		changeFragment(true, newFragment);
	}
	
	/**
	 * Permit to change the fragment into the browser address bar
	 */
	@Override
	public void changeFragment(boolean fireEvent, String... newFragment){
		if(rootWindow==null) return;
		if(rootWindow.urifu==null) return;
		// The fragment parts are joined with "/", so {"users","42"} becomes the fragment users/42.
		rootWindow.urifu.setFragment(combine(newFragment,fragmentSeparator),fireEvent);
	}

	/**
	 * Appends the given parts to the current fragment
	 * @param newFragment
	 */
	@Override
	public void appendFragment(String ...newFragment){
		appendFragment(true, newFragment);
	}
	
	@Override
	public void appendFragment(boolean fireEvent, String... newFragment){
		if(rootWindow==null) return;
		if(rootWindow.urifu==null) return;
		// Existing parts come first; with fragment users/42 and new part edit, the result is
		// users/42/edit.
		String f=rootWindow.urifu.getFragment();
		if((f!=null)&&(!f.isEmpty())){
			String[] partsOld=f.split(fragmentSeparator);
			String[] partsNew=new String[partsOld.length+newFragment.length];
			System.arraycopy(partsOld,0,partsNew,0,partsOld.length);
			System.arraycopy(newFragment,0,partsNew, partsOld.length, newFragment.length);
			newFragment=partsNew;
		}
		changeFragment(fireEvent,newFragment);
	}
	
	/**
	 * Joins the array with glue between elements, e.g. {"a","b","c"} with "/" gives a/b/c; a null
	 * array yields null.
	 */
	private String combine(String[] s, String glue){
		if(s==null) return null;
		int k=s.length;
		String out=new String();
		out +=s[0];
		for (int x=1; x<k; ++x){
			out +=glue + s[x];
		}
		return out;
	}
	
	@Override
	public void handleParameters(Map<String, String[]> parameters) {
		try{
			if(parameters!=null){
				Set<String> keys=parameters.keySet();
				for(String s:keys){
					this.parameters.put(s, parameters.get(s));
				}
			}
			// With no authenticator or no login required, an authenticated user is logged out and
			// the exchange restarts at state 0 on the next login.
			if((getAuthenticator()==null)||(!isNeedLogin())){
				if((authenticatorListener!=null)&&(getAuthenticator()!=null)&&(getAuthenticator().isAuthenticated())){
					authenticatorListener.loggedOut();
					authenticationState=0;
				}
				return;
			}
			if(!getAuthenticator().isAuthenticated()){
				if((authenticatorListener!=null)&&(!isNeedLogin())){
					authenticatorListener.loggedOut();
				}
				// State 0 starts authentication and moves to state 1 whatever initAuthentication
				// returns; state 1 completes it with the captured cookies and headers and goes
				// back to 0.
				switch (authenticationState) {
				case 0:
					if(getAuthenticator().initAuthentication()){
						if(authenticatorListener!= null){
							authenticatorListener.loggedIn();
						}
					}
					authenticationState=1;
					break;
				case 1:
					// The parameters passed here are the current request's map, not the
					// accumulated field, because the method argument shadows it.
					getAuthenticator().authenticate(cookies, headerValues, parameters);
					if(authenticatorListener!= null){
						authenticatorListener.loggedIn();
					}
					authenticationState=0;
					break;
				default:
					break;
				}
			}else {
				if(authenticatorListener!= null){
					authenticatorListener.loggedIn();
				}				
			}
		}catch(Throwable e){
			// Authentication failures are shown to the user in an error dialog as well as logged.
			String erroStack=ExceptionHelper.getInstance().putExcetpionStackToString(e);
			RefVaadinErrorDialog.showError(getMainWindow(),"RefVaadinApplication Authentication  Error",erroStack);
			if(logger!=null) logger.info(String.format("RefVaadinApplication Authentication  Error\n%s ",erroStack));
		}
	}


	@Override
	public void onRequestStart(HttpServletRequest request,HttpServletResponse response) {
		//gets cookie and header values
		cookies=request.getCookies();
		// Headers are cleared per request so values from an earlier request are not passed to the
		// authenticator.
		headerValues.clear();
		Enumeration<String> headers=request.getHeaderNames();
		while(headers.hasMoreElements()){
			String key=headers.nextElement();
			headerValues.put(key, request.getHeader(key).toString());
		}
	}

	@Override
	public void onRequestEnd(HttpServletRequest request,HttpServletResponse response) {
	}
	
	@Override
	public void updateMainView(RefVaadinApplicationController controller,Component applicationViewComponent) {
		rootWindow.updateMainView(null,controller,applicationViewComponent);
	}

	@Override
	public void updateMainView(String key, RefVaadinApplicationController controller,Component applicationViewComponent) {
		rootWindow.updateMainView(key,controller,applicationViewComponent);
	}
	
	@Override
	public HttpSession getHttpSession(){
		// The session is looked up once from the web context and cached for later calls.
		if(session==null) session=((WebApplicationContext)getContext()).getHttpSession();
		return session;		
	}
	
	@Override
	public URL getBaseURL() {
		return getURL();
	}

	@Override
	public ProcessProxyManager getProcessProxyManagerForAlias(String alias) {
		return proxyManagerHash.get(alias);
	}	
	
	@SuppressWarnings("unchecked")
	private void scannRefProcessEndpoint() throws Throwable{
		// A plugin instance is created only to read its engine code; the class itself is
		// registered as the serialization engine.
		if(getProperty(UDT_PLUGIN)!=null){
			Class<UDTPlugin> pluginClass=(Class<UDTPlugin>) Class.forName(getProperty(UDT_PLUGIN));
			if(pluginClass!=null){
				UDTPlugin pluginInstance=pluginClass.newInstance();
				if(pluginInstance!=null){
					UtilityDataTransfer.addEngine(pluginClass);
					UtilityDataTransfer.getInstance().setSerializationType(pluginInstance.getEngineCode());
				}
			}
				
		}
		// Without an endpoint property no SSL setup or proxy registration happens.
		if(getProperty(PROXY_PROCESS_END_POINTS)==null) return;
		ProcessProxyManager.setServerTrustDN("CN=server.example, L=Lab, OU=Host, O=Org, C=IT");
		if(getProperty(PROXY_PROCESS_END_POINTS_CERTIFICATE)!=null){
			String[] certTokens=getProperty(PROXY_PROCESS_END_POINTS_CERTIFICATE).split("#");
			if(certTokens.length==3){
				// The first token is resolved under WEB-INF, e.g. certs/store gives the real
				// WEB-INF path followed by /certs/store.
				String path=getHttpSession().getServletContext().getRealPath("/WEB-INF")+"/"+certTokens[0];
				ProcessProxyManager.initSSL(path, certTokens[1], certTokens[2]);
			}
		}
		// Endpoints are separated by |, so A#u1|B#u2 registers two proxies, with aliases A and B.
		StringTokenizer endPointTokenizer=new StringTokenizer(getProperty(PROXY_PROCESS_END_POINTS),"|");
		while(endPointTokenizer.hasMoreElements()){
			Object endPoint=endPointTokenizer.nextElement();
			registerEndPoint(endPoint.toString());
		}
	}
	
	/**
	 * Registration of a end point for RefProcess. 
	 * The end points property is a list of strings separated by the character |.
	 * Each string holds the information of a single RefProcess, either
	 * {ALIAS#URL} or a five-token form {ALIAS#URL#...#...#...}.
	 * Only the two-token form calls init on the proxy.
	 * 
	 * @param endPoint single end point informations
	 */
	private void registerEndPoint(String endPoint) throws Throwable{
		if(endPoint==null) return;
		String[] splitted=endPoint.split("#");
		if((splitted!=null)&&((splitted.length==2)||(splitted.length==5))){
			// The proxy gets this application as authorization listener, so its authorization
			// changes reach the root controller through auhtorizationChanged.
			ProcessProxyManager newProxy=ProcessProxyManager.getInstance(true);
			newProxy.setAuthorizationListener(this);
			newProxy.setEndPointURL(splitted[1]);
			if(splitted.length==2) newProxy.init();
			newProxy.initHeartBeat(hbTimeout);
			// A repeated alias replaces the earlier proxy in the table, and only the latest one is
			// stopped by close.
			proxyManagerHash.put(splitted[0], newProxy);
		}else{
			if(logger!=null) logger.info(String.format("Endpoint %s malformed",endPoint));
		}
	}
	
	@Override
	public void setAuthenticator(RefAuthenticator authenticator) {
		this.authenticator=authenticator;
	}

	public RefAuthenticator getAuthenticator() {
		return authenticator;
	}
	
	@Override
	public void setAuthenticatorListener(
			RefAuthneticatorListener authenticatorListener) {
		this.authenticatorListener=authenticatorListener;
	}

	public RefAuthneticatorListener getAuthenticatorListener(){
		return authenticatorListener;
	}

	@Override
	public void openSubWindow(Window w) {
		if(w==null) return;
		addWindow(w);
	}

	@Override
	public void closeSubWindow(Window w) {
		if(w==null) return;
		removeWindow(w);
	}
	
	@Override
	public void auhtorizationChanged(Object source, Object authData) {
		// Changes arriving before the root controller exists are dropped.
		if(rootController==null) return;
		rootController.auhtorizationChanged(source, authData);
	}
	
	@Override
	public void exit() {
		close();
	}

	@Override
	public void windowClose(Window.CloseEvent e) {
		// The application closes only outside the middle of an authentication exchange, so a
		// window close while state is 1 leaves it running.
		if(authenticationState==0) exit();
	}

	
	@Override
	public void close() {
		// When needCloseOnExit is false, nothing is torn down and super.close is not called.
		if(isNeedCloseOnExit()){
			if(rootController!=null) rootController.deinitController();
			if(getAuthenticator()!=null){
				try {
					// A deauthentication failure is printed and does not stop the remaining
					// shutdown steps.
					getAuthenticator().deauthenticate();
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
			if(authenticatorListener!=null){
				authenticatorListener.loggedOut();
			}
			Enumeration<String> keys=proxyManagerHash.keys();
			while(keys.hasMoreElements()){
				String key=keys.nextElement();
				// Every proxy heartbeat is stopped before the table is emptied, since afterwards
				// the proxies can no longer be reached through it.
				proxyManagerHash.get(key).deinitHeartBeat();
			}
			proxyManagerHash.clear();
			super.close();
		}
	}
	
	@Override
	public Map<String, String[]> getPostParameter() {
		return parameters;
	}

	@Override
	public StreamResource getStreamResourceByName(String name) {
		// The resource is created with no stream source; openStreamResourceByName ignores it until
		// a source has been set.
		if(!streams.containsKey(name)){
			StreamResource sr=new StreamResource(null, name, this);
			streams.put(name, sr);
			return sr;
		}
		return streams.get(name);
	}

	@Override
	public void openStreamResourceByName(String name,String where) {
		// Names never requested through getStreamResourceByName, or still lacking a source, are
		// silently ignored.
		if(!streams.containsKey(name)) return;
		if(streams.get(name).getStreamSource()==null) return;
		getMainWindow().open(streams.get(name),where);
	}

	/**
	 * Sets whether the application requires a login
	 * @param needLogin
	 */
	public void setNeedLogin(boolean needLogin) {
		// Read by handleParameters; false makes it log out any authenticated user instead of
		// running the authentication exchange.
		this.needLogin = needLogin;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	
	
	public boolean isNeedCloseOnExit() {
		// Checked by close; when false, exit and window close leave the controller, authentication
		// and proxies running.
		return needCloseOnExit;
	}

	public void setNeedCloseOnExit(boolean needCloseOnExit) {
		this.needCloseOnExit = needCloseOnExit;
	}

}
