/*
 * Pages a list of id/text items across GridViews inside a ViewPager, with at most 12 cells per
 * page. A list longer than 12 is split so that each page boundary carries the shared MORE_ITEM
 * cell, as the last cell of the earlier page and the first of the next. Clicking that cell turns
 * the page instead of reaching the caller's click listener. Each page's GridAdapter is kept in
 * adapters in page order, so setCurrentKind can refresh the highlighting and find the page holding
 * a kind.
 */
package com.quanolor.event.ui.controls.createpanel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.ArrayList;

public class MoreGridView extends ViewPager {
	
	/**
	 * Id of the page-turn cell; the adapter hides the label for this id.
	 */
	private static final int MORE_ID = 99999; 
	private static final int PAGE_SIZE = 12;
	
	private ArrayList<GridAdapter> adapters = new ArrayList<MoreGridView.GridAdapter>();

	/**
	 * Id of the highlighted item. It starts at -1, so nothing is highlighted unless an item has
	 * that id.
	 */
	private int currentKind = -1;

	private OnItemClickListener onItemClickListener;
	
	public static class GridItem{
		String text;
		int id;

		public GridItem(int id, String item) {
			text = item;
			this.id = id;
		}
		
		@Override
		public String toString() {
			return id + "; " + text;
		}
		
	}	
	
	private class GridAdapter extends ArrayAdapter<GridItem> {
		
		private int activeColor = getResources().getColor(R.color.kind_grid_item_active);
		private int normColor = getResources().getColor(R.color.kind_grid_item_normal);
		public GridAdapter(Context context, ArrayList<GridItem> items) {
			super(context, 0, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = View.inflate(getContext(), R.layout.kind_grid_item, null);
				convertView.setTag(new Holder(convertView));
			}
			
			Holder holder = (Holder) convertView.getTag();
			GridItem event = getItem(position);
			
			// Sets the icon drawable's level to the item id. The row background uses level 1 for
			// the current kind and 0 for all others.
			holder.icon.setImageLevel(event.id);
			holder.text.setText(event.text);
			if(event.id == MORE_ID)
				holder.text.setVisibility(View.GONE);
			else
				holder.text.setVisibility(View.VISIBLE);
			if(event.id == currentKind) {
				convertView.getBackground().setLevel(1);
				holder.text.setTextColor(activeColor);
			}
			else {
				convertView.getBackground().setLevel(0);
				holder.text.setTextColor(normColor);
			}
			
			return convertView;
		}
		
	}
	
	private static final class Holder {
		ImageView icon; 
		TextView text; 

		public Holder(View v) {
			icon = (ImageView)v.findViewById(R.id.icon);
			text = (TextView)v.findViewById(R.id.label);
		}
	}	
	
	/**
	 * One instance is shared by every page, and click handling tests identity with it rather than
	 * its id.
	 */
	private static final GridItem MORE_ITEM = new GridItem(MORE_ID, null);
	

	private class MoreAdarper extends PagerAdapter {
		
		ArrayList<GridView> pages = new ArrayList<GridView>();
		
		public MoreAdarper(ArrayList<GridItem> events) {
			// A list of up to 12 items fits on one page with no MORE cells.
			if(events.size() > PAGE_SIZE) {
				ArrayList<ArrayList<GridItem>> items = splitByPages(events);
				for (ArrayList<GridItem> arrayList : items) {
					pages.add(createGridView(getContext(), arrayList));
				}
			}
			else {  
				pages.add(createGridView(getContext(), events));
			}
		}


		private ArrayList<ArrayList<GridItem>> splitByPages(ArrayList<GridItem> events) {
			ArrayList<ArrayList<GridItem>> pages = new ArrayList<ArrayList<GridItem>>();
			ArrayList<GridItem> curPage = new ArrayList<MoreGridView.GridItem>(PAGE_SIZE);
			
			for (int i = 0; i < events.size(); i++) {
				GridItem gridItem = events.get(i);
				// A page gets a MORE cell only when it already has 11 cells and at least one more
				// item remains after the current one. With 25 items this gives page 1 = items 0–10
				// + MORE, page 2 = MORE + items 11–20 + MORE, and page 3 = MORE + items 21–24.
				// With 13 items, the second page holds MORE and items 11–12.
				if(curPage.size() == PAGE_SIZE - 1 && events.size() - 1 - i > 0) {
					curPage.add(MORE_ITEM);
					pages.add(curPage);
					curPage = new ArrayList<MoreGridView.GridItem>(PAGE_SIZE);
					curPage.add(MORE_ITEM);
				}
				
				curPage.add(gridItem);
			}
			
			pages.add(curPage);
			return pages;
		}


		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			// Pages are built once in the constructor and reused; this only attaches the stored
			// GridView.
			View v = pages.get(position);
			((ViewPager) collection).addView(v);
			return v;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}


	public MoreGridView(Context context, ArrayList<GridItem> events, OnItemClickListener clickListener) {
		super(context);
		onItemClickListener = clickListener;
		setAdapter(new MoreAdarper(events));
		// Keeps up to two pages on each side of the current one attached.
		setOffscreenPageLimit(2);
		setFadingEdgeLength(0);
	}
	public GridView createGridView(Context context, ArrayList<GridItem> events) {
		GridAdapter gridAdapter = new GridAdapter(context, events);
		// Adapters are added in creation order, so index k in adapters matches pager page k.
		adapters.add(gridAdapter);
		GridView grid = (GridView) View.inflate(context, R.layout.kinds_grid_view, null);
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridItem gridItem = (GridItem) parent.getItemAtPosition(position);
				// MORE at cell 0 goes back a page and MORE at cell PAGE_SIZE - 1 goes forward.
				// Every other cell goes to the caller's listener.
				if(gridItem == MORE_ITEM && position == 0)
					setCurrentItem(getCurrentItem() - 1);
				else if(gridItem == MORE_ITEM && position == PAGE_SIZE - 1)
					setCurrentItem(getCurrentItem() + 1);
				else
					onItemClickListener.onItemClick(parent, view, position, id);	
			}
		});
		return grid;
	}
	/**
	 * Refreshes every page so the highlighting follows the new kind. Returns the index of the last
	 * page whose adapter holds an item with that id, because break only leaves the inner loop, or
	 * 0 when no page holds it.
	 */
	public int setCurrentKind(int currentKind) {
		this.currentKind = currentKind;
		int page = 0;
		for (int k = 0; k < adapters.size(); k++) {
			GridAdapter adapter = adapters.get(k); 
			adapter.notifyDataSetChanged();
			for (int i = 0; i < adapter.getCount(); i++) {
				GridItem	item = adapter.getItem(i);
				if(item.id == this.currentKind) {
					page = k;
					break;
				}
			}
		}
		return page;
	}
}
