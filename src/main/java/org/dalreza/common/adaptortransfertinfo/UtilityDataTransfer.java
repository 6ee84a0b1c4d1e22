/*
 * Turns objects into bytes for the HTTP channel and back. serializeData writes into a memory
 * buffer, through GZIP when compressed, using either Java object streams (type 0) or a fresh
 * instance of the engine registered for the type. deserializeInputStream reverses the same steps,
 * so both ends must agree on type and compression. Engines sit in a static table keyed by their
 * code. Instances come from a static pool or the one shared instance, and each keeps its own
 * settings.
 */
package org.dalreza.common.adaptortransfertinfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serializes and deserializes the objects of the HTTP channel, with the engine of the serialization
 * type (0: Java serialization, others: registered UDTPlugin engines) and GZIP when compressed.
 * Instances are pooled; getInstance is the shared one of a client.
 */
public class UtilityDataTransfer {

	private static final Hashtable<Integer, Class<? extends UDTPlugin>> engines = new Hashtable<Integer, Class<? extends UDTPlugin>>();
	private static final Stack<UtilityDataTransfer> pool = new Stack<UtilityDataTransfer>();
	/**
	 * pool is declared above this line, so it already exists when this constructor synchronizes on
	 * it; declared below, it would still be null here.
	 */
	private static final UtilityDataTransfer instance = new UtilityDataTransfer();
	private static int instanceCounter = 0;

	private final int instanceNumber;
	private int serializationType = 0;
	private boolean compressed = false;

	private UtilityDataTransfer() {
		synchronized (pool) {
			// The counter is incremented before it is read, so numbering starts at 1.
			instanceNumber = ++instanceCounter;
		}
	}

	public static UtilityDataTransfer getInstance() {
		return instance;
	}

	public static UtilityDataTransfer getInstanceFromPool() {
		synchronized (pool) {
			// A popped instance keeps whatever type and compression its last user set, while a new
			// one starts at type 0 without compression. Callers therefore set both.
			return pool.isEmpty() ? new UtilityDataTransfer() : pool.pop();
		}
	}

	public static void returnInstanceToPool(UtilityDataTransfer udt) {
		synchronized (pool) {
			pool.push(udt);
		}
	}

	/**
	 * Registers an engine under its own engine code.
	 */
	public static void addEngine(Class<? extends UDTPlugin> engineClass) throws InstantiationException, IllegalAccessException {
		// A throwaway instance is made only to read its code. A second class with the same code
		// replaces the first.
		engines.put(engineClass.newInstance().getEngineCode(), engineClass);
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public int getSerializationType() {
		return serializationType;
	}

	public void setSerializationType(int serializationType) {
		this.serializationType = serializationType;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public byte[] serializeData(Object data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = compressed ? new GZIPOutputStream(bytes) : bytes;
		if (serializationType == 0) {
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(data);
			// flush moves the object stream's buffered block into out; closing out below ends the
			// stream.
			objectOut.flush();
		} else {
			out.write(getEngine().serialize(data));
		}
		// Closing writes the GZIP trailer before the bytes are taken; without it the compressed
		// data would be cut short. On the plain buffer the close has no effect.
		out.close();
		return bytes.toByteArray();
	}

	public Object deserializeInputStream(InputStream in) throws Exception {
		InputStream source = compressed ? new GZIPInputStream(in) : in;
		if (serializationType == 0) {
			// The input stream is not closed here; it stays with the caller.
			return new ObjectInputStream(source).readObject();
		}
		return getEngine().deserialize(source);
	}

	private UDTPlugin getEngine() throws Exception {
		Class<? extends UDTPlugin> engineClass = engines.get(serializationType);
		if (engineClass == null) {
			throw new IllegalStateException("No serialization engine for type " + serializationType);
		}
		// Every call makes a new engine instance.
		return engineClass.newInstance();
	}
}
