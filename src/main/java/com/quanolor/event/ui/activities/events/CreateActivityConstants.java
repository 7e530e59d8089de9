/*
 * Holds distinct integer codes for the event picker steps, shared by any class that implements or
 * references this interface.
 */
package com.quanolor.event.ui.activities.events;

public interface CreateActivityConstants {

	public static final int PICK_PHOTO = 1;
	public static final int PICK_FRIENDS = 3;
	public static final int PICK_LOCATION = 4;
	public static final int PICK_TIME = 5;
	public static final int PICK_STATUS = 6;
	public static final int PICK_TIME_AND_LOCATION = 4096;
	public static final int PICK_PRIVACY = 9;
}
