/*
 * Lets the user pick or type the subject of a status. Text typed in the search box is kept as item
 * 0 of the list. For the watch, listen and read kinds, the search action with at least four
 * characters runs GetPostStatusEntityCommand. Its result bundle gives parallel arrays of names,
 * ids and subtitles, and the names fill the list after the typed text. Picking an item returns its
 * text, plus an id and subtitle when it maps to a loaded entity. For other kinds no search runs,
 * and the keyboard is raised for free text.
 */
package com.quanolor.event.ui.activities.posts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.post.GetPostStatusEntityCommand;
import com.quanolor.event.utils.AbstractListActivity;
import com.quanolor.event.utils.PostStatusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PostSelectEntityActivity extends AbstractListActivity {

    public static final String ENTITY_TEXT_EXTRA = "entity_text_extra";
    public static final String ENTITY_ID_EXTRA = "entity_id_extra";
    public static final String ENTITY_SUBTITLE_EXTRA = "entity_subtitle_extra";
    public static final String KIND_EXTRA = "kind_extra";

    private int kindId;
    /**
     * Ids from the last search, matched by index with entitySubtitleArray and the loaded names.
     */
    private long[] entityIdArray;
    private String[] entitySubtitleArray;
    /**
     * True while item 0 is the typed text, which shifts entity indexes by one.
     */
    private boolean isSearchTextInList;
    /**
     * Trimmed search box text, updated on every change.
     */
    private String searchText;

    /**
     * On the search action, text that is too short shows a toast and is not reported handled, so
     * the keyboard stays. Otherwise the keyboard is hidden, a search runs only for searchable
     * kinds, and the action is handled. Other actions return false.
     */
    private final TextView.OnEditorActionListener onSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isHandled = false;
            if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                if (isSearchTextTooShort(searchText)) {
                    Toast.makeText(PostSelectEntityActivity.this, R.string.select_entity_short_search_text_message,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    hideKeyboard(v);
                    if (isSearchNeed()) {
                        startSearch(searchText);
                    }
                    isHandled = true;
                }
            }
            return isHandled;
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            searchText = s.toString().trim();
            EntityAdapter adapter = (EntityAdapter)getAdapter();

            // the typed text is kept as the first list item
            if (!TextUtils.isEmpty(searchText)) {
                // Replaces the old item 0 instead of stacking another copy.
                if (isSearchTextInList) {
                    adapter.remove(adapter.getItem(0));
                }
                adapter.insert(searchText, 0);
                isSearchTextInList = true;
                setProgress(false);
            } else {
                // Clearing the box drops the text item; if the list is then empty, the empty
                // message is set again.
                if (isSearchTextInList) {
                    adapter.remove(adapter.getItem(0));
                }
                isSearchTextInList = false;
                if (adapter.getCount() == 0) {
                    setupMessage();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so kindId is already set for any override the base setup
        // calls.
        kindId = getIntent().getIntExtra(KIND_EXTRA, 0);

        super.onCreate(savedInstanceState);

        setProgress(false);
        setupMessage();

        // The keyboard then offers a search action, which onSearchActionListener handles.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(onSearchActionListener);
        searchEditText.addTextChangedListener(searchTextWatcher);

        // Kinds without search focus the box and force the keyboard open after a 100 ms delay.
        if (!isSearchNeed()) {
            searchEditText.postDelayed(new Runnable() {
                @Override public void run() {
                    searchEditText.requestFocus();
                    searchEditText.requestFocusFromTouch();

                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        // Text of the clicked item, either the typed text or an entity name.
        String entityString = parent.getItemAtPosition(position).toString();
        log.d("PostSelectEntityActivity.onItemClick(): position=%d, entityString=%s", position, entityString);
        intent.putExtra(ENTITY_TEXT_EXTRA, entityString);

        // Converts the list position to an array index. Example: with typed text at 0, position 3
        // gives index 2, while position 0 gives -1; -1 fails the bounds check below, so only the
        // text is returned.
        int entityArrayPosition = getEntityArrayPosition(position);
        if (null != entityIdArray &&
                (0 <= entityArrayPosition && entityArrayPosition < entityIdArray.length)) {
            log.d("PostSelectEntityActivity.onItemClick(): position=%d, entityId=%d, entitySubtitle=%s",
                  position, entityIdArray[entityArrayPosition], entitySubtitleArray[entityArrayPosition]);
            // The subtitle is read at the same index as the id, so the two arrays are expected to
            // be parallel.
            intent.putExtra(ENTITY_SUBTITLE_EXTRA, entitySubtitleArray[entityArrayPosition]);
            intent.putExtra(ENTITY_ID_EXTRA, entityIdArray[entityArrayPosition]);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    private int getEntityArrayPosition(int position) {
        return isSearchTextInList ? position - 1 : position;
    }

    /**
     * Only these three kinds query the server; the others take free text.
     */
    private boolean isSearchNeed() {
        return PostStatusUtils.KIND_WATCH == kindId || PostStatusUtils.KIND_LISTEN == kindId || PostStatusUtils.KIND_READ == kindId;
    }

    @Override
    protected int getListTitle() {
        switch (kindId) {
            case PostStatusUtils.KIND_WATCH:
                return R.string.select_entity_title_watch;
            case PostStatusUtils.KIND_LISTEN:
                return R.string.select_entity_title_listen;
            case PostStatusUtils.KIND_READ:
                return R.string.select_entity_title_read;
            case PostStatusUtils.KIND_PLAY:
                return R.string.select_entity_title_play;
            case PostStatusUtils.KIND_LOVE:
                return R.string.select_entity_title_love;
            case PostStatusUtils.KIND_HATE:
                return R.string.select_entity_title_hate;
            case PostStatusUtils.KIND_TRAVEL:
                return R.string.select_entity_title_travel;
        }

        // 0 when kindId matches none of the cases above.
        return 0;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new EntityAdapter();
    }

    /**
     * Stores the id and subtitle arrays and rebuilds the list with the current search text first,
     * then the names. If no names come back, the list holds just the text.
     */
    private void loadEntities(final Bundle resultData) {
        log.d("PostSelectEntityActivity.loadEntities()");
        entityIdArray = resultData.getLongArray("entity_id_key");
        entitySubtitleArray = resultData.getStringArray("entity_subtitle_key");
        String[] entityStringArray = resultData.getStringArray("entity_string_key");
        log.d("PostSelectEntityActivity.loadEntities(): " + Arrays.toString(entityIdArray) + " " + Arrays.toString(entityStringArray) + " " + Arrays.toString(entitySubtitleArray));

        ArrayList<String> data = new ArrayList<String>();
        data.add(searchText);

        if (null != entityStringArray) {
            data.addAll(Arrays.asList(entityStringArray));
        }

        EntityAdapter adapter = (EntityAdapter)getAdapter();
        adapter.setData(data);
    }

    public void startSearch(String searchText) {
        log.d("PostSelectEntityActivity.startSearch(): searchText=%s", searchText);
        setProgress(true);

        // The Handler is created on the calling thread, so onReceiveResult runs there and may
        // update the adapter.
        final GetPostStatusEntityCommand command = new GetPostStatusEntityCommand(kindId, searchText, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                setProgress(false);
                // Any other result code only stops the progress indicator.
                if (ServiceCommand.RESULT_OK == resultCode) {
                    loadEntities(resultData);
                }
            }
        });
        command.start(this);
    }

    private boolean isSearchTextTooShort(String searchText) {
        // Fewer than four characters is too short. Example: "abc" is rejected and "abcd" is
        // accepted; the watcher has already trimmed the text.
        return TextUtils.isEmpty(searchText) || searchText.length() < 4;
    }

    /**
     * An empty-list message is shown only for searchable kinds.
     */
    private void setupMessage() {
        if (isSearchNeed()) {
            setupEmptyMessage(getString(R.string.select_entity_empty_message));
        } else {
            setupEmptyMessage("");
        }
    }

    private class EntityAdapter extends ArrayAdapter<String> {

        public EntityAdapter() {
            // Passes -1 as the item layout; getView inflates post_status_entity_item itself.
            super(PostSelectEntityActivity.this, -1, new ArrayList<String>());
        }

        public void setData(List<String> data) {
            clear();
            for (String item : data) {
                add(item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = View.inflate(getContext(), R.layout.post_status_entity_item, null);
                convertView.setTag(new Holder((TextView)convertView.findViewById(R.id.post_status_entity_item_text)));
            }

            Holder holder = (Holder)convertView.getTag();
            if (null != holder) {
                holder.text.setText(getItem(position));
            } else {
                // Falls back to the base view when a recycled view has no Holder tag.
                convertView = super.getView(position, convertView, parent);
            }

            return convertView;
        }

        class Holder {
            private final TextView text;

            public Holder(TextView text) {
                this.text = text;
            }
        }
    }
}
