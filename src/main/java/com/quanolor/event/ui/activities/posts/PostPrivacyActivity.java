/*
 * Lets the user choose who sees a post: either the single "Public" row above the list or any set
 * of groups loaded from the store's groups URI. The ids passed in under GROUPS_EXTRA seed
 * checkedIds. That set is shared by the Public row's click listener, onItemClick and the adapter's
 * bindView, and PUBLIC_ID in it stands for the public choice. Checking Public cuts the set down to
 * PUBLIC_ID and unchecks the visible rows; clicking a group row first switches Public off and then
 * toggles that group's id. Groups are queried again on every resume, and pressing back returns the
 * set as a list in the result.
 */
package com.quanolor.event.ui.activities.posts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.utils.AbstractListActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class PostPrivacyActivity extends AbstractListActivity {

    /**
     * Key for both the incoming preselected ids and the returned id list.
     */
    public static final String GROUPS_EXTRA = "groups";
    /**
     * Id placed alone in checkedIds to mean the post is public rather than limited to groups.
     */
    public static final long PUBLIC_ID = 0;

    /**
     * Selected group ids, or only PUBLIC_ID; bindView reads it to draw each row's check, and
     * onBackPressed returns it.
     */
    private HashSet<Long> checkedIds = new HashSet<Long>();
    /**
     * Check state of the Public row only; each group row keeps its own flag.
     */
    private boolean isChecked = false;
    /**
     * Checkbox image of the Public row, assigned in createActivityTopView.
     */
    private ImageView image;


    /**
     * Draws the Public checkbox from isChecked and keeps Public and groups exclusive. When
     * checked, the set becomes exactly {PUBLIC_ID} and each row currently attached to the list is
     * unchecked. When unchecked, the set is emptied. Rows off screen are not walked here; bindView
     * sets their check from checkedIds when they are shown again.
     */
    public void updateCheckBox(ImageView checkBox) {
    	
    	
    	 if(isChecked){ 
             checkBox.setBackgroundResource(R.drawable.checkbox_on_background);
             checkedIds.clear();
             checkedIds.add(PUBLIC_ID);
             ListView listView = getListView();
             int count = listView.getChildCount();
             for (int i = 0; i < count; ++i) {
                 FriendRowInternal row = (FriendRowInternal)listView.getChildAt(i);
                 row.setChecked(false);
             }
           
             
         }
         else {
             checkBox.setBackgroundResource(R.drawable.checkbox_off_background);
             // Unchecking Public leaves nothing selected; onItemClick adds the clicked group id
             // right after calling this.
             checkedIds.clear();
         }
    	
    }

    @Override
    protected int getListTitle() {
        return R.string.select_location_title;
    }

    @Override
    protected ListAdapter createAdapter() {
        // The adapter starts without a cursor; onResume's query supplies the rows.
        return new FriendsAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a serialized ArrayList of Long; each id is copied into checkedIds before
        // setDefault decides the Public state.
        final ArrayList<Long> checked = (ArrayList<Long>)getIntent().getSerializableExtra(GROUPS_EXTRA);
        for (Long item: checked) {
            checkedIds.add(item);
        }
        setDefault();
        
    }
    
   

    @Override
    protected void onResume() {
        super.onResume();
        // Groups table URI, built by appending "groups" to GlomperStore.CONTENT_URI.
        Uri uri = TabQueryUtil.URI;
        FriendsAdapter adapter = (FriendsAdapter)getAdapter();
        AdapterAsyncQueryHandler handler = new AdapterAsyncQueryHandler(this);
        // Token 0 and the adapter are handed to the handler, with no projection, selection or sort
        // order.
        handler.startQuery(0, adapter, uri, null, null, null, null);
    }

    @Override
    protected boolean createActivityTopView(LinearLayout container) {
    	
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout privRaw = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.privacy_row, null);
        TextView textView = (TextView) privRaw.findViewById(R.id.privacy_name);
		   textView.setText("Public");
		   Drawable checker = getResources().getDrawable(R.drawable.checkbox_off_background);
		    image = (ImageView) privRaw.findViewById(R.id.privacy_cheker);
		   image.setBackgroundDrawable(checker);
		   // Starts unchecked; setDefault may switch it on.
		   isChecked=false;
		   // Each click flips the Public state; updateCheckBox then either reduces the set to
		   // PUBLIC_ID or empties it.
		   privRaw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if(isChecked==true){
					 isChecked=false;
					 updateCheckBox(image);
				 }else{
					 isChecked=true;
					 checkedIds.clear();
				     checkedIds.add(PUBLIC_ID);
					 updateCheckBox(image);
				 }	 
			}
		});
       
        
        
        

        ImageView separator = new ImageView(this);
        Drawable separatorDrawable = getResources().getDrawable(R.drawable.item_separator);
        separator.setBackgroundDrawable(separatorDrawable);

        root.addView(privRaw);
        root.addView(separator);
        
        container.addView(root);

        return true;
    }
    
    /**
     * An empty selection means public, so PUBLIC_ID is added. Any set holding PUBLIC_ID switches
     * the Public row on, and updateCheckBox then drops the other ids. Example: incoming [0, 5]
     * gives {0}; incoming [] gives {0}.
     */
    private void setDefault() {
        if (checkedIds.size() == 0) {
            checkedIds.add(PUBLIC_ID);
        }
        if (checkedIds.contains(PUBLIC_ID)) {
            isChecked = true;
            updateCheckBox(image);
        }
    }

    /**
     * Leaving returns the chosen audience: PUBLIC_ID or the checked group ids.
     */
    @Override
    public void onBackPressed() {
        // The set is copied into an ArrayList for the extra, so the order follows HashSet
        // iteration, not click order.
        setResult(RESULT_OK, new Intent().putExtra(GROUPS_EXTRA, new ArrayList<Long>(checkedIds)));
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendRowInternal frienRow = (FriendRowInternal)view;
        
        
        // A group click always switches Public off first; that empties the set, so PUBLIC_ID never
        // sits beside group ids. Example: {0}, click group 7, then {} and finally {7}.
        if(isChecked==true){
			 isChecked=false;
			 updateCheckBox(image);
		 }
       // The id is the row's _id from getItemId; a second click on the same row removes it.
       if (checkedIds.contains(id)) {
    	   checkedIds.remove(id);
        } else {
        	checkedIds.add(id);
        }
        // The row flips its own flag instead of reading the set; bindView sets that flag from
        // checkedIds, so the flag and the set stay in step.
        frienRow.toggle();
    }

    /**
     * Row view for one group: inflates privacy_row into itself and draws its checkbox from its own
     * isChecked flag.
     */
    private static class FriendRowInternal extends LinearLayout {

        private TextView name;
        private ImageView checkBox;
        private boolean isChecked;

        /**
         * Index of the "name" column, looked up once from the cursor given at construction.
         */
        int columnNameIndex;

        public FriendRowInternal(Context context, Cursor cursor) {
            super(context);

            View v = LayoutInflater.from(context).inflate(R.layout.privacy_row, this, true);

            checkBox = (ImageView)v.findViewById(R.id.privacy_cheker);
            name = (TextView)v.findViewById(R.id.privacy_name);

            // With a null cursor the index stays 0.
            if (cursor != null) {
                findColumnIndecies(cursor);
            }
        }

        private void findColumnIndecies(Cursor c) {
            columnNameIndex = c.getColumnIndex("name");
        }

        /**
         * Reads the name at the cursor's current position, so the caller must have positioned the
         * cursor.
         */
        public void fillWithCursor(Cursor c) {
            name.setText(c.getString(columnNameIndex));
        }
        
      

        public void setChecked(boolean checked) {
            isChecked = checked;
            updateCheckBox();
        }

        public void toggle() {
            isChecked = !isChecked;
            updateCheckBox();
        }
        
        public void updateCheckBox() {
            if(isChecked){ 
                checkBox.setBackgroundResource(R.drawable.checkbox_on_background);   
            }
            else {
                checkBox.setBackgroundResource(R.drawable.checkbox_off_background);
            }
            
        }
    }

    /**
     * Holds the groups content URI used by onResume.
     */
    private static class TabQueryUtil {
        static final Uri URI = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "groups");}
    
    /**
     * Cursor adapter over the groups query; every row is a FriendRowInternal whose check comes
     * from checkedIds.
     */
    private class FriendsAdapter extends CursorAdapter {

        private BaseActivity activity;
        private Filter filter;

        public FriendsAdapter(BaseActivity activity) {
            // No cursor yet, with auto-requery on.
            super(activity, null, true);
            this.activity = activity;

        }

        @Override
        public boolean hasStableIds() {
            // Ids are reported as stable; getItemId returns each row's _id.
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to position and reads its _id, which also changes the
            // cursor's position for other readers.
            Cursor cursor = getCursor();
            // sentinel id returned when the cursor is already closed
            long itemId = -9223372036854775807L;
            if (cursor.isClosed()) {
                return itemId;
            }

            cursor.moveToPosition(position);
            int columnIdIndex = cursor.getColumnIndex("_id");
            itemId = cursor.getLong(columnIdIndex);

            return itemId;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            FriendRowInternal frienRow = (FriendRowInternal)v;
            frienRow.fillWithCursor(cursor);
            int position = cursor.getPosition();
            // Uses the cursor's own position, so getItemId moves to the row already being bound
            // and reads its _id.
            long id = getItemId(position);
            frienRow.setChecked(checkedIds.contains(id));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The new row reads its column index from this cursor; CursorAdapter then calls
            // bindView, which also sets the check state.
            FriendRowInternal v = new FriendRowInternal(context, cursor);
            v.fillWithCursor(cursor);
            return v;
        }

        @Override
        public Filter getFilter() {
            // No filtering is offered.
            return null;
        }
    }
}
