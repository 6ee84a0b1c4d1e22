/*
 * Moves documents between client and server through process actions. Uploads run create, upload,
 * one transferChunk per slice, then commit. Downloads run read, download, then transferChunk until
 * the last chunk. A DocumentStreamer carries the chunk, its length, the total size and the
 * last-chunk flag between calls. One test calls DocumentProcess directly with a TestDocumentDA
 * whose stream returns its data in two reads. The last test builds the document type table from
 * annotations and stores types through TestDocumentTypeDA.
 */
package org.dalreza.server.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Random;

import org.dalreza.common.business.document.Document;
import org.dalreza.common.business.document.DocumentStreamer;
import org.dalreza.server.WebappServer;
import org.dalreza.server.data.db.RefDBTableCreatorDataAccess;
import org.dalreza.server.data.db.RefOracleSqlTableCreator;
import org.dalreza.server.document.process.DocumentUDDescription;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.testapp.DocumentProcess;
import org.dalreza.server.testapp.TestDocument;
import org.dalreza.server.testapp.TestDocumentDA;
import org.dalreza.server.testapp.TestDocumentType;
import org.dalreza.server.testapp.TestDocumentTypeDA;
import org.junit.Test;

/**
 * Documents moved in chunks over the SLFClient channel by the test webapp's process "DocumentProcess", and
 * document types stored by a DocumentTypeDA.
 */
public class DocumentTest {

	private RefServerProcessManage open() throws Throwable {
		// Each call opens a new process on the TEST webapp's mediator, so writer and reader are
		// separate sessions. The reader only sees data that the writer committed.
		RefServerProcessManage documents = WebappServer.process(WebappServer.mediatorURL(WebappServer.TEST), "DocumentProcess");
		documents.open();
		return documents;
	}

	@Test
	public void uploadInChunksThenDownloadByteForByte() throws Throwable {
		byte[] data = new byte[600000];
		// The fixed seed makes the 600000 bytes the same on every run.
		new Random(8).nextBytes(data);
		RefServerProcessManage writer = open();
		TestDocument document = new TestDocument();
		document.setName("data.bin");
		document = (TestDocument) writer.execAction("create", document);
		assertNotNull(document.getId());

		DocumentStreamer ds = (DocumentStreamer) writer.execAction("upload", document);
		// The server sets the chunk size. The loop sends slices of that size, and only the final
		// slice can be shorter.
		int chunk = ds.getChunkLenght();
		for (int offset = 0; offset < data.length; offset += chunk) {
			ds.setChunk(Arrays.copyOfRange(data, offset, Math.min(offset + chunk, data.length)));
			// The length is taken from the actual slice, so a short final slice is not read as a
			// full one.
			ds.setChunkLenght(ds.getChunk().length);
			ds.setDimension(data.length);
			// The returned streamer replaces the local one, so state from the server goes along
			// with the next chunk.
			ds = (DocumentStreamer) writer.execAction("transferChunk", ds);
		}
		writer.execAction("commit");
		writer.close();

		RefServerProcessManage reader = open();
		assertEquals("data.bin", ((TestDocument) reader.execAction("read", document)).getName());
		ds = (DocumentStreamer) reader.execAction("download", document);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		int calls = 0;
		do {
			ds = (DocumentStreamer) reader.execAction("transferChunk", ds);
			// Only getChunkLenght bytes of the chunk are taken, since the array may be longer than
			// the data it holds.
			received.write(ds.getChunk(), 0, ds.getChunkLenght());
			assertEquals(data.length, ds.getDimension());
			calls++;
		} while (!ds.isLastChunk());
		// Three calls for 600000 bytes means the server chunk length c satisfies ceil(600000 / c)
		// = 3, which gives 200000 <= c < 300000.
		assertEquals(3, calls);
		assertArrayEquals(data, received.toByteArray());
		reader.close();
	}

	/**
	 * A download stream may give fewer bytes than asked before its end: the chunk holds them all.
	 */
	@Test
	public void downloadChunkReadsOnAfterAShortRead() throws Throwable {
		TestDocumentDA da = new TestDocumentDA() {
			@Override
			public DocumentUDDescription getDocumentUDDescriptionForDownload(Document document, Field field) {
				DocumentUDDescription description = new DocumentUDDescription();
				// A read on a SequenceInputStream returns bytes from one underlying stream at a
				// time. The first read therefore yields at most 1000 of the 3000 bytes.
				description.setDownloadStream(new SequenceInputStream(new ByteArrayInputStream(new byte[1000]), new ByteArrayInputStream(new byte[2000])));
				return description;
			}
		};
		DocumentProcess process = new DocumentProcess();
		DocumentStreamer ds = process.transferChunk(process.initDocumentDownload(new TestDocument(), null, da));
		// 3000 bytes in a single chunk shows transferChunk kept reading after the short first read
		// until the stream ended.
		assertEquals(3000, ds.getChunkLenght());
		assertTrue(ds.isLastChunk());
	}

	/**
	 * An entry that was rolled back has no BLOB to write into: the upload fails on the caller's side.
	 */
	@Test
	public void uploadWithoutEntryFails() throws Throwable {
		RefServerProcessManage writer = open();
		TestDocument document = (TestDocument) writer.execAction("create", new TestDocument());
		// The rollback removes the entry that create made. The upload then fails with a
		// NullPointerException delivered to the caller, and read finds no document.
		writer.execAction("rollback");
		try {
			writer.execAction("upload", document);
			fail();
		} catch (NullPointerException e) {
			assertNull(((TestDocument) writer.execAction("read", document)));
		}
		writer.close();
	}

	@Test
	public void documentTypesAreStoredAndRead() throws Throwable {
		// Loading the driver class registers it with DriverManager before the URL below is
		// resolved.
		Class.forName("org.dalreza.stubs.oracle.OracleStandInDriver");
		Connection connection = DriverManager.getConnection("jdbc:oraclestandin:documenttypes", "sa", "standin");
		RefDBTableCreatorDataAccess creator = new RefDBTableCreatorDataAccess();
		creator.setConnection(connection);
		creator.setTableCreator(new RefOracleSqlTableCreator());
		creator.setAnnotatedClass(TestDocumentType.class);
		creator.create();
		TestDocumentTypeDA types = new TestDocumentTypeDA();
		types.setConnection(connection);

		TestDocumentType invoice = new TestDocumentType();
		invoice.setDescription("invoice");
		// insertDocumentType hands back the same instance it was given, so the check compares
		// identity.
		assertTrue(types.insertDocumentType(invoice) == invoice);
		TestDocumentType letter = new TestDocumentType();
		letter.setDescription("letter");
		types.insertDocumentType(letter);

		assertEquals("letter", ((TestDocumentType) types.getDocumentType(letter)).getDescription());
		assertEquals(2, types.getAllType().size());
		connection.close();
	}
}
