/*
 * Stores a rating action on an object as an offline queue row and replays it through the rating
 * command when the queue is played back.
 */
package com.quanolor.event.network.offline;

import android.content.Context;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.RatingCommand;

import java.util.UUID;

public class RatingOfflineCommand extends OfflineCommand {
	static final String OPERATION = RatingOfflineCommand.class.getSimpleName();

	private final long id;
	private final RatingCommand.ObjectType object;
	private final RatingCommand.Action action;

	public RatingOfflineCommand(Context context) {
		super(context);

		this.id = 0;
		this.object = null;
		this.action = null;
	}

	public RatingOfflineCommand(Context context, long id, RatingCommand.ObjectType object, RatingCommand.Action action) {
		super(context);

		this.id = id;
		this.object = object;
		this.action = action;
	}

	@Override
	public UUID createOfflineRequest() {
		// Data is id:object:action; execute restores them with valueOf, so the round trip holds
		// only while toString returns the name valueOf accepts.
		String data = Long.toString(id) + ":" + object.toString() + ":" + action.toString();
		return add(new OfflineRequest(OPERATION, data));
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);

		String[] params = request.data.split(":");

		StatusResultReceiver result = new StatusResultReceiver();
		// Rate takes the object type before the id, while the stored string puts the id first.
		Rate rate = new Rate(RatingCommand.ObjectType.valueOf(params[1]), Long.parseLong(params[0]), RatingCommand.Action.valueOf(params[2]), result);
		rate.execute(context);

		return result.getStatus();
	}

	/**
	 * Overriding execute makes the inherited protected method callable from this package.
	 */
	private static class Rate extends RatingCommand {

		public Rate(ObjectType object, long id, Action action,
				ResultReceiver result) {
			super(object, id, -1L, action, result);
		}

		@Override
		protected void execute(Context context) {
			super.execute(context);
		}

	}

}
