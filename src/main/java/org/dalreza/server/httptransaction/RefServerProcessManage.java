package org.dalreza.server.httptransaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.dalreza.common.exception.RefHttpException;
import org.dalreza.common.httptransaction.ProcessProxyManager;
import org.dalreza.common.httptransaction.threadedprocesspolling.ThreadedProcessStateListener;
import org.dalreza.common.paging.DataStreamStatusListener;
import org.dalreza.common.paging.DataStreamer;

/**
 * Handle on one server process: it opens an instance, runs actions on it and streams data in
 * chunks through a ProcessProxyManager.
 */
public class RefServerProcessManage {
	private String processName=null;
	private String processInstance=null;
	/**
	 * Specified weather the client managed mouse pointer appearance
	 */
	private boolean manageShowHideCursor=false;
	/**
	 * Buffer streamer block dimension in bytes<br>
	 * !!! setDataTransertBufferDimension setting the correct value 
	 * is a critical parameter for performance reason.<br>
	 * Default value is 32000 Byte<br>
	 */
	private Integer dataTransertBufferDimension=new Integer(32000);
	
	/**
	 * Flag specifing that the instance is closing
	 */
	private boolean isClosing=false;
	/**
	 * Flag specifing that the instance is closed
	 */
	private boolean isClosed=true;
	/**
	 * Must be set through setProcessProxyManager before open or any action, since every call here
	 * goes through it.
	 */
	private ProcessProxyManager processProxyManager=null;
	
	
	/**
	 * A new object starts closed with no instance, so execAction fails until open or openAsChild
	 * runs.
	 */
	public RefServerProcessManage(String processName){
		this.processName=processName;
	}
	
	/**
	 * It open the process instance. Does nothing if the instance is already open
	 * @throws Throwable
	 */
	public synchronized void open() throws Throwable{
		if(!isClosed()) {
			return;
		}
		
		// An instance id that is still set is reused instead of opening a new one.
		if(processInstance==null){
			processInstance=(String)processProxyManager.openProcess(processName);
		}
		
		// Both flags are reset so that exec calls pass checkOperationClosingStatus.
		setClosing(false);
		setClosed(false);
	}
	
	/**
	 * It open the process as a child (involved in a transaction) instance.<br>
	 * If processProxy transaction is null the method acts exactly like it would call open()<br> 
	 * Does nothing if the instance is already open
	 * @param processProxy
	 * @throws Throwable
	 */
	public synchronized void openAsChild(RefServerProcessManage processProxy) throws Throwable{
		if(!isClosed()) {
			return;
		}
		
		if(processInstance==null){
			if(processProxy==null){
				// open() sets both flags itself; the two setters below repeat the same values.
				open();
			}else{
				// A closed parent passes a null id, since close clears processInstance.
				processInstance=(String)processProxyManager.openProcessAsChild(processName,processProxy.processInstance);
			}
		}
		setClosing(false);
		setClosed(false);
	}
	
	/**
	 * Close the process instance
	 */
	public void close() throws Throwable{
		synchronized (this) {
			// A second close, or one made while closing, does nothing.
			if(isClosing() || isClosed()) {
				return;
			}
			setClosing(true);
			
			// If closeProcess throws, isClosing stays true and isClosed false, so later exec calls
			// fail with "is closing".
			processProxyManager.closeProcess(processInstance);
			processInstance=null;
			
			setClosed(true);
		}
	}
	
	/**
	 * Execute a stateless server action without parameter
	 * @param actionName Name of the action to be called
	 * @throws Throwable
	 */
	public synchronized Object execStatelessAction(String actionName) throws Throwable{
		Object result=null;
		
		try{
			// Stateless calls target the process name rather than an instance and skip the open
			// check, so they work whether or not the instance is open.
			result=processProxyManager.execProcessAction(null, processName, actionName, true);
		}catch(Exception e){
			throw e;
		}finally{
			// finishTransaction runs after every action, successful or not, as the subclass hook
			// for transaction handling.
			finishTransaction();
		}
		
		return result;
	}
	
	/**
	 * Execute a stateless server action with parameters
	 * @param data Parameter sent to the request
	 * @param actionName Name of the action to be called
	 * @throws Throwable
	 */
	public synchronized Object execStatelessAction(String actionName,Object... data) throws Throwable{
		Object result=null;
		
		try{
			// Null arguments are dropped and later ones shift: (a, null, b) is sent as (a, b), and
			// all nulls send null.
			result=processProxyManager.execProcessAction(removeNullParam(data),processName, actionName, true);
		}catch(Exception e){
			throw e;
		}finally{
			finishTransaction();
		}
		
		return result;
	}
	
	
	/**
	 * Execute a server action with parameters
	 * @param actionName Name of the action to be called
	 * @param data Parameter sent to the request
	 * @return
	 * @throws Throwable
	 */
	public synchronized Object execAction(String actionName,Object... data) throws Throwable{
		Object result=null;
		
		try{
			// Fails before reaching the server unless the instance is open and not closing.
			checkOperationClosingStatus();
			result=processProxyManager.execProcessAction(removeNullParam(data),processInstance, actionName, false);
		}catch(Exception e){
			throw e;
		}finally{
			finishTransaction();
		}
		
		return result;
	}
	
