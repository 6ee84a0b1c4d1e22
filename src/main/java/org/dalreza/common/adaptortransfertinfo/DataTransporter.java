/*
 * A request, and the answer to it, carried as one serializable object. The client sets an
 * operation code, a process name, a parent instance, an action and parameter data, along with
 * session and authorization fields. A Throwable field lets a failure travel back in the answer.
 * The properties are plain, with no checks between them. internalOperation starts as
 * NORMAL_OPERATION and every other field starts as null.
 */
package org.dalreza.common.adaptortransfertinfo;

import java.io.Serializable;

/**
 * The object that travels between a client and REFServletMediator: one request and its answer.
 */
public class DataTransporter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Authentication systems a transporter can be stamped with.
	 */
	public enum AUTHNETICATION_TYPE {
		KERBEROS, PLUGIN
	}

	// operation codes, the cases of REFServletMediator
	public static final int NORMAL_OPERATION = 0;
	public static final int STATELESS = 1;
	public static final int PROCESS_START = 2;
	public static final int PROCESS_STOP = 3;
	public static final int THREADED_PROCESS_START = 4;
	public static final int THREADED_PROCESS_STATE = 5;
	public static final int HEART_BEAT = 6;
	public static final int INIT_AUTHENTICATION = 7;
	public static final int AUTHENTICATION = 8;
	public static final int DEAUTHENTICATE = 9;
	public static final int CHECK_AUTHNETICATION_STATUS = 10;

	/**
	 * A transporter whose operation is never set goes out as a normal operation.
	 */
	private int internalOperation = NORMAL_OPERATION;
	private String processName = null;
	private String parentProcessInstance = null;
	private String processAction = null;
	/**
	 * When the transporter goes through Java serialization, this value and everything it
	 * references must be Serializable, or writing fails with NotSerializableException.
	 */
	private Object paramData = null;
	private String sessionID = null;
	/**
	 * Throwable is Serializable, but a cause or field inside the exception that is not will still
	 * make Java serialization fail.
	 */
	private Throwable processException = null;
	private Object authorizationInfo = null;
	private AUTHNETICATION_TYPE autheticationType = null;

	public int getInternalOperation() {
		return internalOperation;
	}

	public void setInternalOperation(int internalOperation) {
		this.internalOperation = internalOperation;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getParentProcessInstance() {
		return parentProcessInstance;
	}

	public void setParentProcessInstance(String parentProcessInstance) {
		this.parentProcessInstance = parentProcessInstance;
	}

	public String getProcessAction() {
		return processAction;
	}

	public void setProcessAction(String processAction) {
		this.processAction = processAction;
	}

	public Object getParamData() {
		return paramData;
	}

	public void setParamData(Object paramData) {
		this.paramData = paramData;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public Throwable getProcessException() {
		return processException;
	}

	public void setProcessException(Throwable processException) {
		this.processException = processException;
	}

	public Object getAuthorizationInfo() {
		return authorizationInfo;
	}

	public void setAuthorizationInfo(Object authorizationInfo) {
		this.authorizationInfo = authorizationInfo;
	}

	public AUTHNETICATION_TYPE getAutheticationType() {
		return autheticationType;
	}

	public void setAutheticationType(AUTHNETICATION_TYPE autheticationType) {
		this.autheticationType = autheticationType;
	}

	@Override
	public String toString() {
		// paramData, authorizationInfo and the authentication type are left out of the text.
		return "DataTransporter[op=" + internalOperation + ", process=" + processName + ", parent=" + parentProcessInstance
				+ ", action=" + processAction + ", session=" + sessionID + ", exception=" + processException + "]";
	}
}
