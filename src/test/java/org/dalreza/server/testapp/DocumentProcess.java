/*
 * On init, creates the TEST_DOCUMENT table from TestDocument's annotations and obtains the data
 * access used by every action. The actions are create, read, upload and download. upload and
 * download go through the one-argument overrides to ProcessManageDocument's three-argument
 * overloads. Those overloads receive the document, its DBStreamable field and the data access, and
 * return a DocumentStreamer for chunked transfer. init must run before any action, because
 * documents stays null until then.
 */
package org.dalreza.server.testapp;

import java.lang.reflect.Field;
import java.sql.SQLException;

import org.dalreza.common.business.DBStreamable;
import org.dalreza.common.business.document.Document;
import org.dalreza.common.business.document.DocumentStreamer;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.reflection.AnnotationUtils;
import org.dalreza.server.data.db.RefDBTableCreatorDataAccess;
import org.dalreza.server.data.db.RefOracleSqlTableCreator;
import org.dalreza.server.document.process.ProcessManageDocument;

/**
 * Process "DocumentProcess" of test-process.xml: creates TestDocument entries and moves their content in
 * chunks with ProcessManageDocument (action transferChunk).
 */
public class DocumentProcess extends ProcessManageDocument {

	private static final long serialVersionUID = 1L;

	private TestDocumentDA documents = null;

	/**
	 * Creates TEST_DOCUMENT if it is missing.
	 */
	@Override
	public void init() throws Throwable {
		RefDBTableCreatorDataAccess creator = (RefDBTableCreatorDataAccess) getDataAccessInstance(RefDBTableCreatorDataAccess.class);
		// The table is created with the Oracle SQL dialect.
		creator.setTableCreator(new RefOracleSqlTableCreator());
		creator.setAnnotatedClass(TestDocument.class);
		creator.create();
		// This is the data access every action below uses.
		documents = (TestDocumentDA) getDataAccessInstance(TestDocumentDA.class);
	}

	/**
	 * @return the document with its new key
	 */
	public TestDocument create(TestDocument document) throws RefException {
		// A false result from createDocumentEntry becomes a RefException. On success, the same
		// object is returned with the key it was given.
		if (!documents.createDocumentEntry(document)) {
			throw new RefException("document not created");
		}
		return document;
	}

	public TestDocument read(TestDocument document) throws Throwable {
		// The data access returns a general document type, so the result is cast back to
		// TestDocument.
		return (TestDocument) documents.getFullDocument(document);
	}

	public DocumentStreamer upload(TestDocument document) throws IllegalAccessException, SQLException {
		// Goes through the override below, which adds the content field and the data access.
		return initDocumentUpload(document);
	}

	public DocumentStreamer download(TestDocument document) throws IllegalAccessException, SQLException {
		return initDocumentDownload(document);
	}

	@Override
	public DocumentStreamer initDocumentUpload(Document document) throws IllegalAccessException, SQLException {
		return initDocumentUpload(document, content(document), documents);
	}

	@Override
	public DocumentStreamer initDocumentDownload(Document document) throws IllegalAccessException, SQLException {
		return initDocumentDownload(document, content(document), documents);
	}

	private Field content(Document document) {
		// Only the first DBStreamable field of the document is streamed, so a document needs at
		// least one such field.
		return AnnotationUtils.getInstance().getFieldForAnnotation(DBStreamable.class, document)[0];
	}
}
