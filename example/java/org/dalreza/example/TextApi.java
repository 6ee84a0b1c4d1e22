package org.dalreza.example;

import java.util.Vector;

import org.dalreza.server.scripting.api.RefScriptApi;
import org.dalreza.server.scripting.api.RefScriptApiGroup;

/**
 * The example's API group of WEB-INF/ref-api.xml: a plain class, called by scripts and, by
 * reflection, by the SOAP service.
 */
@RefScriptApiGroup(name = "text", description = "Text helpers of the example")
public class TextApi {

	/**
	 * @return a greeting for the name
	 */
	@RefScriptApi(name = "hello", description = "Greets the given name")
	public String hello(String name) {
		if (name.trim().length() == 0) {
			throw new IllegalArgumentException("a name is needed");
		}
		return "Hello, " + name;
	}

	/**
	 * @return the words of the text, as a list
	 */
	@RefScriptApi(name = "words", description = "Splits a text into its words")
	public Vector<Object> words(String text) {
		Vector<Object> words = new Vector<Object>();
		for (String word : text.trim().split("\\s+")) {
			words.add(word);
		}
		return words;
	}
}
