package com.quanolor.event.ui.activities.streams;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.quanolor.event.GlomperLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the stream list queries on a worker thread and hands each cursor to its IAutoRefreshList
 * (the cookie) on the thread that created the handler: token 16 to onStreamsQueryComplete, 32 to
 * onMetadataQueryComplete. Unlike AsyncQueryHandler, cancelOperation tells how many operations it
 * cancelled, so the caller can give back the progress each one took.
 */
public class StreamAsyncQueryHandler extends Handler {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private static final int TOKEN_STREAMS = 16;
	private static final int TOKEN_METADATA = 32;

	private static Looper workerLooper;

	private final ContentResolver resolver;
	private final Handler worker;

	/** operations started and not yet delivered */
	private final List<Operation> operations = new LinkedList<Operation>();

	private static final class Operation {
		final int token;
		final Object cookie;
		final Uri uri;
		final String[] projection;
		final String selection;
		final String[] selectionArgs;
		final String orderBy;
		boolean running;
		Cursor cursor;

		Operation(int token, Object cookie, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String orderBy) {
			this.token = token;
			this.cookie = cookie;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.orderBy = orderBy;
		}
	}

	public StreamAsyncQueryHandler(ContentResolver resolver) {
		this.resolver = resolver;
		synchronized (StreamAsyncQueryHandler.class) {
			if (workerLooper == null) {
				final HandlerThread thread = new HandlerThread("StreamAsyncQueryWorker");
				thread.start();
				workerLooper = thread.getLooper();
			}
		}
		worker = new Handler(workerLooper);
	}

	public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		final Operation operation = new Operation(token, cookie, uri, projection, selection, selectionArgs, orderBy);
		synchronized (operations) {
			operations.add(operation);
		}
		worker.post(new Runnable() {
			@Override
			public void run() {
				query(operation);
			}
		});
	}

	/**
	 * Cancels the operations with this token whose query has not started, or whose cursor has not
	 * been delivered yet (that cursor is closed); a running query still delivers.
	 *
	 * @return how many operations were cancelled
	 */
	public int cancelOperation(int token) {
		int count = 0;
		synchronized (operations) {
			for (Iterator<Operation> it = operations.iterator(); it.hasNext();) {
				final Operation operation = it.next();
				if (operation.token == token && !operation.running) {
					it.remove();
					count++;
				}
			}
		}
		return count;
	}

	private void query(Operation operation) {
		synchronized (operations) {
			if (!operations.contains(operation)) {
				return;
			}
			operation.running = true;
		}
		Cursor cursor = null;
		try {
			cursor = resolver.query(operation.uri, operation.projection, operation.selection,
					operation.selectionArgs, operation.orderBy);
			if (cursor != null) {
				// fills the cursor window here rather than on the UI thread
				cursor.getCount();
			}
		} catch (Exception e) {
			log.w(e, "StreamAsyncQueryHandler: query failed: %s", operation.uri);
		}
		synchronized (operations) {
			operation.cursor = cursor;
			operation.running = false;
		}
		sendMessage(obtainMessage(operation.token, operation));
	}

	@Override
	public void handleMessage(Message msg) {
		final Operation operation = (Operation) msg.obj;
		final boolean cancelled;
		synchronized (operations) {
			cancelled = !operations.remove(operation);
		}
		final Cursor cursor = operation.cursor;
		if (!cancelled && operation.cookie instanceof IAutoRefreshList) {
			final IAutoRefreshList list = (IAutoRefreshList) operation.cookie;
			if (operation.token == TOKEN_STREAMS) {
				list.onStreamsQueryComplete(cursor);
				return;
			}
			if (operation.token == TOKEN_METADATA) {
				list.onMetadataQueryComplete(cursor);
				return;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
}
