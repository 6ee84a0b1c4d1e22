package org.dalreza.common.paging;

import java.io.Serializable;

/**
 * One round of a chunked data transfer between client and server: the chunk plus the
 * transfer's identity and counters. It goes back and forth until the bytes transferred
 * equal the bytes to transfer.
 */
public class DataStreamer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid = null;
	private long totalByteToTransfer = 0L;
	private long totalByteTransfered = 0L;
	// must be > 0 by default, or the first read of a transfer ends it
	private int chunkLenght = 32000;
	private byte[] dataChunk = null;

	/**
	 * @return the identifier of the transfer, null until the server sets it
	 */
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getTotalByteToTransfer() {
		return totalByteToTransfer;
	}

	public void setTotalByteToTransfer(long totalByteToTransfer) {
		this.totalByteToTransfer = totalByteToTransfer;
	}

	public long getTotalByteTransfered() {
		return totalByteTransfered;
	}

	public void setTotalByteTransfered(long totalByteTransfered) {
		this.totalByteTransfered = totalByteTransfered;
	}

	/**
	 * @return the number of bytes of the chunk (requested or carried)
	 */
	public int getChunkLenght() {
		return chunkLenght;
	}

	public void setChunkLenght(int chunkLenght) {
		this.chunkLenght = chunkLenght;
	}

	public byte[] getDataChunk() {
		return dataChunk;
	}

	public void setDataChunk(byte[] dataChunk) {
		this.dataChunk = dataChunk;
	}
}
