/*
 * Fills an endlessly scrolling strip that cycles through the event-kind ids read from a resource
 * array, with an optional count badge for each kind. A virtual position maps to a kind by taking
 * it modulo the array length, and getCount returns Integer.MAX_VALUE so the strip can scroll far
 * in both directions from INIT_INDEX. setTypeCountMap supplies per-kind counts and adds a total
 * under SOME_EVENT_KIND before the views are redrawn.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.HashMap;
import java.util.Map;

public class EventTypeStripAdapter extends BaseAdapter {

    public static final int SOME_EVENT_KIND = 1000;
    public static final int SOME_PRIVATE_EVENT_KIND = 1008;

    /**
     * Set once in the constructor, after types is loaded, because getRealItemPosition divides by
     * the array length. An empty array would make that modulo divide by zero.
     */
    protected final int INIT_INDEX;
	
	public static final class ViewHolder {
        public TextView count;
        public ImageView icon;
	}

    private LayoutInflater mInflater;
    private final int[] types;
    private Map<Integer, Integer> typeCountMap;

    public EventTypeStripAdapter(Context c) {
        mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	types = c.getResources().getIntArray(R.array.event_kinds_all_ids);
		INIT_INDEX = buildInitIndex();
		typeCountMap = new HashMap<Integer, Integer>();
    }

	private int buildInitIndex() {
		// Rounds the middle position down to a multiple of the kind count and subtracts 1, which
		// lands on the last kind. With 5 kinds: 1073741823 % 5 = 3, so 1073741820 - 1 =
		// 1073741819, and 1073741819 % 5 = 4.
		return getCount() / 2 - getRealItemPosition(getCount() / 2) - 1;
	}

	public void setTypeCountMap(Map<Integer, Integer> typeCountMap) {
		int sumCount = 0;
		// Sums every value already in the map, including any value already stored under
		// SOME_EVENT_KIND. A null value would fail when unboxed.
		for (Map.Entry<Integer, Integer> entity:typeCountMap.entrySet()){
			sumCount+=entity.getValue();
		}
		// The parameter hides the field, so the total is written into the caller's map, which is
		// then kept without copying.
		typeCountMap.put(SOME_EVENT_KIND,sumCount);
		this.typeCountMap = typeCountMap;
		notifyDataSetChanged();
	}

	/**
	 * Returns the index in the kind array, not a virtual position. A missing id gives 0, the same
	 * as the first kind.
	 */
	public int getItemPosition(long id) {
		int position = 0;
		for (int i = 0; i < types.length; i++) {
			if(types[i] == (int) id){
				position = i;
				break;
			}
		}
		return position;
	}
	
	public int getInitIndex(){
		return INIT_INDEX;
	}
	
	public int getRealItemPosition(final int position){
		return position % getRealCount();
	}
	
	private int getRealCount() {
		return types.length;
	}

    public int getCount() {
        return Integer.MAX_VALUE;
    }

    public Object getItem(int position) {
        return types[getRealItemPosition(position)]; 
    }

    public long getItemId(int position) {
        // The id of an item is the kind value itself.
        return (Integer)getItem(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (position > getCount()) {
            return null;
        }

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.event_type_strip_item, parent, false);

            holder = new ViewHolder();

            holder.count = (TextView) convertView.findViewById(R.id.event_type_count);
            holder.icon = (ImageView) convertView.findViewById(R.id.event_type_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int eventType = (Integer)getItem(position);
        Integer eventsCount = typeCountMap.get(eventType);
        // The kind id is used as the level of the icon's background drawable, so the image can
        // vary by kind.
        holder.icon.getBackground().setLevel(eventType);
        // The badge is hidden when the kind has no entry or a count of zero.
        if (eventsCount != null && eventsCount > 0) {
        	holder.count.setText(String.valueOf(eventsCount));
        	holder.count.setVisibility(View.VISIBLE);
        } else {
        	holder.count.setVisibility(View.GONE);
        }
        
        return convertView;
    }
}
