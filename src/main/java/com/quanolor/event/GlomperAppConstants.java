package com.quanolor.event;

/**
 * Common application constants, such as SharedPreferences keys.
 */
public final class GlomperAppConstants {

	/** charset to be used for text <-> byte[] translation */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/** shared prefs key for application settings */
	public static final String SHARED_PREFS = GlomperAppConstants.class.getPackage() + ".preferences";

	/** shared prefs key for the access token */
	public static final String ACCES_TOKEN_PREF = SHARED_PREFS + ".access_token";

}
