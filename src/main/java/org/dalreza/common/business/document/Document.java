package org.dalreza.common.business.document;

import org.dalreza.common.business.BusinessObject;

/**
 * Base of the document beans. A concrete document declares its table ({@code @DBTable}), its
 * keys ({@code @DBPrimaryKey}) and its BLOB content fields ({@code @DBStreamable}).
 */
public abstract class Document extends BusinessObject {

	private static final long serialVersionUID = 1L;

}
