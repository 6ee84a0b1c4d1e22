/*
 * Supplies the Blob to stream for a type and object, opened for reading or writing.
 */
package org.dalreza.server.data.paging;

import java.sql.Blob;

public interface BlobAccessor {
	public Blob getBlobToStreamByType(String type, Object object, boolean writable) throws Throwable;
}
