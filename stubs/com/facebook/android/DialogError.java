/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.DialogError (see
 * Facebook.java): a dialog of the stand-in Facebook service that could not be shown.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
