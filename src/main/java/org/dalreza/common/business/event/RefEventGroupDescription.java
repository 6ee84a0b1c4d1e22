package org.dalreza.common.business.event;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBTable;

/**
 * A registered group of events (table REF_EVENT_GROUP), keyed by its name.
 */
@DBTable(name = "REF_EVENT_GROUP")
public class RefEventGroupDescription extends BusinessObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the group.
	 */
	@DBPrimaryKey
	@DBColumn(name = "NAME", maxDimension = 256)
	private String name = null;

	/**
	 * What the group is for.
	 */
	@DBColumn(name = "DESCRIPTION", maxDimension = 4000)
	private String description = null;

	public RefEventGroupDescription() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
