/*
 * Moves one BLOB in chunks between the client and table STREAM_DATA through two BlobStreamer
 * instances, one per direction. Each streamer calls back getBlobToStreamByType for the Blob to
 * fill or read. A DataStreamer without a UUID starts a transfer and a new streamer; later chunks
 * reuse the field, so all chunks of one transfer must reach the same process instance in order.
 */
package org.dalreza.server.testapp;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dalreza.common.paging.DataStreamer;
import org.dalreza.server.data.paging.BlobAccessor;
import org.dalreza.server.data.paging.BlobStreamer;
import org.dalreza.server.interapplicationenvironment.ProcessActionDescription;
import org.dalreza.server.interapplicationenvironment.ProcessDescription;
import org.dalreza.server.process.RefProcess;

/**
 * A test process that streams one BLOB in chunks through BlobStreamer: it writes row 1 and reads the row asked for.
 */
@ProcessDescription(publicAlias = "Stream")
public class StreamProcess extends RefProcess implements BlobAccessor {

	private static final long serialVersionUID = 1L;

	private BlobStreamer reader = null;
	private BlobStreamer writer = null;

	@Override
	public void init() throws SQLException {
		try (Statement statement = getConnection().createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS STREAM_DATA (ID NUMBER(10) PRIMARY KEY, DATA BLOB)");
		}
	}

	@ProcessActionDescription
	public DataStreamer write(DataStreamer ds) throws Throwable {
		// The first chunk of a transfer has no UUID yet and creates the writer; later chunks need
		// it from that first call.
		if (ds.getUuid() == null) {
			writer = new BlobStreamer(this);
		}
		DataStreamer result = writer.writeDataStreamerImage(ds, "STREAM", null);
		// Commits only when all bytes have arrived, so the row inserted for the write stays
		// uncommitted until the last chunk.
		if (result.getTotalByteTransfered() == result.getTotalByteToTransfer()) {
			writer.clear();
			commit();
		}
		return result;
	}

	@ProcessActionDescription
	public DataStreamer read(DataStreamer ds, Integer id) throws Throwable {
		if (ds.getUuid() == null) {
			reader = new BlobStreamer(this);
		}
		return reader.readDataStreamerImage(ds, "STREAM", id);
	}

	public Blob getBlobToStreamByType(String type, Object object, boolean writable) throws SQLException {
		Statement statement = getConnection().createStatement();
		// A write empties the table and inserts row 1 with an empty BLOB, then selects it FOR
		// UPDATE so the streamer can fill it; a read selects the row whose ID is the given object.
		if (writable) {
			statement.executeUpdate("DELETE FROM STREAM_DATA");
			statement.executeUpdate("INSERT INTO STREAM_DATA VALUES (1, EMPTY_BLOB())");
		}
		PreparedStatement select = getConnection().prepareStatement("SELECT DATA FROM STREAM_DATA WHERE ID = ?" + (writable ? " FOR UPDATE" : ""));
		select.setObject(1, writable ? 1 : object);
		ResultSet rs = select.executeQuery();
		rs.next();
		return rs.getBlob(1);
	}
}
