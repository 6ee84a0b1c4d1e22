package org.dalreza.server.slfservletadaptor;

/**
 * An extension entry of a JNLP descriptor: its name and the href of its JNLP file.
 */
public class JNLPExtensionResource {

	private final String name;
	private final String href;

	public JNLPExtensionResource(String name, String href) {
		this.name = name;
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}
}
