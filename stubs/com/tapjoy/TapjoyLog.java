/*
 * Stand-in for the Tapjoy ads SDK's log switch (com.tapjoy.TapjoyLog), an outside service not
 * available here: it only records whether TapjoyConnect logs.
 */
package com.tapjoy;

public final class TapjoyLog {
	static volatile boolean enabled;

	private TapjoyLog() {
	}

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}
}
