/*
 * Callback pair through which a sharing provider reports how a login attempt ended.
 */
package com.quanolor.event.tw;

public interface ProviderLoginListener {
	void loginError();
	void loginComplete();
}
