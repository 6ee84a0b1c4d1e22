package org.dalreza.common.business.event;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.business.DBColumn;
import org.dalreza.common.business.DBPrimaryKey;
import org.dalreza.common.business.DBTable;

/**
 * A registered event (table REF_EVENT), keyed by the name of its group and its own name.
 */
@DBTable(name = "REF_EVENT")
public class RefEventDescription extends BusinessObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the group the event belongs to.
	 */
	@DBPrimaryKey
	@DBColumn(name = "GROUP_NAME", maxDimension = 256)
	private String parentGroupName = null;

	/**
	 * Name of the event.
	 */
	@DBPrimaryKey
	@DBColumn(name = "NAME", maxDimension = 256)
	private String name = null;

	/**
	 * What the event signals.
	 */
	@DBColumn(name = "DESCRIPTION", maxDimension = 4000)
	private String description = null;

	public RefEventDescription() {
	}

	public String getParentGroupName() {
		return parentGroupName;
	}

	public void setParentGroupName(String parentGroupName) {
		this.parentGroupName = parentGroupName;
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
