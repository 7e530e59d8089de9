/*
 * Holds shared string constants: a response status key, its success value "ok", and the access
 * token parameter name.
 */
package com.quanolor.event.network.commands.defs;

public final class GeneralDef {
	public final static String RESPONSE_OK = "ok";
	public static final String RESPONSE_STATUS = "status";
	
	public static final String ACCESS_TOKEN = "access_token";
}
