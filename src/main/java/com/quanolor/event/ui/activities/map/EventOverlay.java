/*
 * Map overlay item that also carries an event's local and remote ids, post type, kind id and start
 * and end times.
 */
package com.quanolor.event.ui.activities.map;

import com.quanolor.event.network.PostType;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class EventOverlay extends OverlayItem {

	/**
	 * These fields are package-private so BalloonOverlayView can read startTime and endTime
	 * directly.
	 */
	long eventId;
	long remoteEventId;
	PostType type;
	int kindId;
	long startTime;
	long endTime;
	

	public EventOverlay(GeoPoint point, String title, String description, long id, long remoteId, int kindId, long startTime, long endTime,
			PostType type) {
		super(point, title, description);
		eventId = id;
		remoteEventId = remoteId;
		this.kindId = kindId;
		this.type = type;
		this.startTime =  startTime;
		this.endTime = endTime;
	}
	
	public int getKindId() {
		return kindId;
	}
}
