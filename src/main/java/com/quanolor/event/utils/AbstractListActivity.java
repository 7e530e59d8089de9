/*
 * Sets up a fixed list layout in onCreate and leaves its content to subclasses. They supply the
 * title resource and the adapter through abstract hooks, may add views to the top container, and
 * drive the loading and empty states through protected helpers. Progress, list and empty message
 * share one area, and setProgress and setupEmptyMessage both switch their visibility, so the last
 * call wins. The adapter is created once and kept for getAdapter.
 */
package com.quanolor.event.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.BaseActivity;

/**
 * List screen with a title bar, a search box, progress and empty views; subclasses supply the
 * title, the adapter and an optional view above the list. The activity twin of
 * {@link com.quanolor.event.ui.controls.ListFragment}, whose body layout it shows under its title.
 */
public abstract class AbstractListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    private View progress;
    private ListAdapter adapter;

    protected EditText searchEditText;
    /**
     * Action button of the title bar, hidden until a subclass shows it.
     */
    protected View titleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in this layout, or findViewById returns null and the
        // calls that follow fail.
        setContentView(R.layout.list_view_layout);

        ((TextView) findViewById(R.id.list_title)).setText(getListTitle());
        titleButton = findViewById(R.id.list_title_button);

        progress = findViewById(R.id.progress);
        emptyView = (TextView) findViewById(android.R.id.empty);
        searchEditText = (EditText) findViewById(R.id.search_box);
        // Only the Done action closes the keyboard; other actions return false, so their default
        // handling still runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });

        listView = (ListView) findViewById(R.id.abs_list_view_container);
        // The activity itself is the click listener, and subclasses override onItemClick to act on
        // it.
        listView.setOnItemClickListener(this);
        // createAdapter runs inside super.onCreate of the subclass, so subclass fields set after
        // that call are not yet initialised when it is called.
        listView.setAdapter(adapter = createAdapter());

        // The hook runs last, after the list and adapter are in place; its return value is
        // ignored.
        createActivityTopView((LinearLayout) findViewById(R.id.abs_top));
    }

    /**
     * String resource shown as the screen title.
     */
    protected abstract int getListTitle();

    protected abstract ListAdapter createAdapter();

    /**
     * Shows the title button and makes it call the listener.
     */
    protected void initTitleButton(View.OnClickListener listener) {
        // Needs onCreate to have run first, since titleButton is null before it; the same holds
        // for the other view helpers.
        titleButton.setVisibility(View.VISIBLE);
        titleButton.setOnClickListener(listener);
    }

    protected void setupEmptyMessage(String message) {
        emptyView.setText(message);

        // The list stays visible beside the empty message.
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void hideEmptyMessage() {
        // Leaves the list's visibility as it is.
        emptyView.setVisibility(View.GONE);
    }

    protected void setProgress(boolean isLoading) {
        // Example: setProgress(true) shows only the spinner; setProgress(false) shows the list
        // with no empty message.
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        listView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        // Any empty message is hidden whenever loading state changes; call setupEmptyMessage
        // afterwards to show it again.
        emptyView.setVisibility(View.GONE);
    }

    protected void hideSearchBox() {
        // Hides the whole block around the box; searchEditText stays set and usable.
        findViewById(R.id.search_box_block).setVisibility(View.GONE);
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    protected boolean createActivityTopView(LinearLayout container) {
        // The default adds nothing to the container.
        return false;
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Uses the view's window token, so the view must be attached; flags 0 hide the keyboard
     * however it was opened.
     */
    protected void hideKeyboard(TextView v) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
