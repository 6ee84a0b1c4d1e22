/*
 * Base controller for a Vaadin web application that keeps a cache of view panels by key and shows
 * them in the main view, in a named template slot, or in a floating window it tracks by view key.
 * Controllers form a tree. openController gives a child the same window container and makes this
 * controller its parent and view aggregator. deinitController tears down the children, then the
 * processes started through the session's UserProcessManager, then the RefServerProcessManage
 * entries, and finally unhooks the controller from its parent. Views and controller observe each
 * other through MVCObservable, so events flow both ways, and URI fragment changes are split on "/"
 * and passed to subclasses.
 */
package org.dalreza.server.webapp;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.ParameterHandler;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.UriFragmentUtility;
import com.vaadin.ui.Window;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dalreza.common.auth.AuthorizationChangedListener;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.common.mvc.MVCObservable;
import org.dalreza.common.mvc.ViewNotifyEvent;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.interapplicationenvironment.UserProcessManager;
import org.dalreza.server.process.RefProcess;

public  abstract class RefVaadinApplicationController  implements RefViewAggregator
,Observer, UriFragmentUtility.FragmentChangedListener , AuthorizationChangedListener,ParameterHandler {

	/**
	 * Session attribute name under which getProcessManager stores the UserProcessManager, so every
	 * controller of the same HTTP session reuses one instance.
	 */
	private static final String USER_PROCESS_MANAGER = "USER_PROCESS_MANAGER";
	
	/**
	 * Random id made once per instance; getControllerInstance returns it as a string.
	 */
	private final UUID controllerInstance = UUID.randomUUID();
	
	private RefVaadinApplicationWindowContainer applicationMainWindowContainer = null;
	private RefVaadinApplicationController parentController = null;
	/**
	 * Children registered by openController; a child removes itself from here through
	 * childControllerHasClosed when it is deinitialized.
	 */
	private final Vector<RefVaadinApplicationController> childController = new Vector<RefVaadinApplicationController>();
	/**
	 * Processes started by openProcess and not yet stopped by closeProcess.
	 */
	private final Vector<RefProcess> contollerProcess = new Vector<RefProcess>();
	private RefViewAggregator viewAggregator = null;
	/**
	 * Panel cache keyed by view key, filled by getPanelInstance and emptied by deleteViewByKey;
	 * most view methods lock on it.
	 */
	private final Hashtable<String, RefVaadinBasePanel> hashView = new Hashtable<String, RefVaadinBasePanel>();
	/**
	 * Floating windows currently open, at most one per view key.
	 */
	private final Hashtable<String, Window> subWindow = new Hashtable<String, Window>();
	/**
	 * Maps a template slot key to the view key shown in that slot; openViewByKey uses it to skip
	 * reopening the same view in the same slot.
	 */
	private HashMap<String, String> currentTemplateViewKey=new HashMap<String, String>();
	/**
	 * View last shown as MAIN_VIEW, or null; sub-windows are attached to this view's window.
	 */
	private String currentViewKey = null;
	private final Hashtable<String,RefServerProcessManage> rspmHash= new Hashtable<String, RefServerProcessManage>();
	private final MVCObservable observable=new MVCObservable();
	
	private UriFragmentManager uriFragManager;
	
	/**
	 * Width, width unit, height and height unit of a panel, in that order, taken the first time it
	 * opens as a window and reused for every later window of that key.
	 */
	private final Hashtable<String, Vector<Float>> hashWindowsSize = new Hashtable<String, Vector<Float>>();

	
	public abstract void initController() throws Throwable;
	@SuppressWarnings("unchecked")
	public void deinitController() {
		// Queste definizioni sono per il controller figli
		synchronized (childController) {
			// I figli si rimuovono da childController durante la chiusura: si itera su una copia
			Vector<RefVaadinApplicationController> childControllerCopyVec=(Vector<RefVaadinApplicationController>) childController.clone();
			for (RefVaadinApplicationController cc : childControllerCopyVec) {
				// Each child also closes its own children, processes and transactions before
				// removing itself from the original list.
				cc.deinitController();
			}
		}
		// Chiude i processi aperti da questo controller
		Vector<RefProcess> controllerProcessCopyVec=(Vector<RefProcess>) contollerProcess.clone();
		for (RefProcess refProcess : controllerProcessCopyVec) {
			// A failing close is printed and skipped so the remaining processes still close;
			// closeProcess removes each process from contollerProcess, which is why the loop walks
			// a copy.
			try {
				closeProcess(refProcess);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		
     // Close Http Server Trasaction
		Enumeration<String> keys= rspmHash.keys();
		while(keys.hasMoreElements()){
			String rspmKey=keys.nextElement();
			// An error from one close is swallowed so every entry still gets a close attempt, and
			// the table is cleared afterwards in any case.
			try{
				rspmHash.get(rspmKey).close();
		        }
			catch(Throwable t){
			}
		}
		rspmHash.clear();
		
		// A root controller has no parent; a child unhooks itself only after all its own resources
		// are closed.
		if (getParentController()!=null){
			getParentController().childControllerHasClosed(this);
		}
	}
	
	public abstract void updateMainView(RefVaadinApplicationController caller, Component view);
	
	/**
	 * Called by a child at the end of its deinitController; removeElement drops the first equal
	 * entry and does nothing if the child is absent.
	 */
	private void childControllerHasClosed(
			RefVaadinApplicationController refVaadinApplicationController) {
		synchronized(childController){
			childController.removeElement(refVaadinApplicationController);
		}
	}

	/**
	 * Returns the cached panel for viewKey, or builds one with the class's no-arg constructor,
	 * clears it, runs initGui, subscribes it to this controller if it is an Observer, and caches
	 * it. With a null class and no cached entry it returns null. A key is built once: a later call
	 * with another class still returns the first panel.
	 */
	@SuppressWarnings("unchecked")
	protected RefVaadinBasePanel getPanelInstance(String viewKey,
			Class<? extends RefVaadinBasePanel> viewPanelClass)
			throws InstantiationException, IllegalAccessException {
		synchronized (hashView) {
			RefVaadinBasePanel result = hashView.containsKey(viewKey) ? hashView.get(viewKey)
					: null;
			if (result == null && viewPanelClass != null) {
				result = viewPanelClass.newInstance();
				result.removeAllComponents();
				result.initGui();
				if (result instanceof Observer){
					this.getObservable().addObserver(result);
				}
				hashView.put(viewKey, result);
			}

			return result;
		}
	}
	
	/**
	 * Forgets a view. If it is the current main view, the aggregator is told to show nothing and
	 * currentViewKey is cleared, even when the key is not cached. Its window is then closed, the
	 * observer links in both directions are cut, and the view is removed from the cache and from
	 * any template slot.
	 */
	protected void deleteViewByKey(String viewKey) {
		synchronized (hashView) {
			if (currentViewKey!=null && currentViewKey.equals(viewKey)){
				if (viewAggregator != null) {
					viewAggregator.updateMainView(this, null);
				}
				currentViewKey=null;
			}
			
			if (!hashView.containsKey(viewKey))
				return;

			RefVaadinBasePanel viewToDelete = hashView
					.get(viewKey);
			removeSubWindowByViewKey(viewKey);
			
			// Undoes the addObserver in openViewByKey, so the dropped panel no longer notifies
			// this controller.
			viewToDelete.getObservable().deleteObserver(this);
			
			this.getObservable().deleteObserver(viewToDelete);
			
			hashView.remove(viewKey);
			// The slot that showed it is free again, so the same key can be shown there anew.
			currentTemplateViewKey.values().remove(viewKey);
		}
	}
	/**
	 * Unchecked cast to the type the caller assigns to, so a mismatch shows up as
	 * ClassCastException at the call site; an unknown key gives null.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getViewByKey(String viewKey) {
		synchronized (hashView) {
			return (T) hashView.get(viewKey);
		}
	}
	
	protected void openViewByKey(String viewKey) {
		openViewByKey(null,viewKey);
	}
	protected void openViewByKey(String viewTemplateKey,String viewKey) {
		openViewByKey(viewTemplateKey, viewKey, OpenViewIn.MAIN_VIEW,null);
	}

	protected void openViewByKey(String viewKey, OpenViewIn openAs, String windowTitle ,Integer width,Integer height) {
		openViewByKey(null, viewKey, openAs, windowTitle, width, height);
	}

	protected void openViewByKey(String viewKey,
			OpenViewIn openAs, String windowTitle) {
		openViewByKey(viewKey, openAs, windowTitle,null,null);
		}
	protected void openViewByKey(String viewTemplateKey, String viewKey,
			OpenViewIn openAs, String windowTitle) {
		openViewByKey(viewTemplateKey, viewKey, openAs, windowTitle,null,null);
		}
	
	/**
	 * Shows a panel that is already cached; a key not yet built by getPanelInstance does nothing.
	 * A null key is ignored, and so is a view already in the requested slot or, without a slot,
	 * already the current main view. For example, a second openViewByKey("t1","orders") returns at
	 * once while "orders" still fills slot "t1".
	 */
	protected void openViewByKey(String viewTemplateKey, String viewKey,
			OpenViewIn openAs, String windowTitle, Integer width,Integer height) {
		synchronized (hashView) {
			if(viewKey==null)
				return;
			
			if (viewTemplateKey != null
					&& viewKey.equals(currentTemplateViewKey.get(viewTemplateKey))) {
				return;
			}
			
			if (viewTemplateKey==null &&	viewKey.equals(currentViewKey)) {
				return;
			}
			
			
			RefVaadinBasePanel viewToSwitch = hashView
					.get(viewKey);
			if (viewToSwitch != null) {
				// openAs must be non-null, because a switch on null throws NullPointerException.
				switch (openAs) {
				case MAIN_VIEW:

					currentViewKey=viewKey;
					
					// Observers already on this view are dropped; the addObserver call below then adds
					// this controller back.
					hashView.get(currentViewKey).getObservable().deleteObservers();
				
					// MAIN_VIEW needs a viewAggregator; openController sets it to the parent
					// controller.
					viewAggregator.updateMainView(viewTemplateKey,this, viewToSwitch);
					break;

				case WINDOW:
				case DIALOG:
				case SCROLLABLE_DIALOG:
					// Each opening wraps the same cached panel in a new Window; any earlier window
					// for this key is removed below before the new one is registered.
					Window viewToSwitchWindow = new Window(windowTitle);

					viewToSwitchWindow.setSizeUndefined();
					viewToSwitchWindow.addComponent(viewToSwitch);

					// Dimensioni originali del pannello, memorizzate alla prima apertura
					if (!hashWindowsSize.containsKey(viewKey)){

						// Read before setSizeFull further down changes the panel's size, so later
						// windows use the panel's own size and not the full size.
						Float w=new Float(viewToSwitch.getWidth());
						Float wu=new Float(viewToSwitch.getWidthUnits());
						Float h=new Float(viewToSwitch.getHeight());
						Float hu=new Float(viewToSwitch.getHeightUnits());

						Vector<Float> v= new Vector<Float>();
						v.add(w);
						v.add(wu);
						v.add(h);
						v.add(hu);

						hashWindowsSize.put(viewKey, v);
					}



					if (width!=null){
						// An explicit width is always in pixels.
						viewToSwitchWindow
						.setWidth(width.intValue(), Sizeable.UNITS_PIXELS);
					}
					else{
						// With no explicit width the window is 7% wider than the stored width, in
						// the stored unit: a 500 px panel gives a 535 px window.
						viewToSwitchWindow
						.setWidth(hashWindowsSize.get(viewKey).get(0) *1.07f, hashWindowsSize.get(viewKey).get(1).intValue());
					}
					if (height!=null){
						viewToSwitchWindow
						.setHeight(height.intValue(), Sizeable.UNITS_PIXELS);

						}
					else{
						// Height follows the same rule, so a stored 300 px height gives a 321 px
						// window.
						viewToSwitchWindow
						.setHeight(hashWindowsSize.get(viewKey).get(2)*1.07f, hashWindowsSize.get(viewKey).get(3).intValue());
					}
					// The panel then fills its window; its first size stays in hashWindowsSize.
					viewToSwitch.setSizeFull();
					
					

					viewToSwitchWindow.center();
					// DIALOG is modal with content that fills the window, SCROLLABLE_DIALOG is
					// modal with content at natural size plus scrolling, and WINDOW stays
					// non-modal.
					if (openAs == OpenViewIn.DIALOG) {

						viewToSwitchWindow.setModal(true);
						viewToSwitchWindow.getContent().setSizeFull();
					}

					if (openAs == OpenViewIn.SCROLLABLE_DIALOG) {

						viewToSwitchWindow.setModal(true);
						viewToSwitchWindow.getContent().setSizeUndefined();
						viewToSwitchWindow.setScrollable(true);
					}

					// Removes any window still open for this key before registering the new one,
					// so each view key has at most one window.
					removeSubWindowByViewKey(viewKey);
					addSubWindowsByViewKey(viewKey, viewToSwitchWindow);

					viewToSwitchWindow
							.addListener(new Window.CloseListener() {
								// Closing the window drops its subWindow entry, so the key can
								// later open in a window again.
								public void windowClose(final Window.CloseEvent e) {
									removeSubWindowByViewKey(viewKey);
								}
							});
					
					// A panel that implements Window.CloseListener is also told when its window
					// closes.
					if(Window.CloseListener.class.isAssignableFrom(viewToSwitch.getClass())){
						viewToSwitchWindow
						.addListener((Window.CloseListener) viewToSwitch);
					}
					break;
				}
				
				// This controller observes the panel in every open mode; deleteViewByKey cuts this
				// link.
				viewToSwitch.getObservable().addObserver(this);
				
				// The three-argument updateMainView runs on this controller in every mode, in
				// addition to the aggregator call made for MAIN_VIEW.
				updateMainView(viewTemplateKey,this, viewToSwitch);
				
				// A template opening also records which view now fills that slot.
				if (viewTemplateKey!=null){
					 currentTemplateViewKey.put(viewTemplateKey, viewKey);
				}
			}

		}
	}

	
	
	/**
	 * Removes the window stored for viewKey from the table and from its parent window; an unknown
	 * key does nothing.
	 */
	private void removeSubWindowByViewKey(String viewKey) {

		synchronized (subWindow) {
			if (!subWindow.containsKey(viewKey))
				return;
			Window w = subWindow.get(viewKey);
			subWindow.remove(viewKey);
			// Removed from the window it was opened on, whatever the current view is now.
			if (w.getParent() != null) ((Window) w.getParent()).removeWindow(w);

		}
	}

	/**
	 * Closes the window of every view key whose cached panel equals this one, so a panel cached
	 * under two keys closes both; a null panel does nothing.
	 */
	protected void removeSubWindowByInnerPanel(RefVaadinBasePanel panel) {
		if (panel==null){
			return;
		}
		synchronized (hashView) {

			Set<String> keys=hashView.keySet();

			for (String key:keys){

				if (panel.equals(hashView.get(key))){
					removeSubWindowByViewKey(key);
				}
			}
		}
	}

	/**
	 * Attaches the window first and then records it under key; a null window is ignored.
	 */
	private void addSubWindowsByViewKey(String key, Window subW) {

		if (subW == null)
			return;

		synchronized (subWindow) {

			if (subWindow.contains(key))
				return;
			// The window is attached to the window of the current main view, or to the
			// application's main window when there is none yet.
			openSubWindowInKeyView(currentViewKey, subW);

			subWindow.put(key, subW);
		}
	}

	/**
	 * With no master view the window goes on the application's main window, which needs the
	 * container to be a RefVaadinApplication. If the master view is not cached nothing is
	 * attached. Otherwise the window is added to the window of the current main view.
	 */
	private void openSubWindowInKeyView(String masterView, Window subW) {

		synchronized (hashView) {
			if (masterView == null) {
				((RefVaadinApplication) applicationMainWindowContainer).getMainWindow().addWindow(subW);
				return;
			}
			if (!hashView.containsKey(masterView))
				return;

			if (currentViewKey!=null){
				hashView.get(currentViewKey).getWindow().addWindow(subW);
			}
		}
	}

	/**
	 * Builds the panel if needed, then shows it as main view; getPanelInstance checks the cache
	 * itself, so a panel is built at most once per key. The hashView lock is re-entrant, so the
	 * nested calls that lock it again run on.
	 */
	protected void openViewByKeyAndClass(final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass)
			throws InstantiationException, IllegalAccessException {
		synchronized (hashView) {
			if (!hashView.contains(viewKey)) {
				this.getPanelInstance(viewKey, viewPanelClass);
				}
			
			openViewByKey(viewKey);
			}
	}
	
	protected void openViewByKeyAndClass(String templateViewKey,
			final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass)
			throws InstantiationException, IllegalAccessException {
		synchronized (hashView) {
			if (!hashView.contains(viewKey)) {
				this.getPanelInstance(viewKey, viewPanelClass);
			}
			
			openViewByKey(templateViewKey,viewKey);
		}
	}
	
	/**
	 * Like the two-argument form, but opens in the given mode; a null width or height falls back
	 * to the stored panel size.
	 */
	protected void openViewByKeyAndClass(final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass,
			final OpenViewIn openAs, final String windowTitle,Integer width,Integer height)
			throws InstantiationException, IllegalAccessException {
		synchronized (hashView) {
			if (!hashView.contains(viewKey)) {
				this.getPanelInstance(viewKey, viewPanelClass);
			}
			
			openViewByKey(viewKey, openAs, windowTitle,width,height);
		}
	}

	
	protected void openViewByKeyAndClass(final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass,
			final OpenViewIn openAs, final String windowTitle)
			throws InstantiationException, IllegalAccessException {
		openViewByKeyAndClass(viewKey, viewPanelClass, openAs, windowTitle, null, null);
	}
	
	protected void openViewByKeyAndClass(String templateViewKey,
			final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass,
			final OpenViewIn openAs, final String windowTitle,Integer width,Integer height)
			throws InstantiationException, IllegalAccessException {
		synchronized (hashView) {
			if (!hashView.contains(viewKey)) {
				this.getPanelInstance(viewKey, viewPanelClass);
			}
			
			openViewByKey(templateViewKey,viewKey, openAs, windowTitle,width,height);
		}
	}
	
	protected void openViewByKeyAndClass(String templateViewKey,
			final String viewKey,
			final Class<? extends RefVaadinBasePanel> viewPanelClass,
			final OpenViewIn openAs, final String windowTitle)
			throws InstantiationException, IllegalAccessException {
		openViewByKeyAndClass(templateViewKey, viewKey, viewPanelClass, openAs, windowTitle, null, null);
	}

	/**
	 * Builds a child with its no-arg constructor, gives it this container, parent and aggregator,
	 * and runs its initController before registering it as a child. If initController throws, the
	 * child is not registered and the error propagates. A null class gives null.
	 */
	protected RefVaadinApplicationController openController(
			Class<? extends RefVaadinApplicationController> controllerClass)
			throws Throwable {
		if (controllerClass==null){
			return null;
		}
		RefVaadinApplicationController result=controllerClass.newInstance();
		synchronized(childController){
			
			result.setApplicationMainWindowContainer(this.getApplicationMainWindowContainer());
			result.setParentController(this);
			result.setViewAggregator(this);
			result.initController();
			childController.add(result);			
		}
		return result;
	}
	
	
	/**
	 * Gives null while no window container is set; a null resourcePath gives the web-app root with
	 * no trailing slash.
	 */
	public URL getResourceURLWebContentRelative(String resourcePath) throws MalformedURLException{
		if (applicationMainWindowContainer==null){
			return null;
		}
		String path=applicationMainWindowContainer.getBaseURL().getPath();
		// Takes the first path segment with its leading slash: a base path of "/app/ui/" gives
		// "/app", and resource "img/a.png" becomes "<protocol>://<authority>/app/img/a.png". At
		// the root, "/", there is no such segment.
		String webAppName=path.indexOf('/', 1)<0?"":path.substring(path.indexOf('/'),path.indexOf('/', 1));
		return new URL(applicationMainWindowContainer.getBaseURL().getProtocol()+"://"+applicationMainWindowContainer.getBaseURL().getAuthority()+webAppName+(resourcePath==null?"":"/"+resourcePath));
	}
	
	public void setNeedLogin(boolean needLogin) throws MalformedURLException {
		((RefVaadinApplication) this.getApplicationMainWindowContainer())
		.setNeedLogin(needLogin);
		
		if (needLogin){
			redirect(getResourceURLWebContentRelative("?"));
		}
	}

	public boolean isNeedLogin() {
		return ((RefVaadinApplication) this.getApplicationMainWindowContainer())
				.isNeedLogin();
	}
	
	/**
	 * Opens the URL in the application's main window through an ExternalResource.
	 */
	public void redirect(URL redirectURL){
		((RefVaadinApplication) applicationMainWindowContainer).getMainWindow().open(new ExternalResource(redirectURL));
	}

	protected Logger getLogger(){
		return RTTFLogManager.getLogInstance(getClass().getName());
	}
	
	/**
	 * Each message is prefixed with the HTTP session id, so the container must have a session.
	 */
	public void logDebug(String debugMessage){
		getLogger().debug(applicationMainWindowContainer.getHttpSession().getId()+"-"+debugMessage);
	}
	
	public void logInfo(String infoMessage){
		getLogger().info(applicationMainWindowContainer.getHttpSession().getId()+"-"+infoMessage);
	}
	
	/**
	 * Locks on the window container so controllers sharing it cannot each create a manager; the
	 * first caller stores one in the session and later callers reuse it. Without a session a
	 * RefException is thrown.
	 */
	protected UserProcessManager getProcessManager() throws Throwable {
		UserProcessManager userProcessManager = null;

		synchronized (applicationMainWindowContainer) {
			HttpSession httpSession = applicationMainWindowContainer.getHttpSession();
			if (httpSession==null){
				throw new RefException("No HttpSession Found");
			}
			userProcessManager = (UserProcessManager) httpSession.getAttribute(USER_PROCESS_MANAGER);
			if (userProcessManager == null) {
				userProcessManager = new UserProcessManager(httpSession);
				httpSession.setAttribute(USER_PROCESS_MANAGER,
						userProcessManager);
			}

		}
		return userProcessManager;
	}
	
	/**
	 * Starts the process through the session's manager and records it so deinitController can stop
	 * it; if the start throws, nothing is recorded.
	 */
	protected RefProcess openProcess(String processName,
			String processParentInstance) throws Throwable {
		RefProcess resultProcess = null;
		synchronized (contollerProcess) {

			UserProcessManager userProcessManager = getProcessManager();
			resultProcess = userProcessManager.startProcess(processName,
					processParentInstance);

			contollerProcess.add(resultProcess);
		}
		return resultProcess;
	}
	
	/**
	 * Stops by process name, then drops the instance from contollerProcess; if stopProcess throws,
	 * the instance stays recorded.
	 */
	protected void closeProcess(RefProcess processToClose) throws Throwable {
		synchronized (contollerProcess) {
			String processName = processToClose.getProcessName();

			UserProcessManager userProcessManager = getProcessManager();

			userProcessManager.stopProcess(processName);

			contollerProcess.remove(processToClose);

		}
	}
	
	 
	
	/**
	 * Creates a transaction manager for processName, wires it to the proxy of endPointAlias and
	 * stores it under rspmKey; reusing a key replaces the stored entry, and deinitController
	 * closes only entries still in the table.
	 */
	protected RefServerProcessManage initRspm(String rspmKey,String endPointAlias,String processName) {
		RefServerProcessManage rspm=new RefServerProcessManage(processName);
		rspm.setProcessProxyManager(applicationMainWindowContainer.getProcessProxyManagerForAlias(endPointAlias));
		rspmHash.put(rspmKey, rspm);
		return rspm;
	}
	
	protected RefServerProcessManage getRspmByKey (String rspmKey) {
		return rspmHash.get(rspmKey);
	}
	
	
	
	@Override
	public abstract void update(Observable o, Object arg);
	public String getControllerInstance(){
		return controllerInstance.toString();
	}
	/**
	 * Appends the given path unchanged to the real path of the web-app root.
	 */
	public String getImageResourcePath(String resurseRelativePath){
		return applicationMainWindowContainer.getHttpSession().getServletContext().getRealPath("/")+resurseRelativePath;
	}
	
	public String getProtectedWebInfPath(){
		return applicationMainWindowContainer.getHttpSession().getServletContext().getRealPath("/WEB-INF");
	}
	public void setApplicationMainWindowContainer(RefVaadinApplicationWindowContainer refVaadinApplicationWindowContainer) {
		this.applicationMainWindowContainer = refVaadinApplicationWindowContainer;
	}
	public RefVaadinApplicationWindowContainer getApplicationMainWindowContainer(){
		return applicationMainWindowContainer;
	}
	public void setParentController(RefVaadinApplicationController refVaadinApplicationController) {
		this.parentController = refVaadinApplicationController;
	}
	
	public RefVaadinApplicationController getParentController() {
		return parentController;
	}
	
	public Vector<RefProcess> getContollerProcess() {
		return contollerProcess;
	}
	public void setViewAggregator(RefViewAggregator refViewAggregator) {
		this.viewAggregator = refViewAggregator;
	}
	
	public RefViewAggregator getViewAggregator() {
		return viewAggregator;
	}
	
	/**
	 * Sends one ViewNotifyEvent to every panel that observes this controller.
	 */
	protected void notifyEventoToViewWithData(Object eventKind,Object eventSource,Object eventData){
		this.getObservable().setModified();
		this.getObservable().notifyObservers(new ViewNotifyEvent(eventKind, eventSource, eventData));		
	}
	
	/**
	 * Delivers the event to one panel by calling its update directly, and only when that panel is
	 * cached and still observes this controller; otherwise nothing happens.
	 */
	protected void notifyEventoToViewWithData(String viewKey,Object eventKind,Object eventSource,Object eventData){
		synchronized(hashView){
			if (viewKey!=null && hashView.get(viewKey)!=null && this.getObservable().containsObs(hashView.get(viewKey))){				
				hashView.get(viewKey).update(this.getObservable(), new ViewNotifyEvent(eventKind, eventSource, eventData));
			}
		}
		
	}

	public MVCObservable getObservable() {
		return observable;
	}
	/**
	 * On the first event after a fragment has been stored, an empty URI fragment is replaced with
	 * the stored one and nothing else is done; firstAccess is cleared only in that case. Otherwise
	 * the fragment is split on "/", so "orders/42" gives ["orders","42"], passed to
	 * manageFragmentParameters and stored.
	 */
	@Override
	public  void fragmentChanged(UriFragmentUtility.FragmentChangedEvent source) {
    	String frag=source.getUriFragmentUtility().getFragment();
    	
    		if (getCurrentFragments()!=null && firstAccess){
    			firstAccess=false;
    			
    			if (frag==null || frag.isEmpty()){
    				getUriFragManager().changeFragment(new String[]{getCurrentFragments()});
    				return;
    			}
    		}
    		
    		if (frag!=null){
    			String parts[]=frag.split("/");
    			manageFragmentParameters(parts);
    	}
    	setCurrentFragments(frag);
   	
	}
	private void setCurrentFragments(String frag) {
		this.currentFragments=frag;
	}
	
	public String getCurrentFragments(){
		return currentFragments;
	}
	
	private String currentFragments;
	
	/**
	 * Cleared by the first fragment change that finds a stored fragment.
	 */
	protected boolean firstAccess=true;
	
	protected abstract void manageFragmentParameters(String fragmentParts[]);

	public void setUriFragManager(UriFragmentManager ufm) {
		this.uriFragManager=ufm;
		
	}
	
	protected UriFragmentManager getUriFragManager() {
		return this.uriFragManager;
	}
	public abstract void setMenuManager(RefVaadinMenuManager menuManager);
	
	/**
	 * Passes the change down the controller tree, depth first; at this level it does nothing else.
	 */
	public void auhtorizationChanged(Object source, Object authData) {
		synchronized (childController) {
			for (RefVaadinApplicationController cc : childController) {
				cc.auhtorizationChanged(source, authData);
			}
		}
		
	}
	// Sfuttamento della classe delegata dell'application
		public boolean isNeedCloseOnExit() {
			// Reads the flag from the application, so the container must be a
			// RefVaadinApplication.
			return ((RefVaadinApplication) this.getApplicationMainWindowContainer())
					.isNeedCloseOnExit();
		}

		public void setNeedCloseOnExit(boolean needCloseOnExit) {
			((RefVaadinApplication) this.getApplicationMainWindowContainer())
			.setNeedCloseOnExit(needCloseOnExit);
		}
	
	
	
	
			/**
			 * Where openViewByKey shows a panel: in the main view, or in a new Window that is
			 * plain, modal, or modal and scrollable.
			 */
			public enum OpenViewIn{
				MAIN_VIEW,WINDOW,DIALOG, SCROLLABLE_DIALOG
			}
	
}
