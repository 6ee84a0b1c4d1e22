package org.dalreza.server.testapp;

import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBStreamable;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.business.document.Document;

/**
 * A test document: a named row of TEST_DOCUMENT whose content is the BLOB column CONTENT.
 */
@DBTable(name = "TEST_DOCUMENT")
public class TestDocument extends Document {

	private static final long serialVersionUID = 1L;

	@DBPrimaryKey(orclSequence = "TEST_DOCUMENT_SEQ")
	@DBColumn(name = "ID")
	private Integer id = null;

	@DBColumn(name = "NAME")
	private String name = null;

	/**
	 * Moved only in chunks, never loaded with the row.
	 */
	@DBStreamable(name = "CONTENT")
	private byte[] content = null;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
