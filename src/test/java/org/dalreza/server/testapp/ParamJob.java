package org.dalreza.server.testapp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dalreza.server.process.job.RefBatchJob;

/**
 * Batch job of the tests, without annotation: prints its NAME parameter to the job log, then waits
 * (10 s at most) until a test opens GATE.
 */
public class ParamJob extends RefBatchJob {

	private static final long serialVersionUID = 1L;

	/** Opened by the tests; open unless a test closes it. */
	public static volatile CountDownLatch GATE = new CountDownLatch(0);

	/** The pool thread of the latest run. */
	public static volatile Thread lastThread;

	@Override
	public void execute() throws Throwable {
		lastThread = Thread.currentThread();
		timedLog("hello %s", getParamInput().get("NAME"));
		GATE.await(10, TimeUnit.SECONDS);
	}
}
