/*
 * Holds the map markers built from cursor rows and swaps each marker between its normal and active
 * drawable as the user taps. addAll turns rows into EventOverlay items and calls populate so the
 * base overlay re-reads size and createItem; clear dismisses popups, empties the list and resets
 * focus. Tapping an item gives it the active drawable, tapping the map restores the previously
 * focused item's normal drawable, and tapping a balloon opens the event details screen.
 * overlayItemList is the one store that size, createItem and the tap handlers all index into, so
 * indexes from the base class follow its order.
 */
package com.quanolor.event.ui.activities.map;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.quanolor.event.network.PostType;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MarketItemOverlay extends BalloonItemizedOverlay<EventOverlay> {

    /**
     * Offset added to an item's kind to pick its active drawable, e.g. kind 1005 is drawn with key
     * 1105 while tapped.
     */
    private static int ACTIVE = 100;
    private List<EventOverlay> overlayItemList = new ArrayList<EventOverlay>();

    /**
     * Set by unmarkLastMarker from the base class's focus index; -1 means no item had focus.
     */
    private int lastIndex = -1;

    public MarketItemOverlay(MapView mapView) {
        super(mapView);

        // populate runs here so the base overlay has read the item count, zero at this point,
        // before the map draws it.
        populate();
    }

    @Override
    public int size() {
        // Read by the base class during populate; it must agree with the indexes createItem
        // accepts.
        return overlayItemList.size();
    }

    @Override
    protected synchronized EventOverlay createItem(int i) {
        return overlayItemList.get(i);
    }

    /**
     * Popups are dismissed before the list is emptied so no balloon stays bound to a removed item;
     * focus goes back to -1 and populate makes the base overlay drop its cached items.
     */
    public synchronized void clear() {
        for (EventOverlay eventOverlay : overlayItemList) {
            removePopup(eventOverlay);
        }

        overlayItemList.clear();

        setLastFocusedIndex(-1);
        populate();
    }

    @Override
    protected boolean onTap(int index) {
        // Switches the tapped item to its active drawable before the base class shows its balloon;
        // the normal drawable comes back through unmarkLastMarker or onBalloonTap.
        EventOverlay item = overlayItemList.get(index);
        Drawable marker = MarkerEventType.getMarkerType(item.kindId + ACTIVE);
        item.setMarker(boundCenterBottom(marker));

        return super.onTap(index);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        // Runs before the base handling, so the item that had focus is reset to its normal
        // drawable while the last focused index still points at it.
        unmarkLastMarker();
        return super.onTap(p, mapView);
    }

    private void unmarkLastMarker() {
        // A negative index means nothing had focus, so no marker is reset.
        lastIndex = getLastFocusedIndex();
        if (lastIndex >= 0) {
            EventOverlay oldItem = overlayItemList.get(lastIndex);
            Drawable oldDrawable = MarkerEventType.getMarkerType(oldItem.kindId);
            oldItem.setMarker(boundCenterBottom(oldDrawable));
        }
    }

    /**
     * Appends one marker per cursor row that has both coordinates, reading each field from the
     * given column index; rows with a null latitude or longitude are skipped. altDescIdx of -1
     * means there is no fallback description column, and forstmat is a format string given the
     * description as its only argument. A null or empty cursor changes nothing, while populate
     * runs for any non-empty cursor even if every row was skipped.
     */
    public synchronized void addAll(
            Cursor cursor,
            int idIdx,
            int idRemoteIdx,
            int kindIdx,
            int titleIdx,
            int descIdx,
            int altDescIdx,
            int latIdx,
            int lnIdx,
            int isStoryIdx,
            int isPlanIdx,
            int startTimeIdx,
            int endTimeIdx,
            String forstmat) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(latIdx) && !cursor.isNull(lnIdx)) {
                        final long id = cursor.getLong(idIdx);
                        final long remoteId = cursor.getLong(idRemoteIdx);

                        final String title = cursor.getString(titleIdx);
                        String desc = cursor.getString(descIdx);
                        // A null or empty description falls back to the alternate column, e.g.
                        // desc "" with altDescIdx 7 reads column 7 instead.
                        if (TextUtils.isEmpty(desc) && altDescIdx != -1) {
                            desc = cursor.getString(altDescIdx);
                        }

                        final int kind = cursor.getInt(kindIdx);

                        // Flags are stored as integers and only exactly 1 counts as set.
                        final boolean isStory = cursor.getInt(isStoryIdx) == 1;
                        final boolean isPlan = cursor.getInt(isPlanIdx) == 1;

                        final long startTime = cursor.getLong(startTimeIdx);
                        final long endTime = cursor.getLong(endTimeIdx);

                        // kinds outside the supported marker range fall back to 1000
                        final int knd = (kind < 1000 || kind > 1013) ? 1000 : kind;

                        final float lat = cursor.getFloat(latIdx);
                        final float ln = cursor.getFloat(lnIdx);
                        // GeoPoint takes integer microdegrees, so a latitude of 52.5 becomes
                        // 52500000, the cast truncating toward zero. The post type is STORY when
                        // the story flag is set, else PLAN when the plan flag is, else EVENT.
                        final EventOverlay item = new EventOverlay(new GeoPoint((int) (lat * 1E6), (int) (ln * 1E6)),
                                title,
                                String.format(forstmat, desc),
                                id,
                                remoteId,
                                knd,
                                startTime,
                                endTime,
                                isStory ? PostType.STORY : (isPlan ? PostType.PLAN : PostType.EVENT)
                        );

                        // boundCenterBottom anchors the drawable so its bottom centre sits on the
                        // point.
                        item.setMarker(boundCenterBottom(MarkerEventType.getMarkerType(knd)));

                        // Items are appended after any already present; rows with the same id are
                        // not merged.
                        overlayItemList.add(item);

                    }
                } while (cursor.moveToNext());

                populate();
            }
        }
    }

    public void removePopup(OverlayItem overlayItem) {
        // The cast means only an EventOverlay or null can be passed.
        super.disableCurrentPopup((EventOverlay) overlayItem);
    }

    @Override
    protected boolean onBalloonTap(int index, EventOverlay itemEv) {
        // Only items with a positive local id open the details screen; for those the marker
        // returns to its normal drawable, the popup is dismissed and a redraw is posted. The base
        // handler runs in every case and its result is returned.
        final long id = itemEv.eventId;
        if (id > 0) {
            EventDetailsListActivity.start(
                    mapView.getContext(),
                    id,
                    itemEv.remoteEventId,
                    itemEv.type
            );

            Drawable marker = MarkerEventType.getMarkerType(itemEv.kindId);
            itemEv.setMarker(boundCenterBottom(marker));

            removePopup(null);
            mapView.postInvalidate();
        }

        return super.onBalloonTap(index, itemEv);
    }

}
