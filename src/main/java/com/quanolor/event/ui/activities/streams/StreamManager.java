/*
 * Coordinates data loading for stream list fragments: load, refresh and loadOlder pick a network
 * command from the fragment's StreamMode and hand it one of three ResultReceivers, which report
 * back to the fragment and release the lock. A single lock (the client field) lets only one
 * fragment have a request in flight. A first load that finds the lock taken is parked in
 * lastLoadCommandInfo and replayed by release. The Activity must call onActivityResume and
 * onActivityPause so that the broadcast receiver tracking background subscription refreshes is
 * registered only while resumed.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetEventFeedCommand;
import com.quanolor.event.network.commands.tabs.GetFeedCommand2;
import com.quanolor.event.network.commands.tabs.GetPopularStroryCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.tabs.GetUserFeedCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;

/**
 * Holds two separate fragment roles: client is the lock holder whose request is running, while
 * selected is the fragment that shows progress for background refreshes announced by broadcast.
 */
public class StreamManager {
    private final GlomperLogger log = GlomperLogger.getLogger();

    private final Activity context;

    /**
     * Fragment that receives the start and finish progress updates from SchedulerService
     * broadcasts; it can differ from client.
     */
    private IAutoRefreshList selected = null;
    /**
     * Set by refreshSubs so that the next START broadcast only clears this flag, because refresh
     * already turned progress on for that fragment.
     */
    private boolean refreshServiceStart;
    /**
     * True between a START broadcast and the matching FINISH, so FINISH turns progress off only if
     * START turned it on; cleared on pause since broadcasts are then missed.
     */
    private boolean isRefreshProgress;

    /**
     * Set in onActivityPause and cleared on resume or result; while set, a fragment still holding
     * the lock gets its progress state reapplied on return.
     */
    private boolean wasPaused = false;
    private boolean refreshReciverRegistered;
    /**
     * The lock: null means free, otherwise the fragment whose command is running. It is set only
     * by acquire and cleared only by release.
     */
    private IAutoRefreshList client = null;

    /**
     * Created with no arguments, so it binds to the Looper of the constructing thread and every
     * ResultReceiver callback below runs there, never alongside another callback; construction
     * therefore needs a Looper thread.
     */
    private final Handler handler = new Handler();

    public StreamManager(Activity context) {
        super();
        this.context = context;
    }

    private Activity getActivity() {
        return context;
    }

    /**
     * Same progress restore as in onActivityResume, for when control comes back through an
     * activity result.
     */
    public void onActivityResult() {
        if (wasPaused && client != null) {
            client.setProgress(true, false);
        }
        wasPaused = false;
    }

