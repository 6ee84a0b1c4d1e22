/*
 * Maps DATA_ITEM to a bean with a database-generated key, a short name, a long text column, a byte
 * column marked streamable, and its owning category. The category link uses CAT_ID here against
 * CATEGORY_ID on DataCategory, and DataCategory.items declares the mirrored pair.
 */
package org.dalreza.server.testapp;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBStreamable;
import org.dalreza.common.business.DBTable;

/**
 * Test bean: an item with an identity key, a CLOB, a BLOB and its category (CAT_ID = CATEGORY_ID).
 */
@DBTable(name = "DATA_ITEM")
public class DataItem extends BusinessObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The key comes from an auto-increment column, unlike DataCategory, which draws its key from a
	 * sequence.
	 */
	@DBPrimaryKey(autoIncrement = true)
	@DBColumn(name = "ID")
	private Integer id;

	/**
	 * Names are limited to 64 characters.
	 */
	@DBColumn(name = "NAME", maxDimension = 64)
	private String name;

	/** A CLOB column (longer than a VARCHAR2). */
	@DBColumn(name = "NOTES", maxDimension = 8000)
	private String notes;

	/**
	 * DBStreamable marks PAYLOAD as streamed binary content, in addition to the plain column
	 * mapping.
	 */
	@DBStreamable(name = "PAYLOAD")
	@DBColumn(name = "PAYLOAD")
	private byte[] payload;

	/**
	 * foreignKey names this table's column and primaryKey names the category's column.
	 * DataCategory.items lists the same two columns in the opposite roles.
	 */
	@DBColumn(name = "CATEGORY", isComplex = true)
	@DBRelationClass(foreignKey = { "CAT_ID" }, primaryKey = { "CATEGORY_ID" })
	private DataCategory category;

	public DataItem() {
	}

	/**
	 * Sets only the key and the name; notes, payload and category stay null.
	 */
	public DataItem(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public DataCategory getCategory() {
		return category;
	}

	public void setCategory(DataCategory category) {
		this.category = category;
	}
}
