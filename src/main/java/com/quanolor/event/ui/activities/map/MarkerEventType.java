/*
 * Chooses the map marker drawable for an event kind id, and BaseMapActivity's menu page code is
 * not involved. Ids 1000 to 1013 give plain markers and 1100 to 1113 give the matching active
 * markers, so adding 100 to a plain id gives its active id. Ids 2000 and 2100 are the available
 * pair, and any other id gets the default event marker. Resources come from the application
 * context, so no caller context is needed.
 */
package com.quanolor.event.ui.activities.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;

public class MarkerEventType {
	
	public static Drawable getMarkerType(int eventKindId) {
		Context context = EventsApplication.getApplication().getApplicationContext();
		Drawable out;
		// Each call loads the drawable through getResources().getDrawable.
		switch (eventKindId) {
			// Ids 1000 and 1008 both use the default event marker, which is also what the default
			// case returns.
			case 1000:
				out = context.getResources().getDrawable(R.drawable.event_ic_event_map);
				break;	
			case 1001:
				out = context.getResources().getDrawable(R.drawable.event_ic_concert100);
				break;
			case 1002:
				out = context.getResources().getDrawable(R.drawable.event_ic_meetup_map);
				break;			
			case 1003:
				out = context.getResources().getDrawable(R.drawable.event_ic_party_map);
				break;
			case 1004:
				out = context.getResources().getDrawable(R.drawable.event_ic_sports_map);
				break;
			case 1005:
				out = context.getResources().getDrawable(R.drawable.event_ic_exhibition_map);
				break;
			case 1006:
				out = context.getResources().getDrawable(R.drawable.event_ic_conference_map);
				break;
			case 1007:
				out = context.getResources().getDrawable(R.drawable.event_ic_festival_map);
				break;
			case 1008:
				out = context.getResources().getDrawable(R.drawable.event_ic_event_map);
				break;
			case 1009:
				out = context.getResources().getDrawable(R.drawable.event_ic_drinks_map);
				break;
			case 1010:
				out = context.getResources().getDrawable(R.drawable.event_ic_eat_map);
				break;
			case 1011:
				out = context.getResources().getDrawable(R.drawable.event_ic_play_map);
				break;
			case 1012:
				out = context.getResources().getDrawable(R.drawable.event_ic_watch_map);
				break;
			case 1013:
				out = context.getResources().getDrawable(R.drawable.event_ic_coffee_map);
				break;
			// Active range: 1103 gives the party active marker, matching 1003 plus 100; 1100 and
			// 1108 both give the active default marker.
			case 1100:
				out = context.getResources().getDrawable(R.drawable.event_ic_event_map_active);
				break;
			case 1101:
					out = context.getResources().getDrawable(R.drawable.event_ic_concert100_active);
					break;
			
			case 1102:
					out = context.getResources().getDrawable(R.drawable.event_ic_meetup_map_active);
				break;
				
			case 1103:
					out = context.getResources().getDrawable(R.drawable.event_ic_party_map_active);
					break;
				
			case 1104:
						out = context.getResources().getDrawable(R.drawable.event_ic_sports_map_active);
					break;
					
			case 1105:
						out = context.getResources().getDrawable(R.drawable.event_ic_exhibition_map_active);
					break;
					
			case 1106:
				out = context.getResources().getDrawable(R.drawable.event_ic_conference_map_active);
				break;
				
			case 1107:
				out = context.getResources().getDrawable(R.drawable.event_ic_festival_map_active);
				break;
				
			case 1108:
				out = context.getResources().getDrawable(R.drawable.event_ic_event_map_active);
				break;
			
			case 1109:
					out = context.getResources().getDrawable(R.drawable.event_ic_drinks_map_active);
					break;
				
			case 1110:
						out = context.getResources().getDrawable(R.drawable.event_ic_eat_map_active);
					break;
					
			case 1111:
						out = context.getResources().getDrawable(R.drawable.event_ic_play_map_active);
					break;
					
			case 1112:
						out = context.getResources().getDrawable(R.drawable.event_ic_watch_map_active);
					break;
					
			case 1113:
						out = context.getResources().getDrawable(R.drawable.event_ic_coffee_map_active);
					break;
			// 2000 and 2100 are the plain and active forms of the available marker.
			case 2000:
					out = context.getResources().getDrawable(R.drawable.event_ic_available_map);
					break;
			case 2100:
					out = context.getResources().getDrawable(R.drawable.event_ic_available_map_active);
					break;
					
			// Unknown ids, negative ones included, fall back to the plain default marker rather
			// than returning null.
			default:
				out = context.getResources().getDrawable(R.drawable.event_ic_event_map);
				break;	
		}
			
		return out;
	}
}
