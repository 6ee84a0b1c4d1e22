package org.dalreza.server.scripting;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

/**
 * RefScriptContextFactory, extension of ContextFactory
 */
public class RefScriptContextFactory extends ContextFactory {

	protected Context makeContext() {
		RefScriptContext cx = new RefScriptContext(this);

		cx.getWrapFactory().setJavaPrimitiveWrap(true);

		// Make Rhino runtime call observeInstructionCount
		// each 100 bytecode instructions
		cx.setInstructionObserverThreshold(1);
		System.out.println("setOptimizationLevel "
				+ cx.getOptimizationLevel());
		cx.setOptimizationLevel(-1);
		cx.setMaximumInterpreterStackDepth(10);
		cx.setGenerateObserverCount(true);
		System.out.println("getMaximumInterpreterStackDepth "
				+ cx.getMaximumInterpreterStackDepth());
		cx.setInstructionObserverThreshold(100);

		// Every context restricts the Java classes visible to scripts
		cx.setClassShutter(new RefScriptClassShutter());

		return cx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.mozilla.javascript.ContextFactory#hasFeature(org.mozilla.
	 * javascript.Context, int)
	 */
	@Override
	public boolean hasFeature(Context cx, int featureIndex) {
		switch (featureIndex) {
		case Context.FEATURE_NON_ECMA_GET_YEAR:
			/*
			 * Return true only if one wants Date.prototype.getYear to return
			 * year minus 1900 for years in 1900-1999 range.
			 */
			return true;

		case Context.FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME:
			/*
			 * Allow member expressions as function names. Example:
			 * function a.b() { }
			 */
			return true;

		case Context.FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER:
			/*
			 * Return true if reserved words are allowed as property names,
			 * object literal field names and as member function names. Note
			 * that allowing reserved keywords as field names in object literals
			 * is not ECMA compliant (at least up to edition 5). Example:
			 * ({true: 1, "false": 2}); // a valid object in JavaScript 1.5
			 */
			return true;

		case Context.FEATURE_PARENT_PROTO_PROPERTIES:
			return false;
		}
		return super.hasFeature(cx, featureIndex);
	}

	protected void observeInstructionCount(Context cx, int instructionCount) {
		RefScriptContext mcx = (RefScriptContext) cx;
		System.out.println("instructionCount in RefScriptContextFactory "
				+ instructionCount);
		long currentTime = System.currentTimeMillis();
		if (currentTime - mcx.startTime > (10 * 1000l)) {
			// More than 10 seconds since the top-level call started:
			// it is time to stop the script.
			// Throw Error instance to ensure that script will never
			// get control back through catch or finally.
			throw new Error();
		}
	}

	protected Object doTopCall(Callable callable, Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		RefScriptContext mcx = (RefScriptContext) cx;
		mcx.startTime = System.currentTimeMillis();

		return super.doTopCall(callable, cx, scope, thisObj, args);
	}
}
