/*
 * Contract for a provider that logs in and posts messages, and that exposes a handler and a
 * context for showing results on the UI side. SharingResult carries whether a post succeeded, plus
 * an optional text.
 */
package com.quanolor.event.tw;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public interface SharingProvider {
	SharingResult sendMessage(Message message);
	Handler getHandler();
	Context getContext();
	void reset();
	void setContext(Activity activity);
	boolean isSessionValid();
	void login(ProviderLoginListener listener);
	boolean isLoginProcessing();
	
	public static class SharingResult{
		/**
		 * A shared failure instance with a null message, returned in place of building a new
		 * failed result.
		 */
		public static final SharingResult FAIL = new SharingResult(false, null);
		private boolean result;
		private String message;
	
		public SharingResult(boolean result, String message) {
			this.result = result;
			this.message = message;
		}
		
		public boolean isShared(){
			return result;
		}
		
		public String getMessage(){
			return message;
		}
		  
	}
}
