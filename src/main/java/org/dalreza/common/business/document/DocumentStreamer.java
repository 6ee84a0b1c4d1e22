package org.dalreza.common.business.document;

import java.io.Serializable;

/**
 * One chunk of a document transfer between client and server, identified by the transfer key
 * given when the transfer starts.
 */
public class DocumentStreamer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the transfer on the server.
	 */
	private String uuidTransfertKey = null;

	/**
	 * Number of valid bytes in the chunk (the preferred chunk size when the transfer starts).
	 */
	private int chunkLenght = 0;

	/**
	 * The bytes of the chunk.
	 */
	private byte[] chunk = null;

	/**
	 * Total size of the document in bytes.
	 */
	private long dimension = 0;

	/**
	 * True on the last chunk of a download.
	 */
	private boolean lastChunk = false;

	public DocumentStreamer() {
	}

	public String getUuidTransfertKey() {
		return uuidTransfertKey;
	}

	public void setUuidTransfertKey(String uuidTransfertKey) {
		this.uuidTransfertKey = uuidTransfertKey;
	}

	public int getChunkLenght() {
		return chunkLenght;
	}

	public void setChunkLenght(int chunkLenght) {
		this.chunkLenght = chunkLenght;
	}

	public byte[] getChunk() {
		return chunk;
	}

	public void setChunk(byte[] chunk) {
		this.chunk = chunk;
	}

	public long getDimension() {
		return dimension;
	}

	public void setDimension(long dimension) {
		this.dimension = dimension;
	}

	public boolean isLastChunk() {
		return lastChunk;
	}

	public void setLastChunk(boolean lastChunk) {
		this.lastChunk = lastChunk;
	}
}
