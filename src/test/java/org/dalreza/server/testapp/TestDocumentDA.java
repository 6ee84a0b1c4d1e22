package org.dalreza.server.testapp;

import org.dalreza.server.document.dataaccess.DocumentDA;

/**
 * The DocumentDA of TestDocument.
 */
public class TestDocumentDA extends DocumentDA {
}
