package org.dalreza.common.xml;

import java.util.Hashtable;
import java.util.Map;

/**
 * Builds an XML (or HTML) document in memory, node by node. Text and attribute values are
 * escaped; nodes are not checked for balance.
 */
public class XmlWriter {

	private static final int START_TAG = 0;
	private static final int END_TAG = 1;
	private static final int TEXT = 2;

	private final StringBuilder xml = new StringBuilder();

	/**
	 * What was written last, used to put each element on its own line without touching text
	 * content.
	 */
	private int lastWritten = START_TAG;

	/**
	 * @param withXmlHeader true to start the document with the XML declaration
	 */
	public XmlWriter(boolean withXmlHeader) {
		if (withXmlHeader) {
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
	}

	/**
	 * Writes a start tag with no attributes.
	 */
	public void openNode(String nodeName) {
		openNode(nodeName, null);
	}

	/**
	 * Writes a start tag with the given attributes (null for none).
	 */
	public void openNode(String nodeName, Hashtable<String, Object> attributes) {
		writeTag(nodeName, attributes, ">");
	}

	/**
	 * Writes an empty element, such as &lt;name a="1"/&gt;; attributes may be null.
	 */
	public void openClosedNode(String nodeName, Hashtable<String, Object> attributes) {
		writeTag(nodeName, attributes, "/>");
	}

	/**
	 * Writes an end tag.
	 */
	public void closeNode(String nodeName) {
		if (lastWritten == END_TAG) {
			newLine();
		}
		xml.append("</").append(nodeName).append(">");
		lastWritten = END_TAG;
	}

	/**
	 * Writes text, escaping the XML special characters.
	 */
	public void addString(String text) {
		xml.append(escape(text));
		lastWritten = TEXT;
	}

	/**
	 * Writes the string as it is, such as a DOCTYPE or a comment.
	 */
	public void addStringWhithoutCheck(String text) {
		xml.append(text);
		lastWritten = END_TAG;
	}

	/**
	 * @return the document written so far
	 */
	public String getXML() {
		return xml.toString();
	}

	private void writeTag(String nodeName, Hashtable<String, Object> attributes, String end) {
		if (lastWritten != TEXT) {
			newLine();
		}
		xml.append("<").append(nodeName);
		if (attributes != null) {
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				xml.append(" ").append(attribute.getKey()).append("=\"")
						.append(escape(String.valueOf(attribute.getValue()))).append("\"");
			}
		}
		xml.append(end);
		// An empty element ends like an end tag; after a start tag the next end tag stays on the
		// same line.
		lastWritten = "/>".equals(end) ? END_TAG : START_TAG;
	}

	/**
	 * Starts a new line unless the document is empty or already at the start of a line.
	 */
	private void newLine() {
		if (xml.length() > 0 && xml.charAt(xml.length() - 1) != '\n') {
			xml.append("\n");
		}
	}

	private String escape(String text) {
		if (text == null) return "";
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
