/*
 * Lets the user pick which kinds of activity are shared, kept as a bitmask of six one-bit flags in
 * the state field. onCreate starts a settings fetch, loads the stored mask, and wires list taps to
 * toggle one bit and the on/off view to clear or fill the mask; the adapter draws a check for each
 * set bit. A content observer, live between onStart and onStop, reloads the mask from Storage when
 * GetUserMobileSettingsCommand.URI_NOTIFY changes. onPause and the done button write the mask to
 * Storage and send it, with the previously stored mask, to the server.
 */
package com.quanolor.event.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.users.GetUserMobileSettingsCommand;
import com.quanolor.event.network.commands.users.UpdateUserMobileSettingsCommand;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

public class FacebookSettingsActivity extends TaskManagerActivity {

    private static final String KEY_FIRST_START = "KEY_FIRST_START";

    private int state = 0;

    private FbSettingsAdapter adapter;
    private View onOff;
    private ContentObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notifications on URI_NOTIFY from this fetch are only seen while the observer registered
        // in onStart is active.
        new GetUserMobileSettingsCommand().start(this);

        setContentView(R.layout.fb_settings_activity);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveFbSettings();
                finish();
            }
        });

        // The mask must be loaded before the adapter is built, because getView reads state to
        // decide each check mark.
        state = Storage.getOgFlags(this);

        ListView list = (ListView) findViewById(R.id.fb_settings);
        adapter = new FbSettingsAdapter(this, getInfos());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FbSettingInfo info = adapter.getItem(position);

                // A set bit is cleared with XOR and a clear bit is set with OR; with state 5
                // (codes 1 and 4), tapping code 4 gives 1 and tapping code 2 gives 7.
                if ((state & info.code) != 0) {
                    state = state ^ info.code;
                } else {
                    state = state | info.code;
                }

                updateFbState();
                adapter.notifyDataSetChanged();
            }
        });

        onOff = findViewById(R.id.fb_settings_state);
        onOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any set bit counts as on, so a tap then clears everything; from 0 it ORs every
                // code from getInfos, giving 63.
                if (state != 0) {
                    state = 0;
                } else {
                    for (FbSettingInfo info : getInfos()) {
                        state = state | info.code;
                    }
                }

                updateFbState();
                adapter.notifyDataSetChanged();
            }
        });

        // Syncs the on/off background with the freshly loaded mask before any tap.
        updateFbState();

        if (getIntent() != null && getIntent().getBooleanExtra(KEY_FIRST_START, false)) {
            showMsg();
        }
    }

    private void saveFbSettings() {
        // The previous stored mask is read before overwriting it so the command receives both the
        // new and the old value.
        int oldsFlags = Storage.getOgFlags(this);
        Storage.saveOgFlags(this, state);
        new UpdateUserMobileSettingsCommand(state, oldsFlags).start(getApplicationContext());
    }

    private void updateSettigns() {
        // Replaces any unsaved local toggles with whatever Storage now holds, then redraws the
        // switch and the list.
        state = Storage.getOgFlags(this);
        updateFbState();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Handler is created on the main thread here, so onChange runs there and may touch
        // views directly.
        getContentResolver().registerContentObserver(GetUserMobileSettingsCommand.URI_NOTIFY, false,
                observer = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        updateSettigns();
                    }
                }

        );
    }

    @Override
    protected void onStop() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onStop();
    }

    private void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.fb_settigns_first_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void updateFbState() {
        // Drawable level 1 means some flag is set, 0 means none; the background drawable must
        // react to levels for this to show.
        onOff.getBackground().setLevel(state != 0 ? 1 : 0);
    }

    @Override
    protected void onPause() {
        // Saving on pause persists the mask however the screen is left, not only through the done
        // button.
        saveFbSettings();
        Storage.saveFbSettingsShownTime(getApplicationContext());
        super.onPause();
    }

    /**
     * Each code is a distinct power of two, so each setting owns one bit and all six together make
     * 63.
     */
    private List<FbSettingInfo> getInfos() {
        List<FbSettingInfo> infos = new ArrayList<FbSettingInfo>();

        infos.add(new FbSettingInfo(1, getString(R.string.fb_settings_follow)));
        infos.add(new FbSettingInfo(2, getString(R.string.fb_settings_like)));
        infos.add(new FbSettingInfo(4, getString(R.string.fb_settings_comment)));
        infos.add(new FbSettingInfo(8, getString(R.string.fb_settings_create)));
        infos.add(new FbSettingInfo(16, getString(R.string.fb_settings_view)));
        infos.add(new FbSettingInfo(32, getString(R.string.fb_settings_join)));

        return infos;
    }

    /**
     * The extra makes onCreate show the explanatory dialog once this screen opens.
     */
    public static void startWithMsg(Context context) {
        Intent intent = new Intent(context, FacebookSettingsActivity.class);
        intent.putExtra(KEY_FIRST_START, true);
        context.startActivity(intent);
    }

    private static class UiHolder {
        TextView text;
        View status;

        private UiHolder(TextView text, View status) {
            this.text = text;
            this.status = status;
        }
    }

    private static class FbSettingInfo {
        int code;
        String text;

        private FbSettingInfo(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    /**
     * Inner, non-static class so getView can read the activity's current state; callers must call
     * notifyDataSetChanged after changing state.
     */
    private class FbSettingsAdapter extends ArrayAdapter<FbSettingInfo> {

        public FbSettingsAdapter(Context context, List<FbSettingInfo> infos) {
            super(context, 0, infos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UiHolder holder;
            // Rows are inflated once and their child views cached in the tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.fb_settings_item, null);
                holder = new UiHolder((TextView) convertView.findViewById(R.id.text), convertView.findViewById(R.id.check_icon));
                convertView.setTag(holder);
            } else {
                holder = (UiHolder) convertView.getTag();
            }

            FbSettingInfo settings = getItem(position);

            holder.text.setText(settings.text);
            // The check icon is shown only when this row's bit is set in the current mask.
            holder.status.setVisibility((settings.code & state) != 0 ? View.VISIBLE : View.GONE);
            
            return convertView;
        }

    }
}
