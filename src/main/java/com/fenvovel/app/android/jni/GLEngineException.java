/*
 * Checked exception that carries only a text message, passed straight to Exception.
 */
package com.fenvovel.app.android.jni;

public class GLEngineException extends Exception {
	public GLEngineException(String message) {
		super(message);
	}
}
