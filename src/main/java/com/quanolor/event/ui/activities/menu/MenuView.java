/*
 * Side menu panel that lists the entries of the application's menu provider with per-entry
 * counters and a notification bubble. onActivityCreated must run first, since it binds the
 * activity, provider, bubble and adapter the other methods use. onResume registers content
 * observers whose changes start an UpdateMenuStatistics task; when it finishes, setMenuCounters
 * reads the saved counts from Storage, redraws the list and tells the host to show or hide its
 * updates indicator. A separate notification observer counts unread, unshown notifications to open
 * or close the bubble, and onPause unregisters all three observers. The host activity must
 * implement MenuSupportActivity, as it is cast to it.
 */
package com.quanolor.event.ui.activities.menu;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.apps.IMenuProvider;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BubblePopup;
import com.quanolor.event.ui.activities.MyStreamActivity;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;

import java.util.ArrayList;
import java.util.List;

public class MenuView extends LinearLayout implements BubblePopup.BubbleDelegate, UpdateMenuStatistics.UpdateStatisticListener {
    protected static final GlomperLogger log = GlomperLogger.getLogger();

    private IMenuProvider menuProvider;
    private BubblePopup bubblePopup;
    private MenuAdapter menuAdapter;
    private Activity activity;

    /**
     * Counts cached from Storage by setMenuCounters and read by the adapter each time a row is
     * drawn.
     */
    private int todatEventsCount;
    private int todatFavEventsCount;
    private int postsCountNew;
    private int friendsCountNew;

    /**
     * Row labels in the same order as the provider's menu array, so a list position also indexes
     * the provider's enum and icon arrays.
     */
    private List<String> list = new ArrayList<String>();

    /**
     * Observers deliver onChange through this handler, so counter refreshes start from the thread
     * that built the view.
     */
    private final Handler handler = new Handler();

