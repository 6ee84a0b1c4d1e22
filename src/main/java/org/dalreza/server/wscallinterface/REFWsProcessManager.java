package org.dalreza.server.wscallinterface;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.log.RTTFLogManager;
import org.dalreza.server.configuration.REFServerConfiguration;
import org.dalreza.server.interapplicationenvironment.RefExecutionSandBox;
import org.dalreza.server.interapplicationenvironment.RefSandBoxContainer;
import org.dalreza.server.plugins.REFUserProcessManagerPlugin;
import org.dalreza.server.scripting.api.RefApiLoader;

/**
 * Il process manager è il responsabile della gestione del processo REF associato 
 * alla sessione instaurata. Gestisce la chiamata alle Api in maniera stateless;
 * la modalità statefull non è implementata. 
 */
public class REFWsProcessManager  implements  RefSandBoxContainer,HttpSessionBindingListener, HttpSessionListener {

	/** Il plugin di gestione degli eventi del processo user */	
	private REFUserProcessManagerPlugin eventPlugin=null;
	/** L'istanza di sandbox dove verranno eseguite le classi user  */
	private RefExecutionSandBox sandboxProcessExecution=null;	
	/** L'identificativo del manager, pari all'id della sessione  */
    private String  managerID=null;
    private HttpSession session=null;
    
	public REFWsProcessManager(HttpSession session) throws Throwable{
		this.session=session;
		// The session id doubles as the sandbox id and as the prefix of every log line from this
		// manager.
		this.managerID=session.getId();
		/*carico l'oggetto di REFUserProcessManagerPlugin */
		String pluginName=REFServerConfiguration.getInstance().getStringParamByValue("ref.process.manager.plugin");
		// The configured class needs a public no-argument constructor and must implement
		// REFUserProcessManagerPlugin, or construction fails and the exception propagates.
		if (pluginName != null)
			this.eventPlugin=(REFUserProcessManagerPlugin) Class.forName(pluginName).newInstance();
		/*genero la sandBox per il processo */
		this.sandboxProcessExecution=new RefExecutionSandBox(this.managerID,this);
		/*inserisco il plugin nella nuova sandbox creata */
		this.sandboxProcessExecution.setUserProcessManagerPlugin(this.eventPlugin);
		/*setto l'oggetto che carica le classi api nella sandbox */
		this.sandboxProcessExecution.setExecutionClassAccessor(RefApiLoader.getInstance());
	}
		
	/**Questa funzione esegue una process specializzata in Api stateless. Accetta come parametri il nome del gruppo di api ,
	 * il nome della funzione api da chiamare ed un vettore Object[] contenente i parametri della funzione. 
	 * Il processo viene fermato al termine dell'esecuzione.
	 * @param apiGroupName
	 * @param apiName
	 * @param apiDeserializedParam
	 * @return il risultato dell'esecuzione dell'api
	 * @throws Throwable 
	 */	
	public Object executeStatelessApi(String apiGroupName,String apiName,Object[] apiDeserializedParam) throws Throwable{
		Object result=null;
		String apiGroupInstance=null;
		try {
			getLogger().info(String.format("%s->Esecuzione dell'api %s->%s", this.managerID,apiGroupName,apiName));
			// Each call starts a new process for the group, so no state carries over between
			// calls.
			apiGroupInstance=this.getSandboxProcessExecution().startProcess(apiGroupName, null).getProcessName();
			if (apiGroupInstance==null){
				throw new RefException(String.format("%s->l'ApiGroup %s non puo' essere istanziato", this.managerID,apiGroupName));
			}
			result=this.getSandboxProcessExecution().execAction(apiGroupInstance, apiName, apiDeserializedParam);			
			getLogger().info(String.format("%s->Esecuzione dell'api %s->%s avvenuta con successo", this.managerID,apiGroupName,apiName));
		}catch (Exception e){
			throw e;
		}finally {
			// Runs on success and on failure, so no group process outlives the call. If
			// startProcess threw, apiGroupInstance is still null here.
			this.getSandboxProcessExecution().stopProcess(apiGroupInstance);
		}
		return result;		
	}
	

	/**Esecuzione di Api stateful: non implementata, ritorna sempre null. 
	 * @param apiGroupName
	 * @param apiName
	 * @param apiDeserializedParam
	 * @return null
	 */	
	public Object executeStatefullApi(String apiGroupName,String apiName,Object[] apiDeserializedParam){
		Object result=null;
		return result;
	}
	
	
	@Override
	public void sandboxHasHalted() {
		// If this manager is stored as a session attribute, invalidating the session unbinds it,
		// which leads to valueUnbound and the sandbox's deinit.
		this.session.invalidate();
		
	}
	public void setEventPlugin(REFUserProcessManagerPlugin eventPlugin) {
		this.eventPlugin = eventPlugin;
	}
	public REFUserProcessManagerPlugin getEventPlugin() {
		return eventPlugin;
	}
	public void setSandboxProcessExecution(RefExecutionSandBox sandboxProcessExecution) {
		this.sandboxProcessExecution = sandboxProcessExecution;
	}
	public RefExecutionSandBox getSandboxProcessExecution() {
		return sandboxProcessExecution;
	}
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Called when this object is removed from the session or the session ends. This is where
		// the sandbox is released.
		this.getSandboxProcessExecution().deinit();	
	}
	@Override
	public void valueBound(HttpSessionBindingEvent event) {	
	}


	/**
	 * Session lifecycle callbacks do nothing; cleanup relies on valueUnbound.
	 */
	@Override
	public void sessionCreated(HttpSessionEvent event) {		
	}


	@Override
	public void sessionDestroyed(HttpSessionEvent event) {		
	}
	protected Logger getLogger(){
		return RTTFLogManager.getLogInstance(REFWsProcessManager.class.getName());
	};

}
