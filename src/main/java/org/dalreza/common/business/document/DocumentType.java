package org.dalreza.common.business.document;

import org.dalreza.common.business.BusinessObject;

/**
 * Base of the document type beans; a concrete type declares its table and keys.
 */
public abstract class DocumentType extends BusinessObject {

	private static final long serialVersionUID = 1L;

}
