/*
 * Rhino class shutter that lets scripts see only the API group classes held by RefScriptManager
 * plus a fixed set of wrapper and collection types; every other class name is refused.
 */
package org.dalreza.server.scripting;

import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.ClassShutter;

public class RefScriptClassShutter implements ClassShutter {

	private static final List<String> VALUE_CLASSES = Arrays.asList("java.lang.String", "java.lang.Boolean",
			"java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Double", "java.util.Vector");

	@Override
	public boolean visibleToScripts(String fullClassName) {
		// Writes each queried class name to standard output.
		System.out.println(fullClassName);
		for (Class<?> apiGroup : RefScriptManager.getInstance().getApiGroupClass().values())
			if (apiGroup.getName().equals(fullClassName))
				return true;
		return VALUE_CLASSES.contains(fullClassName);
	}

}
