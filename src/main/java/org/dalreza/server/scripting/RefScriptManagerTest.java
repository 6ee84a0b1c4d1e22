/*
 * Runs two scripts through a ScriptExecutionQueue, each writing to its own byte buffer so their
 * outputs stay separate, then prints both buffers. The second script depends on the "help" group
 * that init registers.
 */
package org.dalreza.server.scripting;

import java.io.ByteArrayOutputStream;

import javax.script.ScriptException;

import org.dalreza.common.scripting.thread.ScriptExecutionQueue;
import org.dalreza.common.scripting.thread.ScriptQueueElement;

public class RefScriptManagerTest {

	public RefScriptManagerTest() {
	}

	public static void main(String[] args) {

		try {
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
			// init must run before engines are created, since each new engine binds only the API
			// groups registered at that moment.
			RefScriptManager.getInstance().init();
			ScriptExecutionQueue sequencer = new ScriptExecutionQueue();
			sequencer.init(1);
			sequencer
					.addScript(new ScriptQueueElement(
							"print('ficatissima'); for(i=0;i<10;i++){print('la classe vale '+i);};",stream));
			sequencer
			.addScript(new ScriptQueueElement(
					"print(help.showApiGroups());",stream2));
			sequencer.startQueue(true);
			sequencer.stopQueue();
			System.out.println(new String(stream.toByteArray()));
			System.out.println(new String(stream2.toByteArray()));
		} catch (ScriptException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

}
