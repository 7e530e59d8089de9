/*
 * Shows post statuses from two resource arrays, names and ids, matched by index. The current
 * status is marked with a check, and statuses that lead to entity selection show an arrow. Picking
 * check-in, when allowed, opens PostLocationActivity. Picking an entity status opens
 * PostSelectEntityActivity. Any other status is returned at once as its id and lowercased text.
 * Results from the two child screens arrive in onActivityResult, which adds the status fields and
 * passes the child's data on as this screen's result. The array and layout ids come from protected
 * methods, so subclasses can supply other lists.
 */
package com.quanolor.event.ui.activities.posts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.PostStatusUtils;

public class PostStatusActivity extends AbstractListActivity {

    /**
     * Extra that lets the caller turn off check-in; it defaults to true.
     */
    public static final String ARG_ALLOW_CHECKIN = "ARG_ALLOW_CHECKIN";
    /**
     * Status used when none is passed, and for location results without "place".
     */
    private static final int DEFAULT = 1;
    private static final String DEFAULT_TEXT = "status";
    public static final String STATUS_EXTRA = "status";
    public static final String STATUS_TEXT_EXTRA = "status_text";
    /**
     * Request code for the entity picker; the location picker uses 3.
     */
    public static final int PICK_ENTITY_REQUEST = 257;

    /**
     * Status ids, matched by index with the strings from getTextArrayId.
     */
    private int[] statusIdsArray;
    /**
     * Current status, marked with a check in the list; set on click before a child screen opens,
     * so onActivityResult can report it.
     */
    private int status;
    private String statusText;
    private boolean allowCheckin = true;

    @Override
    protected ListAdapter createAdapter() {
        return new StatusAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        status = getIntent().getIntExtra(STATUS_EXTRA, DEFAULT);
        allowCheckin = getIntent().getBooleanExtra(ARG_ALLOW_CHECKIN, true);

        super.onCreate(savedInstanceState);

        // Loaded after super.onCreate; the adapter's getView reads it by position.
        statusIdsArray = getResources().getIntArray(getIdsArrayId());

        setProgress(false);
        hideSearchBox();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        status = statusIdsArray[position];
        // Kept so the entity result can carry the same lowercased text.
        statusText = parent.getItemAtPosition(position).toString().toLowerCase();
        // status 2 is the check-in status, which needs a place
        if (PostStatusUtils.KIND_CHECKIN == status && allowCheckin) {
            Intent intent = new Intent(this, PostLocationActivity.class);
            intent.putExtra(STATUS_EXTRA, status);
            intent.putExtra(STATUS_TEXT_EXTRA, statusText);
            startActivityForResult(intent, 3);
        } else if(PostStatusUtils.isEntityStatus(status)) {
            Intent intent = new Intent(this, PostSelectEntityActivity.class);
            intent.putExtra(PostSelectEntityActivity.KIND_EXTRA, status);
            startActivityForResult(intent, PICK_ENTITY_REQUEST);
        } else {
            // Returns at once with the same lowercased text stored in statusText.
            setResult(RESULT_OK, prepareResult(status, parent.getItemAtPosition(position).toString().toLowerCase()));
            finish();
        }
    }

    protected Intent prepareResult(int status, String text) {
        Intent data = new Intent();
        data.putExtra(STATUS_EXTRA, status);
        data.putExtra(STATUS_TEXT_EXTRA, text);
        return data;
    }

    protected int getIdsArrayId() {
        return R.array.post_status_ids;
    }

    protected int getTextArrayId() {
        return R.array.post_statuses;
    }

    protected int getItemLayout() {
        return R.layout.post_status_item;
    }

     @Override
    protected int getListTitle() {
        return R.string.select_status_title;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != data) {
            if (PICK_ENTITY_REQUEST == requestCode) {
                data.putExtra(STATUS_EXTRA, status);
                data.putExtra(STATUS_TEXT_EXTRA, statusText);
            } else if (!data.hasExtra("place")) {
                data.putExtra(STATUS_EXTRA, DEFAULT);
                data.putExtra(STATUS_TEXT_EXTRA, DEFAULT_TEXT);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class StatusAdapter extends ArrayAdapter<String> {

        public StatusAdapter() {
            // Passes -1 as the item layout; getView inflates getItemLayout itself. The strings
            // come from getTextArrayId.
            super(PostStatusActivity.this, -1, getResources().getStringArray(getTextArrayId()));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = View.inflate(getContext(), getItemLayout(), null);
                convertView.setTag(new Holder(convertView));
            }

            Holder holder = (Holder)convertView.getTag();

            if (null != holder) {
                int status = statusIdsArray[position];
                // The status id is used as the icon's drawable level.
                holder.icon.setImageLevel(status);
                holder.status.setText(getItem(position));

                // Checks only the row whose id matches the current status.
                if (status == PostStatusActivity.this.status) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIcon.setVisibility(View.GONE);
                }

                // The arrow marks statuses that open the entity picker.
                if(PostStatusUtils.isEntityStatus(status)) {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowIcon.setVisibility(View.GONE);
                }
            } else {
                convertView = super.getView(position, convertView, parent);
            }

            return convertView;
        }

    }

    /**
     * Views of one status row, found once and kept in the row's tag.
     */
    private class Holder {
        TextView status;
        ImageView icon;
        ImageView checkIcon;
        ImageView arrowIcon;

        private Holder(View v) {
            status = (TextView)v.findViewById(R.id.status_item_text);
            icon = (ImageView)v.findViewById(R.id.status_item_icon);
            checkIcon = (ImageView)v.findViewById(R.id.status_item_check_icon);
            arrowIcon = (ImageView)v.findViewById(R.id.status_item_arrow_icon);
        }
    }
}
