package org.dalreza.server.scripting.api;

/**
 * Api di test che dovrebbe tornare in giu editor la stringa in imput per
 * validare il corretto funziomnameto dell'ambiente di scripting
 */
@RefScriptApiGroup(name="RefApiEchoTest", description="Api di test per il ref scripting")
public class RefApiEchoTest {
	@RefScriptApi(name="echo", description="Stampa la stringa in input aggiungendo")
	public String echo(String echoString) {
		return String.format("%s", (echoString!=null?echoString:"No echo input"));
	}
}
