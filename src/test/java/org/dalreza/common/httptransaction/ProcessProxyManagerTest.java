/*
 * Runs processes of the test webapp through its mediator servlet, each test on a new client
 * session from getInstance(true) pointed at the mediator URL. RefServerProcessManage handles are
 * built on that session, so a root process and its child share it. The tests cover the open,
 * action, child and close lifecycle, errors returned as RefException, the heartbeat,
 * authentication with its authorization listener, threaded actions reporting their states and
 * chunked streams. RecordingPlugin.EVENTS is a static list filled by the webapp in this JVM; tests
 * read it, and only processLifecycle clears it first.
 */
package org.dalreza.common.httptransaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dalreza.common.adaptortransfertinfo.DataTransporter;
import org.dalreza.common.exception.RefException;
import org.dalreza.common.process.ThreadedProcessExecutionState;
import org.dalreza.server.WebappServer;
import org.dalreza.server.httptransaction.RefServerProcessManage;
import org.dalreza.server.testapp.RecordingPlugin;
import org.junit.Before;
import org.junit.Test;

/**
 * Processes run over HTTP from ProcessProxyManager and RefServerProcessManage through REFServletMediator.
 */
public class ProcessProxyManagerTest {

	private ProcessProxyManager proxy;

	@Before
	public void connect() throws Exception {
		proxy = ProcessProxyManager.getInstance(true);
		proxy.setEndPointURL(WebappServer.mediatorURL(WebappServer.TEST));
	}

	/**
	 * Every handle uses the test's proxy, so parents and children talk over the same session.
	 */
	private RefServerProcessManage process(String name) {
		RefServerProcessManage process = new RefServerProcessManage(name);
		process.setProcessProxyManager(proxy);
		return process;
	}

	@Test
	public void processLifecycle() throws Throwable {
		RecordingPlugin.EVENTS.clear();
		RefServerProcessManage echo = process("Echo");
		echo.open();
		// The "init" event is recorded once, however many processes are opened later.
		assertEquals(1, java.util.Collections.frequency(RecordingPlugin.EVENTS, "init"));
		// The instance name starts with the process name and an underscore.
		assertTrue(echo.getProcessInstance().startsWith("Echo_"));
		assertEquals("echo:hi", echo.execAction("say", "hi"));

		RefServerProcessManage child = process("Echo");
		child.openAsChild(echo);
		// The child's result names both instances, showing it was opened under the root; "a" and 2
		// give "a2".
		assertEquals("a2 in " + child.getProcessInstance() + " child of " + echo.getProcessInstance(), child.execAction("join", "a", 2));
		echo.execAction("commit");
		echo.execAction("rollback");
		echo.close();
		// the child's close, then the root's, each told before and after (the root's once its connection is closed)
		assertEquals(2, java.util.Collections.frequency(RecordingPlugin.EVENTS, "willBeClosed EchoProcess"));
		assertEquals(2, java.util.Collections.frequency(RecordingPlugin.EVENTS, "didClosed EchoProcess"));

		// Stateless actions run without open on the handle.
		assertEquals("pong", process("NamedProcess").execStatelessAction("ping"));
		byte[] classBytes = (byte[]) process("ClassLoaderService").execStatelessAction("getClass", "org.dalreza.server.testapp.EchoProcess");
		// The returned bytes are the class file itself, checked by its first four bytes.
		assertEquals(0xCAFEBABE, java.nio.ByteBuffer.wrap(classBytes).getInt());

		assertTrue(RecordingPlugin.EVENTS.containsAll(java.util.Arrays.asList("init", "willBeCreated EchoProcess", "didCreated EchoProcess",
				"willExecute hello", "hasExecuted hello", "commit", "rollback", "willBeClosed EchoProcess", "willBeCreated NamedProcess")));
	}

	@Test
	public void errorsComeBackToTheCaller() throws Throwable {
		try {
			// The message of a failing stateless action reaches the caller unchanged.
			process("Echo").execStatelessAction("fail", "boom");
			fail();
		} catch (RefException e) {
			assertEquals("boom", e.getMessage());
		}
		try {
			proxy.openProcess("NoSuchProcess");
			fail();
		} catch (RefException e) {
			assertTrue(e.getMessage().contains("NoSuchProcess"));
		}
		try {
			// A handle that was never opened is refused with the message "<name> is closed".
			process("Echo").execAction("say", "hi");
			fail();
		} catch (RefException e) {
			assertEquals("Echo is closed", e.getMessage());
		}
	}

