/*
 * Each test opens a fresh RefScriptingProcess on the example webapp and sends script text through
 * its execScript action, which answers what the script printed. The tests check several
 * behaviours: which API groups scripts can see, that an error keeps the output printed before it,
 * that Java classes outside the groups stay unreachable, and that runaway recursion or loops are
 * stopped while the server keeps working. One test builds an engine directly from
 * RefScriptManager, without the webapp.
 */
package org.dalreza.server.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;

import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * Scripts of the example webapp run through the SLFClient channel in process RefScriptingProcess.
 */
public class RefScriptingProcessTest {

	private RefServerProcessManage scripting;

	@Before
	public void open() throws Throwable {
		scripting = WebappServer.process(WebappServer.mediatorURL(WebappServer.EXAMPLE), "RefScriptingProcess");
		scripting.open();
	}

	private String run(String script) throws Throwable {
		// The action's answer is everything the script printed, joined as one string.
		return (String) scripting.execAction("execScript", script);
	}

	@Test
	public void scriptsSeeTheBuiltInAndTheXmlApiGroups() throws Throwable {
		String printed = run("print(RefApiEchoTest.echo('x')); print(text.hello('Ann')); print(help.showApiGroups())");
		assertTrue(printed, printed.startsWith("x\nHello, Ann\n"));
		assertTrue(printed, printed.contains("text: Text helpers of the example\n"));
		assertTrue(printed, printed.contains("\thello: Greets the given name\n"));
		assertTrue(printed, printed.contains("session: The caller's session\n\twhoAmI: The caller's identity\n"));
	}

	@Test
	public void aScriptErrorEndsTheScriptWithWhatItPrinted() throws Throwable {
		assertEquals("before\n", run("print('before'); noSuchFunction(); print('after')"));
	}

	@Test
	public void scriptsReachNoJavaClassBeyondTheGroupsAndTheirValues() throws Throwable {
		// Values returned by group methods stay callable: 'hello'.length() is 5 and text.words('a
		// b') holds 2 words.
		assertEquals("5\n2\n", run("print(RefApiEchoTest.echo('hello').length()); print(text.words('a b').size())"));
		// Constructing java.util.Date ends the script, so only "before" comes back.
		assertEquals("before\n", run("print('before'); print(new java.util.Date().getTime() > 0)"));
	}

	@Test
	public void aNewEngineLeavesNoContextOnTheThread() {
		RefScriptEngine engine = RefScriptManager.getInstance().getNewScriptEngineInstance();
		// Creating the engine must leave no Rhino Context entered on the calling thread, and
		// evalScript still works afterwards.
		assertNull(Context.getCurrentContext());
		assertEquals("ab", engine.evalScript("'a' + 'b'", "test").toString());
	}

	@Test(timeout = 60000)
	public void deepRecursionAndLongLoopsEndAndTheServerGoesOn() throws Throwable {
		// depth(5) prints 5, but depth(50) prints nothing, because the expected output stops after
		// "5\n" and the deeper call ends the script.
		assertEquals("5\n", run("function depth(n) { return n == 0 ? 0 : 1 + depth(n - 1); } print(depth(5)); print(depth(50));"));
		long start = System.currentTimeMillis();
		// the server (in this JVM) prints a line every 100 instructions
		PrintStream out = System.out;
		// The old stream is restored in finally, so later tests keep their console output.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			run("while (true) {}");
			fail();
		} catch (Error e) {
			long seconds = (System.currentTimeMillis() - start) / 1000;
			// The endless loop must end with an Error after at least 10 and under 30 seconds.
			assertTrue("" + seconds, seconds >= 10 && seconds < 30);
		} finally {
			System.setOut(out);
		}
		// A script run after the stopped loop still answers, showing the process survives.
		assertEquals("alive\n", run("print('alive')"));
	}
}
