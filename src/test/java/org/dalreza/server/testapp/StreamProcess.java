package org.dalreza.server.testapp;

import java.sql.Blob;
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
 * A test process that streams one BLOB in chunks through BlobStreamer.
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
		if (ds.getUuid() == null) {
			writer = new BlobStreamer(this);
		}
		DataStreamer result = writer.writeDataStreamerImage(ds, "STREAM", null);
		if (result.getTotalByteTransfered() == result.getTotalByteToTransfer()) {
			writer.clear();
			commit();
		}
		return result;
	}

	@ProcessActionDescription
	public DataStreamer read(DataStreamer ds) throws Throwable {
		if (ds.getUuid() == null) {
			reader = new BlobStreamer(this);
		}
		return reader.readDataStreamerImage(ds, "STREAM", null);
	}

	public Blob getBlobToStreamByType(String type, Object object, boolean writable) throws SQLException {
		Statement statement = getConnection().createStatement();
		if (writable) {
			statement.executeUpdate("DELETE FROM STREAM_DATA");
			statement.executeUpdate("INSERT INTO STREAM_DATA VALUES (1, EMPTY_BLOB())");
		}
		ResultSet rs = statement.executeQuery("SELECT DATA FROM STREAM_DATA WHERE ID = 1" + (writable ? " FOR UPDATE" : ""));
		rs.next();
		return rs.getBlob(1);
	}
}
