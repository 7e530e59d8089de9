/*
 * Calls onRefresh about once a minute while started. onStart posts a delayed message; each handled
 * message refreshes when at least SLEEP_TIME has passed since the last refresh and then posts the
 * next one.
 */
package com.quanolor.event.ui.activities;

import android.os.Handler;
import android.os.Message;

public class ScheduledHandler extends Handler {
    private static final String TAG = "ScheduledHandler";
    
    
    private static final long SLEEP_TIME = 60000L;
    
    private boolean running =false;
    private long lastUpdateTime;

    public synchronized void onStart(){
        if (!running){
            running = true;
            // Zero makes the first delayed message refresh, since its time since zero already
            // exceeds SLEEP_TIME.
            lastUpdateTime = 0;
            schedule();
        }
    }
    
    public synchronized void onStop() {
        if (running){
            // Once cleared, the pending message neither refreshes nor reschedules.
            running = false;
        }
    }
    
    protected void onRefresh(){
    }

    @Override
    public void handleMessage(Message msg) {
        if (running){
            long now = System.currentTimeMillis();
            if (now-lastUpdateTime >= SLEEP_TIME){
                lastUpdateTime = now;
                onRefresh();
            }
            schedule();
        }
    }

    private void schedule(){
        if (running){
            sendEmptyMessageDelayed(0, SLEEP_TIME);
        }
    }
}
