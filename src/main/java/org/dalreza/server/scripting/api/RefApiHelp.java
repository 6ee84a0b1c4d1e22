/*
 * Script-callable help group that builds a text listing of every API group registered in
 * RefApiLoader, each followed by its annotated methods; toString returns the same listing, so a
 * script printing the object sees it.
 */
package org.dalreza.server.scripting.api;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.script.ScriptException;

@RefScriptApiGroup(name="help", description="Gruppo di Api di utlita' per l'introspezione del ref script manager")
public class RefApiHelp {
	
	@RefScriptApi(name="showApiGroups", description="Mostra la lista estesa di tutti i gruppi di api con le singole api")
	public String showApiGroups() throws ScriptException, ClassNotFoundException{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Ref Framework Scripting Engine\npowered by: %s\n\n", "Mozilla Rhino"));

		Vector apiGroupsName = RefApiLoader.getInstance().getAllApiGroupNames();
		Iterator itr = apiGroupsName.iterator();
		while (itr.hasNext()){
			String name = (String) itr.next();
			// Resolves the alias to the full class name, falling back to the loader's parent
			// accessor when the alias is unknown, then loads that class.
			String className = RefApiLoader.getInstance().getClassFullName(null, name);
			Class apiGroup = Class.forName(className);
			RefScriptApiGroup apiGroupDescription = (RefScriptApiGroup) apiGroup.getAnnotation(RefScriptApiGroup.class);
			sb.append(String.format("%s: %s\n", apiGroupDescription.name(), apiGroupDescription.description()));

			// getDeclaredMethods lists only methods declared in this class, in no guaranteed
			// order; each annotated one becomes a tab-indented line such as "echo: ...".
			Method[] apiMethods = apiGroup.getDeclaredMethods();
			for (Method method: apiMethods){
				RefScriptApi apiDescription = null;
				if ((apiDescription = method.getAnnotation(RefScriptApi.class))!= null)
					sb.append(String.format("	%s: %s\n", method.getName(), apiDescription.description()));
			}

			sb.append("\n");
		}

		return sb.toString();
	}

	@Override
	public String toString(){
		// Either exception yields an empty string instead of propagating.
		try {
			return showApiGroups();
		} catch (ClassNotFoundException e) {
			return "";
		} catch (ScriptException e) {
			return "";
		}

	}
}