	@Test
	public void heartBeatReachesThePlugin() throws Throwable {
		proxy.openProcess("Echo");
		// The heartbeat is started after a process is open; the loop waits up to five seconds,
		// checking every 20 ms, for the "idle" event.
		proxy.initHeartBeat(50);
		long end = System.currentTimeMillis() + 5000;
		while (!RecordingPlugin.EVENTS.contains("idle") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Stopped before the assertion so the heartbeat does not keep running into later tests.
		proxy.deinitHeartBeat();
		assertTrue(RecordingPlugin.EVENTS.contains("idle"));
	}

	@Test
	public void authenticationThroughThePlugin() throws Throwable {
		final BlockingQueue<Object> authorizations = new ArrayBlockingQueue<Object>(5);
		// The listener gets the authorization data after each login and logout; the queue holds at
		// most five.
		proxy.setAuthorizationListener((source, data) -> authorizations.add(data));
		RefServerProcessManage echo = process("Echo");
		echo.open();
		try {
			echo.execAction("guarded");
			fail();
		} catch (RefException e) {
			assertEquals("not authenticated", e.getMessage());
		}
		// INIT_AUTHENTICATION returns the prompt in paramData.
		assertEquals("password please", authenticate(DataTransporter.INIT_AUTHENTICATION, null).getParamData());
		try {
			// A wrong password comes back as a RefException, and the later guarded call still
			// needs a good login.
			authenticate(DataTransporter.AUTHENTICATION, "guess");
			fail();
		} catch (RefException e) {
			assertEquals("wrong password", e.getMessage());
		}
		authenticate(DataTransporter.AUTHENTICATION, "secret");
		// Waits up to one second for the listener call.
		assertEquals("role:user", authorizations.poll(1, TimeUnit.SECONDS));
		assertEquals(Boolean.TRUE, authenticate(DataTransporter.CHECK_AUTHNETICATION_STATUS, null).getParamData());
		assertEquals("granted", echo.execAction("guarded"));
		DataTransporter logout = new DataTransporter();
		logout.setInternalOperation(DataTransporter.DEAUTHENTICATE);
		// Logout names the plugin authentication type.
		logout.setAutheticationType(DataTransporter.AUTHNETICATION_TYPE.PLUGIN);
		proxy.execTransaction(logout);
		assertEquals("role:none", authorizations.poll(1, TimeUnit.SECONDS));
		assertEquals(Boolean.FALSE, authenticate(DataTransporter.CHECK_AUTHNETICATION_STATUS, null).getParamData());
	}

	/**
	 * Sends an internal operation through the proxy, with no process attached.
	 */
	private DataTransporter authenticate(int operation, Object data) throws Throwable {
		DataTransporter request = new DataTransporter();
		request.setInternalOperation(operation);
		request.setParamData(data);
		return proxy.execTransaction(request);
	}

	@Test
	public void threadedActionsReportTheirEnd() throws Throwable {
		final BlockingQueue<ThreadedProcessExecutionState> states = new ArrayBlockingQueue<ThreadedProcessExecutionState>(50);
		RefServerProcessManage echo = process("Echo");
		echo.open();
		// The returned key starts with the instance name; the callback gets every state change,
		// not only the last.
		String key = (String) echo.execThreadedAction("x", "slow", (k, state) -> states.add(state));
		assertTrue(key.startsWith(echo.getProcessInstance()));
		ThreadedProcessExecutionState state;
		do {
			state = states.poll(5, TimeUnit.SECONDS);
		} while (!state.isStopped());
		assertEquals("slow:x", state.getResult());

		echo.execThreadedAction("bad", "fail", (k, s) -> states.add(s));
		do {
			state = states.poll(5, TimeUnit.SECONDS);
		} while (!state.isStopped());
		// A failing threaded action reports its exception in the state instead of throwing it.
		assertEquals("bad", state.getException().getMessage());
	}

	@Test(timeout = 60000)
	public void streamsInChunks() throws Throwable {
		byte[] data = new byte[100000];
		// A fixed seed gives the same 100000 bytes on every run.
		new Random(7).nextBytes(data);
		RefServerProcessManage stream = process("Stream");
		stream.open();
		stream.saveStream("up", null, new ByteArrayInputStream(data), data.length, "write");
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		stream.loadStream("down", null, back, "read", 1);
		assertArrayEquals(data, back.toByteArray());
		// the accessor's error on the first read
		try {
			stream.loadStream("none", null, new ByteArrayOutputStream(), "read", 2);
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("No data is available"));
		}
		// a stream shorter than its declared total
		try {
			// Ten bytes are given against a declared total of 20, so saveStream throws an
			// IOException with both counts.
			stream.saveStream("short", null, new ByteArrayInputStream(data, 0, 10), 20, "write");
			fail();
		} catch (IOException e) {
			assertEquals("The stream gave 10 bytes, not the 20 declared", e.getMessage());
		}
	}
}
