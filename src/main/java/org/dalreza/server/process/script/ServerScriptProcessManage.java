package org.dalreza.server.process.script;

import java.util.Vector;

import org.dalreza.common.exception.RefHttpException;
import org.dalreza.common.script.ScriptProcessManage;

/**
 * This the server side implementation of the ScriptProcessManage
 * 
 */
public class ServerScriptProcessManage extends ScriptProcessManage {

	ScriptEngineProcessManager processManager= null;
	private boolean isClosing = false;
	/**
	 * A new handle starts closed; open or openAsChild must run before execAction.
	 */
	private boolean isClosed= true;
	
	public ServerScriptProcessManage(String processName, ScriptEngineProcessManager processManager) {
		super(processName);
		this.processManager= processManager;
	}

	public synchronized void open() throws Throwable {
		//  If  It  is   not   closed some action are 
		// not required.
		if (isClosed()==false) return;
		
		// If the process is already instantiated the 
		// next step can be avoided.
		if (getProcessInstance()==null){
			setProcessInstance(processManager.startProcess(getProcessName(),null));
		};
		setClosing(false);
		setClosed(false);

	}

	public synchronized void openAsChild(String parentInstance) throws Throwable {
		
		//  If  It  is   not   closed some action are 
		// not required.
		if (isClosed()==false) return;
		
		setProcessParentInstance(parentInstance);
		// If the process is already instantiated the 
		// next step can be avoided.
		if (getProcessInstance()==null){
			// With no parent this falls back to a top-level open.
			if (getProcessParentInstance()==null) open();
			else setProcessInstance(processManager.startProcess(getProcessName(), getProcessParentInstance()));
		};
		setClosing(false);
		setClosed(false);
	}
			
	public void close() throws Throwable {
		
		synchronized (this) {
			// Closing twice, or while already closing, returns at once. If stopProcess throws, the
			// handle stays marked closing: further close calls return and execAction fails.
			if (isClosing() || isClosed()) return;
			setClosing(true);
			processManager.stopProcess(getProcessInstance());
			setProcessInstance(null);
			setClosed(true);
		};
		
	}

	public synchronized Object execAction(String processAction) throws Throwable {
		checkOperationClosingStatus();
		return processManager.execAction(getProcessInstance(),processAction, null);
	}

	public synchronized Object execAction(String processAction, Object... data)throws Throwable {
		checkOperationClosingStatus();
		// Null arguments are dropped before forwarding, e.g. (a, null, b) becomes [a, b]; if all
		// are null, null is passed instead of an empty array.
		return processManager.execAction(getProcessInstance(), processAction,removeNullParam(data));
	}

	public void finishTransaction() {
		
	}
	
	private Object[] removeNullParam(Object[] param){
		Vector<Object> resultVec= new Vector<Object>();
		for (int i = 0; i < param.length; i++) {
			if (param[i]!=null){
				resultVec.add(param[i]);
			}
		};
		return (resultVec.size()>0)?resultVec.toArray():null;		
	}

	private void checkOperationClosingStatus() throws RefHttpException {
		// Closed is checked first, so a closed handle never reports "closing".
		if (isClosed()) throw new RefHttpException("%s is closed", 1);
		if (isClosing()) throw new RefHttpException("%s is closing", 0);
	}

	public void setClosing(boolean isClosing) {
		this.isClosing = isClosing;
	}

	public boolean isClosing() {
		return isClosing;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public boolean isClosed() {
		return isClosed;
	}

}
