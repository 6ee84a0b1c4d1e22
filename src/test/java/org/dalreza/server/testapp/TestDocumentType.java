/*
 * Maps a document type to table TEST_DOCUMENT_TYPE, with an ID tied to the Oracle sequence
 * TEST_DOCUMENT_TYPE_SEQ and a free-text description.
 */
package org.dalreza.server.testapp;

import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBTable;
import org.dalreza.common.business.document.DocumentType;

/**
 * A test document type, row of TEST_DOCUMENT_TYPE.
 */
@DBTable(name = "TEST_DOCUMENT_TYPE")
public class TestDocumentType extends DocumentType {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no setter, so the ID can come only through the mapping annotations.
	 */
	@DBPrimaryKey(orclSequence = "TEST_DOCUMENT_TYPE_SEQ")
	@DBColumn(name = "ID")
	private Integer id = null;

	@DBColumn(name = "DESCRIPTION")
	private String description = null;

	public Integer getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
