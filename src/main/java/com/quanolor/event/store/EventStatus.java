/*
 * Integer codes for a user's attendance status on an event, compared against
 * posts.event_my_status.
 */
package com.quanolor.event.store;

public interface EventStatus {
  int WILL_GO = 1;
  int WILL_NOT_GO = 2;
  int CHECKINED = 3;
}
