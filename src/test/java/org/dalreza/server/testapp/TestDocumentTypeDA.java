/*
 * Returns every stored TestDocumentType and wraps any failure in an unchecked
 * IllegalStateException, since this override declares no checked exception.
 */
package org.dalreza.server.testapp;

import java.util.Vector;

import org.dalreza.server.document.dataaccess.DocumentTypeDA;

/**
 * The DocumentTypeDA of TestDocumentType.
 */
public class TestDocumentTypeDA extends DocumentTypeDA {

	@SuppressWarnings("unchecked")
	@Override
	public Vector<TestDocumentType> getAllType() {
		try {
			return (Vector<TestDocumentType>) getAllBusinessTypeForClass(TestDocumentType.class);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}
}
