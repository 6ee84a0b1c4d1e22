package org.dalreza.server.testapp;

import java.util.Vector;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;

/**
 * Test bean: a category keyed from a sequence, with its items (a Vector relation); the label is
 * read through CategoryLabelMapper.
 */
@DBTable(name = "DATA_CATEGORY", customFieldMapper = "org.dalreza.server.testapp.CategoryLabelMapper")
public class DataCategory extends BusinessObject {

	private static final long serialVersionUID = 1L;

	@DBPrimaryKey(orclSequence = "DATA_CATEGORY_SEQ")
	@DBColumn(name = "CATEGORY_ID")
	private Integer id;

	@DBColumn(name = "LABEL")
	private String label;

	/** The DATA_ITEM rows whose CAT_ID is this CATEGORY_ID. */
	@DBColumn(name = "ITEMS", isComplex = true)
	@DBRelationClass(foreignKey = { "CATEGORY_ID" }, primaryKey = { "CAT_ID" })
	private Vector<DataItem> items;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Vector<DataItem> getItems() {
		return items;
	}
}
