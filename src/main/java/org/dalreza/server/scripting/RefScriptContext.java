package org.dalreza.server.scripting;

import org.mozilla.javascript.Context;

/**
 * Extesion of Rhino Context
 */
public class RefScriptContext extends Context {

	/**
	 * @param factory
	 *            The factory that create the context
	 */
	public RefScriptContext(RefScriptContextFactory factory) {
		super(factory);
		startTime = System.currentTimeMillis();
	}

	long startTime = 0;

	/*
	 * @see
	 * org.mozilla.javascript.Context#observeInstructionCount(int)
	 */
	@Override
	protected void observeInstructionCount(int instructionCount) {
		RefScriptContextFactory f = (RefScriptContextFactory) getFactory();
		f.observeInstructionCount(this, instructionCount);
	}

}
