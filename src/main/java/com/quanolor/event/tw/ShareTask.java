/*
 * Runnable that sends one message through a SharingProvider on the thread that runs it, then
 * reports the outcome as a toast on the provider's handler thread. A missing provider is only
 * logged, and a null result shows nothing.
 */
package com.quanolor.event.tw;

import android.util.Log;
import android.widget.Toast;

import com.quanolor.event.Glomper;

public class ShareTask implements Runnable {
	private SharingProvider provider;
	private Message entity;
	
	public ShareTask(Message e, SharingProvider p) {
		this.entity = e;
		this.provider = p;
	}
	
	public ShareTask(Message e) {
		this.entity = e;
	}
	
	public ShareTask setProvider(SharingProvider p){
		provider = p;
		return this;
	}

	@Override
	public void run() {
		if (provider == null) {
			Log.e(Glomper.TAG, "Posting status is fail: provider object is NULL");
		} else {
			final SharingProvider.SharingResult result = provider.sendMessage(entity);
			if (result != null) {
				// Toasts need a Looper thread, so the result is shown through the provider's
				// handler and not on this worker thread.
				provider.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (result.isShared()) {
							Toast.makeText(provider.getContext(), entity.getTitle()+" was posted to Twitter", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(provider.getContext(), "Can't post message to Twitter", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}
}
