/*
 * Moves one Blob in chunks through a DataStreamer, one chunk per call, in either direction. The
 * Blob and its open stream stay in this object between calls, so one BlobStreamer serves one
 * transfer. Its calls must come in order until a chunk of length zero ends the transfer. A
 * BlobAccessor supplies the Blob on the first call, and clear closes whatever stream is still
 * open.
 */
package org.dalreza.server.data.paging;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.util.UUID;

import org.dalreza.common.paging.DataStreamer;

public class BlobStreamer {
	private BlobAccessor accessor = null;
	/**
	 * Random identifier given to any DataStreamer that arrives without one, so the streamer keeps
	 * one id for the whole transfer.
	 */
	private UUID uuid = UUID.randomUUID();

	private Blob dataBlob = null;
	private InputStream dataInputStream = null;
	private OutputStream dataOutputStream = null;

	public BlobStreamer() {
	}

	public BlobStreamer(BlobAccessor accessor) {
		setAccessor(accessor);
	}

	public DataStreamer readDataStreamerImage(DataStreamer ds, String type, Object data) throws Throwable {
		int readedByteForChunk = 0;
		byte[] chunkBuffer = null;
		DataStreamer streamer = ds;

		if (streamer == null) {
			streamer = new DataStreamer();
		}
		if (streamer.getUuid() == null) {
			streamer.setUuid(uuid.toString());
		}
		try {
			// A streamer that has moved no bytes yet starts the transfer: the Blob is fetched
			// read-only and its total length is sent once.
			if (streamer.getTotalByteTransfered() == 0L) {
				setDataBlob(getAccessor().getBlobToStreamByType(type, data, false));
				setDataInputStream(getDataBlob().getBinaryStream());
				streamer.setTotalByteToTransfer(getDataBlob().length());
			}
			// The buffer is sized from the streamer's chunk length, and a short read lowers that
			// length. So if 4096 bytes are asked for and 3000 are read, the next call asks for
			// 3000.
			chunkBuffer = new byte[streamer.getChunkLenght()];
			readedByteForChunk = getDataInputStream().read(chunkBuffer, 0, streamer.getChunkLenght());
			if (readedByteForChunk > 0) {
				// A short read sends only the bytes read.
				streamer.setChunkLenght(readedByteForChunk);
				streamer.setDataChunk(chunkBuffer);
				streamer.setTotalByteTransfered(readedByteForChunk + streamer.getTotalByteTransfered());
				chunkBuffer = null;
			} else {
				// A zero length tells the receiver the data is finished, and the input stream is
				// closed here.
				streamer.setChunkLenght(0);
				streamer.setDataChunk(chunkBuffer);
				getDataInputStream().close();
			}
			return streamer;
		} catch (Throwable e) {
			// The stream is absent when the accessor failed on the first read.
			if (getDataInputStream() != null)
				getDataInputStream().close();
			throw e;
		}
	}

	public DataStreamer writeDataStreamerImage(DataStreamer ds, String type, Object data) throws Throwable {
		DataStreamer streamer = ds;

		try {
			if (streamer == null) {
				streamer = new DataStreamer();
			}
			if (streamer.getUuid() == null) {
				streamer.setUuid(uuid.toString());
			}
			// The first write call opens the writable Blob and its stream at position 1, the first
			// byte in JDBC Blob numbering.
			if (getDataBlob() == null) {
				setDataBlob(getAccessor().getBlobToStreamByType(type, data, true));
				setDataOutputStream(getDataBlob().setBinaryStream(1L));
			}
			// A positive length appends that many bytes of the chunk. Zero or a negative length
			// ends the transfer by flushing and closing the stream.
			if (streamer.getChunkLenght() > 0) {
				getDataOutputStream().write(streamer.getDataChunk(), 0, streamer.getChunkLenght());
				streamer.setDataChunk(null);
			} else if (streamer.getChunkLenght() <= 0) {
				getDataOutputStream().flush();
				getDataOutputStream().close();
			}
			return streamer;
		} catch (Throwable e) {
			throw e;
		}
	}

	public void setAccessor(BlobAccessor accessor) {
		this.accessor = accessor;
	}

	public BlobAccessor getAccessor() {
		return accessor;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setDataBlob(Blob dataBlob) {
		this.dataBlob = dataBlob;
	}

	public Blob getDataBlob() {
		return dataBlob;
	}

	public void setDataInputStream(InputStream dataInputStream) {
		this.dataInputStream = dataInputStream;
	}

	public InputStream getDataInputStream() {
		return dataInputStream;
	}

	public void setDataOutputStream(OutputStream dataOutputStream){
		this.dataOutputStream = dataOutputStream;
	}

	public OutputStream getDataOutputStream(){
		return dataOutputStream;
	}

	public void clear() throws Throwable {
		if (getDataInputStream() != null) {
			getDataInputStream().close();
		}
		if (getDataOutputStream() != null) {
			getDataOutputStream().flush();
			getDataOutputStream().close();
		}
	}

	/**
	 * Closes any stream still open when the object is collected, after the superclass finalize.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		clear();
	}
}