	/**
	 * Execute a server action without parameter
	 * @param actionName Name of the action to be called
	 * @return
	 * @throws Throwable
	 */
	public synchronized Object execAction(String actionName) throws Throwable{
		Object result=null;
		
		try{
			checkOperationClosingStatus();
			result=processProxyManager.execProcessAction(null,processInstance, actionName, false);
		}catch(Exception e){
			throw e;
		}finally{
			finishTransaction();
		}
		
		return result;
	}
	
	/**
	 * Execute a generic threaded process action
	 * @param data
	 * @param actionName
	 * @param stateListener
	 * @return
	 * @throws Throwable
	 */
	public synchronized Object execThreadedAction(Object data,String actionName,ThreadedProcessStateListener stateListener) throws Throwable{
		Object result=null;
		
		try{
			checkOperationClosingStatus();
			// data is passed as is here, with no null removal.
			result=processProxyManager.queueTProcessRequest(data,processInstance, actionName, stateListener);
		}catch(Exception e){
			throw e;
		}finally{
			finishTransaction();
		}
		
		return result;
	}
	

	/**
	 * Load the object data as a stream on a stream with server paging system
	 * The oStream is closed when the operation ends, successfully or not
	 * @param listener
	 * @param data Server action parameters
	 * @param actionName Server action name
	 * @param oStream
	 * @throws Throwable
	 */
	public synchronized void loadStream(String key,DataStreamStatusListener listener,OutputStream oStream,String actionName, Object... data) throws Throwable{
		DataStreamer ds=new DataStreamer();
		// The requested chunk size; each reply carries the length actually used.
		ds.setChunkLenght(getDataTransertBufferDimension());
		int idx=1;
		
		// Slot 0 carries the streamer and the caller's arguments follow: data (x, y) gives (ds, x,
		// y).
		Object[] streamerData=new Object[data.length+1];
		for (Object object : data) {
			streamerData[idx++]=object;
		}
		
		
		try{
			do{
				// Each round sends back the streamer from the previous reply, so the server's
				// transfer counters carry over.
				streamerData[0]=ds;
				// execAction also calls finishTransaction for every chunk, and it runs once more
				// at the end; null entries in data are removed there, shifting later arguments.
				ds=(DataStreamer) execAction(actionName, streamerData);
				
				if(listener!=null){
					listener.dataStreamStatus(key, ds);
				}
				// A zero-length reply writes nothing; the chunk is released after writing so the
				// buffer is not held.
				if(ds.getChunkLenght()>0){
					oStream.write(ds.getDataChunk(), 0, ds.getChunkLenght());
					ds.setDataChunk(null);
				}
			}while(ds.getTotalByteToTransfer()!=ds.getTotalByteTransfered());
			oStream.flush();
			oStream.close();
			// Nulling oStream keeps finally from closing it a second time.
			oStream=null;
			if(listener!=null){
				listener.dataStreamEndTransaction(key, ds);
			}
		}catch(Exception e){
			if(listener!=null){
				listener.dataStreamEndTransactionWithError(key, e);
			}
			throw e;
		}finally{
			finishTransaction();
			// On error the stream is still closed; an exception from flush or close here replaces
			// the original one.
			if(oStream!=null){
				oStream.flush();
				oStream.close();
			}
		}
	}

