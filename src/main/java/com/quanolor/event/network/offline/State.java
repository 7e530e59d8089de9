package com.quanolor.event.network.offline;

/**
 * State of a row in the offline queue. The ordinal is what the queue stores, so the order must
 * stay the same as OfflineCommand.State.
 */
public enum State {
	NEW, IN_PROGRESS, SENT, FAILED
}
