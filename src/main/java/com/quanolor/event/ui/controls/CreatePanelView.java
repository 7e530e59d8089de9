/*
 * Panel whose create actions start posts or events for the event given to setEvent, and it closes
 * itself after each action. Photo posts start CreatePostActivity for a result, so the context must
 * be an Activity. openForEdit installs a listener that takes the next chosen kind instead of
 * starting a new event.
 */
package com.quanolor.event.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.ui.controls.createpanel.CreatePanel;

public class CreatePanelView extends CreatePanel {
    public static final int REQ_CREATE_FORM = 1024;

    private long eventId;
    private String eventName;
    private boolean isPrivate;
    private OnKindSelectedListener listener;

    public CreatePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEvent(long eventId, String eventName, boolean isPrivate) {
        this.isPrivate = isPrivate;
        this.eventId = eventId;
        this.eventName = eventName;
    }

    @Override
    protected void runCreatePhotoPost(){
        Intent intent = new Intent(getContext(), CreatePostActivity.class);
        intent.putExtra("ARG_START_PHOTO", true);
        // Event extras are added only for a positive id, so an id of 0 or below starts the photo
        // post without an event.
        if(eventId > 0){
            intent.putExtra("ARG_EVENT_ID", eventId);
            intent.putExtra("ARG_EVENT_NAME", eventName);
        }
        ((Activity)getContext()).startActivityForResult(intent, REQ_CREATE_FORM);
        close();
    }

    @Override
    protected void runCreateEvent(int createType) {
        if(listener != null){
            OnKindSelectedListener editListener = listener;
            // The field is cleared before the callback so the listener fires only once, and any
            // later choice goes to event creation, including one made from inside the callback.
            listener = null;
            editListener.onKindSelected(createType);
        }
        else {
            ((EventsApplication) getContext().getApplicationContext()).getActivityNavigator().startCreateEvent(getContext(), createType);
        }

        close();
    }

    @Override
    public void runCreatePost(int createType) {
        ((EventsApplication) getContext().getApplicationContext()).getActivityNavigator().startCreatePost(getContext(), eventId, eventName, isPrivate);
        close();
    }

    public void openForEdit(int curKind, OnKindSelectedListener listener) {
        this.listener = listener;
        super.openForEdit(curKind);
    }

    public interface CreatePanelSupportedFragment{

        void closeCreatePanel();

        boolean isCreatePanelOpened();
    }

    public interface OnKindSelectedListener{

        void onKindSelected(int newKind);
    }
}