    /**
     * Fires on changes to the stream view; like statisticsObserver it only starts a fresh
     * statistics task.
     */
    private final ContentObserver updatesCountObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            log.d("Storage: MenuView: updatesCountObserver: onChange()");
            updateMenuCounters();
        }
    };

    private final ContentObserver statisticsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            log.d("Storage: MenuView: statisticsObserver: onChange()");

            updateMenuCounters();
        }
    };

    /**
     * Fires on notification changes and recounts pending notifications for the bubble.
     */
    private final ContentObserver notificationObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            checkNotifications();
        }
    };

    /**
     * Must run before onResume, setMenuCounters or setSelectedItem, which use the activity,
     * provider and adapter set here. The labels are added after the adapter is attached, but the
     * adapter wraps the same list object, so those labels are what it shows.
     */
    public void onActivityCreated(Activity activity) {
        this.activity = activity;
        menuProvider = ((EventsApplication) getActivity().getApplication()).getMenuProvider();
        bubblePopup = new BubblePopup(getActivity(), this);
        final ListView listMenu = (ListView) findViewById(R.id.menuListItems);
        listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Highlights the row before telling the host which entry was picked; pos indexes
                // the provider's menu array directly.
                setSelected(pos);

                ((MenuSupportActivity) getActivity()).onMenuSelected(menuProvider.getItemsMenu()[pos]);
            }
        });
        menuAdapter = new MenuAdapter(getActivity(), R.layout.menu_list, list);
        listMenu.setAdapter(menuAdapter);

        initListMenu();
    }

    public Activity getActivity() {
        return activity;
    }

    private View getView() {
        return this;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only inflates the layout; the activity and everything that depends on it stay unset until
     * onActivityCreated.
     */
    public MenuView(LayoutInflater inflater) {
        super(inflater.getContext());

        inflater.inflate(R.layout.menu_list, this);
    }

    /**
     * Does nothing until an activity is bound; otherwise a background task recomputes the counts
     * and calls back setMenuCounters.
     */
    public void updateMenuCounters() {
        if (getActivity() != null) {
            new UpdateMenuStatistics(getActivity(), this).execute();
        }
    }

    private class ViewHolder {
        protected ImageView icon;
        protected TextView text, count, updates, todayLabel;
    }

    private class MenuAdapter extends ArrayAdapter<String> {
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public MenuAdapter(Context context, int textViewResourceId, List<String> items) {
            super(context, textViewResourceId, items);
        }

        /**
         * Recycled rows keep their ViewHolder in the tag. Every optional view is hidden first so a
         * reused row never keeps another entry's counter, and then only the branch for this
         * position's entry may show one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.menu_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.item_text);
                holder.text.setTextAppearance(getContext(), R.style.menuNormalText);
                holder.icon = (ImageView) convertView.findViewById(R.id.image_view);
                holder.count = (TextView) convertView.findViewById(R.id.item_count);
                holder.updates = (TextView) convertView.findViewById(R.id.item_updates);
                holder.todayLabel = (TextView) convertView.findViewById(R.id.item_count_today);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(getItem(position));
            holder.count.setVisibility(GONE);
            holder.todayLabel.setVisibility(GONE);
            holder.updates.setVisibility(GONE);

            final MenuEnum menuItem = menuProvider.getItemsMenu()[position];

            // The user-name row shows the stored user name only when the application flag allows
            // it; otherwise it keeps its resource label.
            if (MenuEnum.USER_NAME == menuItem && EventsApplication.SUPPORT_MENU_USER_NAM) {
                holder.text.setText(Storage.getUserName(getActivity()));
            } else if (MenuEnum.CONTACTS == menuItem) {
                // New friends and new posts show as a badge such as "+3" for 3 new items; zero
                // leaves it hidden.
                if (friendsCountNew > 0) {
                    holder.updates.setVisibility(VISIBLE);
                    holder.updates.setText("+" + String.valueOf(friendsCountNew));
                }
            } else if (MenuEnum.ACTIVITY_FEED == menuItem) {
                if (postsCountNew > 0) {
                    holder.updates.setVisibility(VISIBLE);
                    holder.updates.setText("+" + String.valueOf(postsCountNew));
                }
            } else if (MenuEnum.EVENTS_CALENDAR == menuItem) {
                // Today's event counts show as a plain number together with the today label.
                if (todatEventsCount != 0) {
                    holder.count.setText(String.valueOf(todatEventsCount));
                    holder.count.setVisibility(VISIBLE);
                    holder.todayLabel.setVisibility(VISIBLE);
                }
            } else if (MenuEnum.FAV_EVENTS == menuItem) {
                if (todatFavEventsCount != 0) {
                    holder.count.setText(String.valueOf(todatFavEventsCount));
                    holder.count.setVisibility(VISIBLE);
                    holder.todayLabel.setVisibility(VISIBLE);
                }
            }

            // The selected row takes the active icon and text colour; others need the normal icon
            // and a transparent background reset explicitly, because the view may have been the
            // selected row before.
            if (selectedPosition == position) {
                holder.icon.setImageResource(menuProvider.getItemsActiveIcons()[position]);
                holder.text.setTextColor(getContext().getResources().getColor(R.color.menu_text_active));
                convertView.setBackgroundResource(R.drawable.menu_item_selection);
            } else {
                holder.icon.setImageResource(menuProvider.getItemsIcons()[position]);
                holder.text.setTextColor(getContext().getResources().getColor(R.color.menu_text_normal));
                convertView.setBackgroundColor(0);
            }

            return convertView;
        }
    }

    @Override
    public void setMenuCounters() {
        if (getActivity() != null) {
            this.friendsCountNew = Storage.getNewFriendsMeCount(getActivity().getApplicationContext());
            this.todatEventsCount = Storage.getTodayEventsCount(EventsApplication.getApplication());
            this.todatFavEventsCount = Storage.getTodayFavEventsCount(EventsApplication.getApplication());
            this.postsCountNew = Storage.getNewPostsCount(getActivity().getApplicationContext());

            if (!isContainsLifeStream() || activity instanceof MyStreamActivity) {
                this.postsCountNew = 0;
                Storage.resetNewPostsCount(activity);
            }
            menuAdapter.notifyDataSetChanged();

            if (postsCountNew == 0 && friendsCountNew == 0) {
                ((MenuSupportActivity) getActivity()).hideUpdatesIndicator();
            } else {
                ((MenuSupportActivity) getActivity()).showUpdatesIndicator();
            }
        }
    }

    /**
     * True as soon as the provider's menu contains ACTIVITY_FEED.
     */
    private boolean isContainsLifeStream() {
        boolean res = false;
        for (MenuEnum menuItem : menuProvider.getItemsMenu()) {
            if (menuItem == MenuEnum.ACTIVITY_FEED) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Skips the redraw when the position is unchanged.
     */
    private void setSelected(int pos) {
        if (menuAdapter.selectedPosition != pos) {
            menuAdapter.selectedPosition = pos;
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void onResume() {
        // Observers are registered without descendants, so only notifications on these exact URIs
        // trigger them. The host's current entry is then re-highlighted and the counters refreshed
        // so the menu is current after returning to the screen.
        getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("stream/view"), false, updatesCountObserver);
        getActivity().getContentResolver().registerContentObserver(GlomperStore.contentUri("notification/notification"), false, notificationObserver);
        getActivity().getContentResolver().registerContentObserver(FriendsUtil.URI_NOTIFY, false, statisticsObserver);

        setSelectedItem(((MenuSupportActivity) getActivity()).getCurrentMenuItem());

        updateMenuCounters();
    }

    /**
     * Pairs with onResume; all three observers are dropped so no callbacks arrive while paused.
     */
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(updatesCountObserver);
        getActivity().getContentResolver().unregisterContentObserver(statisticsObserver);
        getActivity().getContentResolver().unregisterContentObserver(notificationObserver);
    }

    /**
     * A null entry leaves the highlight as it is, while an entry not in the menu clears it to -1;
     * if an entry appeared twice, the last match would win.
     */
    public void setSelectedItem(MenuEnum menuEnum) {
        if (menuEnum != null) {
            menuAdapter.selectedPosition = -1;
            for (int i = 0; i < menuProvider.getItemsMenu().length; i++) {
                if (menuProvider.getItemsMenu()[i] == menuEnum) {
                    menuAdapter.selectedPosition = i;
                }
            }
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Labels are appended, not replaced, so a second call would list every entry twice.
     */
    private void initListMenu() {
        for (int i = 0; i < menuProvider.getItemsTexts().length; i++) {
            list.add(getContext().getResources().getString(menuProvider.getItemsTexts()[i]));
        }
    }

    public void closePopup() {
        if (bubblePopup != null) {
            bubblePopup.closePopup();
        }
    }

    /**
     * Skipped while the host is the notification list itself. The number of notifications neither
     * read nor shown is queried off the main thread, and the result drives showNotificationPopup.
     */
    public void checkNotifications() {
        log.d("NOTIFICATIONS: checkNotifications");
        if (getActivity() != null && !(getActivity() instanceof NotificationListActivity)) {
            new AsyncQueryHandler(getActivity().getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    int count = 0;
                    // count(_id) gives a single row; an empty cursor counts as zero.
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                    cursor.close();

                    log.d("NOTIFICATIONS: checkNotifications result = %d", count);
                    showNotificationPopup(count);
                }

            }.startQuery(0,
                    null,
                    GlomperStore.contentUri("notification/notification"),
                    new String[]{"count(_id)"},
                    "is_read = 0 and is_shown = 0",
                    null,
                    "_id desc");
        }
    }

    /**
     * Zero or fewer closes the bubble. Otherwise it opens only when the stored notification time
     * is later than the last notification time, e.g. 200 against 150 opens it while 150 against
     * 150 does not.
     */
    public void showNotificationPopup(int notificationsCount) {
        if (getActivity() != null) {
            if (notificationsCount <= 0) {
               bubblePopup.closePopup();
            } else {
                log.d("NOTIFICATIONS: showNotificationPopup %d", notificationsCount);
                if (Storage.getNotificationTime(getActivity()) > Storage.getLastNotificationTime(getActivity())) {
                    bubblePopup.showPopup(getActivity(), getView(), notificationsCount);
                }
            }
        }
    }

    /**
     * Asks the bubble to place itself again against this view.
     */
    public void updateBublePostition() {
        bubblePopup.showPopop(getActivity(), getView());
    }

    @Override
    public void openMenu() {
        Intent menuIntent = new Intent(getContext(), NotificationListActivity.class);
        getContext().startActivity(menuIntent);
    }
}
