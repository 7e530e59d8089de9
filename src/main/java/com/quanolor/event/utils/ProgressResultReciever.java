/*
 * ResultReceiver that sends progress updates separately from results. Progress travels under the
 * reserved code Integer.MAX_VALUE with its value in the bundle, and onReceiveResult routes it to
 * onProgressChanged while everything else goes to onResult. An instance built around another
 * receiver forwards send calls to it.
 */
package com.quanolor.event.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class ProgressResultReciever extends ResultReceiver {

    public static final String PROGRESS_CHANGED_KEY = "pregressCode";
    /**
     * Reserved code: a result sent with this code would be handled as progress.
     */
    private static final int PROGRESS_CHANGED = Integer.MAX_VALUE;
    private ResultReceiver receiver;

    public ProgressResultReciever(Handler handler) {
        super(handler);
    }

    /**
     * Wrapper with no handler of its own. send forwards every call to the wrapped receiver.
     */
    public ProgressResultReciever(ResultReceiver receiver) {
        super(null);
        this.receiver = receiver;
    }

    /**
     * When wrapping, results go through the wrapped receiver, so the callbacks fire on that
     * receiver's side rather than on this object.
     */
    public void send(int resultCode, Bundle resultData) {
        if (this.receiver != null)
            this.receiver.send(resultCode, resultData);
        else
            super.send(resultCode, resultData);
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == PROGRESS_CHANGED)
            onProgressChanged(resultData.getInt(PROGRESS_CHANGED_KEY));
        else
            onResult(resultCode, resultData);
    };

    /**
     * The value is carried in the bundle under PROGRESS_CHANGED_KEY, which onReceiveResult reads
     * back.
     */
    public void sendProgress(int resultCode) {
        Bundle resultData = new Bundle();
        resultData.putInt(PROGRESS_CHANGED_KEY, resultCode);
        send(PROGRESS_CHANGED, resultData);
    }

    protected void onResult(int resultCode, Bundle resultData) {};

    protected void onProgressChanged(int resultCode) {};

    /**
     * Unparcels a plain ResultReceiver and wraps it, so sends made in the receiving process travel
     * back to the original instance, which then dispatches them to its progress and result
     * callbacks.
     */
    public static final Parcelable.Creator<ProgressResultReciever> CREATOR = new Parcelable.Creator<ProgressResultReciever>() {

        @Override
        public ProgressResultReciever[] newArray(int size) {
            return new ProgressResultReciever[size];
        }

        @Override
        public ProgressResultReciever createFromParcel(Parcel source) {
            ResultReceiver r = ResultReceiver.CREATOR.createFromParcel(source);
            return new ProgressResultReciever(r);
        }
    };

}
