/*
 * Mutable holder for one script's text, set through the constructor or the setter; it starts as
 * null.
 */
package org.dalreza.server.scripting;

public class RefScript {

	private String scriptText = null;
	
	
	public RefScript(){
		
	}
	
	public RefScript(String scriptText){
		setScriptText(scriptText);	
	}
	
	public void setScriptText(String scriptText){
		this.scriptText = scriptText;
	}
	
	public String getScriptText(){
		return scriptText;
	}
}
