/*
 * Wraps several ServiceCommands so they travel as one Parcelable and run in sequence within a
 * single execute call. In the parcel, a count comes first, then each child command in order, and
 * createFromParcel reads them back in that same order.
 */
package com.quanolor.event.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class BatchServiceCommand extends ServiceCommand {

	private final ServiceCommand[] commands;

	public BatchServiceCommand(final ServiceCommand... commands) {
		this.commands = commands;
	}

    @Override
    protected void execute(Context context) {
        // Children run in array order on the caller's thread, and an exception from one stops the
        // ones after it.
        for (ServiceCommand command : commands)
            command.execute(context);
    }

    /**
     * This class's loader is used to find each child's class and CREATOR when the batch is
     * unparcelled.
     */
    private static final ClassLoader classLoader = BatchServiceCommand.class.getClassLoader();

	public static final Parcelable.Creator<BatchServiceCommand> CREATOR = new Parcelable.Creator<BatchServiceCommand>() {

        @Override
		public BatchServiceCommand createFromParcel(Parcel source) {
			// The layout read here must match writeToParcel exactly: first the length, then the
			// commands one by one.
			final int size = source.readInt();
			final ServiceCommand[] commands = new ServiceCommand[size];
			for (int i = 0; i < size; i++)
				commands[i] = (ServiceCommand) source.readParcelable(classLoader);
			return new BatchServiceCommand(commands);
		}

		@Override
		public BatchServiceCommand[] newArray(final int size) {
			return new BatchServiceCommand[size];
		}
	};

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable records each child's class name, which lets readParcelable rebuild the
		// right subclass.
		dest.writeInt(commands.length);
		for (final ServiceCommand cmd : commands)
			dest.writeParcelable(cmd, flags);
    }
}