    /**
     * Must pair with onActivityPause; refreshReciverRegistered guards the unregister so a pause
     * without a prior resume does not unregister a receiver that was never added.
     */
    public void onActivityResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SchedulerService.ACTION_REFRESH_NOTIFY_START);
        filter.addAction(SchedulerService.ACTION_REFRESH_NOTIFY_FINISH);
        context.registerReceiver(refreshNotifyReceiver, filter);
        refreshReciverRegistered = true;
        // A request that finished while paused may still hold the lock, so its fragment gets the
        // two-argument setProgress call with (true, false) again.
        if (wasPaused && client != null) {
            client.setProgress(true, false);
        }
        wasPaused = false;
    }


    void onFragmentResume(IAutoRefreshList fragment) {
    }

    void onFragmentPause(IAutoRefreshList fragment) {
    }

    /**
     * Unregisters only when registered, then marks the pause; any refresh that completes while
     * paused is never seen, so the in-progress flag is reset instead of being left stale.
     */
    public void onActivityPause() {
        if (refreshReciverRegistered) {
            context.unregisterReceiver(refreshNotifyReceiver);
        }
        refreshReciverRegistered = false;
        wasPaused = true;
        isRefreshProgress = false;
    }

    /**
     * Reacts to SchedulerService refresh broadcasts and drives only the selected fragment's
     * progress; all broadcasts are ignored when nothing is selected.
     */
    private final BroadcastReceiver refreshNotifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SchedulerService.ACTION_REFRESH_NOTIFY_START.equals(action)) {
                if (selected != null) {
                    log.d("StreamManager: refreshNotifyReceiver.onReceive: periodic refresh notification, selected %s", selected);
                    isRefreshProgress = true;
                    // After refreshSubs, START arrives for a refresh whose progress was already
                    // set, so the flag is consumed once instead; a later periodic START shows
                    // progress normally.
                    if (!refreshServiceStart){
                    	selected.setProgress(true);
                    } else {
                    	refreshServiceStart = false;
                    }
                }
            } else if (SchedulerService.ACTION_REFRESH_NOTIFY_FINISH.equals(action)) {
                if (selected != null) {
                    log.d("StreamManager: refreshNotifyReceiver.onReceive: complete");
                        if (isRefreshProgress) {
                            selected.setProgress(false);
                            isRefreshProgress = false;
                        }
                    // The update time is saved on every FINISH while a fragment is selected,
                    // whatever the result code.
                    Storage.saveLastStreamUdpateTime(context);

                    // When the extra is missing the code defaults to RESULT_EXCEPTION, so the
                    // result bundle is read only for an explicit RESULT_OK.
                    int resultCode = intent.getIntExtra(SchedulerService.EXTRA_REFRESH_NOTIFY_CODE, ServiceCommand.RESULT_EXCEPTION);
                    Bundle resultData = intent.getParcelableExtra(SchedulerService.EXTRA_REFRESH_NOTIFY_DATA);
                    if (ServiceCommand.RESULT_OK == resultCode) {
                        int count = resultData.getInt("count", -1);
                        int newPostsCount = resultData.getInt("new", -1);
                        log.d("StreamManager: refreshNotifyReceiver.onReceive: count=%d new=%d", count, newPostsCount);

                    }
                }
            } else {
                log.w("StreamManager: unsupported action: %s", intent);
            }
        }
    };
    /**
     * Handles results of load and loadRemaining and keeps the lock held across repeated rounds.
     * Example: a first page with hasMore=true calls loadRemaining for the same client; when a
     * later page reports hasMore=false, onFirstLoaded(false) runs and the lock is released.
     */
    private final ResultReceiver firstLoadReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: firstLoadReceiver.onReceiveResult: resultCode=%d", resultCode);
            if (ServiceCommand.RESULT_OK == resultCode) {
            	
                // The update time is recorded only when no client holds the lock or the client is
                // in NORMAL mode.
                if (client == null || client.getMode() == StreamMode.NORMAL){
                    Storage.saveLastStreamUdpateTime(context);
                }


                int count = resultData.getInt("count", -1);
                int newPostsCount = resultData.getInt("new", -1);
                log.d("StreamManager: firstLoadReceiver.onReceiveResult: count=%d new=%d", count, newPostsCount);
                // A missing hasMore key counts as false, ending the load chain.
                if (resultData.getBoolean("hasMore", false)) {
                    log.d("StreamManager: has more items, loading further");
                    // Starts another round without releasing, so another fragment's load keeps
                    // waiting in lastLoadCommandInfo until the chain ends.
                    StreamManager.this.loadRemaining(client);
                } else {
                    if (client != null) {
                        client.onFirstLoaded(false);
                        StreamManager.this.release(client);
                    }

                }

            } else {
                // On any non-OK code progress is turned off and the lock released; onFirstLoaded
                // is not called here.
                if (client != null) {
                    client.setProgress(false);
                    StreamManager.this.release(client);
                }
            }
        }
    };
    /**
     * Handles refresh results: always saves the update time, then turns off the client's progress
     * and releases the lock whatever the result code.
     */
    private final ResultReceiver loadNewReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: loadNewReceiver.onReceiveResult: resultCode=%d", resultCode);
            Storage.saveLastStreamUdpateTime(context);
            if (client != null) {
                client.setProgress(false);
                if (ServiceCommand.RESULT_OK == resultCode) {
                    int count = resultData.getInt("count", -1);
                    int newPostsCount = resultData.getInt("new", -1);
                    log.d("StreamManager: loadNewReceiver.onReceiveResult: count=%d new=%d", count, newPostsCount);
                }
                StreamManager.this.release(client);

            }

        }
    };
    /**
     * Handles loadOlder results; onOlderLoaded receives true only when an OK result reports
     * hasMore=false, meaning the end of the stream was reached.
     */
    private final ResultReceiver loadOlderReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            log.d("StreamManager: loadOlderReceiver.onReceiveResult: resultCode=%d resultData=%s", resultCode, resultData);
            // The update time is saved for no client or for NORMAL and EVENTS modes only.
            if (client == null || client.getMode() == StreamMode.NORMAL || client.getMode() == StreamMode.EVENTS) {
                Storage.saveLastStreamUdpateTime(context);
            }

            if (client == null) {
                log.d("StreamManager: loadOlderReceiver.onReceiveResult: client is null");
            } else {
                if (ServiceCommand.RESULT_OK == resultCode) {

                    // hasMore defaults to true here, so a bundle without the key is treated as
                    // having more items, passing false.
                    client.onOlderLoaded(!resultData.getBoolean("hasMore", true));
                } else {
                    client.onOlderLoaded(false);
                }
                StreamManager.this.release(client);
            }
        }
    };

    /**
     * Replaces the selection unconditionally; the comparison with the old fragment has no effect.
     */
    void setSelected(IAutoRefreshList fragment) {
        if (selected != null && selected != fragment) {
        }
        selected = fragment;
        log.d("StreamManager: setSelected(%s)", fragment);
    }

    /**
     * Clears only when the caller is the current selection, so a fragment leaving late cannot drop
     * a newer fragment's selection.
     */
    void clearSelected(IAutoRefreshList fragment) {
        if (selected == fragment) {
            selected = null;
        }
    }


    /**
     * Identity check used by loadRemaining so that only the fragment already holding the lock can
     * continue a load chain.
     */
    private boolean hasLock(IAutoRefreshList fragment) {
        log.d("StreamManager: hasLock=%s", client == fragment);
        return client == fragment;
    }


    /**
     * Non-reentrant: a fragment that already holds the lock is refused too, because only a null
     * client can be taken.
     */
    private boolean acquire(IAutoRefreshList fragment) {
        boolean acuired = false;
        if (client == null) {
            client = fragment;
            acuired = true;
        }
        log.d("StreamManager: acquire %s: %s; client=%s", acuired, fragment, client);
        return acuired;
    }


    /**
     * Returns true when the caller held the lock or the lock was already free; the free case is
     * logged with a stack trace. A release by another fragment while the lock is held returns
     * false and changes nothing.
     */
    boolean release(IAutoRefreshList fragment) {
        log.d("StreamManager: release: %s; client=%s", fragment, client);
        boolean released = false;

        if (client == fragment) {
            client = null;
            released = true;
        } else {
            if (client == null) {
                log.w(new Exception(), "Releasing StreamManager without acquiring it first: %s", fragment.getStreamId());
                released = true;
            }
        }
        // Replays a parked load. Example: A holds the lock, B's load is parked; when A releases,
        // load(A, true) takes the lock for A and runs B's saved command, so its results reach A
        // through firstLoadReceiver.
        if (released) {
            if (lastLoadCommandInfo != null) {
                load(fragment, true);
            }

        }
        return released;
    }

    /**
     * Async load fragment data for activity fragment
     */
    public boolean load(IAutoRefreshList fragment) {
        return load(fragment, false);
    }

    private LoadCommandInfo lastLoadCommandInfo;

    /**
     * With loadLast true, lastLoadCommandInfo must be non-null, because the command switch reads
     * it directly; release calls it only in that case.
     */
    public boolean load(IAutoRefreshList fragment, boolean loadLast) {
        boolean result = false;
        // NONE mode never takes the lock: it ends progress and reports the first load as done,
        // returning false.
        if (fragment.getMode() == StreamMode.NONE) {
            fragment.setProgress(false);
            fragment.onFirstLoaded(false);
        } else {

            if (acquire(fragment)) {
                log.d("StreamManager: load");
                client.setProgress(true);
                // A new LoadCommandInfo captures the fragment's values now, so a parked request
                // replays with the values it had when it was parked.
                LoadCommandInfo commandInfo = loadLast ? lastLoadCommandInfo :
                        new LoadCommandInfo(fragment.getMode(), fragment.getStreamId(),
                                fragment.getFilter(), fragment.getLocalPostId(), fragment.getRemotePostId(),
                                fragment.isGroup());
                // Each branch starts one command whose results go to firstLoadReceiver; any mode
                // not listed falls into the default branch.
                switch (commandInfo.getStreamMode()) {
                    case USER_POSTS_FEED:
                    case USER_EVENTS_FEED:
                    case PLACES_FEED:
                    case USER_PLANS_FEED:
                    case USER_STORIES:
                        new GetUserFeedCommand(commandInfo.getLocalPostId(), 0, true, -1, commandInfo.getStreamMode(), firstLoadReceiver).start(getActivity());
                        break;
                    case EVENTS:
                        new GetAllEventsCommand(commandInfo.getStreamId(), commandInfo.getFilter(), null,  20, 0, true, firstLoadReceiver).start(getActivity());
                        break;
                    case EVENT_FEED:
                        new GetEventFeedCommand(commandInfo.getLocalPostId(), commandInfo.getRemotePostId(), -1, true, -1, firstLoadReceiver).start(getActivity());
                        break;
                    case POSTER_STREAM:
                        UpdatePostresService.udaptePoster(context, UpdatePostresService.getStreamPosterInfo(commandInfo.getFilter()), firstLoadReceiver);
                        break;
                    case STORIES:
                        new GetAllEventsCommand(commandInfo.getStreamId(), commandInfo.getFilter(), "s",  20, 0, true, firstLoadReceiver).start(getActivity());
                        break;
                    case POPULAR_NEARBY:
                        new GetPopularStroryCommand(firstLoadReceiver).start(getActivity());
                        break;
                    case PLANS_SUBS:
                        new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
                        break;
                    case NEARBY_PLANS:
                        new GetAllEventsCommand(commandInfo.getStreamId(), commandInfo.getFilter(), "p",  20, 0, true, firstLoadReceiver).start(getActivity());
                        break;
                    default: {
                        if (commandInfo.isGroup()) {
                            new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
                        } else {
                            new GetFeedCommand2(commandInfo.getStreamId(), false, firstLoadReceiver).start(getActivity());
                        }
                        break;
                    }
                }
                // The parked request is dropped once started, so release does not replay it again.
                if (loadLast) {
                    lastLoadCommandInfo = null;
                }
                result = true;
            } else {
                // When the lock is busy only an ordinary load is parked; it overwrites any earlier
                // parked load, so only the most recent one survives.
                if (!loadLast) {
                    lastLoadCommandInfo = new LoadCommandInfo(fragment.getMode(), fragment.getStreamId(),
                            fragment.getFilter(), fragment.getLocalPostId(), fragment.getRemotePostId(),
                            fragment.isGroup());
                }

            }
        }
        return result;
    }

    /**
     * Continues a first load after hasMore; it runs only for the lock holder and returns false
     * otherwise, so it never takes the lock itself.
     */
    private boolean loadRemaining(IAutoRefreshList fragment) {
        boolean result = false;
        if (hasLock(fragment)) {
            log.d("StreamManager: load remaining");
            switch (fragment.getMode()) {
                case USER_POSTS_FEED:
                case USER_EVENTS_FEED:
                case PLACES_FEED:
                case USER_PLANS_FEED:
                case USER_STORIES:
                    // Compared with load, these commands use -1 in place of 0 and a count of 20,
                    // continuing the earlier page rather than starting anew.
                    new GetUserFeedCommand(fragment.getLocalPostId(), -1, true, 20, fragment.getMode(), firstLoadReceiver).start(getActivity());
                    break;
                case EVENTS:
                    new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), null,  20, -1, true, firstLoadReceiver).start(getActivity());
                    break;
                case EVENT_FEED:
                    new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, true, -1, firstLoadReceiver).start(getActivity());
                    break;
                case STORIES:
                    new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "s", 20, -1, true, firstLoadReceiver).start(getActivity());
                    break;
                case POPULAR_NEARBY:
                    new GetPopularStroryCommand(firstLoadReceiver).start(getActivity());
                    break;
                case PLANS_SUBS:
                    new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
                    break;
                case NEARBY_PLANS:
                    new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "p", 20, -1, true, firstLoadReceiver).start(getActivity());
                    break;
                // Any mode without its own case here, POSTER_STREAM included, goes to this default
                // branch.
                default: {
                    if (fragment.isGroup()) {
                        new GetSubscriptionCommand(true, 20, firstLoadReceiver).start(getActivity());
                    } else {
                        new GetFeedCommand2(fragment.getStreamId(), false, firstLoadReceiver).start(getActivity());
                    }
                    break;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Async refresh fragment data for activity fragment
     */
    public boolean refresh(IAutoRefreshList fragment) {
        // Unlike load, a refresh that finds the lock busy is neither parked nor retried; the
        // method just returns false.
        boolean result = false;
        if (fragment.getMode() == StreamMode.NONE) {
            fragment.setProgress(false);
        } else {
            if (acquire(fragment)) {
                log.d("StreamManager: refresh");
                // Progress is set before dispatch; for subscription refreshes this is why
                // refreshSubs sets refreshServiceStart, so START does not set it a second time.
                client.setProgress(true);
                long id = fragment.getStreamId();
                log.d("StreamManager: refresh id=%d", id);
                switch (fragment.getMode()) {
                    case USER_POSTS_FEED:
                    case USER_EVENTS_FEED:
                    case PLACES_FEED:
                    case USER_PLANS_FEED:
                    case USER_STORIES:
                        new GetUserFeedCommand(fragment.getLocalPostId(), -1, true, 20, fragment.getMode(), loadNewReceiver).start(getActivity());
                        break;
                    case EVENTS:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), null,  20, 0, true, loadNewReceiver).start(getActivity());
                        break;
                    case EVENT_FEED:
                        new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, true, -1, loadNewReceiver).start(getActivity());
                        break;
                    case POSTER_STREAM:
                        UpdatePostresService.udaptePoster(context, UpdatePostresService.getStreamPosterInfo(fragment.getFilter()), loadNewReceiver);
                        break;
                    case STORIES:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "s",  20, 0, true, loadNewReceiver).start(getActivity());
                        break;
                    case POPULAR_NEARBY:
                        new GetPopularStroryCommand(loadNewReceiver).start(getActivity());
                        break;

                    case PLANS_SUBS:
                        // Subscription refreshes run through SchedulerService instead of a
                        // receiver here, so the lock is released at once and the broadcasts drive
                        // progress.
                        refreshSubs(fragment);
                        break;
                    case NEARBY_PLANS:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "p",  20, 0, true, loadNewReceiver).start(getActivity());
                        break;
                    default: {
                        if (fragment.isGroup()) {
                            refreshSubs(fragment);
                        } else {
                            // The boolean differs from load's false for the same command,
                            // distinguishing a refresh from a first load.
                            new GetFeedCommand2(id, true, loadNewReceiver).start(getActivity());
                        }
                        break;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks the background service for a subscription refresh with notify set, then hands progress
     * over to the broadcast receiver by making the fragment selected and releasing the lock at
     * once.
     */
    private void refreshSubs(IAutoRefreshList fragment) {
        Bundle options = new Bundle();
        options.putBoolean("notify", true);
        SchedulerService.start(context, SchedulerService.ACTION_REFRESH_SUBSCRIPTION, options);
        refreshServiceStart = true;
        setSelected(fragment);
        // Release comes last: it may replay a parked load, which needs the lock and the flags
        // above already in place.
        release(fragment);
    }

    /**
     * NONE mode reports onOlderLoaded(false) without locking; a busy lock makes the request a
     * logged no-op that returns false.
     */
    boolean loadOlder(IAutoRefreshList fragment) {
        boolean result = false;
        if (fragment.getMode() == StreamMode.NONE) {
            fragment.onOlderLoaded(false);
        } else {
            if (acquire(fragment)) {
                client.setProgress(true);
                log.d("StreamManager: load older streamId=%s", fragment.getStreamId());

                switch (fragment.getMode()) {
                    case USER_POSTS_FEED:
                    case USER_EVENTS_FEED:
                    case PLACES_FEED:
                    case USER_PLANS_FEED:
                    case USER_STORIES:
                        // The false flag, in place of true in load and refresh, asks for older
                        // items than those already shown.
                        new GetUserFeedCommand(fragment.getLocalPostId(), -1, false, 20, fragment.getMode(), loadOlderReceiver).start(getActivity());
                        break;
                    case EVENTS:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), null,  20, -1, false, loadOlderReceiver).start(getActivity());
                        break;
                    case EVENT_FEED:
                        new GetEventFeedCommand(fragment.getLocalPostId(), fragment.getRemotePostId(), -1, false, -1, loadOlderReceiver).start(getActivity());
                        break;
                    case STORIES:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "s",  20, -1, false, loadOlderReceiver).start(getActivity());
                        break;
                    case POPULAR_NEARBY:
                        new GetPopularStroryCommand(loadOlderReceiver).start(getActivity());
                        break;
                    case PLANS_SUBS:
                        new GetSubscriptionCommand(false, 20, loadOlderReceiver).start(getActivity());
                        break;
                    case NEARBY_PLANS:
                        new GetAllEventsCommand(fragment.getStreamId(), fragment.getFilter(), "p",  20, -1, false, loadOlderReceiver).start(getActivity());
                        break;
                    // Every mode without its own case, group or not, loads older items through the
                    // subscription command.
                    default: {
                        new GetSubscriptionCommand(false, 20, loadOlderReceiver).start(getActivity());
                        break;
                    }
                }
                result = true;
            } else {
                log.d("StreamManager: load older ignore");
            }
        }
        return result;
    }

    /**
     * Immutable snapshot of the fragment values that load uses to build a command, kept so that a
     * parked request can be replayed later.
     */
    private class LoadCommandInfo {
        private final StreamMode streamMode;
        private final long streamId;
        private final String filter;
        private final long localPostId;
        private final long remotePostId;
        private final boolean isGroup;

        public LoadCommandInfo(StreamMode streamMode, long streamId, String filter, long localPostId, long remotePostId, boolean group) {
            this.streamMode = streamMode;
            this.streamId = streamId;
            this.filter = filter;
            this.localPostId = localPostId;
            this.remotePostId = remotePostId;
            isGroup = group;
        }

        public StreamMode getStreamMode() {
            return streamMode;
        }

        public long getStreamId() {
            return streamId;
        }

        public String getFilter() {
            return filter;
        }

        public long getLocalPostId() {
            return localPostId;
        }

        public long getRemotePostId() {
            return remotePostId;
        }

        public boolean isGroup() {
            return isGroup;
        }
    }
}
