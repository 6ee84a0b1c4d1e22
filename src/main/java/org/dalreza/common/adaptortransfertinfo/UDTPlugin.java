package org.dalreza.common.adaptortransfertinfo;

import java.io.InputStream;

/**
 * A serialization engine for UtilityDataTransfer, chosen by its engine code.
 * Subclasses need a public no-argument constructor.
 */
public abstract class UDTPlugin {

	/**
	 * @return the code that selects this engine (CLIENT_SERIALIZATION_TYPE); 0 is Java serialization
	 */
	public abstract int getEngineCode();

	public abstract byte[] serialize(Object data) throws Exception;

	public abstract Object deserialize(InputStream in) throws Exception;
}
