/*
 * Base for commands that run inside ThreadPoolService. start packs the command itself into an
 * Intent extra and starts that service. execute captures the global EventsApplication.executorId,
 * and checkExecutorId later throws once that global value differs. This lets work in progress,
 * such as the JSON network calls, abort after a cancel. Results go to an optional ResultReceiver
 * with one of the RESULT_ codes, and subclasses supply their own parcel format.
 */
package com.quanolor.event.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;

/**
 * A command executed by {@link ThreadPoolService}. A <code>ServiceCommand</code> has a
 * {@link #start(Context)} method to start itself.
 */
public abstract class ServiceCommand implements Parcelable{
	protected static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * The codes are distinct bit values, so each can be told apart.
     */
    public static final int RESULT_PROGRESS = 0x0010;
    public static final int RESULT_OK = 0x1000;
    public static final int RESULT_EXCEPTION = 0xFFFF;

    private long executorId;

    public void setExecutorId(long executorId) {
        this.executorId = executorId;
        log.d( "ServiceCommand: executorId=%d", executorId);
    }

    /**
     * Cancellation is reported as a RuntimeException, so callers in the middle of a request stop
     * at the next check.
     */
    protected void checkExecutorId() {
        log.d("ServiceCommand: this.executorId=%d ThreadPoolService.executorId=%d", executorId, EventsApplication.executorId);
        if (executorId != EventsApplication.executorId) {
            throw new RuntimeException("Command canceled!");
        }
    }

    public long getExecutorId() {
        return executorId;
    }

    /**
     * Build a notify {@link Uri} pointed to a specific class.
     *
     * @param klass Class the {@link Uri} is built for.
     */
    public static Uri buildNotifyUri(Class klass) {
        return Uri.parse("notify://" + klass.getName());
    }

    public void start(Context context) {
    	// The application context is used, so the service start is not tied to the calling
    	// activity.
    	context = context.getApplicationContext();
        final Intent intent = new Intent(context, ThreadPoolService.class);
        // The command crosses to the service as a Parcelable extra, so every subclass must write
        // and read all its state.
        intent.putExtra(ThreadPoolService.EXTRA_COMMAND, this);
        context.startService(intent);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean serializeExecution() {
		return false;
	}

    /**
     * Subclasses should call this first. Otherwise executorId stays at its default and
     * checkExecutorId compares against that instead.
     */
    protected void execute(Context context) {
        setExecutorId(EventsApplication.executorId);
    }

    protected void sendResult(ResultReceiver resultReceiver, int resultCode) {
        // When no data is given, an empty Bundle is sent.
        sendResult(resultReceiver, resultCode, new Bundle());
    }

    protected void sendResult(ResultReceiver resultReceiver, int resultCode, Bundle result) {
        // A null receiver means nobody is listening, and the result is dropped.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, result);
        }
    }

    protected boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The result is false when there is no active network, or when the active one is not
        // connected.
        return ni != null && ni.isConnected();
    }


}
