/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner (see
 * Facebook.java): Graph requests answered by the stand-in Facebook service on a background thread.
 * Only "me" is known: for the stand-in account's valid token it answers the account's JSON
 * (Facebook.java tells its form); any other token gets a FacebookError.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread("AsyncFacebookRunner " + graphPath) {
			@Override
			public void run() {
				// The SDK sends any Graph path over the network. Here every path but "me" fails
				// with FileNotFoundException, and no request is made.
				if (!"me".equals(graphPath)) {
					listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
				} else if (facebook.isSessionValid() && Facebook.isStandInToken(facebook.getAccessToken())) {
					listener.onComplete(Facebook.standInMe(), null);
				} else {
					listener.onFacebookError(new FacebookError("Invalid OAuth access token."), null);
				}
			}
		}.start();
	}
}
