package org.dalreza.server.testapp;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBRelationClass;
import org.dalreza.common.business.DBTable;

/**
 * Test bean: a review of a category, related through a foreign key with the related column's name
 * (no primaryKey list).
 */
@DBTable(name = "DATA_REVIEW")
public class DataReview extends BusinessObject {

	private static final long serialVersionUID = 1L;

	@DBPrimaryKey(orclSequence = "DATA_REVIEW_SEQ")
	@DBColumn(name = "REVIEW_ID")
	private Integer id;

	@DBColumn(name = "CATEGORY", isComplex = true)
	@DBRelationClass(foreignKey = { "CATEGORY_ID" })
	private DataCategory category;

	public Integer getId() {
		return id;
	}

	public DataCategory getCategory() {
		return category;
	}

	public void setCategory(DataCategory category) {
		this.category = category;
	}
}
