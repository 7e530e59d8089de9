package com.quanolor.event;

/**
 * Holds global configuration.
 * <p>
 * Static values correspond to defaults and can be overwritten via {@link #init(String, String, boolean)}.
 */
public final class Glomper {

	/** generic protocol version to append to user agent string */
	public static final String PROTOCOL_VERSION = "1.3";

	/** application name; used as log tag and for user agent string */
	public static String TAG = "AndroidEvents";

	/** application version */
	public static String VERSION = PROTOCOL_VERSION;

	/** current {@link #TAG} extended by the protocol version */
	public static String USER_AGENT;

	/** debug flag; selects the logger */
	public static boolean DEBUG = true;

	/**
	 * Initialize the static variables.
	 * 
	 * @param appVersion should correspond to the played apps version
	 * @param appName should really be unique, useful for user agent
	 * @param isDebug should be set to false when packaging for release/production
	 */
	public static void init(final String appVersion, final String appName, final boolean isDebug) {
		// Call before anything first touches GlomperLogger.getLogger(), because the logger
		// instances capture DEBUG and TAG once and keep them.
		DEBUG = isDebug;
		VERSION = appVersion;
		TAG = appName;
		// USER_AGENT stays null until init runs, and it carries the protocol version rather than
		// appVersion.
		USER_AGENT = TAG + "/" + PROTOCOL_VERSION + "b0";
	}

	// **************************************************
	// ** Ads In App (Tapjoy)
	// **************************************************
	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET = "YOUR_TAPJOY_SECRET";
	public static final String TAPJOY_ACTION_ID = "YOUR_TAPJOY_ACTION_ID";
}
