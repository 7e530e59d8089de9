/*
 * Vertical layout with a search box, a list with optional headers, an empty message and a progress
 * view, all inflated from list_fragment in the constructor. The constructor calls the subclass
 * hooks getListHeaders, createAdapter and the top and bottom view builders, so they run before the
 * subclass's own field initializers and constructor body. setProgress and setupEmptyMessage switch
 * which of the list, the empty text and the progress view are shown.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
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

import java.util.ArrayList;

public abstract class ListFragment extends LinearLayout implements AdapterView.OnItemClickListener {

    private ListView listView;

    private TextView emptyView;
    private View progress;

    protected EditText searchEditText;
    public ListAdapter adapter;

    public ListFragment(Context context, AttributeSet set) {
        super(context, set);
        View.inflate(context, R.layout.list_fragment, this);

        progress = findViewById(R.id.progress);
        emptyView = (TextView) findViewById(android.R.id.empty);
        searchEditText = (EditText) findViewById(R.id.search_box);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, after the keyboard is hidden, and other
                // actions return false so they keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });

        listView = (ListView) findViewById(R.id.abs_list_view_container);

        ArrayList<View> headers = getListHeaders();
        if(headers != null){
            for(View v : headers){
                // Headers are added before setAdapter, which is the order older ListView versions
                // require.
                listView.addHeaderView(v);
            }
        }

        listView.setOnItemClickListener(this);
        // The created adapter is also kept in the public field, which getAdapter returns.
        listView.setAdapter(adapter = createAdapter());

        LinearLayout topContainer = (LinearLayout) findViewById(R.id.abs_top);
        LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.abs_bottom);

        createActivityTopView(topContainer);
        // The booleans these hooks return are ignored, and the default versions add nothing.
        createActivityBottomView(bottomContainer);
    }

    protected void setupEmptyMessage(String message){

        emptyView.setText(message);

        // Both the list and the empty text end up visible, so the message appears alongside any
        // rows.
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void setProgress(boolean isLoading) {

        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        listView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        // The empty text is hidden in both states, and only setupEmptyMessage shows it again.
        emptyView.setVisibility(View.GONE);
    }

    protected void hideSearchBox(){
        findViewById(R.id.search_box_block).setVisibility(View.GONE);
    }

    public EditText getSearchEditText(){
        return searchEditText;
    }

    protected boolean createActivityTopView(LinearLayout container) {
        return false;
    }

    protected boolean createActivityBottomView(LinearLayout container) {
        return false;
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getAdapter(){
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    }

    protected ArrayList<View> getListHeaders(){
        return null;
    }

    protected void hideKeyboard(TextView v) {
        ((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
            .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected abstract ListAdapter createAdapter();
}
