/*
 * Holds string constants for a stream key and its fields: public flag, user ids, id, name and
 * kind.
 */
package com.quanolor.event.network.commands.defs;

public final class StreamDef {
	public final static String STREAM = "stream";

	public static final String IS_PUBLIC = "is_public";
	public static final String USER_IDS = "user_ids";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String KIND = "kind";	
}
