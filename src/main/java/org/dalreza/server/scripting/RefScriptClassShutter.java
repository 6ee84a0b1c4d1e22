package org.dalreza.server.scripting;

import org.mozilla.javascript.ClassShutter;

public class RefScriptClassShutter implements ClassShutter {

	@Override
	public boolean visibleToScripts(String fullClassName) {
		System.out.println(fullClassName);
		return true;
	}

}