	/**
	 * Save a stream to server object data with paging system
	 * @param key Optional get as feedback to identify the stream flow
	 * @param listener Optional if it is different from null it get feedback about stream status
	 * @param iStream Streaming object (input stream)
	 * @param totalBytetoSend total byte to sent
	 * @param actionName Server action name
	 * @param data
	 * @throws Throwable
	 */
	public synchronized void saveStream(String key,DataStreamStatusListener listener,InputStream iStream,long totalBytetoSend,String actionName, Object... data) throws Throwable{
		DataStreamer ds=new DataStreamer();
		ds.setChunkLenght(getDataTransertBufferDimension());
		ds.setTotalByteToTransfer(totalBytetoSend);
		
		int idx=1;
		
		Object[] streamerData=new Object[data.length+1];
		for (Object object : data) {
			streamerData[idx++]=object;
		}
		
		byte[] buffer=null;
		int readedByte=0;
		try{
			do{
				// A fresh buffer each round, since the previous one went to the server; its size
				// follows the chunk length from the last reply.
				buffer=new byte[ds.getChunkLenght()];
				// read returns -1 at end of stream; an empty chunk is then sent and the totals
				// stay unchanged.
				if((readedByte=iStream.read(buffer, 0, buffer.length))>0){
					// Running total: chunks of 32000 and 1500 bytes give 33500.
					ds.setTotalByteTransfered(readedByte+ds.getTotalByteTransfered());
					ds.setChunkLenght(readedByte);
					ds.setDataChunk(buffer);
				}else{
					ds.setChunkLenght(0);
					ds.setDataChunk(null);
				}
				
				streamerData[0]=ds;
				ds=(DataStreamer) execAction(actionName,streamerData);
				if(listener!=null){
					listener.dataStreamStatus(key, ds);
				}
			}while(readedByte>0 && ds.getTotalByteToTransfer()!=ds.getTotalByteTransfered());
			if(ds.getTotalByteToTransfer()!=ds.getTotalByteTransfered())
				throw new IOException(String.format("The stream gave %d bytes, not the %d declared", ds.getTotalByteTransfered(), totalBytetoSend));
			iStream.close();
			iStream=null;
			if(listener!=null){
				listener.dataStreamEndTransaction(key, ds);
			}
		}catch(Exception e){
			if(listener!=null){
				listener.dataStreamEndTransactionWithError(key, e);
			}
			throw e;
		}finally{
			finishTransaction();
			if(iStream!=null){
				iStream.close();
			}
		}
	}
	
	/**
	 * Overload to implements on the specialized class as helper for transaction management
	 */
	public void finishTransaction(){
	}
	
	/**
	 * Remove null arguments from the parameter array
	 * @param param parameters object array
	 * @return parameters object array without null parameters, or null if none is left
	 */
	private Object[] removeNullParam(Object[] param){
		Vector<Object> resultVec=new Vector<Object>();
		
		for(int i=0;i<param.length;i++){
			if(param[i]!=null){
				resultVec.add(param[i]);
			}
		}
		// Empty input or all nulls gives null, not an empty array.
		return resultVec.size()>0?resultVec.toArray():null;
	}
	
	/**
	 * Check if operation is closing or closed, throwing
	 * an appropriate exception in both cases
	 * @throws RefHttpException
	 */
	private void checkOperationClosingStatus() throws RefHttpException{
		synchronized (this) {
			// isClosed is checked first, so a closed instance reports "is closed" even if
			// isClosing is still set.
			if(isClosed()){
				throw new RefHttpException(String.format("%s is closed", processName), 1);
			}
			if(isClosing()){
				throw new RefHttpException(String.format("%s is closing", processName), 0);
			}
		}
	}
	
	public String getProcessInstance() {
		return processInstance;
	}

	/**
	 * @param manageShowHideCursor the manageShowHideCursor to set
	 */
	public void setManageShowHideCursor(boolean manageShowHideCursor) {
		this.manageShowHideCursor = manageShowHideCursor;
	}

	/**
	 * @return the manageShowHideCursor
	 */
	public boolean isManageShowHideCursor() {
		return manageShowHideCursor;
	}

	/**
	 * Set data transfer buffer dimension in bytes
	 * @param dataTransertBufferDimension dimension in bytes
	 */
	public void setDataTransertBufferDimension(Integer dataTransertBufferDimension) {
		this.dataTransertBufferDimension = dataTransertBufferDimension;
	}

	/**
	 * Get data transfer buffer dimension in bytes
	 * @return the dataTransertBufferDimension
	 */
	public Integer getDataTransertBufferDimension() {
		return dataTransertBufferDimension;
	}

	/**
	 * @param isClosing the isClosing to set
	 */
	public void setClosing(boolean isClosing) {
		this.isClosing = isClosing;
	}

	/**
	 * @return the isClosing
	 */
	public boolean isClosing() {
		return isClosing;
	}

	/**
	 * @param isClosed the isClosed to set
	 */
	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	/**
	 * @return the isClosed
	 */
	public boolean isClosed() {
		return isClosed;
	}

	public synchronized String getProcessName() {
		return processName;
	}

	/**
	 * Setup the process manager
	 * @param processProxyManager process manager
	 */
	public void setProcessProxyManager(ProcessProxyManager processProxyManager) {
		this.processProxyManager = processProxyManager;
	}

	/**
	 * Get the process handled manager
	 * @return the processProxyManager
	 */
	public ProcessProxyManager getProcessProxyManager() {
		return processProxyManager;
	}
}
