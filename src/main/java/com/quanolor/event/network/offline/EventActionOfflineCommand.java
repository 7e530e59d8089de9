/*
 * Stores an event action as an offline queue row and later replays it through the event action
 * command, reporting whether the result code was OK.
 */
package com.quanolor.event.network.offline;

import android.content.Context;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.events.EventActionCommand;

import java.util.UUID;

public class EventActionOfflineCommand extends OfflineCommand {
	static final String OPERATION = EventActionOfflineCommand.class.getSimpleName();

	private final long eventId;
	private final EventActionCommand.EventActionMode mode;

	public EventActionOfflineCommand(Context context) {
		super(context);

		this.eventId = 0;
		this.mode = null;
	}

	public EventActionOfflineCommand(Context context, long eventId,
			EventActionCommand.EventActionMode mode) {
		super(context);

		this.eventId = eventId;
		this.mode = mode;
	}

	@Override
	public UUID createOfflineRequest() {
		// Data has the form id:modeName, so event 12345 with a mode named X is stored as 12345:X;
		// execute splits on the colon and restores the mode with valueOf.
		String data = Long.toString(eventId) + ":" + mode.name();
		return add(new OfflineRequest(OPERATION, data));
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);

		String[] params = request.data.split(":");

		StatusResultReceiver result = new StatusResultReceiver();
		EventAction eaction = new EventAction(Long.valueOf(params[0]),
				EventActionCommand.EventActionMode.valueOf(params[1]), result);
		eaction.execute(context);

		return result.getStatus();
	}

	/**
	 * Overriding execute makes the inherited protected method callable from this package.
	 */
	private static class EventAction extends EventActionCommand {

		public EventAction(long eventId, EventActionMode mode,
				ResultReceiver result) {
			super(eventId, mode, result);
		}

		@Override
		protected void execute(Context context) {
			super.execute(context);
		}

	}

}
