package org.dalreza.common.paging;

/**
 * Receives the progress of a chunked data transfer, identified by the caller's key.
 */
public interface DataStreamStatusListener {

	/**
	 * Called after each chunk.
	 */
	public void dataStreamStatus(String key, DataStreamer streamer);

	/**
	 * Called once the transfer has completed.
	 */
	public void dataStreamEndTransaction(String key, DataStreamer streamer);

	/**
	 * Called when the transfer fails.
	 */
	public void dataStreamEndTransactionWithError(String key, Exception e);
}
